/*
 * Checks, on a real Robolectric activity, that the pull-to-refresh list wraps a ListView whose
 * adapter positions are shifted by one header row. It also checks that only a long downward drag
 * from the top fires the refresh listener, and that no further refresh fires until
 * onRefreshComplete is called. drag() feeds a whole gesture and then drains the main looper, so
 * every assertion sees the settled state.
 */
package com.ixvabex.android.reagepro.music.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomizablePullToRefreshListViewTest {

    @Test
    public void pullAtTheTopRefreshesAndRowsCountTheRefreshHeader() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomizablePullToRefreshListView list = new CustomizableNonBabelPullToRefreshListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[] { "a", "b", "c" }));
        // A one-element array lets the anonymous listener bump a count that the test then reads.
        final int[] refreshes = { 0 };
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshes[0]++;
            }
        });
        activity.setContentView(list);
        // Idling the main looper runs the posted layout work, so the header and adapter rows exist
        // before they are queried.
        shadowOf(Looper.getMainLooper()).idle();

        // the first data row is position 1, as the callers' "position - 1" expects
        ListView lv = list.getRefreshableView();
        assertEquals("a", lv.getItemAtPosition(1));

        // a short drag does not refresh; a long one from the top does, once, until completed
        drag(list, 5, 60);
        assertEquals(0, refreshes[0]);
        drag(list, 5, 600);
        assertEquals(1, refreshes[0]);
        drag(list, 5, 600);
        // Still 1, because the list is refreshing: a second long pull does not fire the listener
        // again.
        assertEquals(1, refreshes[0]);
        list.onRefreshComplete();
        drag(list, 5, 600);
        assertEquals(2, refreshes[0]);
    }

    private static void drag(CustomizablePullToRefreshListView view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        float x = 50;
        // With fromY 5 and toY 600 the points are 5, 35, 302.5 and 600, so the pull grows step by
        // step instead of jumping to its end.
        float[] ys = { fromY, fromY + 30, (fromY + toY) / 2, toY };
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, ys[0], 0));
        for (int i = 1; i < ys.length; i++) {
            // downTime stays t while eventTime grows by 20 ms per move, which keeps every move in
            // the gesture begun by ACTION_DOWN.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, ys[i], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
