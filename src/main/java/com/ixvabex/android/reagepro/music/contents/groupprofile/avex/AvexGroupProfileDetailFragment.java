/*
 * Shows one group profile as HTML in a WebView. The name and content come from the fragment
 * arguments, from saved state after recreation, or from the first item of a feed's cached data. A
 * background UpdateTask downloads that feed again and, on success, overwrites them and reloads the
 * page. reload fills a raw-resource HTML template with the profile and the configured colors.
 * Swipes on the page navigate through the hosting BaseActivity, and tapped links are opened
 * through Util instead of inside the WebView.
 */
package com.ixvabex.android.reagepro.music.contents.groupprofile.avex;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.data.groupprofile.avex.AvexGroupProfileData;
import com.ixvabex.android.reagepro.music.data.groupprofile.avex.AvexGroupProfileData.AvexGroupProfileItem;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import jp.co.garvebex.SPA000414.R;

public class AvexGroupProfileDetailFragment extends CustomizableFragment {
	/**
	 * Container from the inflated layout; the WebView is built in code and added to it at full
	 * size.
	 */
	private RelativeLayout _webViewHolder;
	public static final String ARG_KEY_NAME
		= "_name";
	public static final String ARG_KEY_CONTENT
		= "_content";
	/**
	 * Kept from onCreateView so the swipe listeners can read "__action_name" when a swipe happens.
	 */
	private Bundle _arguments;
	/**
	 * This fragment's own profile; the static UpdateTask writes them through its fragment.
	 */
	private String mName;
	private String mContent;
	/**
	 * At most one task is kept; runUpdateTask cancels the previous one before starting another.
	 */
	private UpdateTask mUpdateTask;
	private WebView _webView;
	private BackNotify mNotify = new BackNotify();
	private Handler mNotifyHandler = null;	
	/**
	 * Set only when onCreate resolves the profile through a named data source; it also stops
	 * onSaveInstanceState from saving the profile.
	 */
	private DataSourceManager.AvexGroupProfileDataSourceInfo mDataSource;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		mName = arguments.getString(ARG_KEY_NAME);
		mContent = arguments.getString(ARG_KEY_CONTENT);
		// The argument bundle survives recreation, so removing the keys makes a recreated fragment
		// fall through to its saved state instead.
		arguments.remove(ARG_KEY_NAME);
		arguments.remove(ARG_KEY_CONTENT);
		// A recreated fragment finds the profile it was given in its saved state instead.
		if (mName == null && savedInstanceState != null) {
			mName = savedInstanceState.getString(ARG_KEY_NAME);
			mContent = savedInstanceState.getString(ARG_KEY_CONTENT);
		}
		String dataSourceName = arguments.getString("data_source");
		
