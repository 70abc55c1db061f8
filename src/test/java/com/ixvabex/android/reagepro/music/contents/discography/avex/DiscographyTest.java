package com.ixvabex.android.reagepro.music.contents.discography.avex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.ixvabex.android.reagepro.music.BaseActivity;

import jp.co.garvebex.SPA000414.R;

public class DiscographyTest extends DiscTestBase {

    /**
     * Address the served tracks point at; ShadowMediaPlayer must have media info registered for it
     * before a player can use it.
     */
    private static final String SAMPLE = "http://127.0.0.1:18080/feeds/samples/sample.wav";

    @Test
    public void groupsPackagesTracksShopsSamplesAndShare() {
        BaseActivity activity = startApp();
        activity.fireAction("discography", true);
        // refresh header, category header, then the three groups with the new release first
        ListView groups = list(activity, AvexDiscographyListFragment.class, 5);
        assertEquals("New releases", text(row(groups, 1), R.id.discography_category_name));
        assertEquals("New Single", groupName(groups, 2));
        assertEquals("First Album", groupName(groups, 3));
        assertEquals("Live Video", groupName(groups, 4));

        // the type submenu: all, then the types present
        activity.findViewById(R.id.sub).performClick();
        idleUntil("the submenu", () -> activity.getSupportFragmentManager().findFragmentByTag("grid_menu_sub_fragment") != null);
        ListView types = (ListView) activity.getSupportFragmentManager().findFragmentByTag("grid_menu_sub_fragment").getView().findViewById(R.id.list_submenu_view);
        // Four entries are the all entry plus three types; entry 2 filters to albums, leaving two
        // headers and one group.
        assertEquals(4, types.getAdapter().getCount());
        types.getAdapter().getView(2, null, types).performClick();
        groups = list(activity, AvexDiscographyListFragment.class, 3);
        assertEquals("Albums", text(row(groups, 1), R.id.discography_category_name));
        assertEquals("First Album", groupName(groups, 2));

        // group -> its packages, shared with its link
        tapRow(groups, 2);
        idleUntil("the packages", () -> content(activity) instanceof AvexDiscographyListDetailFragment && content(activity).getView() != null);
        ListView packages = (ListView) content(activity).getView();
        assertEquals("First Album", text(row(packages, 0), R.id.music_album_group_title));
        // Row 0 holds the group title and row 2 the CD package tapped below; the count of 4
        // includes them.
        assertEquals(4, packages.getAdapter().getCount());
        activity.findViewById(R.id.share).performClick();
        Intent share = nextStarted(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the group name, a space, then the group's link.
        assertEquals("First Album http://127.0.0.1:18080/pages/about.html", share.getStringExtra(Intent.EXTRA_TEXT));

        // package -> its details, discs and tracks
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(SAMPLE)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        assertEquals("First Album (CD)", text(row(packages, 2), R.id.music_album_prd_name));
        tapRow(packages, 2);
        // The disc container fills after the tracks load, so the wait also requires both discs.
        idleUntil("the tracks", () -> content(activity) instanceof AvexDiscographyListPackageDetailFragment && content(activity).getView() != null
                && ((ViewGroup) content(activity).getView().findViewById(R.id.music_album_group_list_item_disc_container)).getChildCount() == 2);
        View detail = content(activity).getView();
        assertEquals("CD", text(detail, R.id.music_album_prd_type));
        assertEquals("2019.05.01", text(detail, R.id.music_album_release_date));
        // Only the tail is compared, so any prefix before 3,000 is left out of the check.
        assertTrue(text(detail, R.id.music_album_price).endsWith("3,000"));
        assertEquals("DISC-201", text(detail, R.id.music_album_code));
        ViewGroup discs = (ViewGroup) detail.findViewById(R.id.music_album_group_list_item_disc_container);
        assertEquals("Disc 1", text(discs.getChildAt(0), R.id.music_disc_name));
        assertEquals("Disc 2", text(discs.getChildAt(1), R.id.music_disc_name));
        View opening = track(discs, 0, 0);
        assertEquals("Opening", text(opening, R.id.music_song_title));
        assertEquals("Second Song", text(track(discs, 0, 1), R.id.music_song_title));

        // a track's play button starts its sample, a second tap pauses it
        opening.findViewById(R.id.music_song_play).performClick();
        // The first tap creates one player, and the second tap is checked on that same player.
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(activity, Uri.parse(SAMPLE)), shadowOf(players.get(0)).getDataSource());
        assertTrue(players.get(0).isPlaying());
        opening.findViewById(R.id.music_song_play).performClick();
        assertFalse(players.get(0).isPlaying());

        // one download site opens at once
        detail.findViewById(R.id.music_download_button).performClick();
        // With a single site no shop list appears; the started Intent carries the site in its url
        // extra.
        assertEquals("http://127.0.0.1:18080/pages/about.html?dl=album", nextStarted(activity).getStringExtra("url"));

        // the first track of disc 2 has its own download site
        View bonus = track(discs, 1, 0);
        assertEquals("Bonus Track", text(bonus, R.id.music_song_title));
        assertEquals(View.VISIBLE, bonus.findViewById(R.id.music_song_dl).getVisibility());
        bonus.findViewById(R.id.music_song_dl).performClick();
        // The bonus track's download goes through the shop list, where its one entry sits at
        // position 0.
        tapShop(activity, 0, "mu-mo");
        assertEquals("http://127.0.0.1:18080/pages/about.html?dl=bonus", nextStarted(activity).getStringExtra("url"));

        // several shops -> the shop list, where a shop opens
        activity.onBackPressed();
        idleUntil("the package again", () -> content(activity) instanceof AvexDiscographyListPackageDetailFragment && content(activity).isResumed());
        content(activity).getView().findViewById(R.id.music_buy_button).performClick();
        tapShop(activity, 1, "Shop B");
        assertEquals("http://127.0.0.1:18080/pages/about.html?shop=b", nextStarted(activity).getStringExtra("url"));
    }

