/*
 * Binds category rows from RssData into a simpler list item that holds only the category name and
 * an icon decoded from the thumbnail blob. newView caches the two child views in a ViewHolder, and
 * bindView fills them by column name, deferring first to the bindFieldView hook. An internal
 * observer, registered with RssData whenever a list observer is registered, requeries the cursor
 * and redraws the list when the store changes.
 */
package com.ixvabex.android.lib.rss;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;

import jp.co.garvebex.SPA000414.R;

public class RssCategorySimpleAdapter extends CursorAdapter {
	
	private final int _layout; 
	private final RssData _rssData;
	
	private final DataSetObserver _dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			getCursor().requery();
			// Exceptions from notifying are not caught here and propagate to whoever triggered the
			// store change.
			notifyDataSetChanged();
		}
	};

	public RssCategorySimpleAdapter(final Context context, final int layout, final String[] feedUrls, final SimpleDateFormat pubDateFormat) {
		// Flags 0 leaves refreshing to _dataSetObserver. The pubDateFormat and feedUrls arguments
		// are used only for the lookups in this constructor and are not stored.
		super(context, RssData.getInstance(context, feedUrls).selectCategory(), 0);
		_layout = layout;
		_rssData = RssData.getInstance(context, feedUrls);
	}
	
	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) 
	{
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(_layout, parent, false);

		final ViewHolder holder = new ViewHolder();
		holder.viewName = view.findViewById(R.id.rss_category_name);
		holder.viewIcon = view.findViewById(R.id.rss_category_icon);
		view.setTag(holder);
		return view;
	}
	
	@Override
	public void bindView(final View view, final Context context,
			final Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		// Columns are matched by name, so unmatched columns are skipped, and so are views missing
		// from the layout.
		for (int i =0; i < cursor.getColumnCount(); i++) {
			final String columnName = cursor.getColumnName(i);
			if (holder.viewName != null && columnName.equals(RssData.CategoryField.name.name())) {
				if (!bindFieldView(holder.viewName, cursor, i) && holder.viewName instanceof TextView) {
					((TextView) holder.viewName).setText(cursor.getString(i));
				}
			} else if (holder.viewIcon != null && columnName.equals(RssData.Field.thumbnail.name())) {
				if (!bindFieldView(holder.viewIcon, cursor, i)) {
					if (holder.viewIcon instanceof ImageView) {
						// The previous row's bitmap is recycled before the new blob is decoded, so
						// each holder keeps at most one decoded icon.
						if (holder.bitmapIcon != null) {
							holder.bitmapIcon.recycle();
							holder.bitmapIcon = null;
						}
						final byte[] data = cursor.getBlob(i);
						// A null blob leaves bitmapIcon null, which clears the icon for this row.
						if (data != null) {
							holder.bitmapIcon = BitmapFactory.decodeByteArray(data, 0, data.length);
						}
						((ImageView) holder.viewIcon).setImageBitmap(holder.bitmapIcon);
					}
				}
			}
		}
	}
	
	/**
	 * An override that binds the view itself should return true, which skips the default binding.
	 */
	public boolean bindFieldView(final View view, final Cursor cursor, final int column) {
		return false;
	}

	@Override
	public final Object getItem(int position) {
		final Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		return cursor;
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		_rssData.registerDataSetObserver(_dataSetObserver);
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		_rssData.unregisterDataSetObserver(_dataSetObserver);
	}

	public String getCategoryName(int position) {
		// Only the upper bound is checked: with 5 rows, position 5 throws
		// InvalidParameterException.
		if (position >= getCount()) {
			throw new InvalidParameterException();
		}
		Cursor cursor = (Cursor)getItem(position);
		return cursor.getString(cursor.getColumnIndex(RssData.CategoryField.name.name()));
	}
	
	private class ViewHolder {
		View viewName;
		View viewIcon;
		Bitmap bitmapIcon;
	}
}
