/*
 * Checks the new home screen through a started app. Each test fires the "new_home" action, waits
 * for NewHomeFragment to resume, and then reads the banner header and the ranking rows from the
 * adapter of its pull-to-refresh list. The first test follows taps on banners and on a ranking row
 * to the activities they start. The other two edit the configuration before start, one to point at
 * an empty ranking feed and one to give a banner an image URL that serves a page. The helpers work
 * on the header's BannerPager, where the page in view is the child whose left edge equals the
 * pager's scroll offset.
 */
package com.ixvabex.android.reagepro.music.contents.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigVariantTestBase;
import com.ixvabex.android.reagepro.music.DiscographyDetailActivity;
import com.ixvabex.android.reagepro.music.WebActivity;
import com.ixvabex.android.reagepro.music.contents.home.widget.BannerPager;
import com.ixvabex.android.reagepro.music.widget.UrlImageView;

import org.json.JSONArray;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.junit.Test;

import jp.co.garvebex.SPA000414.R;

/**
 * The inherited helpers startApp, startAppWith, idleUntil, content and actionArg start the app,
 * edit its configuration and wait on the main looper.
 */
public class NewHomeFragmentTest extends ConfigVariantTestBase {

    /**
     * The new home: banners with their images from the server, moving on by themselves, with page
     * marks; the ranking from the ranking feed; a banner whose URL is a disc detail XML and a
     * ranking row open the disc detail with that URL, another banner the in-app browser.
     */
    @Test
    public void bannersAndRankingOpenTheirDiscDetail() {
        BaseActivity activity = startApp();
        activity.fireAction("new_home", true);
        // Waiting for isResumed as well as the type means the fragment's views and list exist
        // before the next line reads them.
        idleUntil("the new home", () -> content(activity) instanceof NewHomeFragment && content(activity).isResumed());
        NewHomeFragment home = (NewHomeFragment) content(activity);
        ListView list = home.getPullToRefreshListView().getRefreshableView();
        // A count of 4 is position 0, the header at 1 and the two ranking rows at 2 and 3. With
        // the empty feed below, the count is 2, so the rows alone make the difference.
        idleUntil("the ranking rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        View header = list.getAdapter().getView(1, null, list);
        assertEquals("RANKING", ((TextView) header.findViewById(R.id.ranking_title)).getText().toString());
        assertEquals("Morning Lights", text(list.getAdapter().getView(2, null, list), R.id.title));
        assertEquals("Night Drive", text(list.getAdapter().getView(3, null, list), R.id.title));

        BannerPager pager = (BannerPager) header.findViewById(R.id.pager);
        // The indicator's first child holds one mark per banner, so 2 marks means two banners, and
        // the first mark starts selected.
        ViewGroup marks = (ViewGroup) ((ViewGroup) header.findViewById(R.id.page_indicator)).getChildAt(0);
        assertEquals(2, marks.getChildCount());
        assertTrue(marks.getChildAt(0).isSelected());
        View first = page(pager, "Morning Lights: the new album");
        // Child 0 of the UrlImageView is the ImageView that receives the loaded image. Child 1 is
        // the spinner that the third test waits on.
        ImageView image = (ImageView) ((UrlImageView) first.findViewById(R.id.image)).getChildAt(0);
        idleUntil("the banner image", () -> image.getDrawable() != null);
        assertEquals(160, image.getDrawable().getIntrinsicHeight());

        // Nothing here moves the pager, so reaching item 1 shows that the pager advances by
        // itself, and the second mark follows it.
        idleUntil("the next banner", () -> pager.getCurrentItem() == 1);
        assertTrue(marks.getChildAt(1).isSelected());
        // Until the scroll finishes, no page's left edge equals scrollX, and page() would throw.
        settle(pager);
        // This banner's URL is a plain page rather than a disc detail XML, so it starts
        // WebActivity with the URL in the "url" extra.
        page(pager, "Spring tour").performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/pages/about.html", browser.getStringExtra("url"));

        // The test jumps back to the first banner and settles again, so that page() can find it in
        // view before the tap.
        pager.setCurrentItem(0);
        settle(pager);
        page(pager, "Morning Lights: the new album").performClick();
        assertDiscDetail(activity, "http://127.0.0.1:18080/feeds/disc/AVCD-77001.xml");

        // The position and id are both 3, the second ranking row ("Night Drive"), so the detail
        // URL ends in 77002.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        assertDiscDetail(activity, "http://127.0.0.1:18080/feeds/disc/AVCD-77002.xml");
    }

    /** With an empty ranking feed, the banners and the ranking title still show, with no rows. */
    @Test
    public void emptyRankingFeed() throws Exception {
        // Only the data source named home_ranking gets the empty feed's URL. Every other source
        // keeps its configured arguments.
        BaseActivity activity = startAppWith(configuration -> {
            JSONArray sources = configuration.getJSONArray("data_source");
            for (int i = 0; i < sources.length(); i++) {
                if (sources.getJSONObject(i).getString("data_source_name").equals("home_ranking")) {
                    sources.getJSONObject(i).getJSONObject("data_source_arg")
                            .put("avex_ranking_feed_url", "http://127.0.0.1:18080/feeds/home_ranking_empty.xml");
                }
            }
        });
        activity.fireAction("new_home", true);
        idleUntil("the new home", () -> content(activity) instanceof NewHomeFragment && content(activity).isResumed());
        ListView list = ((NewHomeFragment) content(activity)).getPullToRefreshListView().getRefreshableView();
        idleUntil("the ranking", () -> list.getAdapter() != null);
        // The count is 2, position 0 plus the header, with no ranking rows.
        assertEquals(2, list.getAdapter().getCount());
        View header = list.getAdapter().getView(1, null, list);
        assertEquals("RANKING", text(header, R.id.ranking_title));
        // The banners are unaffected by the empty ranking, so the indicator still has two marks.
        assertEquals(2, ((ViewGroup) ((ViewGroup) header.findViewById(R.id.page_indicator)).getChildAt(0)).getChildCount());
    }

    /** A banner image URL that answers with a page, not an image: its banner ends loading. */
    @Test
    public void bannerImageThatIsNoImage() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The URL is changed on the second entry (index 1) of the images array in the new_home
        // action's arguments.
        BaseActivity activity = startAppWith(configuration -> actionArg(configuration, "new_home")
                .getJSONArray("images").getJSONObject(1)
                .put("contents_home_banner_image_url", "http://127.0.0.1:18080/pages/about.html"));
        activity.fireAction("new_home", true);
        idleUntil("the new home", () -> content(activity) instanceof NewHomeFragment && content(activity).isResumed());
        ListView list = ((NewHomeFragment) content(activity)).getPullToRefreshListView().getRefreshableView();
        idleUntil("the ranking rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        ViewGroup pager = (ViewGroup) list.getAdapter().getView(1, null, list).findViewById(R.id.pager);
        // each page's spinner (the UrlImageView's second child) goes when its load ends
        idleUntil("the banners' loads to end", () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (((ViewGroup) pager.getChildAt(i).findViewById(R.id.image)).getChildAt(1).getVisibility() != View.GONE) {
                    return false;
                }
            }
            // Requiring at least one page stops an empty pager from passing the check without any
            // banner having loaded.
            return pager.getChildCount() > 0;
        });
    }

    /**
     * Each call takes the next started activity off the shadow's queue, so two calls in a row
     * check two separate starts.
     */
    private static void assertDiscDetail(BaseActivity activity, String detailUrl) {
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertNotNull(detail);
        assertEquals(DiscographyDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(detailUrl, detail.getStringExtra("_detail_url"));
    }

    /** Runs the frames of a page scroll: nothing draws here, so computeScroll is called. */
    private static void settle(BannerPager pager) {
        // 100 frames of 16 ms give 1.6 s of main-looper time. computeScroll steps the pager's
        // scroll on each frame, since no drawing calls it.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The pager's page that shows the banner with this title. */
    private static View page(BannerPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // A title alone can match a page kept off screen. Requiring its left edge to equal the
            // scroll offset picks the page in view, and a page still scrolling matches none.
            if (title.equals(text(page, R.id.title)) && page.getLeft() == pager.getScrollX()) {
                return page;
            }
        }
        throw new AssertionError("no banner shows " + title);
    }
}
