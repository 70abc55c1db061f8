/*
 * Shows a list dialog of music stores for an album or a track and opens the chosen store's link.
 * Both public entry points build a cursor-backed adapter from MusicStoresAdapter for the given id,
 * then share showDialog. On a tap, showDialog reads the url column from the selected row, starts
 * an ACTION_VIEW intent for it, and records a JumpMarket event with the music type and title.
 */
package com.ixvabex.android.reagepro.music.contents.store;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListAdapter;

import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.data.music.MusicData;
import com.ixvabex.android.reagepro.music.data.music.MusicStoresAdapter;

import jp.co.garvebex.SPA000414.R;

public class BuyDialog {
    /**
     * The title only labels the tracking event; the dialog itself shows a fixed string resource as
     * its title.
     */
    public static void ShowByAlbum(final Context context, long albumid, String albumTitle) {
        ListAdapter adapter = MusicStoresAdapter.createAdapterForAlbum(context, R.layout.contents_sotre_buydialog_list_item, albumid);
        showDialog(context, adapter, Tracker.MusicType.Album, albumTitle);
    }

    public static void ShowByTrack(final Context context, long trackid, String trackTitle) {
        ListAdapter adapter = MusicStoresAdapter.createAdapterForTrack(context, R.layout.contents_sotre_buydialog_list_item, trackid);
        showDialog(context, adapter, Tracker.MusicType.Track, trackTitle);
    }

    private static void showDialog(final Context context, final ListAdapter adapter, final Tracker.MusicType trackType, final String trackTitle) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.store_buydialog_title);
        alertDialogBuilder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The adapter's items are cast to Cursor, so the adapter from
                        // MusicStoresAdapter must yield rows holding the StoreLinkField url
                        // column.
                        Cursor cur = (Cursor) adapter.getItem(which);
                        String url = cur.getString(cur.getColumnIndex(MusicData.StoreLinkField.url.getName()));
                        Uri uri = Uri.parse(url);
                        // The activity is started before tracking, so if no app can handle the
                        // uri, the thrown exception also skips the event.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));

                        Tracker.getSession().trackMusicEvent(
                                trackType,
                                Tracker.MusicEvent.JumpMarket,
                                trackTitle
                        );
                    }
                });

        // Builds and displays the dialog in one call; an AlertDialog list dismisses itself after
        // an item is tapped.
        alertDialogBuilder.show();
    }
}
