/*
 * Robolectric tests of the news screens: the combined list, its per-source submenu, a
 * single-source screen and the list of sources. Each test starts the app, opens a screen by its
 * action name and waits for known entry titles to show. It then taps rows, presses back and
 * answers dialogs, and asserts on the rendered texts. Read marks are kept in the RSS database, so
 * the unread counts only hold after RssData.cleanup has emptied it. The fragment transactions and
 * downloads finish later, so each step after a tap is polled with runUntil or waitForText.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.rss.RssDatabaseOpenHelper;
import com.ixvabex.android.reagepro.music.BaseActivity;

import jp.co.garvebex.SPA000414.R;

public class NewsTest extends InfoTestBase {

    /** The titles of the rows that carry the unread mark. */
    private static List<String> unread(ListView list) {
        // Only the rows the ListView has laid out are children, so a row scrolled out of view is
        // never counted.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View mark = list.getChildAt(i).findViewById(R.id.UnreadMark);
            // A row with no UnreadMark view is skipped, and isShown is false when the mark or any
            // ancestor is hidden, so such rows count as read.
            if (mark != null && mark.isShown()) {
                // The first text of the row is taken as its title.
                titles.add(texts(list.getChildAt(i)).get(0));
            }
        }
        return titles;
    }

    @Test
    public void allListShowsEveryFeedUnreadUntilReadAndOpensTheDetail() {
        BaseActivity activity = startApp();
        // a fresh store, as on a first launch: nothing read yet
        RssData.cleanup(RssDatabaseOpenHelper.getInstance(activity).getWritableDatabase());
        Fragment news = open(activity, "news");
        assertTrue(news instanceof NewsContentFragment);
        // the RSS 2.0 feed (Topics) and the RDF feed (Press), newest first
        waitForText(activity, "Fan club opens");
        waitForText(activity, "Award nomination");
        List<String> shown = texts(news.getView());
        // Order is checked by position in the rendered text list: a Topics entry first, then two
        // Press entries, newest first.
        assertTrue(shown.indexOf("New single out today") < shown.indexOf("Magazine cover in January"));
        assertTrue(shown.indexOf("Magazine cover in January") < shown.indexOf("Award nomination"));
        ListView list = list(news.getView());
        List<String> unreadBefore = unread(list);
        // Five entries across the two feeds are unread right after the cleanup, and each opened
        // entry lowers the count by one.
        assertEquals(5, unreadBefore.size());

        // a Topics entry opens the detail page; back on the list, it is read
        tapRow(list, "Tour dates announced");
        // The switch to the detail is a fragment transaction that runs later, so the test waits
        // until the detail is the resumed content.
        runUntil("the detail", () -> content(activity) instanceof NewsDetailFragment && content(activity).isResumed());
        assertTrue(texts(content(activity).getView()).contains("Tour dates announced"));
        activity.onBackPressed();
        runUntil("the list again", () -> content(activity) == news && news.isResumed());
        // The list is looked up again because coming back through the back stack gives the
        // fragment a new view.
        list = list(news.getView());
        assertEquals(unreadBefore.size() - 1, unread(list).size());
        assertFalse(unread(list).contains("Tour dates announced"));

        // "Mark all read" asks, then clears every mark
        activity.findViewById(R.id.allread_button).performClick();
        // The button first shows a confirmation dialog, and only its positive button clears the
        // marks.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // A separate final variable is needed because the lambda cannot capture list, which was
        // reassigned above.
        ListView after = list;
        runUntil("no unread marks", () -> unread(after).isEmpty());
    }

    @Test
    public void submenuPicksOneSourceWhoseLinkOpensAndPullDownloadsAgain() {
        BaseActivity activity = startApp();
        Fragment news = open(activity, "news");
        waitForText(activity, "Award nomination");

        // After picking Press, a Topics title going missing shows that the list was rebuilt for
        // that one source.
        pickSubmenu(activity, "Press");
        runUntil("only the Press entries", () -> !texts(news.getView()).contains("Fan club opens"));
        List<String> shown = texts(news.getView());
        // The source's name is part of the rendered texts of the narrowed list.
        assertTrue(shown.contains("Press"));
        assertTrue(shown.contains("Magazine cover in January"));
        assertFalse(shown.contains("New single out today"));

        // Press entries open their link in the app's browser
        tapRow(list(news.getView()), "Award nomination");
        // A Press entry opens its URL in the app's browser instead of a detail page.
        assertEquals("http://127.0.0.1:18080/pages/press1.html", openedUrl(activity));

        // with the stored entries gone, a pull downloads every feed again
        RssData.cleanup(RssDatabaseOpenHelper.getInstance(activity).getWritableDatabase());
        // Switching back to All re-reads the now empty store, so even the Press entry disappears.
        pickSubmenu(activity, "All");
        runUntil("an empty list", () -> !texts(news.getView()).contains("Award nomination"));
        ((NewsContentFragment) news).getPullToRefreshListView().setRefreshing();
        waitForText(activity, "Fan club opens");
        waitForText(activity, "Award nomination");
    }

    @Test
    public void oneSourceOpensItsEntriesAndSourceListOpensTheTappedSource() {
        BaseActivity activity = startApp();
        // The "news_press" action gives the same content fragment, limited to the Press source.
        Fragment press = open(activity, "news_press");
        assertTrue(press instanceof NewsContentFragment);
        waitForText(activity, "Award nomination");
        assertFalse(texts(press.getView()).contains("Fan club opens"));

        // The "news_sources" action lists the sources, and tapping one opens a content fragment
        // for that source alone.
        Fragment sources = open(activity, "news_sources");
        assertTrue(sources instanceof NewsListFragment);
        waitForText(activity, "Topics");
        tapRow(list(sources.getView()), "Topics");
        runUntil("the Topics entries", () -> content(activity) instanceof NewsContentFragment
                && content(activity).isResumed() && texts(content(activity).getView()).contains("Fan club opens"));
        assertFalse(texts(content(activity).getView()).contains("Award nomination"));
    }

    @Test
    public void aSourceOpenedFromTheListComesBackWhenTheScreenIsRecreated() {
        // startMain returns the controller so the test can recreate the activity later.
        ActivityController<BaseActivity> main = startMain();
        Fragment sources = open(main.get(), "news_sources");
        waitForText(main.get(), "Topics");
        tapRow(list(sources.getView()), "Topics");
        waitForText(main.get(), "Fan club opens");

        // a rotation builds the screen and every fragment of its back stack anew
        main.recreate();
        // After recreate, main.get() is the new activity, and every later check must use it rather
        // than the old instance.
        BaseActivity again = main.get();
        runUntil("the Topics entries again", () -> content(again) instanceof NewsContentFragment && content(again).isResumed()
                && texts(content(again).getView()).contains("Fan club opens"));
        // Back from the restored Topics screen reaching the source list shows the back stack
        // survived the recreation.
        again.onBackPressed();
        runUntil("the source list again", () -> content(again) instanceof NewsListFragment && content(again).isResumed());
    }
}