    @Test
    public void aGroupWithoutPackagesIsListedWithTheOthers() throws Exception {
        // The extra group has no packages and is appended before the closing tag; it must appear
        // last, at position 5 of 6 rows.
        serve("feeds/disc_list.xml", served("feeds/disc_list.xml").replace("</disc_list>",
                "  <disc_group>\n    <group_cd>G-400</group_cd>\n    <group_name>Coming Soon</group_name>\n"
                + "    <group_type_cd>20</group_type_cd>\n    <is_newrelease>0</is_newrelease>\n    <disp_seq>9</disp_seq>\n"
                + "  </disc_group>\n</disc_list>"));
        BaseActivity activity = startApp();
        activity.fireAction("discography", true);
        ListView groups = list(activity, AvexDiscographyListFragment.class, 6);
        assertEquals("New Single", groupName(groups, 2));
        assertEquals("Coming Soon", groupName(groups, 5));
    }

    @Test
    public void aDiscListCutShortOnceKeepsTheGroups() throws Exception {
        BaseActivity activity = startApp();
        activity.fireAction("discography", true);
        ListView groups = list(activity, AvexDiscographyListFragment.class, 5);
        String feed = served("feeds/disc_list.xml");
        // The refresh gets the feed cut before its closing tag; the list must keep its five rows
        // rather than empty.
        serve("feeds/disc_list.xml", feed.substring(0, feed.lastIndexOf("</disc_list>")));
        ((AvexDiscographyListFragment) content(activity)).getPullToRefreshListView().setRefreshing();
        // Background tasks are run out first, then the main looper is idled until the refresh
        // header hides.
        idleUntilBackgroundTasksEnd();
        idleUntil("the refresh", () -> refreshIndicator(groups).getVisibility() == View.GONE);
        assertEquals(5, groups.getCount());
        assertEquals("Live Video", groupName(groups, 4));
    }

