/*
 * Lists the stores linked to one album or one track, binding each store's icon, name and price
 * from a MusicData cursor. Instances come only from the two factory methods, which build the
 * cursor. Each row caches its views in a ViewHolder tag, and bindView fills them column by column.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.data.music.MusicData.StoreField;
import com.ixvabex.android.reagepro.music.data.music.MusicData.StoreLinkField;

import jp.co.garvebex.SPA000414.R;

public class MusicStoresAdapter extends CursorAdapter {
	private class ViewHolder {
		ImageView viewIcon;
		TextView viewName;
		TextView viewPrice;

		Bitmap bitmapIcon;
	}

	/**
	 * Opens a new MusicData on the context and queries the album's store links; the adapter then
	 * holds that cursor.
	 */
	public static MusicStoresAdapter createAdapterForAlbum(Context context, int layout, long albumId) {
		Cursor _cur = new MusicData(context).selectStoreLinkByAlbum(albumId);

		return new MusicStoresAdapter(context, layout, _cur);
	}

	public static MusicStoresAdapter createAdapterForTrack(Context context, int layout, long trackId) {
		Cursor _cur = new MusicData(context).selectStoreLinkByTrack(trackId);

		return new MusicStoresAdapter(context, layout, _cur);
	}

	private final int _layout;

	private MusicStoresAdapter(Context context, int layout, Cursor cursor) {
		super(context, cursor, 0);

		this._layout = layout;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(this._layout, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.viewIcon = (ImageView) view.findViewById(R.id.music_store_link_icon);
		holder.viewName = (TextView) view.findViewById(R.id.music_store_link_name);
		holder.viewPrice = (TextView) view.findViewById(R.id.music_store_link_price);

		view.setTag(holder);

		return view;
	}

	/**
	 * Views missing from the layout are skipped. The icon bitmap decoded on the previous bind of
	 * this row is recycled first, and a null blob clears the image.
	 */
	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		for (int i = 0; i < cursor.getColumnCount(); i++) {
			String columnName = cursor.getColumnName(i);
			
			if (holder.viewIcon != null && columnName.equals(StoreField.icon.getName())){
				if (holder.bitmapIcon != null) {
					holder.bitmapIcon.recycle();
					holder.bitmapIcon = null;
				}
				
				byte[] data = cursor.getBlob(i);
				if (data != null) {
					holder.bitmapIcon = BitmapFactory.decodeByteArray(data, 0, data.length);
					holder.viewIcon.setImageBitmap(holder.bitmapIcon);
				}
				else {
					holder.viewIcon.setImageBitmap(null);
				}
				continue;
			}

			if (holder.viewName != null && columnName.equals(StoreField.name.getName())){
				holder.viewName.setText(cursor.getString(i));
				continue;
			}

			// The price is printed after a literal backslash, so 300 shows as \300.
			if (holder.viewPrice != null && columnName.equals(StoreLinkField.price.getName())){
				holder.viewPrice.setText(String.format("\\%d", cursor.getInt(i)));
				continue;
			}

		}
	}

	/**
	 * Returns the shared cursor moved to position, not a copy, so read it before anything moves it
	 * again.
	 */
	@Override
	public final Object getItem (int position) {
		Cursor cursor = this.getCursor();
		cursor.moveToPosition(position);
		return cursor;
	}
}
