/*
 * Builds an RSS list adapter over the given feed URLs, with rows from RssData's
 * selectWithCategoryCaption query for one category. The two constructors differ only in whether a
 * Fragment is passed to the superclass.
 */
package com.ixvabex.android.reagepro.music.contents.photo.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.ixvabex.android.lib.rss.RssAdapter;
import com.ixvabex.android.lib.rss.RssData;

public class PhotoAdapter extends RssAdapter {

	public PhotoAdapter(Context context, int itemLayout, String[] feedUrls, String category) {
		super(context, feedUrls,
					RssData.getInstance(context, feedUrls).selectWithCategoryCaption(category, null),
					itemLayout, null, null);
	}

	public PhotoAdapter(Context context, int itemLayout, String[] feedUrls, String category, Fragment fragment) {
		super(context, feedUrls,
					RssData.getInstance(context, feedUrls).selectWithCategoryCaption(category, null),
					itemLayout, null, fragment);
	}
}
