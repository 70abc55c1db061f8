/*
 * A WebView that plays a YouTube video by loading a generated HTML page containing an embed
 * iframe, built from a watch or embed URL. Every constructor calls init, which turns on
 * JavaScript, plugins and the wide viewport. init also keeps link navigation inside this view.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoutubeWebView extends WebView {

	public YoutubeWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public YoutubeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public YoutubeWebView(Context context) {
		super(context);
		init();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		WebSettings webSettings = getSettings();
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptEnabled(true);
		// shouldOverrideUrlLoading loads the clicked URL into this same view and returns true, so
		// links do not leave the WebView.
		setWebViewClient(new mWebViewClient());
	}

	public void loadYoutubeMovie(String movieUrl) {
		loadData(createEmbedHtml(movieUrl), "text/html", "UTF-8");
	}

	private String createEmbedHtml(String movieUrl) {
		final int movieWidth  = 1000;
		final int movieHeight = 540;
		
		String htmlHeader = "<!DOCTYPE html><html><head><style>html,body{width: %spx; height: %spx;}, *{padding: 0; margin: 0;}</style></head>";
		String htmlBody = "<body><iframe width=\"%s\" height=\"%s\" src=\"http://www.youtube.com/embed/%s\" frameborder=\"0\" allowfullscreen></iframe></body></html>";
		
		htmlHeader = String.format(htmlHeader, movieWidth, movieHeight);
		htmlBody   = String.format(htmlBody, movieWidth, movieHeight, TextUtils.htmlEncode(extractMovieId(movieUrl)));
		return htmlHeader + htmlBody;
	}
	
	/**
	 * The ^ anchor makes find match only at the start of the string, and only the www host
	 * matches.
	 */
	private static final Pattern YOUTUBE_URL_PATTERN = Pattern.compile("^https?://www\\.youtube\\.com/watch\\?v=(.+)");
	private static final Pattern YOUTUBE_URL_PATTERN_EMBED = Pattern.compile("^https?://www\\.youtube\\.com/embed/(.+)");

	private String extractMovieId(String movieUrl) {
		Matcher m = YOUTUBE_URL_PATTERN.matcher(movieUrl);
		if (m.find()) {
			// Splitting on "&" drops any query parameters after the video id.
			return m.group(1).split("&")[0];
		} else {
			m = YOUTUBE_URL_PATTERN_EMBED.matcher(movieUrl);
			if (m.find()) {
				// The embed form keeps everything after /embed/, including any query string.
				return m.group(1);
			}
		}
		return "";
	}
	
	private class mWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

}
