/*
 * Robolectric tests that drive the app's schedule screen from a fresh start. Each test fires the
 * "avex_schedule" action and waits until the sticky list fragment shows one extra row plus one row
 * per title in TITLES. From there the tests work the list, the category submenu, the detail screen
 * and its share menu. The helpers look up the content fragment's view on every call rather than
 * keeping it, because taps and category changes swap the fragment. startApp, idleUntil, content
 * and texts are inherited from AppTestBase.
 */
package com.ixvabex.android.reagepro.music.contents.schedule.avex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.rss.RssDatabaseOpenHelper;
import com.ixvabex.android.reagepro.music.AppTestBase;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;

import jp.co.garvebex.SPA000414.R;

/** The schedule (action avex_schedule) on stubs/content/feeds/schedule.xml. */
public class ScheduleTest extends AppTestBase {

    /**
     * Expected titles in list order. List position 0 holds no title, so position i shows
     * TITLES.get(i - 1), and a full list has TITLES.size() + 1 rows.
     */
    private static final List<String> TITLES = List.of("New year TV special", "Magazine interview",
            "Radio guest appearance", "Spring tour: Tokyo", "Anniversary live", "Music show", "Web talk");

    @Before
    public void emptyCache() {
        // Runs before each test: hands the app's writable RSS database to RssData.cleanup so that
        // feed rows from an earlier test are not part of this one.
        RssData.cleanup(RssDatabaseOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase());
    }

    @Test
    public void listsDaysFromTheNextOneFiltersByCategoryAndOpensRowsWithText() {
        BaseActivity activity = startApp();
        ListView rows = openSchedule(activity);

        List<String> titles = new ArrayList<>();
        // Starts at 1 because position 0 is not a schedule row.
        for (int i = 1; i <= TITLES.size(); i++) {
            List<String> row = texts(row(rows, i));
            // A row's last text is its title; the day and the category, when present, come before
            // it.
            titles.add(row.get(row.size() - 1));
        }
        assertEquals(TITLES, titles);
        // A day's first row carries the day, the others don't.
        assertEquals(List.of("01.01 Wed {JST}", "TV", "New year TV special"), texts(row(rows, 1)));
        assertEquals(List.of("Magazine", "Magazine interview"), texts(row(rows, 2)));
        // Scrolled to the first day from today on, whose day stays fixed above the list.
        LocalDate today = LocalDate.now();
        // The first visible row depends on today's date. After 2027-03-20 it is "Anniversary
        // live", after 2026-12-20 it is "Spring tour: Tokyo", and otherwise it is "Radio guest
        // appearance". These bounds track the event days in the feed stub.
        String next = today.isAfter(LocalDate.of(2027, 3, 20)) ? "Anniversary live"
                : today.isAfter(LocalDate.of(2026, 12, 20)) ? "Spring tour: Tokyo" : "Radio guest appearance";
        int first = rows.getFirstVisiblePosition();
        // first - 1 turns a list position into a TITLES index; for example, position 3 maps to
        // index 2, "Radio guest appearance".
        assertEquals(next, TITLES.get(first - 1));
        // Only the first text is compared, which is the day that the first visible row and the
        // fixed header share.
        assertEquals(texts(row(rows, first)).get(0), texts(fixedHeader(activity)).get(0));
        assertEquals("All", subtitle(activity));

        // A row without a description stays in the list.
        rows.performItemClick(row(rows, 2), 2, 2);
        // Runs the click handling posted to the main looper before the fragment type is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(activity) instanceof AvexScheduleStickyListFragment);

        activity.findViewById(R.id.sub).performClick();
        idleUntil("the category submenu", () -> activity.findViewById(R.id.list_submenu_view) != null);
        ListView submenu = activity.findViewById(R.id.list_submenu_view);
        List<String> categories = new ArrayList<>();
        // getView with a null convertView builds each submenu row afresh, so every category is
        // read, including ones not laid out.
        for (int i = 0; i < submenu.getAdapter().getCount(); i++) {
            categories.addAll(texts(submenu.getAdapter().getView(i, null, submenu)));
        }
        // In the order the categories reached the cache (the home screen reads the feed too).
        assertEquals(Set.of("All", "Live/Event", "TV", "Radio", "Magazine", "Web"), Set.copyOf(categories));
        // The set comparison ignores order; the size check of 6 makes sure no category appears
        // twice.
        assertEquals(6, categories.size());
        // The row found by indexOf is built anew and clicked directly, the same way a category is
        // picked in the submenu.
        submenu.getAdapter().getView(categories.indexOf("TV"), null, submenu).performClick();
        // Three rows means the untitled position 0 plus "New year TV special" and "Music show",
        // the two TV titles.
        idleUntil("the TV rows", () -> rows(activity).getAdapter().getCount() == 3);
        // Fetched again because the filtered list may live in a new view.
        rows = rows(activity);
        assertEquals("TV", subtitle(activity));
        assertEquals("Music show", last(texts(row(rows, 2))));

        rows.performItemClick(row(rows, 2), 2, 2);
        idleUntil("the detail", () -> content(activity) instanceof AvexScheduleDetailFragment);
        // The detail shows category, date-time and title, in that order.
        assertEquals(List.of("TV", "2099.05.01 19:00", "Music show"), texts(content(activity).getView()));
    }

