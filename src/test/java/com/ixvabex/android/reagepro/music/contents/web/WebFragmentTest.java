/*
 * Checks the web action's WebFragment: a page loaded from downloaded files, its links into in-app
 * screens or the in-app browser, the point user's token passed into the page's script, and
 * configuration variants for a remote page or an outside scheme. openWeb fires the web action and
 * returns the fragment's root view as the WebView, whose shadow gives the last loaded URL and the
 * WebViewClient that the tests call directly.
 */
package com.ixvabex.android.reagepro.music.contents.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigVariantTestBase;
import com.ixvabex.android.reagepro.music.WebActivity;
import com.ixvabex.android.reagepro.music.contents.home.HomeFragment;
import com.ixvabex.android.reagepro.music.contents.info.NewsDetailFragment;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

import jp.co.garvebex.SPA000414.R;

public class WebFragmentTest extends ConfigVariantTestBase {

    /**
     * The web action shows its page from the downloaded content; in it, an applink:// link opens
     * the in-app detail it names and another link the in-app browser.
     */
    @Test
    public void downloadedPageWithItsLinks() throws Exception {
        BaseActivity activity = startApp();
        WebView page = openWeb(activity);
        assertTrue(new File(activity.getFilesDir(), "pages/artist.html").isFile());
        // The page is loaded from the app's files folder as a file URL, not from the server.
        assertEquals(activity.getFilesDir().toURL() + "pages/artist.html", shadowOf(page).getLastLoadedUrl());

        WebViewClient links = shadowOf(page).getWebViewClient();
        // True means the WebView does not follow the link itself; an ordinary link instead starts
        // WebActivity with the link in its url extra.
        assertTrue(links.shouldOverrideUrlLoading(page, "http://127.0.0.1:18080/pages/about.html"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/pages/about.html", browser.getStringExtra("url"));

        assertTrue(links.shouldOverrideUrlLoading(page, "applink://news/news-2"));
        idleUntil("the news detail", () -> content(activity) instanceof NewsDetailFragment && content(activity).isResumed());
        assertEquals("Tour dates announced",
                ((TextView) content(activity).getView().findViewById(R.id.info_title)).getText().toString());
    }

    /** A point user's data goes into the page's script once the page itself has loaded. */
    @Test
    public void pointUsersDataGoesIntoTheOwnPage() throws Exception {
        BaseActivity activity = startApp();
        ApplicationStateManager state = ApplicationStateManager.getInstance(activity);
        state.savePointUserId("user-7");
        state.savePointUuid("uuid-7");
        state.savePointAccessToken("token-7");
        WebView page = openWeb(activity);
        String own = shadowOf(page).getLastLoadedUrl();

        WebViewClient client = shadowOf(page).getWebViewClient();
        // A finished load of any other page leaves the last loaded URL unchanged, because the
        // token goes only into the page the fragment itself loaded.
        client.onPageFinished(page, "http://127.0.0.1:18080/pages/about.html");
        assertEquals(own, shadowOf(page).getLastLoadedUrl());
        client.onPageFinished(page, own);
        // The script sets the token only if the page defines that variable, so pages without it
        // are left as they are.
        assertEquals("javascript:if (\"appcms_access_token\" in window) appcms_access_token='token-7'",
                shadowOf(page).getLastLoadedUrl());
    }

    /**
     * A web action with contents_web_url shows that page; one with contents_and_scheme opens an
     * outside view and leaves the screen as it was.
     */
    @Test
    public void remotePageAndOutsideView() throws Exception {
        // The configuration is changed before start: the web action gets a remote URL in place of
        // its local one, and a new web_mail action carries only contents_and_scheme.
        BaseActivity activity = startAppWith(configuration -> {
            JSONObject web = actionArg(configuration, "web");
            web.remove("contents_web_local_url");
            web.put("contents_web_url", "http://127.0.0.1:18080/pages/about.html");
            configuration.getJSONArray("action").put(new JSONObject().put("action_name", "web_mail")
                    .put("action_type", "web").put("action_arg", new JSONObject().put("contents_and_scheme", "mailto:fans@example.com")));
        });
        activity.fireAction("web_mail", true);
        // The outside scheme goes to the system as ACTION_VIEW with the scheme as its data, and
        // after idling the home screen is still shown.
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("mailto:fans@example.com", outside.getDataString());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(activity) instanceof HomeFragment);

        assertEquals("http://127.0.0.1:18080/pages/about.html", shadowOf(openWeb(activity)).getLastLoadedUrl());
    }

    private static WebView openWeb(BaseActivity activity) {
        activity.fireAction("web", true);
        idleUntil("the web page", () -> content(activity) instanceof WebFragment && content(activity).isResumed());
        // The fragment's root view is the WebView itself.
        return (WebView) content(activity).getView();
    }
}
