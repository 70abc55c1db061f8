/*
 * Checks the "movie" screen, whose two tabs list an Atom feed of videos and an RSS feed of clips,
 * each row opening YoutubeDetailLinkFragment. playPreview taps the detail's preview button and
 * returns the intent it started. While Robolectric does not check activities, the preview starts a
 * vnd.youtube: URI. Once activities are checked and only a browser resolves the embed link, the
 * preview starts the link itself.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.ixvabex.android.reagepro.music.BaseActivity;

import jp.co.garvebex.SPA000414.R;

public class MovieTest extends InfoTestBase {

    /** Taps the preview of the shown video detail and answers the outside view it starts. */
    private static Intent playPreview(BaseActivity activity) {
        activity.findViewById(R.id.youtube_detail_preview_link_button).performClick();
        // The intent comes off the shadow's queue, so each call reads the start caused by its own
        // tap.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aVideoOfEitherTabOpensItsDetailWhosePreviewPlaysIt() {
        BaseActivity activity = startApp();
        Fragment movies = open(activity, "movie");
        assertTrue(movies instanceof MovieListFragment);
        assertEquals("[Videos, Clips]", tabLabels(movies).toString());

        // the Atom feed of videos; the detail shows the entry and its preview image
        waitForText(activity, "New single (music video)");
        tapRow(listShowing(movies.getView(), "New single (music video)"), "New single (music video)");
        runUntil("the video detail", () -> content(activity) instanceof YoutubeDetailLinkFragment
                && content(activity).isResumed());
        List<String> shown = texts(content(activity).getView());
        assertTrue(shown.toString(), shown.contains("The music video of the new single."));
        assertTrue(shown.toString(), shown.contains("2026.12.14"));
        assertTrue(shown.toString(), shown.contains("Music video"));
        ImageView preview = (ImageView) activity.findViewById(R.id.youtube_detail_preview_image);
        // The test waits for the preview drawable before tapping, so the tap happens on a fully
        // loaded detail.
        runUntil("the preview image", () -> preview.getDrawable() != null);
        Intent play = playPreview(activity);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("vnd.youtube:vid000002", play.getDataString());

        // the RSS feed of clips links embedded videos
        activity.onBackPressed();
        runUntil("the movie list", () -> content(activity) == movies && movies.isResumed());
        showTab(movies, "Clips");
        waitForText(activity, "Live at the hall");
        tapRow(listShowing(movies.getView(), "Live at the hall"), "Live at the hall");
        runUntil("the clip detail", () -> content(activity) instanceof YoutubeDetailLinkFragment
                && content(activity).isResumed());
        assertEquals("vnd.youtube:clip00001", playPreview(activity).getDataString());

        // on a device with no app for videos, the preview opens the link itself
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/embed/clip00001"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only this exact embed link resolves, to a made-up browser package, so the fallback
        // intent is the one that starts.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(link, browser);
        assertEquals(link.getDataString(), playPreview(activity).getDataString());
    }
}
