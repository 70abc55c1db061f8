/*
 * Drives the main screen by synthetic touches and back presses and checks which content fragment
 * ends up resumed. Covers the grid menu opened by "more", horizontal swipes between neighbouring
 * sections, the order in which back closes things, and the news sub menu. Every test starts from
 * startApp() and turns on real draw traversals. Each step waits in runUntil, which moves the main
 * looper's clock on in 50 ms frames, so animations and delayed posts run until the expected
 * fragment is found by its id or tag.
 */
package com.ixvabex.android.reagepro.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import com.ixvabex.android.reagepro.music.contents.home.HomeFragment;
import com.ixvabex.android.reagepro.music.contents.info.NewsContentFragment;
import com.ixvabex.android.reagepro.music.contents.web.WebFragment;

import jp.co.garvebex.SPA000414.R;

/**
 * The menus and the navigation between sections. The grid menu closes through its items' exit
 * animation, so the host draws frames (real draw traversals) while the clock moves on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest extends AppTestBase {

    @Before
    public void drawFrames() {
        // The setting is static and global to ShadowView, so stopDrawingFrames switches it off
        // again after each test.
        ShadowView.setUseRealDrawTraversals(true);
    }

    @After
    public void stopDrawingFrames() {
        ShadowView.setUseRealDrawTraversals(false);
    }

    /** Lets time pass, frame by frame, until the condition holds; for at most ten seconds. */
    private static void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Unlike AppTestBase.idleUntil, whose idle() runs only work that is already due, idleFor
        // moves the clock on, so exit animations and delayed posts get to run.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            // The real-time pause lets the app's background threads, such as feed requests, make
            // progress between frames.
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    private static Fragment grid(BaseActivity activity) {
        // This is null once the grid fragment has been removed, which is how the tests detect that
        // the grid has closed.
        return activity.getSupportFragmentManager().findFragmentByTag("grid_menu_fragment");
    }

    /** A finger's tap or horizontal fling across a view at a height (0-1), as the view receives it. */
    private static void touch(View view, float height, float fromX, float toX) {
        // The height is a fraction of the view. For example, a 1000-pixel-tall list at 0.95 is
        // touched at y = 950.
        float y = view.getHeight() * height;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Down, a move to the midpoint, then up, 10 ms apart. For a 720-pixel-wide view going from
        // 0.8 to 0.2 of its width, that is 576 → 360 → 144: a 432-pixel leftward travel in 20 ms,
        // fast enough to count as a fling.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static void tap(View view) {
        // With equal start and end x the finger does not move, so the gesture is a tap.
        touch(view, 0.5f, view.getWidth() / 2f, view.getWidth() / 2f);
    }

    private static void openGrid(BaseActivity activity) throws InterruptedException {
        // The "more" button is looked up inside the home menu bar overlay rather than across the
        // whole window.
        tap(activity.findViewById(R.id.homemenu_overlay).findViewById(R.id.more));
        runUntil("the grid menu", () -> grid(activity) != null && grid(activity).isResumed());
    }

    private static TextView text(View row) {
        return (TextView) row.findViewById(R.id.menu_item_text);
    }

    /**
     * Only rows that currently have a child view are searched, and a missing row fails the test
     * instead of returning null.
     */
    private static View row(GridView grid, String text) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (text.equals(text(grid.getChildAt(i)).getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no grid row " + text);
    }

    @Test
    public void moreOpensTheGridAndATapOpensThatSection() throws Exception {
        BaseActivity activity = startApp();
        openGrid(activity);
        GridView grid = (GridView) activity.findViewById(R.id.grid_menu_view);
        // The current section's row shows in the served "on" colours, the others in "off".
        assertEquals(0xFFFFFFFF, text(row(grid, "Home")).getCurrentTextColor());
        assertEquals(0xFFBDBDBD, text(row(grid, "Web")).getCurrentTextColor());

        tap(row(grid, "Web"));
        // The test waits for both the grid's removal and the web fragment's resume, because either
        // could finish first.
        runUntil("the web section", () -> grid(activity) == null && content(activity) instanceof WebFragment
                && content(activity).isResumed());
        assertEquals("web", activity.currentAction());
    }

    @Test
    @Config(qualifiers = "h640dp")
    public void swipesMoveToTheNeighbouringSections() throws Exception {
        BaseActivity activity = startApp();
        View homeList = content(activity).getView();
        // Below the slide show, which takes horizontal flings for its own slides (a screen tall
        // enough to show the list below it, under the header and the search box).
        touch(homeList, 0.95f, homeList.getWidth() * 0.8f, homeList.getWidth() * 0.2f);
        // A right-to-left fling from the root leads to Web, the next section.
        runUntil("the next section", () -> content(activity) instanceof WebFragment && content(activity).isResumed());

        View page = content(activity).getView();
        // The page has no size here (no web engine), so the finger travels 200 pixels.
        touch(page, 0.5f, 0, 200);
        runUntil("the previous section", () -> content(activity) instanceof HomeFragment && content(activity).isResumed());
        // The test expects the two swipes to leave no back stack entry.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void backClosesTheGridThenLeavesTheSectionThenClosesTheApp() throws Exception {
        BaseActivity activity = startApp();
        openGrid(activity);
        // The first back press only closes the grid, leaving Home as the content.
        activity.onBackPressed();
        runUntil("the grid to close", () -> grid(activity) == null);
        assertTrue(content(activity) instanceof HomeFragment);

        activity.fireAction("web", true);
        runUntil("the web section", () -> content(activity) instanceof WebFragment && content(activity).isResumed());
        // Back from a section opened by fireAction returns to the root without finishing the
        // activity.
        activity.onBackPressed();
        runUntil("the root", () -> content(activity) instanceof HomeFragment && content(activity).isResumed());
        assertFalse(activity.isFinishing());

        // At the root with nothing open, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void subOpensItsMenuAtEachTap() throws Exception {
        BaseActivity activity = startApp();
        activity.fireAction("news", true);
        runUntil("the news", () -> content(activity) instanceof NewsContentFragment && content(activity).isResumed());
        // Each pass reopens the sub menu with a fresh tap, which checks that it opens again after
        // closing, not only the first time.
        for (String source : new String[] {"Press", "All", "Topics"}) {
            tap(activity.findViewById(R.id.menu_overlay).findViewById(R.id.sub));
            runUntil("the sub menu for " + source, () -> subMenu(activity) != null && subMenu(activity).isResumed());
            // The list's children are only the laid-out rows, which is enough for the three
            // sources matched here.
            ListView sources = (ListView) subMenu(activity).getView().findViewById(R.id.list_submenu_view);
            for (int i = 0; i < sources.getChildCount(); i++) {
                if (source.equals(((TextView) sources.getChildAt(i).findViewById(R.id.sub_menu_item_text)).getText().toString())) {
                    tap(sources.getChildAt(i));
                }
            }
            // Tapping a source row closes the sub menu; the next pass depends on it being gone.
            runUntil("the sub menu to close", () -> subMenu(activity) == null);
        }
    }

    private static Fragment subMenu(BaseActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("grid_menu_sub_fragment");
    }

    @Test
    public void shareAndSubDoNothingWhereTheContentGivesNone() throws Exception {
        BaseActivity activity = startApp();
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.homemenu_overlay);
        tap(bar.findViewById(R.id.share));
        tap(bar.findViewById(R.id.sub));
        // A full second of clock gives anything the two taps posted time to run before the checks
        // that nothing opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("grid_menu_sub_fragment"));
        assertTrue(content(activity) instanceof HomeFragment);
    }
}
