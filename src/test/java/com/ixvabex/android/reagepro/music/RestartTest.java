/*
 * Checks that content changed on the server while the main screen was stopped is offered as a
 * restart when the user returns. Accepting the offer sends the app back through the splash, which
 * fetches the new content. The header colour, set by the served configuration, shows which content
 * is in use.
 */
package com.ixvabex.android.reagepro.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.co.garvebex.SPA000414.R;

public class RestartTest extends ServedContentTestBase {

    private static int headerColor(BaseActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.header_background).getBackground()).getColor();
    }

    @Test
    public void returningAfterTheContentChangedOffersARestartThatShowsTheNewContent() throws Exception {
        // launchSplash runs the splash, accepts the first launch's terms and returns the intent it
        // starts the main screen with.
        ActivityController<BaseActivity> main = Robolectric.buildActivity(BaseActivity.class, launchSplash()).setup();
        idleUntil("the root content", () -> content(main.get()) != null && content(main.get()).isResumed());
        assertEquals(0xFF880E4F, headerColor(main.get()));

        // The user leaves the app, the served content changes, the user comes back.
        main.pause().stop();
        // The text being replaced must be in the served file, or serveConfiguration fails.
        // restoreContent puts the file back after the test.
        serveConfiguration("\"default_header_background_color\": \"#880E4F\"", "\"default_header_background_color\": \"#1B5E20\"");
        main.restart().resume();
        AlertDialog offer = SplashTest.awaitAlert("The content has been updated. Restart now?");
        assertEquals("Content updated", shadowOf(offer).getTitle().toString());
        SplashTest.tap(offer, DialogInterface.BUTTON_POSITIVE);

        // The finished main screen goes; it starts the splash again, which fetches the new content.
        main.pause().stop().destroy();
        // The destroyed main screen's last started intent is the splash, not a second main screen.
        Intent splash = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        SplashActivity restarted = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        idleUntil("the main screen's start", () -> shadowOf(restarted).peekNextStartedActivity() != null);
        BaseActivity again = Robolectric.buildActivity(BaseActivity.class, shadowOf(restarted).getNextStartedActivity()).setup().get();
        idleUntil("the root content", () -> content(again) != null && content(again).isResumed());
        // The new colour shows the restarted splash fetched the changed configuration.
        assertEquals(0xFF1B5E20, headerColor(again));
    }
}
