/*
 * Robolectric tests of the photo screens: the album list, one album's tile grid, and the pager
 * with its strip of thumbnails. Before each test the stored feed data is cleared so the albums are
 * downloaded again. PhotoServer withdraws albums to test the one-album, no-album and
 * albums-changed-on-pull cases, and restores them after each test. Loading and images arrive
 * later, so every step polls with idleUntil. The helpers reach the inner list views through the
 * pull-to-refresh wrappers and return null while a screen has no view, which the polls wait out.
 */
package com.ixvabex.android.reagepro.music.contents.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.rss.RssDatabaseOpenHelper;
import com.ixvabex.android.reagepro.music.AppTestBase;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.PullToRefreshTileListView;

import jp.co.garvebex.SPA000414.R;
import standin.server.PhotoServer;

/** Photos (action photo) on the albums of stubs/content/feeds/photo.xml. */
public class PhotoTest extends AppTestBase {

    @Before
    public void emptyCache() {
        // Without the cleanup, a start would show albums cached by the previous test.
        RssData.cleanup(RssDatabaseOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase());
    }

    @After
    public void restoreAlbums() {
        // Withdrawn albums come back after each test so the next one sees all three.
        PhotoServer.restore();
    }

    @Test
    public void albumsOpenTheirTilesAndATileOpensThePager() {
        BaseActivity activity = startApp();
        ListView rows = openPhotos(activity, 3);
        // The latest photo of Spring tour is of 14 Dec 2026 (11:00 UTC); NEW marks six days.
        boolean recent = System.currentTimeMillis() - 1797246000000L <= 6 * 24 * 60 * 60 * 1000L;
        // Child 0 is the refresh row and child 1 the "All photos" row, so the albums start at
        // child 2.
        assertEquals(List.of("All photos"), texts(rows.getChildAt(1)));
        assertEquals(recent ? List.of("Spring tour", "Updated", "2026.12.14", "NEW") : List.of("Spring tour", "Updated", "2026.12.14"),
                texts(rows.getChildAt(2)));
        assertEquals(List.of("Studio days", "Updated", "2026.10.01"), texts(rows.getChildAt(3)));
        assertEquals(List.of("Fan meeting", "Updated", "2026.08.01"), texts(rows.getChildAt(4)));
        for (int i = 2; i <= 4; i++) {
            // The loop index changes, so it is copied to an effectively final local that the
            // lambda can capture.
            int row = i;
            // Studio days' cover is no image: its latest photo stands in.
            idleUntil("album thumbnail " + row, () -> image(rows(activity).getChildAt(row), R.id.rss_category_latest_thumbnail));
        }

        // Position 1 is the "All photos" row, whose grid holds the tiles of every album, six in
        // all.
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        idleUntil("every album's tiles", () -> tiles(activity) != null && tiles(activity).size() == 6);
        assertEquals(List.of("All photos"), texts(content(activity).getView()));
        activity.onBackPressed();
        // After back, openedList waits for the list to be laid out again and returns its ListView
        // afresh.
        rows = openedList(activity, 3);

        rows.performItemClick(rows.getChildAt(2), 2, 0);
        idleUntil("the album's tiles", () -> tiles(activity) != null && tiles(activity).size() == 3);
        View grid = content(activity).getView();
        assertEquals(List.of("Spring tour"), texts(grid));
        // The album comments are HTML in WebViews, read through the shadow's last loaded data.
        assertTrue(html(grid, R.id.album_comment1).contains("Backstage and stage shots from the tour."));
        assertTrue(html(grid, R.id.album_comment2).contains("Photos by the tour crew."));
        idleUntil("the tiles' images", () -> tiles(activity).stream().allMatch(tile -> image(tile, R.id.rss_thumbnail)));

        // Tapping the second tile opens the pager at item 1.
        tiles(activity).get(1).performClick();
        idleUntil("the pager", () -> content(activity) instanceof PhotoPagerFragment
                && content(activity).getView().findViewById(R.id.photo_caption) != null);
        View pager = content(activity).getView();
        // The ViewPager is the first child of the tab content container.
        ViewPager pages = (ViewPager) ((ViewGroup) pager.findViewById(android.R.id.tabcontent)).getChildAt(0);
        assertEquals(1, pages.getCurrentItem());
        View page = null;
        // A ViewPager keeps neighbouring pages as children too, so the page in view is the one
        // whose left edge equals the pager's scroll offset.
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).getLeft() == pages.getScrollX()) {
                page = pages.getChildAt(i);
            }
        }
        assertEquals(List.of("Spring tour"), texts(page));
        assertTrue(html(page, R.id.photo_caption).contains("Sound check in Osaka"));
        assertTrue(image(page, R.id.rss_image));
        // The strip of the album's thumbnails.
        List<View> strip = new ArrayList<>();
        collect(pager, R.id.rss_thumbnail, strip);
        // The strip walks the whole pager, and its three thumbnails match Spring tour's three
        // tiles.
        assertEquals(3, strip.size());
        assertTrue(strip.stream().allMatch(thumbnail -> image(thumbnail, R.id.rss_thumbnail)));
    }

    @Test
    public void oneAlbumOpensStraightAndAnAlbumGoneOnPullGoesBackToTheList() {
        // Withdrawing a2 and a3 leaves Spring tour as the only album.
        PhotoServer.withdraw("a2");
        PhotoServer.withdraw("a3");
        BaseActivity activity = startApp();
        // With one album, the action goes straight to its tiles and skips the list.
        activity.fireAction("photo", true);
        idleUntil("the only album's tiles", () -> tiles(activity) != null && tiles(activity).size() == 3);
        assertEquals(List.of("Spring tour"), texts(content(activity).getView()));

        // The albums came back: a pull finds them and goes back to the list.
        PhotoServer.restore();
        // Once the albums are restored, the pull finds three and moves back to the list.
        pull(activity);
        ListView rows = openedList(activity, 3);
        // Child 4 is the third album: refresh row, All row, then a1, a2, a3.
        rows.performItemClick(rows.getChildAt(4), 4, 0);
        idleUntil("Fan meeting's tiles", () -> tiles(activity) != null && tiles(activity).size() == 1);

        PhotoServer.withdraw("a3");
        pull(activity);
        // With a3 gone, the pull from Fan meeting's tiles returns to a list of two albums, and
        // child 3 is now Studio days.
        rows = openedList(activity, 2);
        assertEquals(List.of("Studio days", "Updated", "2026.10.01"), texts(rows.getChildAt(3)));
    }

    @Test
    public void noAlbumsShowNothing() {
        for (String album : new String[] { "a1", "a2", "a3" }) {
            PhotoServer.withdraw(album);
        }
        BaseActivity activity = startApp();
        activity.fireAction("photo", true);
        // With no albums the list fragment stays, but its list view is set to GONE.
        idleUntil("the list to hide", () -> content(activity) instanceof PhotoCategoryListFragment
                && rows(activity) != null && rows(activity).getVisibility() == View.GONE);
    }

    private static ListView openPhotos(BaseActivity activity, int albums) {
        activity.fireAction("photo", true);
        return openedList(activity, albums);
    }

    /** The album list with the refresh row, the "all" row and the albums, laid out. */
    private static ListView openedList(BaseActivity activity, int albums) {
        // Albums plus the refresh and All rows give the child count; for three albums, 3 + 2 = 5.
        // As children exist only once laid out, this also waits for layout.
        idleUntil(albums + " albums", () -> content(activity) instanceof PhotoCategoryListFragment
                && rows(activity) != null && rows(activity).getChildCount() == albums + 2);
        return rows(activity);
    }

    private static void pull(BaseActivity activity) {
        ((PullToRefreshTileListView) ((FrameLayout) content(activity).getView().findViewById(R.id.photo_thumbnail_list))
                .getChildAt(0)).setRefreshing();
        String message = activity.getString(R.string.photo_data_update_alert);
        // The alert is matched by its message so that an older dialog is not the one confirmed.
        idleUntil("the update alert", () -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            return alert != null && alert.isShowing() && message.equals(shadowOf(alert).getMessage().toString());
        });
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    private static ListView rows(BaseActivity activity) {
        View view = content(activity).getView();
        // Null while the fragment has no view, so polls keep waiting.
        return view == null ? null
                : ((CustomizablePullToRefreshListView) view.findViewById(R.id.pull_listview)).getRefreshableView();
    }

    /** The tiles shown by the album screen, or null before it shows. */
    private static List<View> tiles(BaseActivity activity) {
        // Null unless the album screen is the content and has a view, which is what the callers'
        // null checks poll on.
        if (!(content(activity) instanceof PhotoThumbnailFragment) || content(activity).getView() == null) {
            return null;
        }
        ListView grid = ((PullToRefreshTileListView) ((FrameLayout) content(activity).getView()
                .findViewById(R.id.photo_thumbnail_list)).getChildAt(0)).getRefreshableView();
        List<View> tiles = new ArrayList<>();
        // Each grid row holds several views, and only those with the thumbnail id count as tiles.
        for (int i = 0; i < grid.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                if (row.getChildAt(j).getId() == R.id.rss_thumbnail) {
                    tiles.add(row.getChildAt(j));
                }
            }
        }
        return tiles;
    }

    private static void collect(View view, int id, List<View> found) {
        // Depth-first search; a matching view's own children are not searched.
        if (view.getId() == id) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private static boolean image(View view, int id) {
        ImageView image = view.findViewById(id);
        // An image counts as loaded only when it is visible and has a drawable.
        return image.getVisibility() == View.VISIBLE && image.getDrawable() != null;
    }

    private static String html(View view, int id) {
        WebView web = view.findViewById(id);
        // Fails at once if nothing was ever loaded into the WebView.
        assertNotNull(shadowOf(web).getLastLoadDataWithBaseURL());
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }
}
