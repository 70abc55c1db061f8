/*
 * Walks the blog screens of a started app with the InfoTestBase helpers. The "blog" action opens
 * BlogListFragment, and each of its rows opens a BlogContentFragment for that blog. The first test
 * follows an Atom blog whose entries open their links, then an RSS blog whose entries open
 * BlogDetailFragment and its share button. The second test gives one blog two comma-separated feed
 * URLs and checks that a pull-to-refresh keeps the entries of both feeds.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigVariantTestBase;

import jp.co.garvebex.SPA000414.R;

public class BlogTest extends InfoTestBase {

    @Test
    public void sourceListOpensABlogWhoseEntryOpensTheDetailToShare() {
        BaseActivity activity = startApp();
        Fragment blogs = open(activity, "blog");
        assertTrue(blogs instanceof BlogListFragment);
        waitForText(activity, "Staff");

        // the Atom blog opens its entries' links
        tapRow(list(blogs.getView()), "Staff");
        runUntil("the staff entries", () -> content(activity) instanceof BlogContentFragment
                && texts(content(activity).getView()).contains("Behind the scenes"));
        // The diary's entry is absent here, so each blog shows only its own feed.
        assertFalse(texts(content(activity).getView()).contains("Rehearsal day"));
        tapRow(list(content(activity).getView()), "Merchandise for the tour");
        // openedUrl consumes the next started activity and reads its data URI, or else its "url"
        // extra.
        assertEquals("http://127.0.0.1:18080/pages/staff2.html", openedUrl(activity));

        // the RSS blog opens the detail page, which shares the entry
        activity.onBackPressed();
        // Going back must bring back the same list fragment instance, not a new one.
        runUntil("the blog list", () -> content(activity) == blogs && blogs.isResumed());
        tapRow(list(blogs.getView()), "Diary");
        waitForText(activity, "Back in the studio");
        assertTrue(texts(content(activity).getView()).contains("Diary"));
        tapRow(list(content(activity).getView()), "Rehearsal day");
        runUntil("the detail", () -> content(activity) instanceof BlogDetailFragment && content(activity).isResumed());
        assertTrue(texts(content(activity).getView()).contains("Rehearsal day"));
        assertTrue(texts(content(activity).getView()).contains("2026.12.15"));

        // The share button is found through the activity, because the detail shows it in the
        // activity's layout.
        activity.findViewById(R.id.share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the entry title, a space, and then its link.
        assertEquals("Rehearsal day http://127.0.0.1:18080/pages/diary2.html", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPullKeepsTheEntriesOfEveryFeedOfTheBlog() throws Exception {
        // the diary reads the staff feed too
        BaseActivity activity = ConfigVariantTestBase.startAppWith(configuration -> {
            JSONArray sources = configuration.getJSONArray("data_source");
            for (int i = 0; i < sources.length(); i++) {
                JSONObject source = sources.getJSONObject(i);
                // One rss_feed_url value can hold several URLs joined by commas, here an RSS feed
                // and an Atom feed.
                if (source.getString("data_source_name").equals("blog_diary")) {
                    source.getJSONObject("data_source_arg").put("rss_feed_url",
                            "http://127.0.0.1:18080/feeds/diary.xml,http://127.0.0.1:18080/feeds/staff.atom");
                }
            }
        });
        Fragment blogs = open(activity, "blog");
        waitForText(activity, "Diary");
        tapRow(list(blogs.getView()), "Diary");
        runUntil("the diary", () -> content(activity) instanceof BlogContentFragment && content(activity).isResumed());
        BlogContentFragment diary = (BlogContentFragment) content(activity);
        // Waiting for the first download to end before the text checks keeps them from passing on
        // a partial list.
        runUntil("the first download", () -> !texts(diary.getView()).contains("Loading..."));
        waitForText(activity, "Rehearsal day");
        waitForText(activity, "Behind the scenes");

        // setRefreshing starts the same refresh that a user's pull does.
        diary.getPullToRefreshListView().setRefreshing();
        runUntil("the refresh", () -> !texts(diary.getView()).contains("Loading..."));
        // The background tasks are drained first. One more run of the looper then delivers their
        // posted results to the list before the checks.
        idleUntilBackgroundTasksEnd();
        runUntil("the list", () -> true);
        assertTrue(texts(diary.getView()).contains("Rehearsal day"));
        assertTrue(texts(diary.getView()).contains("Behind the scenes"));
    }
}