    @Test
    public void anUpdateEndingAfterTheListIsLeftLeavesTheNextScreensSubmenuOff() {
        BaseActivity activity = startApp();
        activity.fireAction("discography", true);
        ListView groups = list(activity, AvexDiscographyListFragment.class, 5);
        // the update waits in the app's task queue behind a held task until the user has opened a group
        CountDownLatch busy = new CountDownLatch(1);
        // A task blocking the serial executor for up to 10 seconds keeps the refresh queued behind
        // it; the latch opens only once the packages screen is resumed.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { busy.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { } });
        ((AvexDiscographyListFragment) content(activity)).getPullToRefreshListView().setRefreshing();
        // Position 3 is the First Album group.
        tapRow(groups, 3);
        idleUntil("the packages", () -> content(activity) instanceof AvexDiscographyListDetailFragment && content(activity).isResumed());
        busy.countDown();
        idleUntilBackgroundTasksEnd();
        // Idling the main looper delivers the late update's result after the list has been left.
        shadowOf(Looper.getMainLooper()).idle();
        // the packages have no submenu, so its button stays off (its mask takes the taps)
        assertTrue(activity.findViewById(R.id.sub_icon_mask).isClickable());
    }

    @Test
    public void theShopListAndTheScreensUnderItComeBackWhenTheScreenIsRecreated() {
        ActivityController<BaseActivity> main = startMain();
        BaseActivity activity = main.get();
        activity.fireAction("discography", true);
        tapRow(list(activity, AvexDiscographyListFragment.class, 5), 3);
        idleUntil("the packages", () -> content(activity) instanceof AvexDiscographyListDetailFragment && content(activity).getView() != null);
        tapRow((ListView) content(activity).getView(), 2);
        idleUntil("the package", () -> content(activity) instanceof AvexDiscographyListPackageDetailFragment && content(activity).isResumed());
        content(activity).getView().findViewById(R.id.music_buy_button).performClick();
        idleUntil("the shop list", () -> content(activity) instanceof AvexDiscographyShopDlListFragment && content(activity).isResumed());

        // a rotation builds the screen and every fragment of its back stack anew
        main.recreate();
        BaseActivity again = main.get();
        // The shop list is on top after recreation, so it is tapped without navigating again.
        tapShop(again, 1, "Shop B");
        assertEquals("http://127.0.0.1:18080/pages/about.html?shop=b", nextStarted(again).getStringExtra("url"));
        again.onBackPressed();
        idleUntil("the package again", () -> content(again) instanceof AvexDiscographyListPackageDetailFragment && content(again).isResumed());
        // Two more backs leave the packages screen and reach the group list, where row 3 must
        // still be First Album.
        again.onBackPressed();
        again.onBackPressed();
        assertEquals("First Album", groupName(list(again, AvexDiscographyListFragment.class, 5), 3));
    }

    /**
     * Waits for a resumed fragment of type whose refreshable ListView holds rows items, headers
     * included; the cast means type must be AvexDiscographyListFragment or a subclass.
     */
    private static ListView list(BaseActivity activity, Class<?> type, int rows) {
        idleUntil(type.getSimpleName() + " rows", () -> type.isInstance(content(activity)) && content(activity).isResumed()
                && ((AvexDiscographyListFragment) content(activity)).getPullToRefreshListView().getRefreshableView().getCount() == rows);
        return ((AvexDiscographyListFragment) content(activity)).getPullToRefreshListView().getRefreshableView();
    }

    private static String groupName(ListView groups, int position) {
        // Rows are Cursors the adapter has positioned, so the name is read from the group_name
        // column.
        Cursor c = (Cursor) groups.getItemAtPosition(position);
        return c.getString(c.getColumnIndex("group_name"));
    }

    /**
     * disc and track are zero-based child indexes into the disc container and into that disc's
     * track container.
     */
    private static View track(ViewGroup discs, int disc, int track) {
        return ((LinearLayout) discs.getChildAt(disc).findViewById(R.id.music_album_group_list_item_track_container)).getChildAt(track);
    }

    /**
     * Waits for the shop list, checks that row position shows name, then clicks the name view
     * itself rather than the row.
     */
    private static void tapShop(BaseActivity activity, int position, String name) {
        idleUntil("the shop list", () -> content(activity) instanceof AvexDiscographyShopDlListFragment && content(activity).getView() != null);
        ListView shops = (ListView) content(activity).getView();
        View shop = shops.getAdapter().getView(position, null, shops).findViewById(R.id.discography_item_shop_name);
        assertEquals(name, ((android.widget.TextView) shop).getText().toString());
        shop.performClick();
    }
}
