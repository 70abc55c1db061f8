/*
 * Shows one information item (title, description, optional publish date and label) as HTML in a
 * WebView, with an optional styled header above it. onCreate copies the item out of the argument
 * bundle, onCreateView builds the header and the WebView, and onActivityCreated renders it through
 * reload. reload formats the item as an HTML fragment, merges it into the raw "web_view_template"
 * resource with the configured text color, and passes the result through
 * Util.filterInformationHtml before loading it. The public reload overload swaps in another item
 * once the view exists. A right swipe or the WebView's back notification pops back, and while
 * resumed a share action carries the current URL and title.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.widget.CustomWebView;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;
import com.ixvabex.android.reagepro.music.widget.CustomizableBabelView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.garvebex.SPA000414.R;

public class InfoDetailFragment extends CustomizableFragment {

	private static final String TAG = "InfoDetailFragment";

	/**
	 * Static, so every instance shares it; dates come out as a four-digit year, month and day
	 * joined by dots.
	 */
	private static SimpleDateFormat _dateFormat = new SimpleDateFormat(
			"yyyy.MM.dd", Locale.JAPAN);

	/**
	 * Stays empty unless the arguments carry a non-empty "_custom_label"; it is printed only when
	 * a positive publish date is rendered.
	 */
	private String _customLabel = "";
	/**
	 * Epoch milliseconds for Date; zero or a negative value suppresses the whole date line in
	 * reload.
	 */
	private long _pubDate = 0;
	private String _title;
	private String _description;
	private String _url;
	private String _header_text;
	private int _header_icon_id;

	private CustomWebView _webView;
	private RelativeLayout _webViewHolder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments must have been set before creation; every field of the item is read from them.
		final Bundle configuration = getArguments();
		_url = configuration.getString("_url");
		String override_title = configuration.getString("_title_override");
		if (TextUtils.isEmpty(override_title)) {
			_title = configuration.getString("_title");
		} else {
			_title = override_title;
		}
		// The override and label keys are taken out of the arguments bundle once read, so a
		// recreation from the same bundle falls back to "_title" and an empty label.
		configuration.remove("_title_override");
		String custom_label = configuration.getString("_custom_label");
		if (!TextUtils.isEmpty(custom_label)) {
			_customLabel = custom_label;
		}
		configuration.remove("_custom_label");
		_pubDate = configuration.getLong("_pubDate");
		_description = configuration.getString("_description");
		_header_text = configuration.getString("_header_text");
		// getInt yields 0 when the key is absent, and onCreateView treats that as no icon.
		_header_icon_id = configuration.getInt("_header_icon_id");
	}

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container,
			Bundle savedInstanceState) {
		View inflatedView = inflator.inflate(
				R.layout.contents_info_detail, null, false);
		View header_container = inflatedView.findViewById(R.id.contents_info_detail_header_container);
		// A null header text hides the header container; otherwise it is styled from the same
		// arguments bundle.
		if(_header_text != null){
			header_container.setVisibility(View.VISIBLE);
			ConfigurationManager configurationManager = ConfigurationManager
					.getInstance(getActivity());
			final Bundle style = getArguments();
			CustomizableBabelView icon_label = (CustomizableBabelView)header_container.findViewById(R.id.contents_info_detail_header);
			icon_label.setConfiguration(style);
			TextView icon_label_text = (TextView)icon_label.findViewById(R.id.contents_info_detail_header_text);
			icon_label_text.setText(_header_text);
			// The header text color comes from the category key, then "text_color", then black.
			int defaultColor = configurationManager.getColor(style, "text_color", Color.BLACK);
			icon_label_text.setTextColor(configurationManager.getColor(style, "contents_photo_category_all_text_color", defaultColor));
			icon_label_text.setBackgroundDrawable(configurationManager.getDrawable(style, "contents_photo_category_all_background"));
			// Only a positive resource id replaces the icon, so the layout's own icon stays when
			// none was passed.
			if(_header_icon_id > 0){
				ImageView icon = (ImageView)header_container.findViewById(R.id.contents_info_detail_header_icon);
				icon.setImageResource(_header_icon_id);
			}
		} else {
			header_container.setVisibility(View.GONE);
		}
		
		_webViewHolder = (RelativeLayout) inflatedView
				.findViewById(R.id.contents_info_detail_webview);
		// Built in code and held in a field so onDestroyView can detach and destroy it.
		_webView = new CustomWebView(getActivity());

		// Fully transparent, so the layout behind shows through the page.
		_webView.setBackgroundColor(0x00000000);
		
		// On API levels 14 and 15 only, setLayerType is invoked by reflection with 1
		// (View.LAYER_TYPE_SOFTWARE); any failure is swallowed and the view keeps its default
		// layer.
		if (android.os.Build.VERSION.SDK_INT == 14 || android.os.Build.VERSION.SDK_INT == 15) {
		    try {
		        final Method setLayerType = _webView.getClass().getMethod("setLayerType", int.class, Paint.class);
		        setLayerType.invoke(_webView, 1, null);
		    }
		    catch (Throwable t) {
		    }
		}
		
		_webView.getSettings().setLoadWithOverviewMode(true);
		_webView.getSettings().setUseWideViewPort(true);
		// Scripts in the template or the description can run.
		_webView.getSettings().setJavaScriptEnabled(true);

		_webView.setVerticalScrollbarOverlay(true);

		_webView.setWebViewClient(new CustomWebViewAppLinkClient(InfoDetailFragment.this));

		// The handler is created once per fragment and reused when the view is recreated; it and
		// mNotify are declared at the end of the class.
		if (mNotifyHandler == null) {
			mNotifyHandler = new Handler();
		}
		_webView.SetNotifyBackHandler(mNotifyHandler, mNotify);

		_webViewHolder.addView(_webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// Needs a BaseActivity host; a right swipe pops back like the back notification, a left
		// swipe does nothing.
		inflatedView.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext()) {
			public void onSwipeRight() {
				((BaseActivity)getActivity()).performSwipeRightPopBack();
			}
			public void onSwipeLeft() {}
		});
		return inflatedView;
	}

	/**
	 * The share action is set on resume and removed on pause, so it holds the _url and _title
	 * current at resume; a reload while resumed does not update it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((BaseActivity) getActivity()).setSocialAction(new BaseActivity.ShareAction(_url, _title));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		((BaseActivity) getActivity()).disableSocialAction();
	}
	
	@Override
	public void onDestroyView() {
		// Removing it from the holder before destroy keeps a destroyed view from staying attached;
		// nulling the field makes a repeat call a no-op.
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
		// First render happens here, after onCreateView has created the _webView that reload
		// writes to.
		reload();
	}

	/**
	 * Replaces the item content only; the header, custom label and share action keep their old
	 * values. Must be called after the view exists, since reload uses _webView.
	 */
	public void reload(String title, String description, long pubDate, String url) {
		_title = title;
		_description = description;
		_pubDate = pubDate;
		_url = url;
		reload();
	}

	private void reload() {
		ConfigurationManager configurationManager = ConfigurationManager
				.getInstance(getActivity());

		final Bundle style = getArguments();
		// Page text defaults to white, unlike the black default of the header.
		int color = configurationManager.getColor(style, "text_color",
				Color.WHITE);

		StringBuffer text = new StringBuffer();
		// Title and description are inserted as raw HTML, so markup in them is rendered; with a
		// date the label follows three non-breaking spaces.
		if (_pubDate > 0) {
			text.append(String.format("<p class=\"date\">%s&nbsp;&nbsp;&nbsp;%s</p><h1>%s</h1><article>%s</article>",
					_dateFormat.format(new Date(_pubDate)), _customLabel,
					_title, _description));
		} else {
			text.append(String.format("<h1>%s</h1><article>%s</article>", _title,
					_description));
		}
		String html = Util.filterInformationHtml(_createHtmlSource(
				text.toString(), color));
		// With about:blank as base URL, relative links in the content have no site to resolve
		// against.
		_webView.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null);
	}

	/**
	 * Replaces every ${description} and ${color} placeholder; alpha is dropped, e.g. 0xFFFF8000
	 * becomes "#FF8000".
	 */
	private String _createHtmlSource(String description, int color) {
		String template = _getHtmlTemplate();
		String hexColor = String.format("#%02X%02X%02X", Color.red(color),
				Color.green(color), Color.blue(color));
		return template.replace("${description}", description)
				.replace("${color}", hexColor);
	}

	/**
	 * Looked up by name at runtime; each line is re-terminated with a newline. An IOException is
	 * logged and yields "", which leaves nothing for _createHtmlSource to fill.
	 */
	private String _getHtmlTemplate() {
		InputStream inputStream = null;
		try {
			int resId = getActivity().getResources().getIdentifier("web_view_template", "raw", getActivity().getPackageName());
			inputStream = getActivity().getResources().openRawResource(resId);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream, "UTF-8"));
			StringBuffer buffer = new StringBuffer();
			String line;
			while ((line = reader.readLine()) != null) {
				buffer.append(line).append("\n");
			}
			return buffer.toString();
		} catch (IOException e) {
			Log.e(TAG, "error while reading html template.", e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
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
	
	/**
	 * Handed to the WebView with mNotifyHandler; when run it pops back exactly like a right swipe.
	 */
	private BackNotify mNotify = new BackNotify();
	private Handler mNotifyHandler = null;
	public class BackNotify implements Runnable {
		public void run() {
			((BaseActivity) getActivity()).performSwipeRightPopBack();
		}
	}
}
