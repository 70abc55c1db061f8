/*
 * Exercises WebActivity as Util.handleUrlOpen opens it. open() checks that the link started
 * WebActivity and builds the activity from that same Intent. load() plays the web engine's part by
 * pushing a history entry and calling the client's page start and finish. The tests drive the
 * WebViewClient and WebChromeClient directly through ShadowWebView and read results from button
 * states, shadow invocation counts, started Intents and isFinishing. They cover navigation
 * buttons, links handed to an outside view, an app link nothing can open, the sleepLock page and
 * the geolocation prompt.
 */
package com.ixvabex.android.reagepro.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import jp.co.garvebex.SPA000414.R;
import standin.server.StandInServer;

/** The in-app browser, opened as the app opens links (Util.handleUrlOpen). */
public class WebActivityTest extends AppTestBase {

    /**
     * Served page each test opens; tests add query parameters such as page, open_with_browser or
     * sleepLock to it.
     */
    private static final String PAGE = StandInServer.ROOT + "pages/about.html";

    /**
     * Fails unless the started Intent names WebActivity; that Intent, with whatever extras
     * handleUrlOpen set, builds the returned activity.
     */
    private static WebActivity open(BaseActivity activity, String url) {
        Util.handleUrlOpen(activity, url, "About");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    /** What the web engine does on a page load: it keeps the history and tells the client. */
    private static void load(WebView page, String url, boolean link) {
        // Back and forward reuse an existing history entry, so they pass link as false and only
        // the client callbacks run.
        if (link) {
            shadowOf(page).pushEntryToHistory(url);
        }
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
    }

    /**
     * Takes the next started Intent off the activity's queue and requires ACTION_VIEW, the form
     * links leaving the app take.
     */
    private static Intent outsideView(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    @Test
    public void aLinkOpensTheBrowserWithItsButtonsAndStoreAndOutsideLinksLeaveIt() {
        BaseActivity main = startApp();
        WebActivity web = open(main, PAGE);
        WebView page = (WebView) web.findViewById(R.id.webview);
        ShadowWebView engine = shadowOf(page);
        assertEquals(PAGE, engine.getLastLoadedUrl());
        WebViewClient client = engine.getWebViewClient();

        // The page loads, then a link in it leads to a second page (the engine keeps the history).
        load(page, PAGE, true);
        // With one history entry there is nothing to go back to, so prev is enabled only once the
        // second page has loaded.
        assertFalse(web.findViewById(R.id.btn_prev).isEnabled());
        // A plain link on the same page returns false, leaving the WebView to load it itself.
        assertFalse(client.shouldOverrideUrlLoading(page, PAGE + "?page=2"));
        load(page, PAGE + "?page=2", true);
        assertTrue(web.findViewById(R.id.btn_prev).isEnabled());

        web.findViewById(R.id.btn_prev).performClick();
        // The shadow only counts goBack, so the load of the first page is replayed by hand without
        // a new history entry.
        load(page, PAGE, false);
        assertEquals(1, engine.getGoBackInvocations());
        assertTrue(web.findViewById(R.id.btn_next).isEnabled());
        web.findViewById(R.id.btn_next).performClick();
        assertEquals(1, engine.getGoForwardInvocations());
        web.findViewById(R.id.btn_reload).performClick();
        assertEquals(1, engine.getReloadInvocations());

        // A link that asks for the outside browser, then a store link, which also closes the browser.
        assertTrue(client.shouldOverrideUrlLoading(page, PAGE + "?open_with_browser=1"));
        // The outside view gets the page address without open_with_browser, and the in-app browser
        // stays open.
        assertEquals(PAGE, outsideView(web).getDataString());
        assertFalse(web.isFinishing());
        assertTrue(client.shouldOverrideUrlLoading(page, "market://details?id=com.example.player"));
        assertEquals("market://details?id=com.example.player", outsideView(web).getDataString());
        assertTrue(web.isFinishing());

        // Store links in the app go straight to the outside view.
        Util.handleUrlOpen(main, "market://details?id=com.example.player", "Player");
        assertEquals("market://details?id=com.example.player", outsideView(main).getDataString());
    }

    @Test
    public void anAppLinkOnADeviceWithoutTheAppOrAStoreClosesTheBrowser() {
        WebActivity web = open(startApp(), PAGE);
        // With checkActivities on, startActivity throws when nothing resolves the Intent, as on a
        // device with neither the app nor a store; the link must still be consumed and the browser
        // closed.
        shadowOf(web.getApplication()).checkActivities(true);
        WebView page = (WebView) web.findViewById(R.id.webview);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "intent://open#Intent;scheme=player;package=com.example.player;end"));
        assertTrue(web.isFinishing());
    }

    @Test
    public void aKioskPageHidesTheButtonsAndClosesWithItsCloseButton() {
        WebActivity web = open(startApp(), PAGE + "?sleepLock=1");
        // sleepLock=1 removes prev and reload entirely (GONE), leaving close as the way out.
        assertEquals(View.GONE, web.findViewById(R.id.btn_prev).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.btn_reload).getVisibility());
        web.findViewById(R.id.close).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void aPageAskingForTheLocationGetsItOnlyWhenTheUserAllows() {
        WebActivity web = open(startApp(), PAGE);
        WebView page = (WebView) web.findViewById(R.id.webview);
        Boolean[] allowed = new Boolean[1];
        shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt(StandInServer.ROOT,
                (origin, allow, retain) -> allowed[0] = allow);
        // The callback waits for the user's answer, so the slot stays null while the dialog is up.
        assertNull(allowed[0]);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(web.getString(R.string.push_sdk_register_location_title_dialog, StandInServer.ROOT),
                shadowOf(question).getMessage().toString());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // The Boolean slot is compared boxed, so false means the callback ran and refused, not
        // that it never ran.
        assertEquals(false, allowed[0]);

        // After a page load the browser has another chrome client, which asks too.
        load(page, PAGE, true);
        shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt(StandInServer.ROOT,
                (origin, allow, retain) -> allowed[0] = allow);
        // A new dialog shows the replacement chrome client prompts on its own instead of reusing
        // the first answer.
        assertNotSame(question, ShadowDialog.getLatestDialog());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(true, allowed[0]);
    }
}
