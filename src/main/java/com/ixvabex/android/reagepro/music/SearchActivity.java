/*
 * Modal screen that hosts a SearchFragment. openWithKeyword packs the search-box Bundle and the
 * keyword into the launching Intent, and onCreate reads both back. initView then adds the keyword
 * to that Bundle and passes it as the fragment's arguments, shown in the content container.
 */
package com.ixvabex.android.reagepro.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ixvabex.android.reagepro.music.contents.search.avex.SearchFragment;

import jp.co.garvebex.SPA000414.R;

public class SearchActivity extends BaseModalActivity {
    
	private static final String EXTRA_KEY_KEYWORD = "keyword";
    private static final String EXTRA_KEY_CONFIGURATION = "configuration";
    private String mKeyword;
    private Bundle mSearchBoxConfiguration;
    
	/**
	 * searchBoxConfiguration must not be null, because initView writes the keyword into it.
	 */
	public static void openWithKeyword(final Bundle searchBoxConfiguration, final Activity parent, final String keyword) {
		Intent intent = new Intent(parent, SearchActivity.class);
		intent.putExtra(EXTRA_KEY_CONFIGURATION, searchBoxConfiguration);
		intent.putExtra(EXTRA_KEY_KEYWORD, keyword );
		parent.startActivity(intent);
	}
	
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        mKeyword = getIntent().getStringExtra(EXTRA_KEY_KEYWORD);
        mSearchBoxConfiguration = getIntent().getBundleExtra(EXTRA_KEY_CONFIGURATION);
        // Both extras must be read first, since initView uses them.
        initView();
    }

    @Override
    protected int getContentViewId() {
        // The layout must contain the R.id.content container that initView fills.
        return R.layout.search_activity;
    }

    private void initView() {
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        SearchFragment searchFragment = new SearchFragment();
        // The keyword goes into the Bundle taken from the Intent, so the fragment finds it under
        // "_keyword" next to the configuration keys.
        mSearchBoxConfiguration.putString("_keyword", mKeyword);
        searchFragment.setArguments(mSearchBoxConfiguration);
        fragmentTransaction.replace(R.id.content, searchFragment);
        fragmentTransaction.commit();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
