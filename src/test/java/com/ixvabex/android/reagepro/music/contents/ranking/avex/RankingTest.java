/*
 * Robolectric tests of the ranking list and the disc screens it opens. The ranking helper fires
 * the action and waits for the five ranked rows. The tests check how rows are drawn and a pull
 * refresh that swaps the item list in the background while the list still shows the old one. They
 * also cover the disc detail opened from a row, the modal activity started with a detail URL, and
 * a disc whose track list fails but whose detail still shows.
 */
package com.ixvabex.android.reagepro.music.contents.ranking.avex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DiscographyDetailActivity;
import com.ixvabex.android.reagepro.music.contents.discography.avex.DiscTestBase;
import com.ixvabex.android.reagepro.music.contents.discography.avex.NewAvexDiscographyDetailFragment;
import com.ixvabex.android.reagepro.music.contents.discography.avex.NewAvexDiscographyTrackFragment;
import com.ixvabex.android.reagepro.music.data.ranking.avex.AvexRankingData;

import jp.co.garvebex.SPA000414.R;

public class RankingTest extends DiscTestBase {

    /**
     * Passed to AvexRankingData.getInstance so the test reads the same item list the screen shows.
     */
    private static final String FEED = "http://127.0.0.1:18080/feeds/ranking.xml";

    @Test
    public void rankedListRefreshesAndOpensTheDiscDetail() throws Exception {
        BaseActivity activity = startApp();
        ListView ranks = ranking(activity);
        // icons for the first three, the number from the fourth
        View first = row(ranks, 1);
        assertEquals(View.VISIBLE, first.findViewById(R.id.rank_image).getVisibility());
        // The shadow reports which drawable resource the icon was made from.
        assertEquals(R.drawable.icon_ranking_1, shadowOf(((ImageView) first.findViewById(R.id.rank_image)).getDrawable()).getCreatedFromResId());
        assertEquals("Blue Horizon", text(first, R.id.title));
        assertEquals("AL-01 / [CD]  ¥1100(税抜)", text(first, R.id.info));
        View fourth = row(ranks, 4);
        // From the fourth row the icon is INVISIBLE, not GONE, and the rank number shows instead.
        assertEquals(View.INVISIBLE, fourth.findViewById(R.id.rank_image).getVisibility());
        assertEquals("4", text(fourth, R.id.rank_text));

        // Kept to detect the swap by identity, since the update replaces the list object.
        java.util.List<AvexRankingData.RankingItem> shown = AvexRankingData.getInstance(activity, FEED).getItemList();
        ((AvexRankingFragment) content(activity)).getPullToRefreshListView().setRefreshing();
        assertEquals(View.VISIBLE, refreshIndicator(ranks).getVisibility());
        // the update swaps in the new list in the background; until the list is told, it shows the old one whole
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10,000 ms in 20 ms sleeps without running the main looper, so only the
        // background update advances and the adapter is not yet told.
        while (AvexRankingData.getInstance(activity, FEED).getItemList() == shown && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(5, ranks.getCount());
        assertEquals("4", text(row(ranks, 4), R.id.rank_text));
        // Once the main looper runs, the refresh ends and the new list also has five rows.
        idleUntil("the refresh", () -> refreshIndicator(ranks).getVisibility() == View.GONE);
        assertEquals(5, ranks.getCount());

        tapRow(ranks, 1);
        idleUntil("the disc detail", () -> content(activity) instanceof NewAvexDiscographyDetailFragment
                && tracks(content(activity).getView()).getChildCount() > 0);
        assertEquals("Blue Horizon", text(content(activity).getView(), R.id.new_discography_title));
    }

    @Test
    public void theDetailModalShowsTheDiscAndItsTracks() {
        BaseActivity activity = startApp();
        // as the home screen's ranking and banners open a disc
        DiscographyDetailActivity.startWithDetailUrl(activity, new android.os.Bundle(), "http://127.0.0.1:18080/feeds/albums/disc/AL-01.xml");
        // The start is only recorded, so the modal is built from the recorded intent.
        Intent started = nextStarted(activity);
        DiscographyDetailActivity modal = Robolectric.buildActivity(DiscographyDetailActivity.class, started).setup().get();
        idleUntil("the disc in the modal", () -> tracks(modal.findViewById(R.id.content)).getChildCount() > 0);
        assertEquals("商品詳細", text(modal.findViewById(R.id.header), R.id.header_title_text));
        assertEquals("Blue Horizon", text(modal.findViewById(R.id.content), R.id.new_discography_title));
        assertEquals(View.VISIBLE, modal.findViewById(R.id.header_share_button).getVisibility());

        tracks(modal.findViewById(R.id.content)).getChildAt(0).performClick();
        // Tapping a track replaces the content inside the modal's own fragment manager.
        idleUntil("the track in the modal", () -> modal.getSupportFragmentManager().findFragmentById(R.id.content) instanceof NewAvexDiscographyTrackFragment);
        assertEquals("Blue Horizon", text(modal.findViewById(R.id.content), R.id.track_trial_title));
    }

    @Test
    public void aDiscWhoseTrackListFailsStillShowsItsDetail() {
        BaseActivity activity = startApp();
        // The second ranked disc is Paper Moon, whose track list fails to load.
        tapRow(ranking(activity), 2);
        idleUntil("the disc detail", () -> content(activity) instanceof NewAvexDiscographyDetailFragment
                && "Paper Moon".equals(text(content(activity).getView(), R.id.new_discography_title)));
        View detail = content(activity).getView();
        assertEquals(0, tracks(detail).getChildCount());
        // With no tracks, the buy button stays hidden while the disc's info still shows.
        assertEquals(View.GONE, detail.findViewById(R.id.new_discography_buy_button).getVisibility());
        assertNotNull(text(detail, R.id.new_discography_info));
    }

    private static ListView ranking(BaseActivity activity) {
        activity.fireAction("ranking", true);
        idleUntil("the ranking", () -> content(activity) instanceof AvexRankingFragment && content(activity).isResumed()
                && ((AvexRankingFragment) content(activity)).getPullToRefreshListView().getRefreshableView().getCount() == 5);
        return ((AvexRankingFragment) content(activity)).getPullToRefreshListView().getRefreshableView();
    }

    private static ViewGroup tracks(View detail) {
        return (ViewGroup) detail.findViewById(R.id.new_discography_tracks);
    }
}