    @Test
    public void detailSharesTheEventOrAddsItToTheCalendar() {
        BaseActivity activity = startApp();
        ListView rows = openSchedule(activity);
        // Position 5 is "Anniversary live", TITLES index 4.
        rows.performItemClick(row(rows, 5), 5, 5);
        // Also waits for the view, since the fragment can become the content before its view is
        // created.
        idleUntil("the detail", () -> content(activity) instanceof AvexScheduleDetailFragment
                && content(activity).getView() != null);
        View detail = content(activity).getView();
        assertEquals(List.of("Live/Event", "2099.05.01 18:00", "Anniversary live"), texts(detail));
        WebView body = detail.findViewById(R.id.contents_info_detail_webview);
        // The body goes through loadDataWithBaseURL, and the description arrives wrapped in an
        // article element.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("<article><p>The whole band on stage.</p></article>"));

        // The share menu offers both: the event has a link.
        activity.findViewById(R.id.share).performClick();
        // Both share entries must be on screen before either is tapped.
        idleUntil("the share menu", () -> shown(activity, R.id.menu_share_schedule) && shown(activity, R.id.menu_share_social));
        Intent calendar = tap(activity, R.id.menu_share_schedule);
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        assertEquals("Anniversary live", calendar.getStringExtra("title"));
        assertEquals("The whole band on stage.", calendar.getStringExtra("description"));
        // Computed in the system default zone, as the app's beginTime is expected to be, so the
        // check holds in any time zone.
        long begin = LocalDateTime.of(2099, 5, 1, 18, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(begin, calendar.getLongExtra("beginTime", 0));
        // The calendar entry is expected to last one hour: 60 * 60 * 1000 = 3,600,000 ms after
        // begin.
        assertEquals(begin + 60 * 60 * 1000, calendar.getLongExtra("endTime", 0));

        Intent social = tap(activity, R.id.menu_share_social);
        assertEquals(Intent.ACTION_SEND, social.getAction());
        // The text to send is the title, one space, then the event's link.
        assertEquals("Anniversary live http://127.0.0.1:18080/pages/anniversary.html", social.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theShareMenuStillSharesWhenTheScreenIsRecreated() {
        // startMain gives the controller that recreate() needs.
        ActivityController<BaseActivity> main = startMain();
        BaseActivity activity = main.get();
        ListView rows = openSchedule(activity);
        rows.performItemClick(row(rows, 5), 5, 5);
        idleUntil("the detail", () -> content(activity) instanceof AvexScheduleDetailFragment
                && content(activity).getView() != null);
        activity.findViewById(R.id.share).performClick();
        idleUntil("the share menu", () -> shown(activity, R.id.menu_share_schedule));

        // recreate() builds a new activity, so the share menu must be found through main.get()
        // again, not through the old instance.
        main.recreate();
        BaseActivity again = main.get();
        idleUntil("the share menu again", () -> shown(again, R.id.menu_share_schedule));
        assertEquals("Anniversary live", tap(again, R.id.menu_share_schedule).getStringExtra("title"));
    }

    @Test
    public void aDownloadEndingBehindTheDetailLeavesItsShareMenuOn() {
        BaseActivity activity = startApp();
        ListView rows = openSchedule(activity);
        // Lets the first download finish so that the pull below starts a new one.
        idleUntilBackgroundTasksEnd();
        // A pull starts a download; the detail opens before it ends.
        ((CustomizablePullToRefreshListView) content(activity).getView().findViewById(R.id.pull_listview)).setRefreshing();
        rows.performItemClick(row(rows, 5), 5, 5);
        // Commits the detail fragment now, so it is already in place when the download ends.
        activity.getSupportFragmentManager().executePendingTransactions();
        idleUntilBackgroundTasksEnd();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(activity) instanceof AvexScheduleDetailFragment);
        // Once the download ends behind the detail, the share icon's mask in the menu overlay must
        // not be clickable.
        assertFalse(activity.findViewById(R.id.menu_overlay).findViewById(R.id.share_icon_mask).isClickable());
    }

    private static boolean shown(BaseActivity activity, int id) {
        // The null check covers the menu before it has been inflated; isShown also requires every
        // ancestor to be visible.
        return activity.findViewById(id) != null && activity.findViewById(id).isShown();
    }

    private static Intent tap(BaseActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent from the shadow's queue, so each tap reads
        // only its own intent; null if nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static ListView openSchedule(BaseActivity activity) {
        activity.fireAction("avex_schedule", true);
        idleUntil("the schedule rows", () -> content(activity) instanceof AvexScheduleStickyListFragment
                && rows(activity) != null && rows(activity).getAdapter().getCount() == TITLES.size() + 1);
        return rows(activity);
    }

    private static ListView rows(BaseActivity activity) {
        View view = content(activity).getView();
        // null until the fragment's view exists, which the wait in openSchedule checks for.
        return view == null ? null
                : ((CustomizablePullToRefreshListView) view.findViewById(R.id.pull_listview)).getRefreshableView();
    }

    private static View row(ListView rows, int position) {
        // Built with no convertView, so positions that are off screen can be read as well.
        return rows.getAdapter().getView(position, null, rows);
    }

    private static View fixedHeader(BaseActivity activity) {
        return content(activity).getView().findViewById(R.id.schedule_fixed_item_header);
    }

    private static String subtitle(BaseActivity activity) {
        return ((TextView) content(activity).getView().findViewById(R.id.schedule_category_name)).getText().toString();
    }

    private static String last(List<String> texts) {
        // Throws on an empty list.
        return texts.get(texts.size() - 1);
    }
}
