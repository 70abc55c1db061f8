package com.ixvabex.android.reagepro.music.widget;

import android.content.ActivityNotFoundException;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.search.NewSearchAppLinkHelper;

public class CustomWebViewAppLinkClient extends WebViewClient {
	private MultipleLanguagesManager _multipleLanguagesManager;
	private Fragment _fragment;

	public CustomWebViewAppLinkClient(Fragment f) {
		_fragment = f;
		// The fragment must already be attached, because its activity is needed to get the
		// language manager.
		_multipleLanguagesManager = MultipleLanguagesManager.getInstance(_fragment.getActivity());
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean handled;
		if (url.startsWith("applink://")) {
			try {
				// applink://{menu ID}/{contents ID}
				String applinkString = url.replace("applink://", "");
				String splitedStr[] = applinkString.split("/", 2);
				
				if (!Util.isValidParameter(splitedStr)) {
					Toast.makeText(_fragment.getActivity(), _multipleLanguagesManager.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
					return true;
				}
				
				NewSearchAppLinkHelper helper = new NewSearchAppLinkHelper(_fragment);
				NewSearchAppLinkHelper.SearchResultItem item = helper.getSearchResultItem();
				
				item.setMenu_id(splitedStr[0]);
				if (splitedStr.length == 2) {
					item.setKey_id(splitedStr[1]);
				}
				item.setWhereFrom(0);
				
				helper.handleOpenDetailFragment(item);
			} catch (Exception e) {
				Toast.makeText(_fragment.getActivity(), _multipleLanguagesManager.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
			}
			// App links are reported as handled even after a failure, so the WebView does not try
			// to load the custom scheme itself.
			handled = true;
		} else {
			// Stays false if no activity can open the URL, and the WebView then loads it in place.
			handled = false;
			try {
				// The host activity is cast to BaseActivity so that its title text can be passed
				// along with the URL.
				BaseActivity activity = (BaseActivity)(_fragment.getActivity());
				
				Util.handleUrlOpen(_fragment.getActivity(), url, activity.getTitleText());

				Tracker.getSession().trackPageView(url, "webview");
				handled = true;
			} catch (ActivityNotFoundException e) {

			}
		}

		return handled;
	}
}
