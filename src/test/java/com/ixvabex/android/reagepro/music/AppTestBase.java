package com.ixvabex.android.reagepro.music;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.utils.DatabaseCleaner;
import com.ixvabex.android.reagepro.music.contents.point.PointManager;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleConfiguration;

import jp.co.garvebex.SPA000414.R;
import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.utils.CustomSharedPreferences;
import standin.server.StandInServer;

/**
 * Runs the app as its host does: SplashActivity first, against the server stand-in, then the
 * BaseActivity that the splash starts. Resets the app's singletons after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    /** Also before each test: a late background task of the previous one may have rebuilt one. */
    @Before
    public void resetSingletonsFirst() {
        resetSingletons();
    }

    @After
    public void resetSingletons() {
        // The app's background tasks finish first, so that none brings a singleton back, bound to
        // this test's app, after the reset.
        idleUntilBackgroundTasksEnd();
        // The push SDK's request queue outlives the test; a request whose answer this test left
        // undelivered would never finish, and the queue would hold back every later request to
        // the same address.
        idleUntil("the push requests", AppTestBase::pushRequestsEnded);
        // The database helpers are singletons too: wipe what this test stored.
        DatabaseCleaner.cleanup(RuntimeEnvironment.getApplication());
        ConfigurationManager.refresh();
        ActionManager.refresh();
        ApplicationStateManager.refresh();
        MultipleLanguagesManager.refresh();
        DataSourceManager.refresh();
        PointManager.refresh();
        AvexScheduleConfiguration.refresh();
        RssData.refresh();
    }

    /** Idles the main looper until no AsyncTask of the app runs or waits to run. */
    public static void idleUntilBackgroundTasksEnd() {
        idleUntil("the app's background tasks", AppTestBase::backgroundTasksEnded);
    }

    /** Whether no AsyncTask of the app runs or waits to run. */
    public static boolean backgroundTasksEnded() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
    }

    /** Whether every request of the push SDK's queue has finished. */
    private static boolean pushRequestsEnded() {
        int[] open = {0};
        // The filter cancels nothing; it only counts the requests that have not finished.
        PushSDKManager.getCurrentNetWorkRequest(RuntimeEnvironment.getApplication()).cancelAll(request -> ++open[0] < 0);
        return open[0] == 0;
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The texts of the TextViews shown under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Clicks a button of the latest shown dialog (DialogInterface.BUTTON_POSITIVE, …). */
    public static void clickDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the splash, accepts the terms on a first launch and waits for it to hand over. */
    public static Intent launchSplash() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        if (!ApplicationStateManager.getInstance(splash.get()).isLaunched()) {
            clickDialog(DialogInterface.BUTTON_POSITIVE);
        }
        idleUntil("the main screen's start", () -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    /**
     * The app from its start to the main screen, with the root content shown and the user known to
     * the push server (on a first launch its first-run question is then showing, left unanswered).
     */
    public static BaseActivity startApp() {
        return startMain().get();
    }

    /** As startApp(), with the controller that drives the main screen's life cycle. */
    public static ActivityController<BaseActivity> startMain() {
        Intent main = launchSplash();
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class, main).setup();
        BaseActivity activity = controller.get();
        idleUntil("the root content", () -> content(activity) != null && content(activity).isResumed());
        idleUntil("the push registration", () -> !CustomSharedPreferences.getPreferences("uuid_pref", "").isEmpty());
        return controller;
    }

    public static Fragment content(BaseActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }
}
