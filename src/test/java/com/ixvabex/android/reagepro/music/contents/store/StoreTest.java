/*
 * Drives the app in Robolectric as a user would, to check that packages opened in the discography
 * are what the store's tracks, albums and videos tabs later list, each with its shop links. Both
 * tests first go through openPackage, which fires the discography action, taps a disc group row,
 * taps a package row by its name and waits for background tasks to end, so the package is stored
 * before the store action is fired. The store's lists are then found by tab and list, which walk
 * the tab content views and match a list by the text of its first row.
 */
package com.ixvabex.android.reagepro.music.contents.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.contents.discography.avex.AvexDiscographyListFragment;
import com.ixvabex.android.reagepro.music.contents.discography.avex.AvexDiscographyListPackageDetailFragment;
import com.ixvabex.android.reagepro.music.contents.discography.avex.DiscTestBase;
import com.ixvabex.android.reagepro.music.widget.TabIndicatorView;

import jp.co.garvebex.SPA000414.R;

public class StoreTest extends DiscTestBase {

    /** Opens the disc group at that row and its package with that name as its user does, and lets its downloads end. */
    private static void openPackage(BaseActivity activity, int groupRow, String name) {
        activity.fireAction("discography", true);
        // Waiting for exactly 5 rows keeps the tap below from landing on a list that is still
        // loading, so groupRow must be 0 to 4; with any other number of groups this condition is
        // never met.
        idleUntil("the disc groups", () -> content(activity) instanceof AvexDiscographyListFragment && content(activity).isResumed()
                && ((AvexDiscographyListFragment) content(activity)).getPullToRefreshListView().getRefreshableView().getCount() == 5);
        tapRow(((AvexDiscographyListFragment) content(activity)).getPullToRefreshListView().getRefreshableView(), groupRow);
        // The package list is recognised only as a ListView that is no longer the group list,
        // since its fragment class is not checked.
        idleUntil("the packages", () -> content(activity) != null && content(activity).getView() instanceof ListView
                && !(content(activity) instanceof AvexDiscographyListFragment));
        ListView packages = (ListView) content(activity).getView();
        // Every row is compared, so a name that appears twice taps each match in turn; a name that
        // is never found taps nothing, and the wait below is then never met.
        for (int i = 0; i < packages.getAdapter().getCount(); i++) {
            // Rows without the product name view give null and are skipped.
            View prdName = row(packages, i).findViewById(R.id.music_album_prd_name);
            if (prdName != null && name.equals(((TextView) prdName).getText().toString())) {
                tapRow(packages, i);
            }
        }
        idleUntil("the package", () -> content(activity) instanceof AvexDiscographyListPackageDetailFragment
                && content(activity).getView() != null);
        // The discs, tracks and store links reach the database only through these downloads, so
        // the store must not be opened before they end.
        idleUntilBackgroundTasksEnd();
    }

    @Test
    public void aDiscListRefreshKeepsTheShopsOfTheOpenedPackages() {
        BaseActivity activity = startApp();
        // Opening the package first stores it with its shops; the refresh below rewrites the
        // stored albums, and a visible buy button on the album row shows that the shops survived
        // it.
        openPackage(activity, 3, "First Album (CD)");
        // the user pulls the disc list again, which updates the stored albums
        activity.fireAction("discography", true);
        idleUntil("the disc groups", () -> content(activity) instanceof AvexDiscographyListFragment && content(activity).isResumed());
        ((AvexDiscographyListFragment) content(activity)).getPullToRefreshListView().setRefreshing();
        idleUntilBackgroundTasksEnd();

        activity.fireAction("store", true);
        idleUntil("the store", () -> content(activity) instanceof StoreFragment && content(activity).isResumed());
        // Tab 1 is the albums tab, in the tab order that the other test checks.
        ListView albums = tab((TabHost) content(activity).getView().findViewById(android.R.id.tabhost), 1, R.id.music_album_name, "First Album (CD)");
        assertEquals(View.VISIBLE, row(albums, 0).findViewById(R.id.music_album_buy_button).getVisibility());
    }

