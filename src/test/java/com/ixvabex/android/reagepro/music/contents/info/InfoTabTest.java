/*
 * Checks the info screen that the "info" action opens: five tabs, each backed by its own source.
 * The tests wait on the texts shown and treat "Loading..." as a sign that a spinner is still
 * running. They pull one list to refresh it and open entries either into InfoDetailFragment, whose
 * WebView HTML is read back through Robolectric's shadow, or into the browser. One test serves an
 * altered events file before starting the app.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ixvabex.android.reagepro.music.BaseActivity;

public class InfoTabTest extends InfoTestBase {

    /**
     * A depth-first search returns the first WebView found, or null when the tree has none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void eachTabShowsItsSourceAndAnEntryOpensTheDetail() {
        BaseActivity activity = startApp();
        Fragment info = open(activity, "info");
        assertTrue(info instanceof InfoTabFragment);
        // The labels are collected from the tab indicators in view order, so this also checks the
        // tab order.
        assertEquals("[Topics, Events, Tweets, Archive, Notes]", tabLabels(info).toString());

        // RSS; the first two tabs load at once, and both stop their spinners
        waitForText(activity, "Fan meeting tickets");
        // iCalendar, with an event that has neither description nor location
        waitForText(activity, "Spring tour: Tokyo");
        waitForText(activity, "New Year fan meeting");
        // The first two tabs load at once, and neither may leave "Loading..." behind.
        runUntil("the loads to end", () -> !texts(info.getView()).contains("Loading..."));
        assertTrue(texts(info.getView()).contains("場所：Tokyo Hall"));

        // Twitter, and the feed that fails: an empty list whose spinner stops
        showTab(info, "Tweets");
        waitForText(activity, "The #newsingle is out now!");
        showTab(info, "Archive");
        runUntil("the failed load to end", () -> !texts(info.getView()).contains("Loading..."));

        // a pull updates that source alone
        ListView topics = listShowing(info.getView(), "Fan meeting tickets");
        ((PullToRefreshBase<?>) topics.getParent()).setRefreshing();
        // This is checked right after setRefreshing, before the looper runs, so the spinner shows
        // at once.
        assertTrue(texts(info.getView()).contains("Loading..."));
        runUntil("the pull to end", () -> !texts(info.getView()).contains("Loading..."));

        tapRow(topics, "Fan meeting tickets");
        runUntil("the detail", () -> content(activity) instanceof InfoDetailFragment && content(activity).isResumed());
        // The shadow returns the HTML last passed to loadDataWithBaseURL, which is the detail's
        // rendered page.
        String page = shadowOf(webView(content(activity).getView())).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h1>Fan meeting tickets</h1>"));
        assertTrue(page, page.contains("Tickets go on sale on Friday."));
    }

    /** CREATED is optional in iCalendar: the events list, dated by their DTSTAMP. */
    @Test
    public void eventsWithoutACreationTimeList() throws Exception {
        // Removing every CREATED line with its CRLF leaves each event with only its other fields.
        // The regex matches CRLF because iCalendar lines end with it.
        serve("feeds/events.ics", served("feeds/events.ics").replaceAll("CREATED:[^\r\n]*\r\n", ""));
        BaseActivity activity = startApp();
        open(activity, "info");
        waitForText(activity, "Spring tour: Tokyo");
        waitForText(activity, "New Year fan meeting");
        // The expected date is formatted in the default time zone, as the screen formats it. For
        // example, it is "2026/12/1" in UTC and "2026/11/30" in zones behind UTC.
        assertTrue(texts(content(activity).getView()).contains(
                new SimpleDateFormat("yyyy/M/d").format(Date.from(Instant.parse("2026-12-01T00:00:00Z")))));
    }

    @Test
    public void entriesWithoutADescriptionListAndOpen() {
        BaseActivity activity = startApp();
        Fragment info = open(activity, "info");
        showTab(info, "Notes");
        // an Atom entry and an RSS item, neither with a description
        waitForText(activity, "Behind the scenes");
        waitForText(activity, "Rehearsal photos posted");

        // An entry with no description opens its link directly instead of a detail screen.
        tapRow(listShowing(info.getView(), "Rehearsal photos posted"), "Rehearsal photos posted");
        assertEquals("http://127.0.0.1:18080/pages/about.html", openedUrl(activity));
    }
}
