/*
 * Follows the newer discography screens from the genre list to a genre's albums, an album's detail
 * and a track's sample page, moving by fireAction and row taps. The genre and album screens are
 * read as CustomizablePullToRefreshListFragment through list(). Their counts and positions include
 * a refresh header at 0. Along the way the test checks paging through onLoadMore, the refresh
 * indicator, the store chooser, the share chooser and the HTML loaded into the track's WebView.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;

import jp.co.garvebex.SPA000414.R;

public class NewDiscographyTest extends DiscTestBase {

    @Test
    public void genresAlbumsDetailStoresAndTrackSample() {
        BaseActivity activity = startApp();
        activity.fireAction("new_discography", true);
        idleUntil("the genres", () -> content(activity) instanceof NewAvexDiscographyFragment && content(activity).isResumed()
                && list(activity).getCount() == 2);
        ListView genres = list(activity);
        assertEquals("Pop", text(row(genres, 1), R.id.text));

        // a genre -> its albums, 20 a page, the first five rows large
        tapRow(genres, 1);
        idleUntil("the albums", () -> content(activity) instanceof NewAvexDiscographyAlbumFragment && content(activity).isResumed()
                && list(activity).getCount() == 22);
        ListView albums = list(activity);
        // Row 1 is the first album, in the large layout; row 6 is the sixth, the first in the
        // default layout.
        assertEquals(View.VISIBLE, row(albums, 1).findViewById(R.id.large_layout).getVisibility());
        assertEquals("Blue Horizon", text(row(albums, 1), R.id.new_discography_title_large));
        assertEquals(View.VISIBLE, row(albums, 6).findViewById(R.id.default_layout).getVisibility());
        assertEquals("Glass Garden", text(row(albums, 6), R.id.new_discography_title));
        CustomizableLoadMorePullToRefreshListView pull = (CustomizableLoadMorePullToRefreshListView) ((NewAvexDiscographyAlbumFragment) content(activity)).getPullToRefreshListView();
        pull.onLoadMore();
        idleUntil("the next page", () -> list(activity).getCount() == 24);
        // setRefreshing shows the indicator at once; the wait then covers the reload ending and
        // hiding it.
        pull.setRefreshing();
        assertEquals(View.VISIBLE, refreshIndicator(albums).getVisibility());
        idleUntil("the refresh", () -> refreshIndicator(albums).getVisibility() == View.GONE);

        // an album -> its detail: info line, description, tracks, stores and share
        tapRow(albums, 1);
        idleUntil("the album", () -> content(activity) instanceof NewAvexDiscographyDetailFragment && content(activity).getView() != null
                && ((ViewGroup) content(activity).getView().findViewById(R.id.new_discography_tracks)).getChildCount() > 0);
        View detail = content(activity).getView();
        assertEquals("Blue Horizon", text(detail, R.id.new_discography_title));
        assertEquals("Stand-in Artist", text(detail, R.id.new_discography_artist));
        // Only the start of the info line is compared, so anything after it is not checked.
        assertTrue(text(detail, R.id.new_discography_info).startsWith("形態：[CD] / 品番：AL-01 / 価格：¥1100(税抜) / 発売日：2024年12月"));
        assertEquals("The new album. More", text(detail, R.id.new_discography_description));
        detail.findViewById(R.id.new_discography_buy_button).performClick();
        ShadowAlertDialog stores = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The chooser lists two stores; item 1 opens Shop B's url.
        assertEquals(2, stores.getItems().length);
        assertEquals("Shop B", stores.getItems()[1].toString());
        stores.clickOnItem(1);
        assertEquals("http://127.0.0.1:18080/pages/about.html?shop=b", nextStarted(activity).getStringExtra("url"));
        View share = activity.findViewById(R.id.header_share_button);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        // Item 0 of the share chooser is taken; its url must hold title and genre form-encoded, a
        // space as + and | as %7C.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(nextStarted(activity).getStringExtra("url").contains("Blue+Horizon+%7C+Pop"));

        // a track -> its screen with the sample player page
        ViewGroup tracks = (ViewGroup) detail.findViewById(R.id.new_discography_tracks);
        assertEquals("Blue Horizon/Stand-in Artist", text(tracks.getChildAt(0), R.id.title));
        tracks.getChildAt(0).performClick();
        idleUntil("the track", () -> content(activity) instanceof NewAvexDiscographyTrackFragment && content(activity).isResumed());
        View track = content(activity).getView();
        assertEquals("Blue Horizon", text(track, R.id.track_trial_title));
        // The sample sits inside HTML passed to loadDataWithBaseURL, so the test reads that data
        // and looks for the stream address.
        String page = shadowOf((WebView) track.findViewById(R.id.track_trial_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("src=\"http://as.smartstream.ne.jp/avex/_definst_/mp3:sp56/x123456.mp3/playlist.m3u8\""));
    }

    /**
     * Casts the content to CustomizablePullToRefreshListFragment, so the same helper serves both
     * the genre and album screens.
     */
    private static ListView list(BaseActivity activity) {
        return ((com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment) content(activity)).getPullToRefreshListView().getRefreshableView();
    }
}
