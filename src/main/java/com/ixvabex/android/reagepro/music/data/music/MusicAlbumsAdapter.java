/*
 * Binds rows of an album cursor from MusicData to inflated album views, in list or detail form,
 * and fetches missing cover images in the background. newView inflates the given layout and caches
 * whichever known sub-views it contains in a ViewHolder. bindView then walks every cursor column
 * and fills the matching sub-view, so one adapter serves layouts that contain only some of those
 * views. Text colors are read once from the fragment's arguments through ConfigurationManager.
 * When a row has no image blob but has an image URL, an ImageDownloadTask downloads it, writes it
 * back through MusicData and sets it on the view; dispose cancels the outstanding tasks.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.store.BuyDialog;
import com.ixvabex.android.reagepro.music.widget.CustomizableWrapContentListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.co.garvebex.SPA000414.R;

public class MusicAlbumsAdapter extends CursorAdapter {
	
	/**
	 * Number of days after an album's release date during which bindView shows its "new" label,
	 * passed to Util.isTimeInDays.
	 */
	private static final int NEW_DAYS = 30;

	/**
	 * Holds the sub-views found once in newView and reused on every bind. A field stays null when
	 * the inflated layout lacks that id, and bindView skips columns whose view is null.
	 * bitmapImage keeps the bitmap decoded for the current row so it can be recycled before the
	 * next decode into this view.
	 */
	private class ViewHolder {
		TextView viewName;
		TextView viewArtist;
		ImageView viewImage;
		ImageView newViewImage;
		TextView viewReleaseDate;
		TextView newViewReleaseDate;
		TextView viewNew;
		TextView viewType;
		TextView newViewType;
		TextView viewDescription;
		TextView viewPrice;
		TextView viewCode;
		TextView viewAlbumGroup;
		TextView newViewAlbumGroup;
		TextView viewTrackNum;
		TextView viewTrackNumUnit;
		CustomizableWrapContentListView viewTracks;
		ImageButton buttonBuy;
		ImageButton buttonDl;
		String imageUrl;
		Bitmap bitmapImage;
		View viewCustomImage;
		View viewCustomLabel;
	}

	/**
	 * Formats release dates as a four-digit year, month and day separated by slashes, using the
	 * Japanese locale.
	 */
	private static final SimpleDateFormat _sdfReleaseDate = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
	
	private Fragment _fragment;
	private MusicData _musicData;
	
	private int _layout;
	private boolean _isDetail;
	private String _store;
	
	/**
	 * Image downloads started by onMissingImage, keyed by album id; onMissingImage replaces the
	 * entry for an album, and dispose cancels and clears them all.
	 */
	private final HashMap<Long, ImageDownloadTask>_imageDownloadTasks = new HashMap<Long, MusicAlbumsAdapter.ImageDownloadTask>();
	
	/**
	 * List-mode colors are arrays so that rows can cycle through them by cursor position;
	 * detail-mode colors are single values.
	 */
	private Integer[] _listNameTextColor;
	private Integer[] _listReleaseDateTextColor;
	private int _detailNameTextColor;
	private int _detailArtistTextColor;
	private int _detailTrackNumTextColor;
	private int _detailReleaseDateTextColor;
	private int _detailDescriptionTextColor;
	private int _detailPriceTextColor;
	private int _detailCodeTextColor;
	
	/**
	 * Queries the matching albums, and that cursor becomes the adapter's cursor.
	 */
	public MusicAlbumsAdapter(Fragment fragment, MusicData musicData, int layout, boolean isDetail, long groupId, int type, String store) {
		super(
				fragment.getActivity(),
				musicData.selectAlbums(groupId, type, store),
				0);
		
		init(fragment, musicData, layout, isDetail, store);
	}
	/**
	 * Same as the constructor above, but passes limit and offset to selectAlbums so only one page
	 * of albums is loaded.
	 */
	public MusicAlbumsAdapter(Fragment fragment, MusicData musicData, int layout, boolean isDetail, long groupId, int type, String store, int limit, int offset) {
		super(
				fragment.getActivity(),
				musicData.selectAlbums(groupId, type, store, limit, offset),
				0);
		
		init(fragment, musicData, layout, isDetail, store);
	}
	/**
	 * Builds an adapter on the same cursor and settings as src but with another layout or mode,
	 * reusing src's colors instead of reading configuration again. The new adapter starts with its
	 * own empty download map.
	 */
	public MusicAlbumsAdapter(MusicAlbumsAdapter src, int layout, boolean isDetail) {
		super(
				src._fragment.getActivity(),
				src.getCursor(),
				0);
		_fragment = src._fragment;
		_musicData = src._musicData;
		_layout = layout;
		_isDetail = isDetail;
		_store = src._store;
		_listNameTextColor = src._listNameTextColor;
		_listReleaseDateTextColor = src._listReleaseDateTextColor;
		_detailNameTextColor = src._detailNameTextColor;
		_detailArtistTextColor = src._detailArtistTextColor;
		_detailTrackNumTextColor = src._detailTrackNumTextColor;
		_detailReleaseDateTextColor = src._detailReleaseDateTextColor;
		_detailDescriptionTextColor = src._detailDescriptionTextColor;
		_detailPriceTextColor = src._detailPriceTextColor;
		_detailCodeTextColor = src._detailCodeTextColor;
	}
	private void init(Fragment fragment, MusicData musicData, int layout, boolean isDetail, String store) {
		_fragment = fragment;
		_musicData = musicData;
		_layout = layout;
		_isDetail = isDetail;
		_store = store;
		// Every color falls back to the configured "text_color", which itself falls back to black.
		ConfigurationManager cm = ConfigurationManager.getInstance(fragment.getActivity());
		Bundle arguments = fragment.getArguments();
		int defaultTextColor = cm.getColor(arguments, "text_color", Color.BLACK);
		_listNameTextColor = cm.getColors(arguments, "album_name_text_color", defaultTextColor);
		_listReleaseDateTextColor = cm.getColors(arguments, "album_release_date_text_color", defaultTextColor);
		_detailNameTextColor = cm.getColor(arguments, "album_detail_name_text_color", defaultTextColor);
		_detailArtistTextColor = cm.getColor(arguments, "album_detail_artist_text_color", defaultTextColor);
		_detailTrackNumTextColor = cm.getColor(arguments, "album_detail_track_num_text_color", defaultTextColor);
		_detailReleaseDateTextColor = cm.getColor(arguments, "album_detail_release_date_text_color", defaultTextColor);
		_detailDescriptionTextColor = cm.getColor(arguments, "album_detail_description_text_color", defaultTextColor);
		_detailPriceTextColor = cm.getColor(arguments, "album_detail_price_text_color", defaultTextColor);
		_detailCodeTextColor = cm.getColor(arguments, "album_detail_code_text_color", defaultTextColor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(_layout, parent, false);
		
		// Every known id is looked up; any id missing from the layout leaves that holder field
		// null.
		ViewHolder holder = new ViewHolder();
		holder.viewName = (TextView)v.findViewById(R.id.music_album_name);
		holder.viewArtist = (TextView)v.findViewById(R.id.music_album_artist);
		holder.viewImage = (ImageView)v.findViewById(R.id.music_album_image);
		holder.newViewImage = (ImageView)v.findViewById(R.id.music_new_album_image);
		holder.viewReleaseDate = (TextView)v.findViewById(R.id.music_album_release_date);
		holder.newViewReleaseDate = (TextView)v.findViewById(R.id.music_new_album_release_date);
		holder.viewNew = (TextView)v.findViewById(R.id.music_album_new);
		holder.viewDescription = (TextView)v.findViewById(R.id.music_album_description);
		// The type view is kept only when it is a TextView, so a layout may use that id for
		// another kind of view.
		View tmpView = v.findViewById(R.id.music_album_type);
		if(tmpView != null && tmpView instanceof TextView) {
			holder.viewType = (TextView)tmpView;
		}
		holder.newViewType = (TextView)v.findViewById(R.id.music_new_album_type);
		holder.viewPrice = (TextView)v.findViewById(R.id.music_album_price);
		holder.viewCode = (TextView)v.findViewById(R.id.music_album_code);
		holder.viewTrackNum = (TextView)v.findViewById(R.id.music_album_track_num);
		holder.viewTrackNumUnit = (TextView)v.findViewById(R.id.music_album_track_num_unit);

		// The tracks list takes its configuration from the same fragment arguments as the colors.
		if((holder.viewTracks = (CustomizableWrapContentListView) v.findViewById(R.id.music_album_tracks)) != null) {
			holder.viewTracks.setConfiguration(_fragment.getArguments());
		}
		
		holder.buttonBuy = (ImageButton) v.findViewById(R.id.music_album_buy_button);
		if(holder.buttonBuy != null) {
			ConfigurationManager cm = ConfigurationManager.getInstance(_fragment.getActivity());
			// The normal and pressed images come from configuration as one state-list drawable.
			Drawable imageButtonBuy = cm.getStateListDrawable(_fragment.getArguments(), "album_buy_button", android.R.attr.state_pressed);
			holder.buttonBuy.setImageDrawable(imageButtonBuy);
		}
		
		View btnDl = v.findViewById(R.id.music_album_dl_button);
		if(btnDl != null) {
			holder.buttonDl = (ImageButton) btnDl;
			if(holder.buttonDl != null) {
				ConfigurationManager cm = ConfigurationManager.getInstance(_fragment.getActivity());
				Drawable imageButtonDl = cm.getStateListDrawable(_fragment.getArguments(), "album_download_button", android.R.attr.state_pressed);
				holder.buttonDl.setImageDrawable(imageButtonDl);
			}
		}

		holder.viewCustomImage = v.findViewById(R.id.custom_list_image);
		holder.viewCustomLabel = v.findViewById(R.id.custom_list_label);
		
		// Kept in the tag so bindView can fetch the holder without searching the view tree again.
		v.setTag(holder);

		return v;
	}

	@Override
	public final void bindView(View view, final Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder)view.getTag();
		// The row position drives the rotation of list colors below.
		int pos = cursor.getPosition();

		// Each column goes to the first branch whose view exists and whose name matches. For the
		// image, release date and type columns this means the plain view is bound, and the "new"
		// variant is bound only when the layout lacks the plain view.
		for(int i = 0 ; i < cursor.getColumnCount() ; i++) {
			String columnName = cursor.getColumnName(i);
			if(holder.viewTracks != null && columnName.equals(MusicData.AlbumField._id.getName())) {
				long albumId = cursor.getLong(i);
				// A fresh tracks adapter is created for this album on every bind.
				MusicTracksAdapter tracksAdapter = createMusicTracksAdapter(_fragment, albumId, _store);
				holder.viewTracks.setAdapter(tracksAdapter);
			} else if(holder.viewName != null && columnName.equals(MusicData.AlbumField.name.getName())) {
				// bindFieldView lets a subclass take over the name view; only when it returns
				// false are the plain text and color applied.
				if(!bindFieldView(holder.viewName, cursor, i)) {
					holder.viewName.setText(cursor.getString(i));
					if(_isDetail) {
						holder.viewName.setTextColor(_detailNameTextColor);
					} else {
						// Colors rotate by row: with two configured colors, rows 0, 2 and 4 use
						// the first and rows 1 and 3 use the second.
						holder.viewName.setTextColor(_listNameTextColor[pos % _listNameTextColor.length]);
					}
				}
				
				// The custom image and label stay hidden unless a subclass's bindFieldView handles
				// them for the name column.
				if(holder.viewCustomImage != null && !bindFieldView(holder.viewCustomImage, cursor, i)) {
					holder.viewCustomImage.setVisibility(View.GONE);
				}
				if(holder.viewCustomLabel != null && !bindFieldView(holder.viewCustomLabel, cursor, i)) {
					holder.viewCustomLabel.setVisibility(View.GONE);
				}
			} else if(holder.viewArtist != null && columnName.equals(MusicData.AlbumField.artist.getName())) {
				holder.viewArtist.setText(cursor.getString(i));
				holder.viewArtist.setTextColor(_detailArtistTextColor);
			} else if(holder.viewImage != null && columnName.equals(MusicData.AlbumField.image.getName())) {
				long albumId = cursor.getLong(cursor.getColumnIndex(MusicData.AlbumField._id.name()));
				// The album id in the tag lets a finishing download check that this view still
				// shows the same album after being reused for another row.
				holder.viewImage.setTag(Long.toString(albumId));
				holder.viewImage.setVisibility(View.VISIBLE);
				// The bitmap decoded for this view's previous row is recycled before a new one is
				// decoded.
				if(holder.bitmapImage != null) {
					holder.bitmapImage.recycle();
					holder.bitmapImage = null;
				}
				// A stored blob is decoded directly. A null column with a non-empty image URL
				// starts a download, and with no URL the image is hidden.
				if(!cursor.isNull(i)) {
					byte[] thumbnail = cursor.getBlob(i);
					if(thumbnail != null) {
						holder.bitmapImage = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
						holder.viewImage.setImageBitmap(holder.bitmapImage);
					} else {
						holder.viewImage.setImageBitmap(null);
					}
				} else {
					String imageUrl = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.image_url.name()));
					if(!TextUtils.isEmpty(imageUrl)) {
						onMissingImage(holder.viewImage, albumId);
					} else {
						holder.viewImage.setVisibility(View.GONE);
					}
				}
			} else if(holder.newViewImage != null && columnName.equals(MusicData.AlbumField.image.getName())) {
				// Same handling as the branch above, for layouts that have only the "new" image
				// view.
				long albumId = cursor.getLong(cursor.getColumnIndex(MusicData.AlbumField._id.name()));
				holder.newViewImage.setTag(Long.toString(albumId));
				holder.newViewImage.setVisibility(View.VISIBLE);
				if(holder.bitmapImage != null) {
					holder.bitmapImage.recycle();
					holder.bitmapImage = null;
				}
				if(!cursor.isNull(i)) {
					byte[] thumbnail = cursor.getBlob(i);
					if(thumbnail != null) {
						holder.bitmapImage = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
						holder.newViewImage.setImageBitmap(holder.bitmapImage);
					} else {
						holder.newViewImage.setImageBitmap(null);
					}
				} else {
					String imageUrl = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.image_url.name()));
					if(!TextUtils.isEmpty(imageUrl)) {
						onMissingImage(holder.newViewImage, albumId);
					} else {
						holder.newViewImage.setVisibility(View.GONE);
					}
				}
			} else if(holder.viewReleaseDate != null && columnName.equals(MusicData.AlbumField.release_date.getName())) {
				// The value is read as milliseconds since the epoch, as Date expects.
				long val = cursor.getLong(i);
				// dates from 2100-01-01 (JST) on mean no release date is set
				if(val >= 4102358400000l) {
					holder.viewReleaseDate.setText("");
					holder.viewReleaseDate.setVisibility(View.GONE);
				} else {
					Date pubdate = new Date(val);
					holder.viewReleaseDate.setText(formatReleaseDate(pubdate));
					holder.viewReleaseDate.setVisibility(View.VISIBLE);
				}
				
				if(_isDetail) {
					holder.viewReleaseDate.setTextColor(_detailReleaseDateTextColor);
				} else {
					holder.viewReleaseDate.setTextColor(_listReleaseDateTextColor[pos % _listReleaseDateTextColor.length]);
				}
				
				// INVISIBLE keeps the label's space in the layout. The label is shown only when
				// Util.isTimeInDays reports the release date within NEW_DAYS.
				if(holder.viewNew != null) {
					holder.viewNew.setVisibility(Util.isTimeInDays(cursor.getLong(i), NEW_DAYS) ? View.VISIBLE : View.INVISIBLE);
				}
			} else if(holder.newViewReleaseDate != null && columnName.equals(MusicData.AlbumField.release_date.getName())) {
				long val = cursor.getLong(i);
				if(val >= 4102358400000l) {
					holder.newViewReleaseDate.setText("");
					holder.newViewReleaseDate.setVisibility(View.GONE);
				} else {
					Date pubdate = new Date(val);
					holder.newViewReleaseDate.setText(formatReleaseDate(pubdate));
					holder.newViewReleaseDate.setVisibility(View.VISIBLE);
				}
				
				if(_isDetail) {
					holder.newViewReleaseDate.setTextColor(_detailReleaseDateTextColor);
				} else {
					holder.newViewReleaseDate.setTextColor(_listReleaseDateTextColor[pos % _listReleaseDateTextColor.length]);
				}
				
				if(holder.viewNew != null) {
					holder.viewNew.setVisibility(Util.isTimeInDays(cursor.getLong(i), NEW_DAYS) ? View.VISIBLE : View.INVISIBLE);
				}
			} else if(holder.viewDescription != null && columnName.equals(MusicData.AlbumField.description.getName())) {
				holder.viewDescription.setText(cursor.getString(i));
				holder.viewDescription.setTextColor(_detailDescriptionTextColor);
			} else if(holder.viewPrice != null && columnName.equals(MusicData.AlbumField.price.getName())) {
				// Shows a yen sign, then the price with grouping separators and a width of at
				// least three. For example, 1500 becomes "¥1,500" where the default locale groups
				// with commas.
				holder.viewPrice.setText("\u00a5" + String.format("%1$,3d", cursor.getInt(i)));
				holder.viewPrice.setTextColor(_detailPriceTextColor);
			} else if(holder.viewCode != null && columnName.equals(MusicData.AlbumField.code.getName())) {
				holder.viewCode.setText(cursor.getString(i));
				holder.viewCode.setTextColor(_detailCodeTextColor);
			} else if(holder.buttonBuy != null && columnName.equals(MusicData.AlbumField.store_num.getName())) {
				// The buy button shows only when store_num is above zero. The listener captures
				// this row's id and name because the cursor will have moved by the time it is
				// clicked.
				if(cursor.getInt(i) > 0) {
					final long albumId = cursor.getLong(cursor.getColumnIndex(MusicData.AlbumField._id.getName()));
					final String albumName = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.name.getName()));
					holder.buttonBuy.setVisibility(View.VISIBLE);
					holder.buttonBuy.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showBuyDialog(context, albumId, albumName);
						}
					});
				} else {
					holder.buttonBuy.setVisibility(View.GONE);
				}
			} else if(holder.buttonDl != null && columnName.equals(MusicData.AlbumField.download_store_num.getName())) {
				// Same rule for download_store_num and the download button.
				if(cursor.getInt(i) > 0) {
					final long albumId = cursor.getLong(cursor.getColumnIndex(MusicData.AlbumField._id.getName()));
					final String albumName = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.name.getName()));
					holder.buttonDl.setVisibility(View.VISIBLE);
					holder.buttonDl.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showDownloadDialog(context, albumId, albumName);
						}
					});
				} else {
					holder.buttonDl.setVisibility(View.GONE);
				}
			} else if(holder.viewTrackNum != null && columnName.equals(MusicData.AlbumField.track_num.getName())) {
				holder.viewTrackNum.setText(cursor.getString(i));
				holder.viewTrackNum.setTextColor(_detailTrackNumTextColor);
				
				if(holder.viewTrackNumUnit != null) {
					holder.viewTrackNumUnit.setTextColor(_detailTrackNumTextColor);
				}
			} else if(holder.imageUrl != null && columnName.equals(MusicData.AlbumField.image_url.getName())) {
				holder.imageUrl = cursor.getString(i);
			} else if(holder.viewType != null && columnName.equals(MusicData.AlbumField.original_type.getName())) {
				// The type text is wrapped in 【】 brackets and drawn in the detail price color.
				holder.viewType.setText(String.format("【%s】", cursor.getString(i)));
				holder.viewType.setTextColor(_detailPriceTextColor);
			} else if(holder.newViewType != null && columnName.equals(MusicData.AlbumField.original_type.getName())) {
				holder.newViewType.setText(String.format("【%s】", cursor.getString(i)));
				holder.newViewType.setTextColor(_detailPriceTextColor);
			}
		}
	}
	
	/**
	 * Hook for subclasses: return true after binding the view for the given column to skip the
	 * default handling. The default returns false, so all default binding applies.
	 */
	protected boolean bindFieldView(View view, Cursor cursor, int columnIndex) {
		return false;
	}
	
	/**
	 * Cancels every running download with interruption and forgets it. Cancelled tasks skip
	 * onPostExecute's image update, so their views are left alone.
	 */
	public void dispose() {
		for(ImageDownloadTask task : _imageDownloadTasks.values()) {
			task.cancel(true);
		}
		_imageDownloadTasks.clear();
	}

	/**
	 * By default both dialogs open BuyDialog.ShowByAlbum with the same arguments; subclasses can
	 * override either one.
	 */
	protected void showBuyDialog(Context context, long albumId, String albumName) {
		BuyDialog.ShowByAlbum(context, albumId, albumName);
	}
	protected void showDownloadDialog(Context context, long albumId, String albumName) {
		BuyDialog.ShowByAlbum(context, albumId, albumName);
	}
	
	/**
	 * Called from bindView for each row's _id column when the layout has a tracks list.
	 */
	protected MusicTracksAdapter createMusicTracksAdapter(Fragment fragment, long albumId, String store) {
		return new MusicTracksAdapter(
				fragment,
				R.layout.contents_discography_album_pager_track_item,
				albumId,
				store);
	}
	
	@Override
	public final Object getItem(int position) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		return cursor;
	}
	
	/**
	 * Scans linearly from the first row for the album id. Returns its row index, or -1 when the
	 * cursor is empty or has no such id. The shared cursor is left on the match or past the end.
	 */
	public final int searchPosition(long albumId) {
		int position = 0;
		Cursor cursor = getCursor();
		int columIndex = cursor.getColumnIndex(MusicData.AlbumField._id.getName());
		if(!cursor.moveToFirst()) {
			return -1;
		}
		while(cursor.getLong(columIndex) != albumId) {
			position++;
			if(!cursor.moveToNext()) {
				position = -1;
				break;
			}
		}
		return position;
	}

	/**
	 * Overridable; the default uses the shared formatter.
	 */
	protected String formatReleaseDate(Date date) {
		return _sdfReleaseDate.format(date);
	}
	
	/**
	 * An unfinished download for the same album is cancelled without interruption and replaced, so
	 * the map keeps one entry per album.
	 */
	protected void onMissingImage(ImageView view, long albumId) {
		if(_imageDownloadTasks.containsKey(albumId)) {
			_imageDownloadTasks.get(albumId).cancel(false);
			_imageDownloadTasks.remove(albumId);
		}
		ImageDownloadTask task = new ImageDownloadTask(_musicData, albumId, view, getDefaultLoadingDrawable());
		_imageDownloadTasks.put(albumId, task);
		task.execute((Void) null);
	}

	/**
	 * Shown by ImageDownloadTask while its download runs.
	 */
	protected Drawable getDefaultLoadingDrawable() {
		return _fragment.getActivity().getResources().getDrawable(R.drawable.default_rss_loading);
	}
	
	protected int getDetailNameTextColor() {
		return _detailNameTextColor;
	}

	/**
	 * Downloads one album's image off the main thread and stores it through MusicData. The result
	 * is applied on the main thread only if the target view still shows that album.
	 */
	private static class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {
		private MusicData mMusicData;
		private long mAlbumId;
		private ImageView mImageView;
		private Drawable mLoadingDrawable;
		
		ImageDownloadTask(MusicData musicData, long albumId, ImageView imageView, Drawable loadingDrawable) {
			mMusicData = musicData;
			mAlbumId = albumId;
			mImageView = imageView;
			mLoadingDrawable = loadingDrawable;
		}
		
		@Override
		protected void onPreExecute() {
			// Puts the loading drawable on the view before the background work begins.
			if(!isCancelled() && mLoadingDrawable != null) mImageView.setImageDrawable(mLoadingDrawable);
		}

		@Override
		protected byte[] doInBackground(Void... params) {
			// Re-reads the album by id to get its current image URL. isCancelled is checked before
			// the request and again before writing, so cancellation stops the work at the next
			// check.
			if(isCancelled()) return null;
			
			Cursor cursor = null;
			try {
				cursor = mMusicData.selectAlbums(mAlbumId, 0xff, null);
				if(cursor.moveToFirst()) {
					if(isCancelled()) return null;
					
					HttpClient client = new HttpClient();
					ContentValues values = new ContentValues();
					// The values carry the album id and the downloaded bytes for updateAlbum.
					values.put(MusicData.AlbumField._id.getName(), mAlbumId);
					String imageUrl = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.image_url.getName()));
					if(!TextUtils.isEmpty(imageUrl)) {
						byte[] imageBuffer = client.getBinary(imageUrl);
						values.put(MusicData.AlbumField.image.getName(), imageBuffer);
						
						if(isCancelled()) return null;

						mMusicData.updateAlbum(values, true);
						
						return imageBuffer;
					}
				}
			} catch(HttpNetworkException e) {
			} finally {
				// The cursor is closed on every path, including the early returns.
				if(cursor != null) cursor.close();
			}
			
			// Reached on a network failure or when the row or URL is missing. onPostExecute
			// ignores null, so the view keeps the loading drawable.
			return null;
		}
		
		@Override
		protected void onPostExecute(byte[] result) {
			// The tag check drops the result when the view has since been rebound to another
			// album.
			if(!isCancelled() && result != null && mImageView.getTag().toString().equals(Long.toString(mAlbumId))) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
				mImageView.setImageBitmap(bitmap);
			}
		}
	}
}
