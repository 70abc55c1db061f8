/*
 * Shows one discography-detail fragment in a modal activity. startWithDetailUrl packs a
 * configuration Bundle and a detail URL into the intent, and onCreate unpacks them, copies the URL
 * into that Bundle and installs the fragment in the content container.
 */
package com.ixvabex.android.reagepro.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ixvabex.android.reagepro.music.contents.discography.avex.NewAvexDiscographyDetailFragment;

import jp.co.garvebex.SPA000414.R;

public class DiscographyDetailActivity extends BaseModalActivity {
	private static final String EXTRA_KEY_DETAIL_URL = "_detail_url";
	private static final String EXTRA_KEY_CONFIGURATION = "_configuration";

	/**
	 * configuration must not be null, because initView writes the URL into it.
	 */
	public static void startWithDetailUrl(Activity parent, Bundle configuration, String detailUrl) {
		Intent intent = new Intent(parent, DiscographyDetailActivity.class);
		intent.putExtra(EXTRA_KEY_CONFIGURATION, configuration);
		intent.putExtra(EXTRA_KEY_DETAIL_URL, detailUrl);
		parent.startActivity(intent);
	}

	private String mDetailUrl;
	private Bundle mConfiguration;

	@Override
	protected int getContentViewId() {
		return R.layout.discography_detail_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDetailUrl = getIntent().getStringExtra(EXTRA_KEY_DETAIL_URL);
		mConfiguration = getIntent().getBundleExtra(EXTRA_KEY_CONFIGURATION);

		// Runs on every onCreate, including recreation, and replace puts in a fresh fragment each
		// time.
		initView();
	}

	private void initView() {
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();

		NewAvexDiscographyDetailFragment f = new NewAvexDiscographyDetailFragment();
		// The URL goes into the fragment's arguments under "_detail_url", the same string used as
		// the intent extra key.
		mConfiguration.putString("_detail_url", mDetailUrl);
		f.setArguments(mConfiguration);
		ft.replace(R.id.content, f);
		ft.commit();
	}
}