    /** Shows the tab and gives the list under the store whose first row shows the name in that text view. */
    private static ListView tab(TabHost host, int index, int textId, String name) {
        host.setCurrentTab(index);
        // The always-true condition only lets pending main-looper work run, so the newly selected
        // tab's content is in place before its views are searched.
        idleUntil("the tab", () -> true);
        ListView found = list(host.getTabContentView(), textId, name);
        assertNotNull("no list shows " + name, found);
        return found;
    }

    /**
     * Searches depth first: the first ListView that has rows is accepted or rejected on its first
     * row alone, and its children are not searched, while an empty ListView is walked like any
     * ViewGroup; gives null when nothing matches.
     */
    private static ListView list(View view, int textId, String name) {
        if (view instanceof ListView && ((ListView) view).getCount() > 0) {
            View first = row((ListView) view, 0).findViewById(textId);
            return first != null && name.equals(((TextView) first).getText().toString()) ? (ListView) view : null;
        }
        // The instanceof check in the loop condition stops at leaf views, which have no children
        // to search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i), textId, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void tabsListTheOpenedPackagesAndABuyOpensTheStoreLink() {
        BaseActivity activity = startApp();
        // the discs, their tracks and store links reach the local music database as the
        // discography shows them: the album's CD package, then the video's DVD
        openPackage(activity, 3, "First Album (CD)");
        // The CD package's detail adds one child to the disc container for each disc, and this
        // album has two.
        assertEquals(2, ((ViewGroup) content(activity).getView().findViewById(R.id.music_album_group_list_item_disc_container)).getChildCount());
        // Group row 4 holds the video package, and opening it after the album gives the videos tab
        // its row.
        openPackage(activity, 4, "Live Video (DVD)");

        activity.fireAction("store", true);
        idleUntil("the store", () -> content(activity) instanceof StoreFragment && content(activity).isResumed());
        TabHost host = (TabHost) content(activity).getView().findViewById(android.R.id.tabhost);
        List<String> tabs = new ArrayList<String>();
        // Indicators are collected from the host's direct children in order, so the joined list
        // follows the order of the tabs.
        for (int i = 0; i < host.getChildCount(); i++) {
            if (host.getChildAt(i) instanceof TabIndicatorView) {
                tabs.add(text(host.getChildAt(i), R.id.tab_indicator_text));
            }
        }
        assertEquals("[Tracks, Albums, Videos]", tabs.toString());

        // the tracks tab lists the stored tracks that have a store; the one sold in a shop has a buy button
        ListView tracks = tab(host, 0, R.id.music_track_name, "Opening");
        // Three stored tracks have a store, and only Second Song is sold in a shop, so every other
        // row must hide its buy button as GONE rather than INVISIBLE.
        assertEquals(3, tracks.getCount());
        View second = null;
        for (int i = 0; i < tracks.getCount(); i++) {
            View row = row(tracks, i);
            if (text(row, R.id.music_track_name).equals("Second Song")) {
                second = row;
            } else {
                assertEquals(View.GONE, row.findViewById(R.id.music_track_buy_button).getVisibility());
            }
        }
        // If no row is named Second Song, second stays null and this line throws instead of
        // failing an assertion.
        assertEquals(View.VISIBLE, second.findViewById(R.id.music_track_buy_button).getVisibility());
        second.findViewById(R.id.music_track_buy_button).performClick();
        // The buy button opens a list dialog of the track's shop links, and choosing a row opens
        // that link as ACTION_VIEW.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Shop A", text(dialog.getListView().getAdapter().getView(0, null, dialog.getListView()), R.id.music_store_link_name));
        shadowOf(dialog).clickOnItem(0);
        Intent opened = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:18080/pages/about.html?shop=second", opened.getDataString());

        // the albums and videos tabs list the opened packages, each with its shops
        ListView albums = tab(host, 1, R.id.music_album_name, "First Album (CD)");
        // Only one album was opened, so the albums tab has one row; its two shops make two dialog
        // rows, and row index 1 opens the second shop's link.
        assertEquals(1, albums.getCount());
        row(albums, 0).findViewById(R.id.music_album_buy_button).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(1);
        assertEquals("http://127.0.0.1:18080/pages/about.html?shop=b", nextStarted(activity).getDataString());
        ListView videos = tab(host, 2, R.id.music_album_name, "Live Video (DVD)");
        assertEquals(1, videos.getCount());
    }
}
