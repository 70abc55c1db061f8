/*
 * Binds album rows from the shared AvexMusicData store into list item views, and styles rows that
 * match configured custom lists. An album whose name contains a list's keyword gets that list's
 * image, label and background color, and the keyword is removed from the shown name. bindFieldView
 * handles those views itself and passes every other view to the superclass. While observers are
 * registered, the adapter also listens for album changes in the store and requeries its cursor on
 * each one. Buy and download actions are tracked before the store dialogs open.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.ConfigurationManager.CustomListStyle;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.contents.discography.avex.AvexDiscographyStoreDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.garvebex.SPA000414.R;

public class AvexMusicAlbumsAdapter extends MusicAlbumsAdapter {
	/**
	 * Shared by all instances; the pattern gives a four-digit year with zero-padded month and day,
	 * separated by dots.
	 */
	private static final SimpleDateFormat FORMAT_RELEASE_DATE = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);
	
	/**
	 * Caches the style matched for each album name. Names that match nothing are not cached, so
	 * they are scanned again on every bind.
	 */
	private Map<String, ConfigurationManager.CustomListStyle> mCustomListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();
	
	private Context mContext = null;
	/**
	 * Parsed once from the fragment arguments; searchCustomListRow checks these in array order, so
	 * the first keyword found wins.
	 */
	private ConfigurationManager.CustomListStyle[] mCustomLists = null;
	
	public AvexMusicAlbumsAdapter(Fragment fragment, int layout, boolean isDetail, long id, int type, String store, int limit, int offset) {
		super(fragment, AvexMusicData.getInstance(fragment.getActivity()), layout, isDetail, id, type, store, limit, offset);
		// The application context reaches the data store and configuration without holding on to
		// the activity.
		mContext = fragment.getActivity().getApplicationContext();
		mCustomLists = ConfigurationManager.parseCustomLists(fragment.getActivity(), fragment.getArguments());
	}
	
	@Override
	protected String formatReleaseDate(Date date) {
		return FORMAT_RELEASE_DATE.format(date) + " in stores";
	}
	
	@Override
	protected MusicTracksAdapter createMusicTracksAdapter(Fragment fragment, long albumId, String showStoreName) {
		return new AvexMusicTracksAdapter(fragment, R.layout.contents_avex_discography_album_pager_track_item, albumId, showStoreName);
	}

	@Override
	public boolean bindFieldView(View view, Cursor cursor, int columnIndex) {
		boolean retVal = false;
		
		switch (view.getId()) {
		case R.id.custom_list_image :
			{
				CustomListStyle listStyle = searchCustomListRow(cursor.getString(columnIndex));
				// A style without an image hides the view with GONE, so it takes no space in the
				// row.
				if (listStyle != null && listStyle.getImage() != null) {
					view.setVisibility(View.VISIBLE);
					((ImageView) view).setImageDrawable(ConfigurationManager.getInstance(mContext).loadDrawable(listStyle.getImage()));
				} else {
					view.setVisibility(View.GONE);
				}
				
				// Returning true marks the view as bound, which keeps the superclass from binding
				// it again.
				retVal = true;
			}
			break;
		case R.id.custom_list_label :
			{
				CustomListStyle listStyle = searchCustomListRow(cursor.getString(columnIndex));
				if (listStyle != null) {
					view.setVisibility(View.VISIBLE);
					((TextView) view).setTextColor(getDetailNameTextColor());
					((TextView) view).setText(listStyle.getLabel());
				} else {
					view.setVisibility(View.GONE);
				}
				
				retVal = true;
			}
			break;
		case R.id.music_album_name :
			{
				((TextView) view).setTextColor(getDetailNameTextColor());
				
				CustomListStyle listStyle = searchCustomListRow(cursor.getString(columnIndex));
				if (listStyle != null) {
					((TextView) view).setText(cursor.getString(columnIndex).replaceAll(Pattern.quote(listStyle.getKeyword()), ""));
					if (listStyle.getBackgroundColor() != 0) {
						((ViewGroup)view.getParent().getParent()).setBackgroundColor(listStyle.getBackgroundColor());
					} else {
						((ViewGroup)view.getParent().getParent()).setBackgroundColor(0);
					}
					
					// Set only when a style matched; otherwise the superclass binds the name text,
					// but the text color set above stays.
					retVal = true;
				} else {
					((ViewGroup)view.getParent().getParent()).setBackgroundColor(0);
				}
			}
		default:
			break;
		}
		
		if (retVal == false) {
			retVal = super.bindFieldView(view, cursor, columnIndex);
		}
		
		return retVal;
	}

	@Override
	protected void showBuyDialog(Context context, long albumId, String name) {
		Tracker.getSession().trackMusicEvent(Tracker.MusicType.Album, Tracker.MusicEvent.Buy, name);
		AvexDiscographyStoreDialog.showAlbumBuyDialog(context, albumId, name);
	}

	@Override
	protected void showDownloadDialog(Context context, long albumId, String name) {
		Tracker.getSession().trackMusicEvent(Tracker.MusicType.Album, Tracker.MusicEvent.Download, name);
		AvexDiscographyStoreDialog.showAlbumDownloadDialog(context, albumId, name);
	}

	public Cursor newCursor(int type, int limit, int offset) {
		return AvexMusicData.getInstance(mContext).selectAlbums(-1, type, null, limit, offset);
	}
	
	public Cursor newCursorWithFeedUrl(String feedUrl, int type, int limit, int offset) {
		return AvexMusicData.getInstance(mContext).selectAlbumsWithFeedUrl(feedUrl, -1, type, null, limit, offset);
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		// Each outside observer registration also subscribes the inner observer to the store, and
		// unregistering mirrors it, so the two calls must be paired.
		AvexMusicData.getInstance(mContext).registerAlbumDataSetObserver(_dataSetObserver);
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		AvexMusicData.getInstance(mContext).unregisterAlbumDataSetObserver(_dataSetObserver);
	}
	
	private final DataSetObserver _dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Reruns the query in place so the rows reflect the store before views are told to
			// rebind.
			getCursor().requery();
			AvexMusicAlbumsAdapter.this.notifyDataSetChanged();
		}
	};
	
	private CustomListStyle searchCustomListRow(String name) {
		// A null name throws from contains when it is not yet cached, so the column must hold a
		// value.
		if (mCustomListRows.containsKey(name) == false) {
			for (int i = 0; i < mCustomLists.length; i++) {
				if (name.contains(mCustomLists[i].getKeyword())) {
					mCustomListRows.put(name, mCustomLists[i]);
					return mCustomLists[i];
				}
			}
			
			return null;
		} else {
			return mCustomListRows.get(name);
		}
	}
}
