package com.ixvabex.android.reagepro.music.contents.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;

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

    @Test
    public void tabsListTheStoredTracksAndABuyOpensTheStoreLink() {
        BaseActivity activity = startApp();
        // the discs and their tracks reach the local music database as the discography shows them
        activity.fireAction("discography", true);
        idleUntil("the disc groups", () -> content(activity) instanceof AvexDiscographyListFragment && content(activity).isResumed()
                && ((AvexDiscographyListFragment) content(activity)).getPullToRefreshListView().getRefreshableView().getCount() == 5);
        tapRow(((AvexDiscographyListFragment) content(activity)).getPullToRefreshListView().getRefreshableView(), 3);
        idleUntil("the packages", () -> content(activity) != null && content(activity).getView() instanceof ListView
                && !(content(activity) instanceof AvexDiscographyListFragment));
        tapRow((ListView) content(activity).getView(), 2);
        idleUntil("the tracks", () -> content(activity) instanceof AvexDiscographyListPackageDetailFragment && content(activity).getView() != null
                && ((ViewGroup) content(activity).getView().findViewById(R.id.music_album_group_list_item_disc_container)).getChildCount() == 2);

        activity.fireAction("store", true);
        idleUntil("the store", () -> content(activity) instanceof StoreFragment && content(activity).isResumed());
        TabHost host = (TabHost) content(activity).getView().findViewById(android.R.id.tabhost);
        List<String> tabs = new ArrayList<String>();
        for (int i = 0; i < host.getChildCount(); i++) {
            if (host.getChildAt(i) instanceof TabIndicatorView) {
                tabs.add(text(host.getChildAt(i), R.id.tab_indicator_text));
            }
        }
        assertEquals("[Tracks, Albums, Videos]", tabs.toString());

        // the tracks tab lists the stored tracks that have a store; the one sold in a shop has a buy button
        ViewGroup pager = (ViewGroup) host.getTabContentView().getChildAt(0);
        ListView tracks = (ListView) pager.getChildAt(0);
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
        assertEquals(View.VISIBLE, second.findViewById(R.id.music_track_buy_button).getVisibility());
        second.findViewById(R.id.music_track_buy_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Shop A", text(dialog.getListView().getAdapter().getView(0, null, dialog.getListView()), R.id.music_store_link_name));
        shadowOf(dialog).clickOnItem(0);
        Intent opened = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:18080/pages/about.html?shop=second", opened.getDataString());
    }
}
