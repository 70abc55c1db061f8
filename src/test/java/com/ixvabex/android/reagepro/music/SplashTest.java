/*
 * Starts SplashActivity in failure cases and checks what the user sees and where the splash goes
 * next. Alerts are found by message through awaitAlert and answered through tap, both of which
 * RestartTest also uses. The cases covered are a missing network, an unreachable content root,
 * content that requires a newer app version, and a listed file that has vanished. Files changed on
 * the server are put back by ServedContentTestBase after each test.
 */
package com.ixvabex.android.reagepro.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The first launch's other ends: no network, the content server down, an app older than the
 * content wants, a file that can't be fetched.
 */
public class SplashTest extends ServedContentTestBase {

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Waits for the alert with that message. */
    static AlertDialog awaitAlert(String message) {
        // A one-element array, because the lambda cannot assign a local variable. If several
        // showing alerts match, the last one in the shown list is kept.
        AlertDialog[] alert = new AlertDialog[1];
        idleUntil("the alert " + message, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing() && message.equals(message((AlertDialog) dialog))) {
                    alert[0] = (AlertDialog) dialog;
                }
            }
            return alert[0] != null;
        });
        return alert[0];
    }

    static void tap(AlertDialog alert, int button) {
        alert.getButton(button).performClick();
        // Idling runs the work the click posted, such as finishing or starting an activity, before
        // the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchWithoutNetworkAlertsAndCloses() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the splash treats the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The singletons are reset before each test, so this is a first launch and the terms
        // dialog comes first.
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        tap(awaitAlert("Cannot connect to the network."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
        // Closing after the alert starts no main screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** The content server's root at a port of this machine where nothing listens. */
    @Implements(value = Util.class, isInAndroidSdk = false)
    public static class ShadowStoppedContentServer {
        /**
         * The test sets this before building the splash; the shadowed getDownloadRootUrl returns
         * it.
         */
        static String root;

        @Implementation
        protected static String getDownloadRootUrl(Context context) {
            return root;
        }
    }

    /**
     * The shadow only takes effect because instrumentedPackages has Robolectric instrument Util,
     * an app class outside the Android SDK.
     */
    @Test
    @Config(shadows = ShadowStoppedContentServer.class, instrumentedPackages = "com.ixvabex.android.reagepro.music.Util")
    public void firstLaunchWithTheContentServerDownEndsWithAnError() throws Exception {
        // Port 0 binds a free port. Closing the socket leaves an address where connections are
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            ShadowStoppedContentServer.root = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        idleUntil("the splash to end", splash::isFinishing);
        // The server failure ends with an "Error" toast rather than an alert, and no main screen
        // is started.
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void contentForANewerVersionAsksForTheUpdate() throws Exception {
        // The test expects a served target version of 2 to be newer than this app.
        serveConfiguration("\"default_android_target_version\": \"1\"", "\"default_android_target_version\": \"2\"");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        tap(awaitAlert("A new version is available. Please update the app."), DialogInterface.BUTTON_POSITIVE);
        // Answering the alert opens the store page for the app and closes the splash.
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=jp.co.garvebex.SPA000414", store.getDataString());
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aListedFileThatCannotBeFetchedIsReportedThenTheMainScreenOpens() throws Exception {
        serve("gone.txt", "served once");
        // startApp's splash downloads the newly served file into the files directory, as the
        // assertion confirms.
        File local = new File(startApp().getFilesDir(), "gone.txt");
        assertTrue(local.isFile());
        // The file leaves the server and the device; the next start asks for it again in vain.
        serve("gone.txt", null);
        local.delete();

        // This is the second start, so no terms dialog appears, and the splash tries to fetch the
        // file again.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog alert = awaitAlert("Some content could not be downloaded.");
        // The main screen waits until the alert is answered, and then it opens anyway.
        assertNull(shadowOf(splash).getNextStartedActivity());
        tap(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals(BaseActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
