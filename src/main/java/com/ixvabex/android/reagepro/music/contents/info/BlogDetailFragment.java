/*
 * Shows one blog article. onCreate copies the entry's fields out of the fragment arguments, and
 * onCreateView builds the header, the colours and a CustomWebView inside a holder layout.
 * onActivityCreated then calls reload(), which fills in the date, the custom-list badge and the
 * title, and loads the description into the web view as HTML built from a raw template resource.
 * When an image URL is given, a thumbnail is fetched on a background task. The share and submenu
 * callbacks either share the title and URL, or pass a submenu position to a BlogContentFragment
 * and pop back. reload() depends on the view and web view created in onCreateView, and
 * onDestroyView destroys the web view.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Share;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.menu.ContainShare;
import com.ixvabex.android.reagepro.music.menu.ContainSubmenu;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment;
import com.ixvabex.android.reagepro.music.widget.CustomWebView;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;
import com.ixvabex.android.reagepro.music.widget.CustomizableBabelView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.garvebex.SPA000414.R;

public class BlogDetailFragment extends CustomizableFragment implements ContainShare, ContainSubmenu {

	private static final String TAG = "BlogDetailFragment";

	private CustomWebView _webView;
	private RelativeLayout _webViewHolder;
	/**
	 * Shared by every instance; formats the article date as a four-digit year, two-digit month and
	 * two-digit day joined by dots.
	 */
	private static SimpleDateFormat _dateFormat = new SimpleDateFormat(
			"yyyy.MM.dd", Locale.JAPAN);
	private String _title;
	private String _url;
	/**
	 * Milliseconds since the epoch, since reload wraps it in a Date; zero or less hides the date
	 * row.
	 */
	private long _pubDate = 0;
	private String _description;

	private int _header_icon_id;
	private String _header_text;
	private String _imageUrl;
	private TextView _customListLabel;
	private boolean _isAllList;
	private ConfigurationManager.CustomListStyle[] _customLists;

	/**
	 * Maps a title to the custom-list style it matched; searchCustomListRow stores only hits, so a
	 * title with no match is scanned again on every call.
	 */
	private Map<String, ConfigurationManager.CustomListStyle> _customListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();
	
	/**
	 * Posted by the web view through mNotifyHandler to pop back, as a right swipe does.
	 */
	private BackNotify mNotify = new BackNotify();
	private Handler mNotifyHandler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		_url = arguments
				.getString("_url");
		// A non-empty override wins over "_title"; removing it afterwards means a later onCreate
		// on the same arguments falls back to "_title".
		String titleOverride = arguments.getString("_title_override");
		if (TextUtils.isEmpty(titleOverride)) {
			_title = arguments.getString("_title");
		} else {
			_title = titleOverride;
		}
		arguments.remove("_title_override");
		_pubDate = arguments
				.getLong("_pubDate");
		_description = arguments
				.getString("_description");
		_header_text = arguments
				.getString("_header_text");
		_header_icon_id = arguments
				.getInt("_header_icon_id");
		_imageUrl = arguments.getString("_image_url");
		_isAllList = arguments
				.getBoolean("is_all_list");
		_customLists = ConfigurationManager.parseCustomLists(getActivity(),
				getArguments());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ConfigurationManager config = ConfigurationManager
				.getInstance(getActivity());
		// Only the all-list variant enables the submenu, with this fragment passed as its owner;
		// submenu clicks are handled in subMenuItemClick.
		if (_isAllList) {
			((BaseActivity) getActivity()).disableSubMenu(false);
			ListMenuFragment.setSubMenuContent(null,this);
		} else {
			((BaseActivity) getActivity()).disableSubMenu(true);
		}
		ListMenuFragment.setShareMenuContent(this, false);
		View v = inflater.inflate(R.layout.contents_blog_detail,
				null, false);
		View header = v.findViewById(R.id.contents_info_detail_header_container);
		View infoContent = v.findViewById(R.id.info_contents);
        infoContent.setBackgroundColor(config.getColor("default_contents_text_background_color", Color.WHITE));
		TextView pubDate = (TextView) v.findViewById(R.id.info_pub_date);
		pubDate.setTextColor(config.getColor("default_contents_main_text_color", Color.BLACK));
		_customListLabel = (TextView) v.findViewById(R.id.custom_list_label);
		_customListLabel.setTextColor(config.getColor("default_contents_main_text_color", Color.BLACK));
		TextView title = (TextView) v.findViewById(R.id.info_title);
		title.setTextColor(config.getColor("default_contents_sub_text_color", Color.BLACK));
		// The download runs asynchronously, and its result is applied only if the fragment still
		// has a view by then.
		if((_imageUrl != null) && !"".equals(_imageUrl)){
			imageDownload(_imageUrl);
		}
		View dividerLine = v.findViewById(R.id.divider_Line);
		dividerLine.setBackgroundColor(config.getColor("default_contents_base_background_color", Color.GRAY));
		// The header appears only when header text was supplied; the icon is set only for a
		// positive id, and getInt gives 0 when the key is absent.
		if (_header_text != null) {
			header.setVisibility(View.VISIBLE);
			Bundle arguments = getArguments();
			CustomizableBabelView headerContainer = (CustomizableBabelView) header.findViewById(R.id.contents_info_detail_header);
			headerContainer.setConfiguration(arguments);
			TextView headerText = (TextView) headerContainer.findViewById(R.id.contents_info_detail_header_text);
			headerText.setText(_header_text);
	        int defaultColor = config.getColor(arguments, "text_color", Color.BLACK);
	        headerText.setTextColor(config.getColor(arguments, "contents_photo_category_all_text_color", defaultColor));
	        headerText.setBackgroundDrawable(config.getDrawable(arguments, "contents_photo_category_all_background"));
			if (_header_icon_id > 0) {
				ImageView icon = (ImageView) header.findViewById(R.id.contents_info_detail_header_icon);
				icon.setImageResource(_header_icon_id);
			}
		} else {
			header.setVisibility(View.GONE);
		}
		
		_webViewHolder = (RelativeLayout) v.findViewById(R.id.contents_info_detail_webview);
		_webView = new CustomWebView(getActivity());
		_webView.setBackgroundColor(config.getColor("default_contents_text_background_color", Color.WHITE));
		// On API 14/15 switch the web view to a software layer via reflection
		if(Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
			// Any failure is swallowed, so the web view keeps its default layer.
			try {
				Method setLayerType = _webView.getClass().getMethod("setLayerType", int.class, Paint.class);
				setLayerType.invoke(_webView,1, null);
			} catch (Throwable t) {
				
			}
		}
		// Wide-viewport and overview mode scale the page to the screen width; JavaScript is
		// enabled for the article HTML.
		_webView.getSettings().setLoadWithOverviewMode(true);
		_webView.getSettings().setUseWideViewPort(true);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.setVerticalScrollBarEnabled(false);
		_webView.setWebViewClient(new CustomWebViewAppLinkClient(this));
		// A right swipe pops back; a left swipe is deliberately a no-op.
		v.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext()){
			@Override
			public void onSwipeLeft() {}
			
			@Override
			public void onSwipeRight() { ((BaseActivity)getActivity()).performSwipeRightPopBack(); }
			
		});
		// Created once per fragment instance and reused if the view is rebuilt; the web view posts
		// mNotify through it onto the UI thread.
		if (mNotifyHandler == null) {
			mNotifyHandler = new Handler();
		}
		_webView.SetNotifyBackHandler(mNotifyHandler, mNotify);
		// The web view fills the holder's width and takes its height from its content.
		_webViewHolder.addView(_webView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sharing is offered only for a non-empty URL that URLUtil accepts; otherwise the share
		// menu is disabled.
		if (_url != null && _url.length() != 0 && URLUtil.isValidUrl(_url)) {
			((BaseActivity) getActivity()).disableShareMenu(false);
		} else {
			((BaseActivity) getActivity()).disableShareMenu(true);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		((BaseActivity) getActivity()).disableSocialAction();
	}

	@Override
	public void onDestroyView() {
		// The web view is detached from its holder before being destroyed, and the field is nulled
		// so a repeated call does nothing.
		if (_webView != null) {
			_webViewHolder.removeView(_webView);
			_webView.destroy();
			_webView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// reload runs here rather than in onCreateView because it reads getView(), which is only
		// set once onCreateView has returned.
		reload();
	}

	/**
	 * Replaces the title, description, date and URL and redraws them; the thumbnail, header and
	 * custom-list badge inputs stay as they were.
	 */
	public void reload(String title, String description, long pubDate,
			String url) {
		_title = title;
		_description = description;
		_pubDate = pubDate;
		_url = url;

		reload();

	}

	private void reload() {
		TextView pubDate = (TextView) getView().findViewById(R.id.info_pub_date);
		if (_pubDate > 0) {

			pubDate.setVisibility(View.VISIBLE);
			pubDate.setText(String.format("%s",
					_dateFormat.format(new Date(_pubDate))));

		} else {
			pubDate.setVisibility(View.GONE);
		}
		ImageView customListImage = (ImageView) getView()
				.findViewById(R.id.custom_list_image);
		// The badge is looked up from the "_title" argument, not the _title field, so neither a
		// title override nor reload(title, ...) changes it.
		ConfigurationManager.CustomListStyle style = searchCustomListRow(getArguments().getString(
				"_title"));
		if (style == null) {
			_customListLabel.setVisibility(View.GONE);
			customListImage.setVisibility(View.GONE);
		} else {
			_customListLabel.setVisibility(View.VISIBLE);
			_customListLabel.setText(style.getLabel());
			customListImage.setVisibility(View.VISIBLE);
			BitmapDrawable drawable = (BitmapDrawable) ConfigurationManager
					.getInstance(getActivity()).loadDrawable(
							style.getImage());
			customListImage.setImageBitmap(drawable.getBitmap());
		}
		TextView titleView = (TextView) getView().findViewById(R.id.info_title);
		titleView.setText(_title);
		
		// White is the fallback; this colour fills ${color} and is also the fallback for the main
		// and sub text colours in _createHtmlSource.
		int color = ConfigurationManager.getInstance(getActivity()).getColor(getArguments(), "text_color", Color.WHITE);

		// set description
		StringBuffer buf = new StringBuffer();
		// The description is inserted into the markup without escaping, so any HTML it contains
		// renders as markup; the result is then passed through Util.filterInformationHtml.
		buf.append(String.format(
				"<div class=\"wrapbg\"><div class=\"main\"><article>%s</article></div></div>",
				_description));
		String source = Util.filterInformationHtml(_createHtmlSource(buf
				.toString(), color));

		// The page is loaded with about:blank as its base URL, UTF-8 encoding and no history URL.
		_webView.loadDataWithBaseURL("about:blank", source, "text/html",
				"UTF-8", null);
		
	}

	/**
	 * Fills the template's placeholders. Each colour is written as #RRGGBB with the alpha dropped,
	 * e.g. 0xFF336699 becomes "#336699". The main and sub colours fall back to color, and both
	 * backgrounds fall back to gray.
	 */
	private String _createHtmlSource(String articlebody, int color) {
		String template = _getHtmlTemplate();

		String baseColor = String.format("#%02X%02X%02X", Color.red(color),
				Color.green(color), Color.blue(color));

		// メインテキスト色
		ConfigurationManager manager = ConfigurationManager
				.getInstance(getActivity());
		int mainColor = manager
				.getColor("default_contents_main_text_color", color);
		String mainColor_s = String.format("#%02X%02X%02X", Color.red(mainColor),
				Color.green(mainColor), Color.blue(mainColor));
		// サブテキスト色
		int subColor = manager
				.getColor("default_contents_sub_text_color", color);
		String subColor_s = String.format("#%02X%02X%02X", Color.red(subColor),
				Color.green(subColor), Color.blue(subColor));
		// テキスト背景色
		int bgColor = manager.getColor(
				"default_contents_text_background_color", Color.GRAY);
		String bgColor_s = String.format("#%02X%02X%02X", Color.red(bgColor),
				Color.green(bgColor), Color.blue(bgColor));
		// ベース背景色
		int baseBgColor = manager.getColor(
				"default_contents_base_background_color", Color.GRAY);
		String baseBgColor_s = String.format("#%02X%02X%02X",
				Color.red(baseBgColor), Color.green(baseBgColor),
				Color.blue(baseBgColor));

		// replace substitutes every occurrence, and the description goes in first, so a
		// "${color}"-style token inside the article text is substituted too.
		return template.replace("${description}", articlebody)
				.replace("${color}", baseColor)
				.replace("${mainColor}", mainColor_s)
				.replace("${subColor}", subColor_s)
				.replace("${bgColor}", bgColor_s)
				.replace("${baseBgColor}", baseBgColor_s);
	}

	/**
	 * Looks up the raw resource by name at runtime and joins its lines with "\n"; if an
	 * IOException occurs it logs it and returns an empty string.
	 */
	private String _getHtmlTemplate() {

		InputStream stream = null;
		try {
			int id = getActivity().getResources().getIdentifier(
					"web_view_blog_template", "raw",
					getActivity().getPackageName());
			stream = getActivity().getResources().openRawResource(id);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					stream, "UTF-8"));
			StringBuffer buffer = new StringBuffer();
			String line;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
				buffer.append("\n");
			}
			return buffer.toString();
		} catch (IOException e) {
			Log.e(TAG, "error while reading html template.", e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		return "";
	}

	@Override
	public boolean isFireActionOnSameAction() {
		return true;
	}

	@Override
	public void shareClick(ListMenuFragment.ShareType shareType) {
		// Only Social_Share triggers anything; any other share type is ignored.
		if (shareType.equals(ListMenuFragment.ShareType.Social_Share)) {
			Intent intent = Share.socialShare(_title, _url);
			startActivity(intent);
		}
	}

	private void imageDownload(String imageUrl){

		// doInBackground opens the URL and decodes the stream, returning null on an IOException or
		// if the data is not a decodable image. onPostExecute runs on the UI thread, skips a null
		// result or a missing view, and scales the bitmap to the display size before showing it.
		new AsyncTask<String, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(String... imageUrl) {
				Bitmap bitmap = null;
				InputStream in = null;
				try {
					URL url = new URL(imageUrl[0]);
					// URLから入力ストリームを開く
					in = url.openStream();
					// 取得した入力ストリームからBitmapを生成する
					bitmap = BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return bitmap;
			}
	
			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null) {
					View view = getView();
					if (view != null) {
						ImageView imageView = (ImageView) view.findViewById(R.id.blog_detail_thumbnail);
						Bitmap reducedBitmap = Util.resizeBitmapToDisplaySize(getActivity(), result);
						imageView.setImageBitmap(reducedBitmap);
					}
				}
			}
		}.execute(imageUrl);
	}

	@Override
	public void subMenuItemClick(int position) {
		// Hands the position to the first BlogContentFragment found among this manager's
		// fragments, then pops the back stack so that fragment is shown again.
		FragmentManager manager = getFragmentManager();
		List<Fragment> fragmentList = manager.getFragments();
		for (Fragment fm : fragmentList) {
			if (fm instanceof BlogContentFragment) {
				((BlogContentFragment) fm).setSubmenuPosition(position);
				break;
			}
		}
		getFragmentManager().popBackStack();

	}
	
	/**
	 * Returns the first style whose keyword occurs in the title, so list order decides ties: a
	 * title containing both "Live" and "Report", with keywords listed in that order, gets the
	 * "Live" style.
	 */
	private ConfigurationManager.CustomListStyle searchCustomListRow( String title ) {
		if ( !_customListRows.containsKey( title ) ) {
			for ( int i = 0; i < _customLists.length; i++ ) {
				if ( title.contains( _customLists[i].getKeyword() ) ) {
					_customListRows.put( title, _customLists[ i ] );
					return _customLists[ i ];
				}
			}
			return null;
		}
		else {
			return _customListRows.get( title );
		}
	}
	
    /**
     * Pops back through the activity, the same way a right swipe does.
     */
    public class BackNotify implements Runnable {
		@Override
		public void run() {
			((BaseActivity)getActivity()).performSwipeRightPopBack();
		}
    }
}
