/*
 * Binds album rows from a MusicData cursor into inflated item layouts, either as a list, where
 * colours cycle per row, or as a detail view, where each field has one colour. newView caches each
 * layout's child views in a ViewHolder stored as the view's tag, and bindView walks every cursor
 * column, filling whichever view matches that column's name. Text colours are read once from the
 * fragment's argument Bundle through ConfigurationManager, falling back to the configured
 * text_color or to black. An album with a null image blob but an image URL gets an
 * ImageDownloadTask, which downloads the bytes, writes them back through MusicData and shows them
 * if the ImageView still carries that album's ID. dispose cancels any downloads still pending.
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
import com.ixvabex.android.reagepro.music.data.music.MusicData.AlbumField;
import com.ixvabex.android.reagepro.music.widget.CustomizableWrapContentListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.co.garvebex.SPA000414.R;

public class MusicProductGroupAdapter extends CursorAdapter {
	
	/**
	 * Window passed to Util.isTimeInDays along with a row's release time. When that returns true
	 * the "new" marker is shown; otherwise it is made INVISIBLE, so it still keeps its space in
	 * the layout.
	 */
	private static final int NEW_DAYS = 30;
	
	/**
	 * Shared by every instance through formatReleaseDate. The pattern gives a four-digit year, a
	 * two-digit month and a two-digit day separated by slashes, using the Japanese locale.
	 */
	private static final SimpleDateFormat _sdfReleaseDate = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);

	/**
	 * Per-row cache, filled once in newView and kept as the row view's tag. A field stays null
	 * when the layout lacks that ID, and the bindView branch for that column is then skipped.
	 * bitmapImage holds the bitmap decoded from the image blob, so the next bind of this row can
	 * recycle it.
	 */
	private class ViewHolder {
		TextView viewName;
		TextView viewArtist;
		ImageView viewImage;
		TextView viewReleaseDate;
		TextView viewNew;
		TextView viewDescription;
		TextView viewType;
		TextView viewPrice;
		TextView viewCode;
		TextView viewTrackNum;
		TextView viewTrackNumUnit;
		CustomizableWrapContentListView viewTracks;
		ImageButton buttonBuy;
		ImageButton buttonDl;
		View viewCustomImage;
		View viewCustomLabel;

		Bitmap bitmapImage;
		String imageUrl;
	}

	private MusicData _musicData;
	private Fragment _fragment;
	/**
	 * Pending image downloads keyed by album ID. onMissingImage uses it to cancel an earlier
	 * download for the same album, and dispose uses it to cancel all of them.
	 */
	private final HashMap<Long, ImageDownloadTask> _imageDownloadTasks = new HashMap<Long, ImageDownloadTask>();
	private int _layout;
	private boolean _isDetail;
	private String _store;
	/**
	 * Colour lists for list mode. Row N uses entry N modulo the list length, so with three colours
	 * row 4 takes entry 1.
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
	 * Builds the cursor from MusicData.selectAlbums with the given ID, type and store, then reads
	 * colours from the fragment's arguments. The fragment must already be attached, because its
	 * activity supplies the context.
	 */
	public MusicProductGroupAdapter(Fragment fragment, MusicData musicData, int layout, boolean isDetail, long id, int type, String store) {
		super(fragment.getActivity(), musicData.selectAlbums(id, type, store), 0);

		this.init(fragment, musicData, layout, isDetail, store);
	}

	/**
	 * Same as the first constructor, but asks selectAlbums for a page of at most limit rows
	 * starting at offset.
	 */
	public MusicProductGroupAdapter(Fragment fragment, MusicData musicData, int layout, boolean isDetail, long id, int type, String store, int limit, int offset) {
		super(fragment.getActivity(), musicData.selectAlbums(id, type, store, limit, offset), 0);

		this.init(fragment, musicData, layout, isDetail, store);
	}
	
	/**
	 * Makes a second view of the same data with another layout or mode. It shares src's cursor,
	 * MusicData and already-resolved colours instead of reading the configuration again, and
	 * starts with its own empty download map.
	 */
	public MusicProductGroupAdapter(MusicProductGroupAdapter src, int layout, boolean isDetail) {
		super(src._fragment.getActivity(), src.getCursor(), 0);
		
		this._fragment = src._fragment;
		this._layout = layout;
		this._isDetail = isDetail;
		this._store = src._store;
		this._musicData = src._musicData;
		
		this._listNameTextColor = src._listNameTextColor;
		this._listReleaseDateTextColor = src._listReleaseDateTextColor;
		this._detailNameTextColor = src._detailNameTextColor;
		this._detailArtistTextColor = src._detailArtistTextColor;
		this._detailTrackNumTextColor = src._detailTrackNumTextColor;
		this._detailReleaseDateTextColor = src._detailReleaseDateTextColor;
		this._detailDescriptionTextColor = src._detailDescriptionTextColor;
		this._detailPriceTextColor = src._detailPriceTextColor;
		this._detailCodeTextColor = src._detailCodeTextColor;
	}

	/**
	 * Each colour falls back to text_color, which itself falls back to black, so a Bundle without
	 * any colour keys yields all-black text.
	 */
	private void init(Fragment fragment, MusicData musicData, int layout, boolean isDetail, String store) {
		this._fragment = fragment;
		this._musicData = musicData;
		this._layout = layout;
		this._isDetail = isDetail;
		this._store = store;
		
		ConfigurationManager configManager = ConfigurationManager.getInstance(fragment.getActivity());
		Bundle configs = fragment.getArguments();
		
		int textColor = configManager.getColor(configs, "text_color", Color.BLACK);
		this._listNameTextColor = configManager.getColors(configs, "album_name_text_color", textColor);
		this._listReleaseDateTextColor = configManager.getColors(configs, "album_release_date_text_color", textColor);
		this._detailNameTextColor = configManager.getColor(configs, "album_detail_name_text_color", textColor);
		this._detailArtistTextColor = configManager.getColor(configs, "album_detail_artist_text_color", textColor);
		this._detailTrackNumTextColor = configManager.getColor(configs, "album_detail_track_num_text_color", textColor);
		this._detailReleaseDateTextColor = configManager.getColor(configs, "album_detail_release_date_text_color", textColor);
		this._detailDescriptionTextColor = configManager.getColor(configs, "album_detail_description_text_color", textColor);
		this._detailPriceTextColor = configManager.getColor(configs, "album_detail_price_text_color", textColor);
		this._detailCodeTextColor = configManager.getColor(configs, "album_detail_code_text_color", textColor);
	}

	/**
	 * Inflates the layout without attaching it to parent, as a list adapter must, and looks up
	 * every known child ID once. Optional views such as the type label, the tracks list and the
	 * buttons may be missing from a given layout.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(this._layout, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.viewName = (TextView) view.findViewById(R.id.music_album_name);
		holder.viewArtist = (TextView) view.findViewById(R.id.music_album_artist);
		holder.viewImage = (ImageView) view.findViewById(R.id.music_album_image);
		holder.viewReleaseDate = (TextView) view.findViewById(R.id.music_album_release_date);
		holder.viewNew = (TextView) view.findViewById(R.id.music_album_new);
		holder.viewDescription = (TextView) view.findViewById(R.id.music_album_description);
		
		// The view is only kept when it really is a TextView, so a layout may use this ID for
		// another kind of widget without a cast failure.
		View tmpView = view.findViewById(R.id.music_album_type);
		if (tmpView != null && tmpView instanceof TextView) {
			holder.viewType = (TextView) tmpView;
		}
		
		holder.viewPrice = (TextView) view.findViewById(R.id.music_album_price);
		holder.viewCode = (TextView) view.findViewById(R.id.music_album_code);
		holder.viewTrackNum = (TextView) view.findViewById(R.id.music_album_track_num);
		holder.viewTrackNumUnit = (TextView) view.findViewById(R.id.music_album_track_num_unit);

		// The nested tracks list takes its styling from the same fragment arguments as the album
		// rows.
		if ((holder.viewTracks = (CustomizableWrapContentListView) view.findViewById(R.id.music_album_tracks)) != null) {
			holder.viewTracks.setConfiguration(this._fragment.getArguments());
		}

		// Both buttons get a state-list drawable with a pressed state from configuration, under
		// album_buy_button here and album_download_button below.
		holder.buttonBuy = (ImageButton) view.findViewById(R.id.music_album_buy_button);
		if (holder.buttonBuy != null) {
			ConfigurationManager configManager = ConfigurationManager.getInstance(this._fragment.getActivity());
			Drawable image = configManager.getStateListDrawable(this._fragment.getArguments(), "album_buy_button", new int[] { android.R.attr.state_pressed });
			holder.buttonBuy.setImageDrawable(image);
		}

		View btnDl = (View) view.findViewById(R.id.music_album_dl_button);
		if (btnDl != null)
		{
			holder.buttonDl = (ImageButton)btnDl;
			
			if (holder.buttonDl != null) {
				ConfigurationManager configManager = ConfigurationManager.getInstance(this._fragment.getActivity());
				Drawable image = configManager.getStateListDrawable(this._fragment.getArguments(), "album_download_button", new int[] { android.R.attr.state_pressed });
				holder.buttonDl.setImageDrawable(image);
			}
		}
		
		holder.viewCustomImage = (View) view.findViewById(R.id.custom_list_image);
		holder.viewCustomLabel = (View) view.findViewById(R.id.custom_list_label);
		
		view.setTag(holder);

		return view;
	}

	/**
	 * Walks every column of the current row and fills the view whose name matches that column.
	 * Each branch ends in continue, so one column binds at most one view, and columns with no
	 * matching view are passed over. position is the cursor's row index and picks the cycling list
	 * colour.
	 */
	@Override
	public final void bindView(View view, final Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		final int position = cursor.getPosition();

		for (int i = 0; i < cursor.getColumnCount(); i++) {
			String columnName = cursor.getColumnName(i);
			
			// Each album row gets a fresh MusicTracksAdapter for its ID, built through the
			// overridable createMusicTracksAdapter.
			if (holder.viewTracks != null && columnName.equals(AlbumField._id.getName())) {
				long albumId = cursor.getLong(i);
				MusicTracksAdapter tracksAdapter = createMusicTracksAdapter(this._fragment, albumId, this._store);
				holder.viewTracks.setAdapter(tracksAdapter);
				continue;
			}
			
			if (holder.viewName != null && columnName.equals(AlbumField.name.getName())){
				// bindFieldView lets a subclass draw the field itself. When it returns false, the
				// default text and colour are applied here, and the custom image and label below
				// are hidden.
				if (this.bindFieldView(holder.viewName, cursor, i) == false) {
					holder.viewName.setText(cursor.getString(i));
					if (this._isDetail) {
						holder.viewName.setTextColor(this._detailNameTextColor);
					}
					else {
						holder.viewName.setTextColor((int) this._listNameTextColor[position % this._listNameTextColor.length]);
					}
				}
				if (holder.viewCustomImage != null) {
					if (this.bindFieldView(holder.viewCustomImage, cursor, i) == false) {
						holder.viewCustomImage.setVisibility(View.GONE);
					}
				}
				if (holder.viewCustomLabel != null) {
					if (this.bindFieldView(holder.viewCustomLabel, cursor, i) == false) {
						holder.viewCustomLabel.setVisibility(View.GONE);
					}
				}
				continue;
			}

			// Artist, description, price, code, track count and type always use the detail
			// colours, whatever the value of _isDetail.
			if (holder.viewArtist != null && columnName.equals(AlbumField.artist.getName())) {
				holder.viewArtist.setText(cursor.getString(i));
				holder.viewArtist.setTextColor(this._detailArtistTextColor);
				continue;
			}

			if (holder.viewImage != null && columnName.equals(AlbumField.image.getName())){
				long albumId = cursor.getLong(
						cursor.getColumnIndex(AlbumField._id.name()));
				holder.viewImage.setTag(Long.toString(albumId)); // タグに ID をセットし、非同期ダウンロードの際に ID が変われば画像をセットしないようにする
				holder.viewImage.setVisibility(View.VISIBLE);
				// The bitmap decoded for this row on its last bind is recycled before a new one is
				// decoded, because the row view is reused for other albums.
				if (holder.bitmapImage != null) {
					holder.bitmapImage.recycle();
					holder.bitmapImage = null;
				}
				
				// A stored blob is decoded directly. A null blob with a non-empty image URL starts
				// a download, and with no URL the image is hidden.
				if (cursor.isNull(i) == false) {
					byte[] data = cursor.getBlob(i);
					if (data != null) {
						holder.bitmapImage = BitmapFactory.decodeByteArray(data, 0, data.length);
						holder.viewImage.setImageBitmap(holder.bitmapImage);
					}
					else {
						holder.viewImage.setImageBitmap(null);
					}
				} else {
					String imageUrl = cursor.getString(
							cursor.getColumnIndex(AlbumField.image_url.name()));
					if (TextUtils.isEmpty(imageUrl) == false) {
						this.onMissingImage(holder.viewImage, albumId);
					}
					else {
						holder.viewImage.setVisibility(View.GONE);
					}
				}

				continue;
			}

			if (holder.viewReleaseDate != null && columnName.equals(AlbumField.release_date.getName())){
				long time = cursor.getLong(i);

				// release dates at or past this far-future value are treated as undecided and hidden
				if (time >= 4102358400000L) {
					holder.viewReleaseDate.setText("");
					holder.viewReleaseDate.setVisibility(View.GONE);
				} else {
					Date date = new Date(time);
					holder.viewReleaseDate.setText(this.formatReleaseDate(date));
					holder.viewReleaseDate.setVisibility(View.VISIBLE);
				}
				
				// Detail mode uses one colour; list mode cycles through the configured list by row
				// position.
				if (this._isDetail) {
					holder.viewReleaseDate.setTextColor(this._detailReleaseDateTextColor);
				}
				else {
					holder.viewReleaseDate.setTextColor((int) this._listReleaseDateTextColor[position % this._listReleaseDateTextColor.length]);
				}

				if (holder.viewNew != null) {
					holder.viewNew.setVisibility(Util.isTimeInDays(cursor.getLong(i), NEW_DAYS) ? View.VISIBLE : View.INVISIBLE);
				}
				continue;
			}

			if (holder.viewDescription != null && columnName.equals(AlbumField.description.getName())) {
				holder.viewDescription.setText(cursor.getString(i));
				holder.viewDescription.setTextColor(this._detailDescriptionTextColor);
				continue;
			}
			
			if (holder.viewPrice != null && columnName.equals(AlbumField.price.getName())) {
				// Puts a yen sign before the price and formats it with grouping separators and a
				// minimum width of three. In a locale that groups with commas, 1500 gives ¥1,500,
				// and 50 gives ¥ 50 with a leading space.
				holder.viewPrice.setText("\u00a5" + String.format("%1$,3d", cursor.getInt(i)));
				holder.viewPrice.setTextColor(this._detailPriceTextColor);
				continue;
			}

			if (holder.viewCode != null && columnName.equals(AlbumField.code.getName())) {
				holder.viewCode.setText(cursor.getString(i));
				holder.viewCode.setTextColor(this._detailCodeTextColor);
				continue;
			}
			
			if (holder.buttonBuy != null && columnName.equals(AlbumField.store_num.getName())) {
				// The buy button is shown only when store_num is above zero. The album ID and name
				// are read now and captured by the click listener, so the dialog gets this row's
				// values even after the cursor moves.
				if (cursor.getInt(i) > 0) {
					final long albumId = 
							cursor.getLong(cursor.getColumnIndex(AlbumField._id.getName()));
					final String albumName =
							cursor.getString(cursor.getColumnIndex(AlbumField.name.getName()));
					
					holder.buttonBuy.setVisibility(View.VISIBLE);
					holder.buttonBuy.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							MusicProductGroupAdapter.this.showBuyDialog(context, albumId, albumName);
						}
					});
				}
				else {
					holder.buttonBuy.setVisibility(View.GONE);
				}
				continue;
			}

			// The download button follows the same rule, keyed on download_store_num and opening
			// showDownloadDialog.
			if (holder.buttonDl != null && columnName.equals(AlbumField.download_store_num.getName())) {
				if (cursor.getInt(i) > 0) {
					final long albumId = 
							cursor.getLong(cursor.getColumnIndex(AlbumField._id.getName()));
					final String albumName =
							cursor.getString(cursor.getColumnIndex(AlbumField.name.getName()));
					
					holder.buttonDl.setVisibility(View.VISIBLE);
					holder.buttonDl.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							MusicProductGroupAdapter.this.showDownloadDialog(context, albumId, albumName);
						}
					});
				}
				else {
					holder.buttonDl.setVisibility(View.GONE);
				}
				continue;
			}

			if (holder.viewTrackNum != null && columnName.equals(AlbumField.track_num.getName())) {
				holder.viewTrackNum.setText(cursor.getString(i));
				holder.viewTrackNum.setTextColor(this._detailTrackNumTextColor);
				if (holder.viewTrackNumUnit!= null) {
					holder.viewTrackNumUnit.setTextColor(this._detailTrackNumTextColor);
				}
				continue;
			}

			if (holder.imageUrl != null && columnName.equals(AlbumField.image_url.getName())){
				holder.imageUrl = cursor.getString(i);
				continue;
			}
			
			if (holder.viewType != null && columnName.equals(AlbumField.original_type.getName())) {
				// The type is wrapped in Japanese corner brackets and uses the price colour.
				holder.viewType.setText(String.format("【%s】", cursor.getString(i)));
				holder.viewType.setTextColor(this._detailPriceTextColor);
				continue;
			}
		}
	}

	/**
	 * Hook for subclasses: returning true tells bindView that the view is already filled and its
	 * default binding must be skipped. bindView calls it with the name column for the name view
	 * and for the custom image and label.
	 */
	protected boolean bindFieldView(View view, Cursor cursor, int columnIndex) {
		return false;
	}
	
	/**
	 * Cancels every pending download with interruption and empties the map. The cursor itself is
	 * not closed here.
	 */
	public void dispose() {
		for (ImageDownloadTask task : this._imageDownloadTasks.values()) {
			task.cancel(true);
		}
		this._imageDownloadTasks.clear();
	}
	
	/**
	 * Opens the album buy dialog; subclasses can override it to show something else.
	 */
	protected void showBuyDialog(Context context, long albumId, String albumName) {
		BuyDialog.ShowByAlbum(context, albumId, albumName);
	}

	protected void showDownloadDialog(Context context, long albumId, String albumName) {
		BuyDialog.ShowByAlbum(context, albumId, albumName);
	}
	
	/**
	 * The row layout for tracks is fixed here; override to use another layout or adapter.
	 */
	protected MusicTracksAdapter createMusicTracksAdapter(Fragment fragment, long albumId, String store) {
		return new MusicTracksAdapter(fragment, R.layout.contents_discography_album_pager_track_item, albumId, store);
	}

	/**
	 * Moves the adapter's shared cursor to position and returns that same cursor, so the caller
	 * must read the row before anything else moves it.
	 */
	@Override
	public final Object getItem (int position) {
		Cursor cursor = this.getCursor();
		cursor.moveToPosition(position);
		return cursor;
	}

	/**
	 * Scans from the first row for the album ID and returns its row index, or -1 when no row
	 * matches or the cursor is empty. For IDs 5, 9 and 12, searching for 9 returns 1. The shared
	 * cursor is left on the found row or past the end.
	 */
	public final int searchPosition(long albumId) {
		int position = 0;
		
		Cursor cursor = this.getCursor();
		int columIndex = cursor.getColumnIndex(AlbumField._id.getName());
		
		boolean hasData = cursor.moveToFirst();
		while (hasData && cursor.getLong(columIndex) != albumId) {
			hasData = cursor.moveToNext();
			position++;
		}
		
		return (hasData ? position : -1);
	}

	/**
	 * Downloads one album's image off the UI thread, stores it into that album's row through
	 * MusicData, then shows it in the ImageView it was created for. Cancellation is checked at
	 * each stage, so a cancelled task neither writes to the database nor touches the view.
	 */
	private static class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {
		private MusicData mMusicData;
		private long mAlbumId;
		private ImageView mImageView;
		private Drawable mLoadingDrawable;

		ImageDownloadTask(MusicData musicData, long albumId, ImageView imageView, Drawable loadingDrawable) {
			this.mMusicData = musicData;
			this.mAlbumId = albumId;
			this.mImageView = imageView;
			this.mLoadingDrawable = loadingDrawable;
		}

		@Override
		protected void onPreExecute() {
			// Shows the loading drawable while the download runs, unless none was given.
			if (this.isCancelled()) {
				return;
			}

			if (this.mLoadingDrawable != null) {
				this.mImageView.setImageDrawable(this.mLoadingDrawable);
			}
		}

		@Override
		protected byte[] doInBackground(Void... params) {
			if (this.isCancelled()) {
				return null;
			}

			byte[] imageData = null;

			Cursor cursor = null;
			try {
				// Re-reads the album row to get its image URL. If there is no row or the URL is
				// empty, the task ends with null.
				cursor = this.mMusicData.selectAlbums(this.mAlbumId, 255, null);
				
				if (cursor.moveToFirst() == false) {
					return null;
				}

				if (this.isCancelled()) {
					return null;
				}
				
				HttpClient client = new HttpClient();
				ContentValues values = new ContentValues();
				values.put(AlbumField._id.getName(), this.mAlbumId);

				String imageUrl = cursor.getString(cursor.getColumnIndex(AlbumField.image_url.getName()));
				if (TextUtils.isEmpty(imageUrl)) {
					return null;
				}
				imageData = client.getBinary(imageUrl);

				// The downloaded bytes are passed to MusicData.updateAlbum together with the album
				// ID.
				values.put(AlbumField.image.getName(), imageData);

				// A cancel that arrives during the download still skips the database write.
				if (this.isCancelled()) {
					return null;
				}

				this.mMusicData.updateAlbum(values, true);
			}
			catch (HttpNetworkException e) {
				// ネットワークエラーの場合はエラー表示しない
				return null;
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return imageData;
		}

		@Override
		protected void onPostExecute(byte[] result){
			// A null result comes from cancellation, a missing row, an empty URL or a network
			// error; in each case the loading drawable stays in place.
			if (this.isCancelled() || result == null) {
				return;
			}

			if (this.mImageView.getTag().toString().equals(Long.toString(this.mAlbumId)) == false) {
				// 非同期処理が終わったときにタグが変わっていれば、既に別のものがセットされているので何もしない
				return;
			}

			Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
			this.mImageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Subclasses may override this to format release dates differently.
	 */
	protected String formatReleaseDate(Date date) {
		return MusicProductGroupAdapter._sdfReleaseDate.format(date);
	}
	
	/**
	 * Replaces any earlier download for this album. The old task is cancelled without
	 * interruption, so an HTTP request already running finishes, but the isCancelled checks drop
	 * its result. A new task is then registered and started.
	 */
	protected void onMissingImage(final ImageView imageView, final long albumId) {
		if (this._imageDownloadTasks.containsKey(albumId)) {
			this._imageDownloadTasks.get(albumId).cancel(false);
			this._imageDownloadTasks.remove(albumId);
		}

		ImageDownloadTask task = new ImageDownloadTask(
				this._musicData, albumId, imageView, this.getDefaultLoadingDrawable());

		this._imageDownloadTasks.put(albumId, task);
		task.execute((Void) null);
	}

	/**
	 * Placeholder shown while downloading; it needs the fragment to be attached to an activity.
	 */
	protected Drawable getDefaultLoadingDrawable() {
		return this._fragment.getActivity().getResources()
				.getDrawable(R.drawable.default_rss_loading);
	}
	
	/**
	 * Lets subclasses read the resolved detail name colour.
	 */
	protected int getDetailNameTextColor() {
		return this._detailNameTextColor;
	}
}
