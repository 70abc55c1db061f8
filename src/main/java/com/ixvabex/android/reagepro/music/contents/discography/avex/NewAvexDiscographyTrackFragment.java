/*
 * Builds a track detail screen entirely from the fragment's arguments: the track title, an
 * optional trial player, and buy and download buttons. When a trial id is present, an HTML
 * template is read from the app's assets, its ${source} placeholder is replaced with an HLS
 * playlist URL derived from that id, and the page is loaded into a WebView; otherwise the WebView
 * is hidden. Each button shows only when its store-name array is non-empty, and it opens the store
 * dialog with the matching name and URL arrays. Taps on the player and on both buttons are each
 * reported to the Tracker session with the track name.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;
import com.ixvabex.android.reagepro.music.header.ModalHeaderFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.garvebex.SPA000414.R;

public class NewAvexDiscographyTrackFragment extends CustomizableFragment {

	/**
	 * Argument keys read in onCreateView. Each store-name array is paired with the URL array under
	 * the matching key, and the two always go to the store dialog together.
	 */
	public static final String ARG_KEY_TRACK_NAME = "_track_name";
	public static final String ARG_KEY_STORE_NAMES = "_track_store_names";
	public static final String ARG_KEY_STORE_URLS = "_track_store_urls";
	public static final String ARG_KEY_DOWNLOAD_STORE_NAMES = "_track_download_store_names";
	public static final String ARG_KEY_DOWNLOAD_STORE_URLS = "_track_download_store_urls";
	public static final String ARG_KEY_TRIAL = "_trial";

	private static final String HLS_HTML_TEMPLATE = "hls_web_view_template.html";
	private static final String RTMP_HTML_TEMPLATE = "rtmp_web_view_template.html";
	private static final boolean DEBUG_TRIAL = false;
	
	private WebView _webView; 

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.contents_avex_discography_track,
				null, false);

		Bundle args = getArguments();
		final ConfigurationManager configuration = ConfigurationManager.getInstance(getActivity());
		final String name = args.getString(ARG_KEY_TRACK_NAME);
		final String[] storeNames = args.getStringArray(ARG_KEY_STORE_NAMES);
		final String[] storeUrls = args.getStringArray(ARG_KEY_STORE_URLS);
		final String[] downloadStoreNames = args
				.getStringArray(ARG_KEY_DOWNLOAD_STORE_NAMES);
		final String[] downloadStoreUrls = args
				.getStringArray(ARG_KEY_DOWNLOAD_STORE_URLS);

		// An absent or empty trial id hides the player instead of loading it.
		String trial = args.getString(ARG_KEY_TRIAL);

		// webview
		_webView = (WebView) view.findViewById(R.id.track_trial_webview);

		if (trial != null && trial.length() > 0) {

			WebSettings settings = _webView.getSettings();
			// JavaScript and plugins are switched on so the template page can run its player.
			settings.setJavaScriptEnabled(true);
			settings.setPluginState(WebSettings.PluginState.ON);
			settings.setLoadWithOverviewMode(true);
			settings.setUseWideViewPort(true);
			settings.setAllowFileAccess( true );
			
			_webView.setBackgroundColor(Color.BLACK);
			_webView.setVerticalScrollBarEnabled(false);
			_webView.setHorizontalScrollBarEnabled(false);
			_webView.setWebViewClient(new mWebViewClient());
			
			// Only the tap is tracked here; playback itself is left to the loaded page.
			_webView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Tracker.getSession().trackMusicEvent(Tracker.MusicType.Track, Tracker.MusicEvent.SamplePlay, name);
				}
			});
			
			String staticContent;

			staticContent = _getTemplateHtml(HLS_HTML_TEMPLATE);
			String hlsSourceUrl = _getHlsSourceUrl(trial);
			staticContent = staticContent.replace("${source}", hlsSourceUrl);
			// The asset folder is the base URL, so relative references in the template resolve to
			// files bundled in assets. That is also why file access is allowed above.
			_webView.loadDataWithBaseURL(
					"file:///android_asset/", 
					staticContent,
					"text/html", 
					"UTF-8",
					null);

		} else {
			_webView.setVisibility(View.GONE);
		}

		// title
		TextView titleTextView = (TextView) view
				.findViewById(R.id.track_trial_title);
		titleTextView.setText(name);

		// buy button
		ImageButton buyImageButton = (ImageButton) view.findViewById(R.id.track_buy_button);

		// The argument must be present, because getStringArray returns null when the key is
		// missing; an empty array hides the button.
		if ( storeNames.length > 0 ) {

			// The button image comes from the configuration for "track_buy_button", with a
			// separate image for the pressed state.
			Drawable drawable = configuration.getStateListDrawable(args, "track_buy_button", new int[]{ android.R.attr.state_pressed });
			buyImageButton.setImageDrawable(drawable);

			buyImageButton.setVisibility( View.VISIBLE );
			buyImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Tracker.getSession().trackMusicEvent(Tracker.MusicType.Track, Tracker.MusicEvent.Buy, name);
					AvexDiscographyStoreDialog.showBuyDialog(getActivity(),
							storeNames, storeUrls);
				}
			});
		} else {

			buyImageButton.setVisibility( View.GONE );
		}

		// download button
		ImageButton downloadImageButton = (ImageButton) view.findViewById(R.id.track_dl_button);

		// Same rule as the buy button: an empty array hides the download button.
		if ( downloadStoreNames.length > 0 ) {

			Drawable drawable = configuration.getStateListDrawable(args, "track_download_button", new int[]{ android.R.attr.state_pressed });
			downloadImageButton.setImageDrawable(drawable);

			downloadImageButton.setVisibility( View.VISIBLE );
			downloadImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Tracker.getSession().trackMusicEvent(Tracker.MusicType.Track, Tracker.MusicEvent.Download, name);
					AvexDiscographyStoreDialog.showBuyDialog(getActivity(),
							downloadStoreNames, downloadStoreUrls);
				}
			});
		} else {

			downloadImageButton.setVisibility( View.GONE );
		}


		
		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Replacing the page with an empty document unloads the player page, so a sample does not
		// keep playing while the fragment is paused. Nothing in onResume loads it again.
		_webView.loadData("", "text/html", "UTF-8");
	}

	@Override
	public void onResume() {
		super.onResume();
		
		CustomizableHeader header = (CustomizableHeader) getFragmentManager().findFragmentById(R.id.header);
		// The title is set only when the header fragment is a ModalHeaderFragment; any other
		// header keeps its own text.
		if ( header != null && header instanceof ModalHeaderFragment ) {

			header.setTitleText("商品詳細");
		}
	}

	@Override
	public boolean isFireActionOnSameAction() {
		return true;
	}
	
	/**
	 * Reads a UTF-8 asset line by line and rejoins the lines with "\n", so CRLF line endings come
	 * back as LF. An IOException is swallowed and whatever was read so far is returned, down to an
	 * empty string, which then loads a blank page.
	 */
	private String _getTemplateHtml(String filename) {
		
		StringBuffer html = new StringBuffer();
		AssetManager assetManager = getResources().getAssets();
		InputStream str = null;
		
		try {
			str = assetManager.open(filename);
			BufferedReader reader = new BufferedReader(new InputStreamReader(str, "UTF-8"));
			String line;
			
			while ( (line = reader.readLine()) != null ) {
				
				html.append(line).append("\n");
			}
		} catch (IOException e) {
			
		} finally {
			
			if ( str != null ) {
				
				try {
					str.close();
					
				} catch (IOException e) {
					
				}
			}
		}
		
		return html.toString();
	}
	
	/**
	 * The last two characters of the id pick the directory. For example, "12345678" gives
	 * ".../mp3:sp78/x12345678.mp3/playlist.m3u8". An id shorter than two characters throws
	 * StringIndexOutOfBoundsException.
	 */
	private String _getHlsSourceUrl(String fileName) {
		
		String sourceUrl = String.format(
				"http://as.smartstream.ne.jp/avex/_definst_/mp3:sp%s/x%s.mp3/playlist.m3u8",
				fileName.substring(fileName.length() - 2),
				fileName);
		return sourceUrl;
	}
	
	private String _getRtmpService() {

		return "rtmp://as.smartstream.ne.jp/avex/";
	}

	/**
	 * Uses the same derivation as the HLS URL, without the host or playlist suffix: "12345678"
	 * gives "mp3:sp78/x12345678.mp3".
	 */
	private String _getRtmpStreamId(String fileName) {

		String streamId = String.format(
				"mp3:sp%s/x%s.mp3",
				fileName.substring(fileName.length() - 2),
				fileName);
		return streamId;
	}

	/**
	 * Returning true after loadUrl tells the WebView the navigation was handled, so every link
	 * opens inside this same view and not in another app.
	 */
	private class mWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
			view.loadUrl(url);
			return true;
        }
	}
}