		if (mName == null && dataSourceName != null) {
			DataSourceManager dataSourceManager = DataSourceManager.getInstance(getActivity());
			// The cast assumes the named data source is a group profile source; its feed URL
			// selects the cached data below.
			mDataSource = (DataSourceManager.AvexGroupProfileDataSourceInfo) dataSourceManager.getDataSourceInfo(dataSourceName);
			AvexGroupProfileData portraitData = AvexGroupProfileData.getInstance(getActivity(), mDataSource.getFeedUrl());
			List<AvexGroupProfileItem> result = portraitData.getItemList(null, 1, 0);
			if (result != null && result.size() > 0) {
				AvexGroupProfileItem	item     = result.get(0);
				mName = item.getName();
				if (mName != null) {
					mContent = item.getContent();
				}
			}
			if (mName == null) {
				// Nothing cached yet, so the feed is downloaded; the task started again in
				// onActivityCreated cancels and replaces this one.
				runUpdateTask();
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A profile read from the data source is read again, and refreshed, on recreation.
		if (mDataSource == null) {
			outState.putString(ARG_KEY_NAME, mName);
			outState.putString(ARG_KEY_CONTENT, mContent);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contents_profile_detail, null, false);
		
		_webViewHolder = (RelativeLayout) view.findViewById(
				R.id.contents_profile_detail_webview);
		// WebView pages open no links themselves: shouldOverrideUrlLoading returns true, so every
		// URL goes to Util.handleUrlOpen with the activity's title and is tracked as a page view
		// instead.
		_webView = new WebView(getActivity());
		_webView.setBackgroundColor(Color.TRANSPARENT);
		_webView.getSettings().setLoadWithOverviewMode(true);
		_webView.getSettings().setUseWideViewPort(true);
		_webView.setVerticalScrollbarOverlay(true);
		
		_webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Util.handleUrlOpen(getActivity(), url, ((BaseActivity) getActivity()).getTitleText());
				Tracker.getSession().trackPageView(url, "webview");					
				return true;
			}
		});
		

		_arguments = getArguments();
		String isSoloArtist = _arguments.getString("avex_group_profile_artist");
		// Only the exact string "true" enables the two-way swipe; then a right swipe pops back
		// when there is no "__action_name" and otherwise navigates with it.
		if ( isSoloArtist != null && isSoloArtist.equals("true")) {			
			_webView.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity) getActivity()).getApplicationContext()) {  
				@Override
				public void onSwipeLeft() {
					 ((BaseActivity) getActivity()).performSwipeLeft(_arguments.getString("__action_name"));
				}
				
				@Override
				public void onSwipeRight() { 
					if(_arguments.getString("__action_name") == null) {
						((BaseActivity) getActivity()).performSwipeRightPopBack();
					} else {
						 ((BaseActivity) getActivity()).performSwipeRight(_arguments.getString("__action_name"));
					}
				}
			});
		} else {
			// Adding swipe right for popback on back button
			_webView.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity) getActivity()).getApplicationContext()) {  
				@Override
				public void onSwipeLeft() {
				}
				
				@Override
				public void onSwipeRight() { 
					((BaseActivity) getActivity()).performSwipeRightPopBack();
				}
			});
		}

		
		// Created on the thread running onCreateView and kept across view recreation.
		if (mNotifyHandler == null) {
			mNotifyHandler = new Handler();
		}
	
		_webViewHolder.addView(_webView, new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		return view;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With no data source the task's doInBackground returns false and nothing changes; with
		// one, the feed is refreshed even when a cached profile is already shown.
		runUpdateTask();
		// Without a name the page stays empty until the task's onPostExecute calls reload.
		if (mName != null) {
			reload();
		}
	}

	/**
	 * When run, pops the fragment back through the hosting activity.
	 */
	public class BackNotify implements Runnable {

		@Override
		public void run() {
			((BaseActivity) getActivity()).performSwipeRightPopBack();
			
		}
		
	}
	private void reload() {
		Bundle arguments = getArguments();
		int textColor = ConfigurationManager.getInstance(getActivity()).getColor(arguments, "text_color", Color.WHITE);
		StringBuffer description = new StringBuffer();
		
		// Name and content go into the page unescaped, so any markup in the content is rendered as
		// HTML.
		description.append(String.format("<h1>%s</h1><article>%s</article>",
				mName, mContent));
		String htmlSource = createHtmlSource(description.toString(), textColor);
		// The page is loaded from a string with an about:blank base URL, decoded as UTF-8.
		_webView.loadDataWithBaseURL("about:blank", htmlSource, "text/html", "UTF-8", null);
	}
	
	private String createHtmlSource(String string, int textColor) {
		String htmlTemplate = getHtmlTemplate();
		// Each color becomes #RRGGBB with alpha dropped; Color.WHITE, 0xFFFFFFFF, becomes
		// "#FFFFFF", and the Color.GRAY default, 0xFF888888, becomes "#888888".
		String htmlColorCode = String.format("#%02X%02X%02X",
				Color.red(textColor), Color.green(textColor), Color.blue(textColor));
		ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());
		// main color
		int mainColor = cm.getColor("default_contents_main_text_color", textColor);
		String mainColorCode = String.format("#%02X%02X%02X", Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor));
		// sub color
		int subColor = cm.getColor("default_contents_sub_text_color", textColor);
		String subColorCode = String.format("#%02X%02X%02X", Color.red(subColor), Color.green(subColor), Color.blue(subColor));
		// background color
		int bgColor = cm.getColor("default_contents_text_background_color", Color.GRAY);
		String bgColorCode = String.format("#%02X%02X%02X", Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
		// sub title color
		int subTitleColor = cm.getColor("default_contents_subtitle_text_color", textColor);
		String subTitleColorCode = String.format("#%02X%02X%02X", Color.red(subTitleColor), Color.green(subTitleColor), Color.blue(subTitleColor));
		// title subKey color
		int subKeyColor = cm.getColor("default_title_subkey_color", Color.WHITE);
		String subKeyColorCode = String.format("#%02X%02X%02X", Color.red(subKeyColor), Color.green(subKeyColor), Color.blue(subKeyColor));
		
		// String.replace swaps every occurrence of each placeholder, in this order, so the
		// description is inserted before the color placeholders are filled.
		String result = htmlTemplate
			.replace("${description}", string)
			.replace("${color}", htmlColorCode)
			.replace("${mainColor}", mainColorCode)
			.replace("${subColor}", subColorCode)
			.replace("${bgColor}", bgColorCode)
			.replace("${subTitleColor}", subTitleColorCode)
			.replace("${subKeyColor}", subKeyColorCode);
		return result;
	}
	
	private String getHtmlTemplate() {
		InputStream is = null;
		try {
			// The template is looked up by name at runtime rather than through a generated R
			// constant.
			int resid = getActivity().getResources().getIdentifier("web_view_profile_template", "raw", getActivity().getPackageName());
			is = getActivity().getResources().openRawResource(resid);
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(is, "UTF-8"));
			StringBuffer builder = new StringBuffer();
			String str;
			// Lines are rejoined with "\n", so line endings become "\n" and the result always ends
			// with one.
			while ((str = bufferedReader.readLine()) != null) {
				builder.append(str);
				builder.append("\n");
			}
			return builder.toString();
		} catch (IOException e) {
			Log.e("AvexGroupProfileDetailFragment",
					"error while reading html template.", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		// Reached only after an IOException has been logged; an empty template makes
		// createHtmlSource return an empty page.
		return "";
	}
	
	@Override
	public boolean isFireActionOnSameAction() {
		return true;
	}
	
	private void runUpdateTask() {
		if (mUpdateTask != null) {
			// cancel(false) lets a running download finish but keeps onPostExecute from being
			// called, so the old task no longer updates the fragment.
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
		mUpdateTask = new UpdateTask(this, mDataSource);
		mUpdateTask.execute((Void) null);
	}
	
	/**
	 * Static, so it holds the fragment only through the explicit reference passed in and writes
	 * its fields directly.
	 */
	private static class UpdateTask
		extends AsyncTask<Void, Void, Boolean> {
		private AvexGroupProfileDetailFragment mFragment;
		private DataSourceManager.AvexGroupProfileDataSourceInfo mDataSource;
		UpdateTask(AvexGroupProfileDetailFragment fragment, DataSourceManager.AvexGroupProfileDataSourceInfo dataSource) {
			mFragment = fragment;
			mDataSource = dataSource;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			if (isCancelled()) {
				return false;
			}
			if (mFragment == null || mDataSource == null) {
				return false;
			}

			AvexGroupProfileData messageData = AvexGroupProfileData.getInstance(mFragment.getActivity(),
					mDataSource.getFeedUrl());
			// The task's result is whether this download and cache rebuild succeeded.
			return messageData.downloadXmlAndRebuildCache();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Only a successful download of a feed with entries, for a still-attached fragment,
			// replaces the fragment's name and content and reloads the page.
			if (!isCancelled() && !mFragment.isDetached() && result) {
				// Reads the item list again after the rebuild, taking the first item as
				// doInBackground's counterpart in onCreate does.
				AvexGroupProfileData profileData = AvexGroupProfileData.getInstance(mFragment.getActivity(),
						mDataSource.getFeedUrl());
				
				List<AvexGroupProfileItem> rst = profileData.getItemList(null, 1, 0); 
				if (rst.size() > 0) {
					AvexGroupProfileItem	    item     = rst.get(0);
					mFragment.mName = item.getName();
					mFragment.mContent = item.getContent();
					mFragment.reload();
				}
			}
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling here keeps a late onPostExecute from reloading the WebView of a destroyed
		// fragment.
		if (mUpdateTask != null) {
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
	}
	
	/**
	 * Share and sub menus are disabled again on every resume, so they stay off while this page is
	 * showing.
	 */
	public void onResume() {
		super.onResume();
		((BaseActivity) getActivity()).disableShareMenu(true);
		((BaseActivity) getActivity()).disableSubMenu(true);
	}
}
