/*
 * Builds a track page: a title, an optional trial player and optional buy and download buttons,
 * all driven by the fragment's argument Bundle. When a trial code is present, the HLS HTML
 * template asset is read, its ${source} placeholder is replaced with a stream URL built from the
 * code, and the result is loaded into a WebView. With no trial code, the WebView is hidden. Each
 * button is shown only when its store count is positive, and it opens the matching track dialog in
 * AvexDiscographyStoreDialog. onPause blanks the WebView, so _webView must already have been set
 * by onCreateView.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.garvebex.SPA000414.R;

/**
 * The suppression covers the setJavaScriptEnabled(true) call that the trial player page needs.
 */
@SuppressLint("SetJavaScriptEnabled")
public class AvexDiscographyTrackFragment extends CustomizableFragment
{
	//===========================================================
	// Constants
	//===========================================================

	private static final String HLS_HTML_TEMPLATE = "hls_web_view_template.html";
	private static final String RTMP_HTML_TEMPLATE = "rtmp_web_view_template.html";

	// デバッグ用
	private static final boolean DEBUG_TRIAL = false;

	//===========================================================
	// Fields
	//===========================================================

	private WebView _webView;

	//===========================================================
	// Methods
	//===========================================================

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		final View root =
				inflater.inflate(R.layout.contents_avex_discography_track, null, false);
		// Missing keys read as defaults: 0 for the id and the counts, null for the strings. That
		// means a Bundle without counts hides both buttons, and one without a trial hides the
		// player.
		final Bundle args = getArguments();

		final ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());

		final long trackId =
				args.getLong("_track_id");
		final String name =
				args.getString("_track_name");
		final int storeNum =
				args.getInt("_track_store_num");
		final int downloadStoreNum =
				args.getInt("_track_download_store_num");

		String trial =
				args.getString("_track_trial");

		_webView = (WebView) root.findViewById(R.id.track_trial_webview);
		// TextUtils.isEmpty treats both null and "" as "no trial", so _getHlsSourceUrl is only
		// reached with at least one character.
		if (!TextUtils.isEmpty(trial))
		{

			final WebSettings webSettings = _webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setPluginState(WebSettings.PluginState.ON);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setAllowFileAccess(true);
			_webView.setBackgroundColor(Color.BLACK);
			_webView.setVerticalScrollBarEnabled(false);
		    _webView.setHorizontalScrollBarEnabled(false);
		    _webView.setWebViewClient(new mWebViewClient());
			// The listener only records a SamplePlay event; playback itself is handled by the
			// loaded page.
			_webView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Tracker.getSession().trackMusicEvent(Tracker.MusicType.Track,
							Tracker.MusicEvent.SamplePlay, name);
				}
			});

			// String.replace swaps every occurrence of the literal ${source}, so the template may
			// use the placeholder more than once.
			String sample =
					_getTemplateHtml(HLS_HTML_TEMPLATE)
					.replace("${source}", _getHlsSourceUrl(trial));
			// Relative paths in the template resolve against the assets folder because of this
			// base URL. The content itself is passed as a string rather than loaded from a file.
			_webView.loadDataWithBaseURL("file:///android_asset/", sample, "text/html", "UTF-8",
					null);
		}
		else
		{
			_webView.setVisibility(View.GONE);
		}

		final TextView title = (TextView) root.findViewById(R.id.track_trial_title);
		title.setText(name);

		final ImageButton buyButton = (ImageButton) root.findViewById(R.id.track_buy_button);
		if (storeNum > 0)
		{
			final Drawable drawable =
					cm.getStateListDrawable(args,
							"track_download_button",
							new int[] { android.R.attr.state_pressed });
			buyButton.setImageDrawable(drawable);
			buyButton.setVisibility(View.VISIBLE);
			buyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Tracker.getSession().trackMusicEvent(Tracker.MusicType.Track,
							Tracker.MusicEvent.Buy, name);
					// trackId and name are the final locals captured from the arguments, so the
					// dialog always queries the track this fragment was created for.
					AvexDiscographyStoreDialog.showTrackBuyDialog(getActivity(), trackId, name);
				}
			});
		}
		else
		{
			buyButton.setVisibility(View.GONE);
		}

		final ImageButton downloadButton = (ImageButton) root.findViewById(R.id.track_dl_button);
		if (downloadStoreNum > 0)
		{
			final Drawable drawable =
					cm.getStateListDrawable(args,
							"track_download_button",
							new int[] { android.R.attr.state_pressed });
			downloadButton.setImageDrawable(drawable);
			downloadButton.setVisibility(View.VISIBLE);
			downloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Tracker.getSession().trackMusicEvent(Tracker.MusicType.Track,
							Tracker.MusicEvent.Download, name);
					AvexDiscographyStoreDialog.showTrackDownloadDialog(getActivity(), trackId, name);
				}
			});
		}
		else
		{
			downloadButton.setVisibility(View.GONE);
		}

		return root;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Replacing the page with empty content unloads the trial player, so its stream does not
		// keep playing after the fragment is paused. This runs even when the WebView was hidden.
		_webView.loadData("", "text/html", "UTF-8");
	}

	/**
	 * Reads the asset as UTF-8, one line at a time, and appends "\n" after each line, so a
	 * non-empty result always ends with a newline. On an IOException the text read so far,
	 * possibly nothing, is returned instead of failing. The stream is closed in finally.
	 */
	private String _getTemplateHtml(String fileName)
	{
		StringBuffer sb = new StringBuffer();
		AssetManager am = getResources().getAssets();
		InputStream is = null;
		try
		{
			is = am.open(fileName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String str = null;
			while((str = reader.readLine()) != null) {
				sb.append(str);
				sb.append("\n");
			}
		}
		catch (IOException localIOException) {}finally
		{
			if (is != null) {
				 try {
					 is.close();
				 }
				 catch (IOException localIOException)
				 {
				 }
			}
		}
		return sb.toString();
	}

	private String _getRtmpService()
	{
		return "rtmp://as.smartstream.ne.jp/avex/";
	}

	private String _getRtmpStreamId(String trial)
	{
		final String trialId = trial.substring(trial.length() - 2);
		return "mp3:sp" + trialId + "/x" + trial + ".mp3";
	}

	/**
	 * The last two characters of trial become a folder segment in the path. For example, "ABC123"
	 * gives ".../mp3:sp23/xABC123.mp3/playlist.m3u8". A trial shorter than two characters makes
	 * substring throw StringIndexOutOfBoundsException.
	 */
	private String _getHlsSourceUrl(String trial)
	{
		final String trialId = trial.substring(trial.length() - 2);
		return "http://as.smartstream.ne.jp/avex/_definst_/mp3:sp" + trialId + "/x" + trial + ".mp3" + "/playlist.m3u8";
	}

	@Override
	public boolean isFireActionOnSameAction() {
		return true;
	}

	/**
	 * Loading the URL in the same view and returning true keeps link navigation inside this
	 * WebView rather than handing it to another app.
	 */
	private class mWebViewClient extends WebViewClient {
		private mWebViewClient()
		{
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
