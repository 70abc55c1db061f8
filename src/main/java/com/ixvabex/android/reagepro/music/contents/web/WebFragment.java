/*
 * Shows web content in a WebView fragment, loading either a page under the app's files directory
 * or a remote URL taken from the fragment arguments. onCreateView builds and configures the view
 * and picks a WebViewClient by action name. Point content pages, and other pages for point users,
 * get the point product id, user id, uuid and access token written into page globals once the
 * expected page has finished loading. Point content pages also fetch the point balance in the
 * background and hand it to the page. onActivityCreated relies on the view and arguments saved by
 * onCreateView, attaches swipe navigation and starts the load.
 */
package com.ixvabex.android.reagepro.music.contents.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.contents.point.PointAPIClient;
import com.ixvabex.android.reagepro.music.contents.point.PointJsonBean;
import com.ixvabex.android.reagepro.music.contents.point.PointManager;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class WebFragment extends CustomizableFragment {

	/**
	 * Created in onCreateView and used later by onActivityCreated and the page clients; null until
	 * the view has been created.
	 */
	private WebView _view;

	/**
	 * Kept from onCreateView so the anonymous clients and the swipe listener can read the action
	 * name and content URLs after creation.
	 */
	private Bundle _arguments;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_view = new WebView(activity);
		_arguments = getArguments();

		// Zero is a fully transparent colour, so whatever lies behind the fragment shows through
		// the page background.
		_view.setBackgroundColor(0);

		// Only on API levels 14 and 15, setLayerType is looked up by reflection and called with
		// type 1 and no Paint; any failure is ignored and the view keeps its default layer type.
		if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
			try {
				Method m = _view.getClass().getMethod("setLayerType", int.class, Paint.class);
				m.invoke(_view, 1, null);
			} catch (Throwable e) {
			}
		}

		// Same reflective call with the same arguments under the same condition as the block
		// above.
		if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
			try {
				Method m = _view.getClass().getMethod("setLayerType", int.class, Paint.class);
				m.invoke(_view, 1, null);
			} catch (Throwable e) {
			}
		}

		// Overview mode with a wide viewport lets pages that declare a wider layout be zoomed out
		// to fit; JavaScript must be enabled for the javascript: URLs loaded later to run.
		_view.getSettings().setLoadWithOverviewMode(true);
		_view.getSettings().setUseWideViewPort(true);
		_view.getSettings().setJavaScriptEnabled(true);
		_view.setVerticalScrollbarOverlay(true);

		String _action_name;
		// A missing action name becomes the empty string, which fails the point_content prefix
		// test and selects the else branch.
		if (!_arguments.containsKey("__action_name")) {
			_action_name = "";
		} else {
			_action_name = _arguments.getString("__action_name");
		}
		if (_action_name.startsWith("point_content")) {
			CustomWebViewAppLinkClient client = new CustomWebViewAppLinkClient(this) {
				@Override
				public void onPageFinished(WebView view, String url) {
					String contentsWebUrl = null;
					// ローカルコンテントを表示しているか?
					try {
						// Rebuilds the URL this fragment loads for local content, which is the
						// files directory URL plus the relative path, so the content page can be
						// told apart from later navigation; if the directory cannot form a URL,
						// the remote address is compared instead.
						contentsWebUrl = activity.getFilesDir().toURL().toString()
								+ _arguments.getString("contents_web_local_url");
					} catch (MalformedURLException e) {
						e.printStackTrace();
						contentsWebUrl = _arguments.getString("contents_web_url");
					}
					String regex = "file:/+";
					Pattern urlPattern = Pattern.compile(regex);
					String comparedUrl = urlPattern.matcher(url).replaceFirst("");
					String comparedContentsWebUrl = urlPattern.matcher(contentsWebUrl).replaceFirst("");

					if (comparedUrl.equals(comparedContentsWebUrl)) {
						// Starts the asynchronous balance lookup before the credential scripts are
						// queued; its result reaches the page later, in onPostExecute.
						userPointReference(view);

						ApplicationStateManager applicationStateManager = ApplicationStateManager
								.getInstance(activity);
						ConfigurationManager config = ConfigurationManager.getInstance(activity);

						String point_api_url = null;

						if (config.getString("default_point_api_url", null) != null) {
							String[] product_id = config.getString("default_point_api_url", null)
									.split("/", 0);
							point_api_url = product_id[product_id.length - 1];
						}

						String userId = applicationStateManager.getPointUserId();
						String uuid = applicationStateManager.getPointUuid();
						String accessToken = applicationStateManager.getPointAccessToken();

						// The product id is written without quotes, so the page receives a
						// JavaScript literal, or null when the setting is absent; the other three
						// values are quoted strings. Each assignment runs only if the page already
						// defines that global.
						view.loadUrl("javascript:if (\"appcms_product_id\" in window) appcms_product_id="
								+ point_api_url);
						view.loadUrl("javascript:if (\"appcms_user_id\" in window) appcms_user_id='" + userId
								+ "'");
						view.loadUrl("javascript:if (\"appcms_uuid\" in window) appcms_uuid='" + uuid + "'");
						view.loadUrl("javascript:if (\"appcms_access_token\" in window) appcms_access_token='"
								+ accessToken + "'");
					}
					// In this branch the chrome client is attached only when a page finishes, and
					// again on every finished page, not only the content page.
					_view.setWebChromeClient(new WebChromeClient());

				}
			};
			_view.setWebViewClient(client);

		} else {
			// Other actions inject the credentials only for point users and never fetch the
			// balance; other users get a plain app-link client.
			PointManager pointmanager = PointManager.getInstance(activity);
			if (pointmanager.isPointUser()) {
				CustomWebViewAppLinkClient client = new CustomWebViewAppLinkClient(this) {
					@Override
					@TargetApi(Build.VERSION_CODES.KITKAT)
					public void onPageFinished(WebView view, String url) {
						String contentsWebUrl = null;
						// ローカルコンテントを表示しているか?
						try {
							contentsWebUrl = activity.getFilesDir().toURL().toString()
									+ _arguments.getString("contents_web_local_url");
						} catch (MalformedURLException e) {
							e.printStackTrace();
							contentsWebUrl = _arguments.getString("contents_web_url");
						}
						String regex = "file:/+";
						Pattern urlPattern = Pattern.compile(regex);
						String comparedUrl = urlPattern.matcher(url).replaceFirst("");
						String comparedContentsWebUrl = urlPattern.matcher(contentsWebUrl).replaceFirst("");

						// Same local-or-remote comparison as the point_content client; here only
						// the four credential globals are set.
						if (comparedUrl.equals(comparedContentsWebUrl)) {

							ApplicationStateManager applicationStateManager = ApplicationStateManager
									.getInstance(activity);
							ConfigurationManager config = ConfigurationManager.getInstance(activity);

							String point_api_url = null;

							if (config.getString("default_point_api_url", null) != null) {
								String[] product_id = config.getString("default_point_api_url", null)
										.split("/", 0);
								point_api_url = product_id[product_id.length - 1];
							}

							String userId = applicationStateManager.getPointUserId();
							String uuid = applicationStateManager.getPointUuid();
							String accessToken = applicationStateManager.getPointAccessToken();

							view.loadUrl("javascript:if (\"appcms_product_id\" in window) appcms_product_id="
									+ point_api_url);
							view.loadUrl("javascript:if (\"appcms_user_id\" in window) appcms_user_id='"
									+ userId + "'");
							view.loadUrl("javascript:if (\"appcms_uuid\" in window) appcms_uuid='" + uuid + "'");
							view.loadUrl("javascript:if (\"appcms_access_token\" in window) appcms_access_token='"
									+ accessToken + "'");

						}
					}
				};
				_view.setWebViewClient(client);
			} else {
				CustomWebViewAppLinkClient client = new CustomWebViewAppLinkClient(this);
				_view.setWebViewClient(client);
			}
			// Attached immediately here, unlike the point_content branch, which waits for a page
			// to finish.
			_view.setWebChromeClient(new WebChromeClient());
		}

		return _view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Bundle arg = this.getArguments();

		// A swipe left always forwards the action name. A swipe right pops back when there is no
		// action name or it ends with applink, and otherwise forwards it.
		if (_view != null) {
			OnSwipeTouchListener listener = new OnSwipeTouchListener(
					((BaseActivity) this.activity).getApplicationContext()) {
				public void onSwipeLeft() {
					((BaseActivity) activity).performSwipeLeft(_arguments.getString("__action_name"));
				}

				public void onSwipeRight() {
					if (_arguments.getString("__action_name") == null
							|| _arguments.getString("__action_name").endsWith("applink")) {
						((BaseActivity) activity).performSwipeRightPopBack();
					} else {
						((BaseActivity) activity).performSwipeRight(_arguments.getString("__action_name"));
					}
				}
			};
			_view.setOnTouchListener(listener);
		}

		// A local path wins over a remote URL when both are given and is resolved against the
		// files directory; if that cannot form a URL nothing is loaded. With neither key the view
		// stays blank.
		if (arg.containsKey("contents_web_local_url")) {
			try {
				String contentsWebUrl = this.activity.getFilesDir().toURL().toString();
				_view.loadUrl(contentsWebUrl + arg.getString("contents_web_local_url"));
			} catch (MalformedURLException e) {
			}
		} else if (arg.containsKey("contents_web_url")) {
			_view.loadUrl(arg.getString("contents_web_url"));
		}
	}

	@Override
	public void onResume() {
		// Runs on every resume, so the sub menu and share menu stay disabled whenever this page
		// returns to the front.
		super.onResume();
		((BaseActivity) activity).disableSubMenu(true);
		((BaseActivity) activity).disableShareMenu(true);
	}

	/**
	 * 
	 * 広告ポイント参照機能
	 * 
	 */
	private void userPointReference(final WebView view) {
		// Requests the balance for the stored point uuid on a background thread, then sets the
		// page's appcmspoint and calls its pointevaluate function on the UI thread.
		final ApplicationStateManager applicationStateManager = ApplicationStateManager.getInstance(activity);

		final PointAPIClient client = new PointAPIClient(activity);

		new AsyncTask<String, Void, PointJsonBean>() {

			@Override
			protected PointJsonBean doInBackground(String... urls) {

				Map<String, String> headers = new HashMap<String, String>();
				// Sends a GET with no extra headers to the reference URL passed to execute; the
				// client's result, possibly null, goes straight to onPostExecute.
				PointJsonBean point = client.methodGet(urls[0], headers);

				return point;
			}

			@Override
			protected void onPostExecute(PointJsonBean result) {
				// With no response, or an unsuccessful one, the last saved balance is used, or 0
				// when none was ever saved; e.g. a saved 120 loads
				// javascript:appcmspoint=120;pointevaluate();
				if (result == null) {
					String point = applicationStateManager.getPointPoint();
					if (point == null) {
						view.loadUrl("javascript:appcmspoint=" + 0 + ";" + "pointevaluate();");
					} else {
						view.loadUrl("javascript:appcmspoint=" + point + ";" + "pointevaluate();");
					}
				} else {
					if (result.isSuccess()) {
						// A successful reply is saved first so later failed lookups can fall back
						// to it.
						applicationStateManager.savePointPoint(result.getPoint());
						view.loadUrl("javascript:appcmspoint=" + result.getPoint() + ";"
								+ "pointevaluate();");
					} else {
						String point = applicationStateManager.getPointPoint();
						if (point == null) {
							view.loadUrl("javascript:appcmspoint=" + 0 + ";" + "pointevaluate();");
						} else {
							view.loadUrl("javascript:appcmspoint=" + point + ";" + "pointevaluate();");
						}
					}
				}
			}
		}.execute(new String[] { client.getPointInformationReferenceURL(applicationStateManager
				.getPointUuid()) });

	}

}
