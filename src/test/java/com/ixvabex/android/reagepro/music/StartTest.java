/*
 * Drives the app's start in Robolectric. A fresh SplashActivity shows its download text and a
 * terms-of-use dialog, and accepting the terms lets the download finish and the main BaseActivity
 * start. The first test builds BaseActivity from the Intent the splash started and checks its
 * HomeFragment and header. The second test checks that the negative button and the back key each
 * finish the splash without starting anything.
 */
package com.ixvabex.android.reagepro.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.ixvabex.android.reagepro.music.contents.home.HomeFragment;

import jp.co.garvebex.SPA000414.R;

public class StartTest extends AppTestBase {

    @Test
    public void firstLaunchDownloadsTheContentAndShowsTheMainScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Downloading…", ((TextView) splash.findViewById(R.id.DLtext)).getText().toString());
        assertEquals("Terms of use", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The download does not finish inside the click, so the test idles until the splash has
        // queued its next activity; peek leaves that Intent in place for getNextStartedActivity
        // below.
        idleUntil("the main screen's start", () -> shadowOf(splash).peekNextStartedActivity() != null);

        assertEquals(100, ((ProgressBar) splash.findViewById(R.id.progress)).getProgress());
        // Both files are checked after the hand-off, so the download must have written them before
        // the splash started BaseActivity.
        assertTrue(new File(splash.getFilesDir(), "configuration_en.json").isFile());
        assertTrue(new File(splash.getFilesDir(), "feeds/news.xml").isFile());
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, main).setup().get();
        // The root content is attached after setup, so the test waits until it exists and is
        // resumed before checking its type and the header views.
        idleUntil("the root content", () -> content(activity) != null && content(activity).isResumed());
        assertTrue(content(activity) instanceof HomeFragment);
        assertTrue(activity.findViewById(R.id.header_background).isShown());
        assertTrue(activity.findViewById(R.id.homemenu_overlay).findViewById(R.id.more).isShown());
    }

    @Test
    public void decliningTheTermsOrGoingBackClosesTheApp() {
        SplashActivity declined = Robolectric.buildActivity(SplashActivity.class).setup().get();
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(declined.isFinishing());
        assertNull(shadowOf(declined).getNextStartedActivity());
        // Declining before any download leaves no configuration file on disk.
        assertFalse(new File(declined.getFilesDir(), "configuration_en.json").exists());

        SplashActivity back = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        // Back is sent to the dialog itself, and the main looper is idled so its cancel handling
        // runs before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(back.isFinishing());
        assertNull(shadowOf(back).getNextStartedActivity());
    }
}
