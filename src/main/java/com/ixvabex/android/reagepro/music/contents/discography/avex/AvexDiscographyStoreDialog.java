/*
 * Shows a list dialog of store names and, when one is tapped, opens that store's URL through
 * Util.handleUrlOpen, logs a page view with Tracker and dismisses the dialog. showBuyDialog takes
 * ready-made parallel arrays. The album and track methods first read store rows for an id from
 * AvexMusicData into a name-to-URL map plus an ordered name list, then build the same kind of
 * dialog from them. Every click handler casts the given Context to Activity, so callers must pass
 * an Activity.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;

import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.data.music.MusicData;

import java.util.ArrayList;
import java.util.HashMap;

public class AvexDiscographyStoreDialog
{
	//===========================================================
	// Methods
	//===========================================================

	public static void showBuyDialog(final Context context, final String[] sites,
			final String[] urls)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("購入先を選択");
		builder.setItems(sites, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String url = urls[which];

				Util.handleUrlOpen((Activity) context, url, sites[which]);
				Tracker.getSession().trackPageView(url, "Discography_Android");
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * albumId selects the cursor rows. albumName is accepted but never read here.
	 */
	public static void showAlbumBuyDialog(final Context context, long albumId, String albumName)
	{
		final Cursor c =
				AvexMusicData.getInstance(context).selectStoreLinkByAlbum(albumId);
		final HashMap<String, String> urls = new HashMap<String, String>();
		final ArrayList<String> sites = new ArrayList<String>();

		try {
			// Every row is visited by position, from 0 to getCount() - 1. An empty cursor gives a
			// dialog with a title and no items.
			int limit = c.getCount();
			for (int i = 0; i < limit; i++) {
				c.moveToPosition(i);
				final String store =
						c.getString(c.getColumnIndex(MusicData.StoreField.name.name()));
				final String url =
						c.getString(c.getColumnIndex(MusicData.StoreLinkField.url.name()));
				// The first row for a store name wins, and later rows with that name are skipped,
				// so each store is listed once in first-seen order. For example, the rows (A,u1),
				// (B,u2), (A,u3) give the list A, B, and A opens u1.
				if (!urls.containsKey(store))
				{
					urls.put(store, url);
					sites.add(store);
				}
			}
		}
		finally {
			// The cursor is closed in finally, so it is released even if a column lookup throws.
			// Everything the click handler needs has already been copied into urls and sites, so
			// the cursor is not used after this point.
			c.close();
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("購入先を選択");
		// The items are shown in the order of sites, so the tapped position maps straight back to
		// a name in that list, and the name maps to its URL.
		builder.setItems(sites.toArray(new String[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String site = sites.get(which);
				String url = urls.get(site);
				Util.handleUrlOpen((Activity) context, url, sites.get(which));
				Tracker.getSession().trackPageView(url, "Discography_Android");
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * This works like showAlbumBuyDialog, with the same first-row-wins rule per store, but it
	 * reads rows from the download-store query.
	 */
	public static void showAlbumDownloadDialog(final Context context, long albumId, String albumName)
	{
		final Cursor c =
				AvexMusicData.getInstance(context)
				.selectDownloadStoreLinkByAlbum(albumId);
		final HashMap<String, String> urls = new HashMap<String, String>();
		final ArrayList<String> sites = new ArrayList<String>();

		try {
			int limit = c.getCount();
			for (int i = 0; i < limit; i++) {
				c.moveToPosition(i);
				final String store =
						c.getString(c.getColumnIndex(MusicData.StoreField.name.name()));
				final String url =
						c.getString(c.getColumnIndex(MusicData.StoreLinkField.url.name()));
				if (!urls.containsKey(store))
				{
					urls.put(store, url);
					sites.add(store);
				}
			}
		}
		finally {
			c.close();
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("購入先を選択");
		builder.setItems(sites.toArray(new String[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String site = sites.get(which);
				String url = urls.get(site);
				Util.handleUrlOpen((Activity) context, url, sites.get(which));
				Tracker.getSession().trackPageView(url, "Discography_Android");
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * This reads store rows for one track. Here rows are added to urls and sites without the
	 * first-seen check that the album methods use.
	 */
	public static void showTrackBuyDialog(final Context context, long trackId, String trackName)
	{
		final Cursor c =
				AvexMusicData.getInstance(context)
				.selectStoreLinkByTrack(trackId);
		final HashMap<String, String> urls = new HashMap<String, String>();
		final ArrayList<String> sites = new ArrayList<String>();

		try {
			int limit = c.getCount();
			for (int i = 0; i < limit; i++) {
				c.moveToPosition(i);
				final String store =
						c.getString(c.getColumnIndex(MusicData.StoreField.name.name()));
				final String url =
						c.getString(c.getColumnIndex(MusicData.StoreLinkField.url.name()));
				urls.put(store, url);
				sites.add(store);
			}
		}
		finally {
			c.close();
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("購入先を選択");
		builder.setItems(sites.toArray(new String[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String site = sites.get(which);
				// The URL is looked up by the tapped item's store name, not by its position.
				String url = urls.get(site);
				Util.handleUrlOpen((Activity) context, url, sites.get(which));
				Tracker.getSession().trackPageView(url, "Discography_Android");
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * This is the download counterpart of showTrackBuyDialog. It builds the list in the same way
	 * from the download-store query for the track.
	 */
	public static void showTrackDownloadDialog(final Context context, long trackId, String trackName)
	{
		final Cursor c =
				AvexMusicData.getInstance(context)
				.selectDownloadStoreLinkByTrack(trackId);
		final HashMap<String, String> urls = new HashMap<String, String>();
		final ArrayList<String> sites = new ArrayList<String>();

		try {
			int limit = c.getCount();
			for (int i = 0; i < limit; i++) {
				c.moveToPosition(i);
				final String store =
						c.getString(c.getColumnIndex(MusicData.StoreField.name.name()));
				final String url =
						c.getString(c.getColumnIndex(MusicData.StoreLinkField.url.name()));
				urls.put(store, url);
				sites.add(store);
			}
		}
		finally {
			c.close();
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("購入先を選択");
		builder.setItems(sites.toArray(new String[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String site = sites.get(which);
				String url = urls.get(site);
				Util.handleUrlOpen((Activity) context, url, sites.get(which));
				Tracker.getSession().trackPageView(url, "Discography_Android");
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
