/*
 * Binds album rows from a music-data cursor to list items. Rows whose stored position column is
 * below five get an expanded layout with description, release date, code and price, and all other
 * rows get a compact layout. Cover art is decoded from the row's blob when present; otherwise, if
 * the row has an image URL, an AsyncTask fetches the bytes over HTTP, writes them back to the
 * album table and shows them only if the ImageView's tag still names that album. Download tasks
 * are tracked per album id, so a repeat request cancels the older one and dispose() cancels all of
 * them. The adapter also listens for album data changes through the music-data singleton, then
 * requeries and redraws.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.data.music.MusicData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import jp.co.garvebex.SPA000414.R;

/**
 * Built with flags 0, so CursorAdapter neither auto-requeries nor watches content itself; updates
 * arrive through _dataSetObserver instead.
 */
public class NewAvexDiscographyAlbumsAdapter extends CursorAdapter {
	/**
	 * Formats a date as four-digit year, two-digit month and two-digit day, each followed by its
	 * Japanese unit character; one static instance serves every adapter.
	 */
	private final static SimpleDateFormat FORMAT_RELEASE_DATE = new SimpleDateFormat("yyyy年MM月dd日", Locale.JAPAN);
	
	private Fragment _fragment;
	private MusicData _musicData;
	/**
	 * Colors are cycled by cursor index as position % length, so with three colors row 4 gets
	 * index 1; the array must hold at least one entry or the modulo throws.
	 */
	private Integer[] _listNameTextColor;
	
	/**
	 * One live task per album id; entries are added in onMissingImage and cleared by dispose().
	 */
	private final HashMap<Long, ImageDownloadTask> _imageDownloadTasks = new HashMap<Long, ImageDownloadTask>();
	
	/**
	 * Compared against the row's stored position column, not the cursor index: values 0 to 4 get
	 * the large layout.
	 */
	private static final int LARGE_VIEW_POSITION = 5;
    
	
	/**
	 * The cursor must be queried inside the super call because Java requires super first, so the
	 * query arguments are passed straight to selectAlbumsWithFeedUrl.
	 */
	public NewAvexDiscographyAlbumsAdapter(Fragment fragment, int layout, String feedUrl, long artistId,
			int random, String search, int max, int start) {
		super( fragment.getActivity(),
				AvexMusicData.getInstance(fragment.getActivity()).selectAlbumsWithFeedUrl(feedUrl, artistId, random, search, max, start),
				0);
		// By now the super constructor has set mContext to the fragment's activity, so this
		// fetches the same singleton used for the query.
		init(fragment, AvexMusicData.getInstance(mContext), layout, search);
	}
	
	private void init(Fragment fragment, MusicData musicData, int layout, String search) {
		_fragment = fragment;
		_musicData = musicData;
		
		// Colors come from the fragment's arguments; text_color falls back to black and then
		// serves as the fallback for the album name colors and the detail color.
		ConfigurationManager configurationManager = ConfigurationManager.getInstance(fragment.getActivity());
		Bundle arguments = fragment.getArguments();
		int defaultTextColor		= configurationManager.getColor(arguments, "text_color", Color.BLACK);
		_listNameTextColor	= configurationManager.getColors(arguments, "album_name_text_color", defaultTextColor);
		_detailNameTextColor	= defaultTextColor;
	}
	
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		
		// A single inflated item holds both the compact and the large layout; bindView shows one
		// and hides the other per row.
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view= inflater.inflate(R.layout.contents_avex_new_discography_album_list_item, parent, false);
		holder.defaultLayout 	= (ViewGroup)view.findViewById(R.id.default_layout);
		holder.largeLayout	= (ViewGroup)view.findViewById(R.id.large_layout);
		
		holder.viewTitle = (TextView)view.findViewById(R.id.new_discography_title);
		holder.viewArtist	= (TextView)view.findViewById(R.id.new_discography_artist);
		holder.viewImage 	= (ImageView)view.findViewById(R.id.new_discography_thumbnail);
		holder.viewInfo 	= (TextView)view.findViewById(R.id.new_discography_info);
		holder.viewCategory 	= (TextView)view.findViewById(R.id.new_discography_category);
		holder.viewOnline 	= (ImageView)view.findViewById(R.id.new_discography_online);
		holder.viewTrial 	= (ImageView)view.findViewById(R.id.new_discography_trial);
		
		holder.viewTitleLarge 	= (TextView)view.findViewById(R.id.new_discography_title_large);
		holder.viewArtistLarge	= (TextView)view.findViewById(R.id.new_discography_artist_large);
		holder.viewImageLarge 	= (ImageView)view.findViewById(R.id.new_discography_thumbnail_large);
		holder.viewDescriptionLarge 	= (TextView)view.findViewById(R.id.new_discography_description_large);
		holder.viewCategoryLarge 	= (TextView)view.findViewById(R.id.new_discography_category_large);
		holder.viewOnlineLarge 	= (ImageView)view.findViewById(R.id.new_discography_online_large);
		holder.viewTrialLarge 	= (ImageView)view.findViewById(R.id.new_discography_trial_large);
		holder.viewReleaseDateLarge 	= (TextView)view.findViewById(R.id.new_discography_release_date_large);
		holder.viewCodeLarge 	= (TextView)view.findViewById(R.id.new_discography_code_large);
		holder.viewPriceLarge = (TextView)view.findViewById(R.id.new_discography_price_large);
		
		// The holder is stored as the tag so bindView reaches every child without calling
		// findViewById on each bind.
		view.setTag(holder);
		return view;
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder)view.getTag();
		
		// Used only to pick a text color from _listNameTextColor.
		final int position = cursor.getPosition();
		
		if (cursor.getLong(cursor.getColumnIndex(MusicData.AlbumField.position.getName())) < LARGE_VIEW_POSITION) {
			holder.defaultLayout.setVisibility(View.GONE);
			holder.largeLayout.setVisibility(View.VISIBLE);
		
			long id = cursor.getLong(cursor.getColumnIndex(MusicData.AlbumField._id.name()));
			// The album id as a string marks which album this recycled view currently shows;
			// ImageDownloadTask compares it before drawing a late result.
			holder.viewImageLarge.setTag(Long.toString(id));
			holder.viewImageLarge.setVisibility(View.VISIBLE);
			// Frees the bitmap this holder decoded on its previous bind before a new one replaces
			// it.
			if (holder.bitmapImage != null) {
				holder.bitmapImage.recycle();
				holder.bitmapImage = null;
			}
			
			// Three cases: a stored blob is decoded at once; no blob but a URL starts a download;
			// no blob and no URL hides the image.
			if (!cursor.isNull(cursor.getColumnIndex(MusicData.AlbumField.image.getName()))) {
				byte[] imageBinary = cursor.getBlob(cursor.getColumnIndex(MusicData.AlbumField.image.getName()));
				
				if (imageBinary != null) {
					holder.bitmapImage = BitmapFactory.decodeByteArray(imageBinary, 0, imageBinary.length);
					holder.viewImageLarge.setImageBitmap(holder.bitmapImage);
				}
				else {
					holder.viewImageLarge.setImageBitmap(null);
				}
			}
			else {
				String imageUrl = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.image_url.name()));
				if (!TextUtils.isEmpty(imageUrl)) {
					// Shows the loading drawable now and the downloaded cover later, if the view
					// still carries this album's tag.
					onMissingImage(holder.viewImageLarge, id);
				}
				else {
					holder.viewImageLarge.setVisibility(View.GONE);
				}
			}
			
			String category = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.category.getName()));
			// INVISIBLE keeps the badge's space so the row does not shift; the placeholder text
			// gives the hidden view its normal size.
			if (TextUtils.isEmpty(category)) {
				holder.viewCategoryLarge.setVisibility(View.INVISIBLE);
				holder.viewCategoryLarge.setText("カテゴリ");
			}
			else {
				holder.viewCategoryLarge.setVisibility(View.VISIBLE);
				holder.viewCategoryLarge.setText(category);
			}
			
			String online = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.online.getName()));
			// Only the exact string "1" shows the badge; null or any other value hides it.
			holder.viewOnlineLarge.setVisibility(online != null && online.equals("1") ? View.VISIBLE : View.GONE);
			
			String trial = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.trial.getName()));
			holder.viewTrialLarge.setVisibility(trial != null && trial.equals("1") ? View.VISIBLE : View.GONE);
			
			holder.viewTitleLarge.setText(cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.name.getName())));
			holder.viewTitleLarge.setTextColor(_listNameTextColor[position % _listNameTextColor.length]);
			holder.viewArtistLarge.setText(cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.artist.getName())));
			holder.viewArtistLarge.setTextColor(_listNameTextColor[position % _listNameTextColor.length]);
			
			// The description is parsed as HTML, so markup in the column is rendered rather than
			// shown as text.
			holder.viewDescriptionLarge.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.description.getName()))));
			holder.viewDescriptionLarge.setTextColor(_listNameTextColor[position % _listNameTextColor.length]);
			
			long releaseDateTime = cursor.getLong(cursor.getColumnIndex(MusicData.AlbumField.release_date.getName()));
			// Dates at or above this cutoff count as no release date and leave the label empty.
			if (releaseDateTime < 4102358400000L) {
				Date releaseDate = new Date(releaseDateTime);
				String pubdate = formatReleaseDate(releaseDate);
				holder.viewReleaseDateLarge.setText(String.format("発売日：%s", pubdate));
				holder.viewReleaseDateLarge.setTextColor(_listNameTextColor[position % _listNameTextColor.length]);
			}
			else {
				holder.viewReleaseDateLarge.setText("");
			}
			
			String code = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.code.getName()));
			holder.viewCodeLarge.setText(code);
			holder.viewCodeLarge.setTextColor(_listNameTextColor[position % _listNameTextColor.length]);
			
			String originalType = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.original_type.getName()));
			int price = cursor.getInt(cursor.getColumnIndex(MusicData.AlbumField.price.getName()));
			// With original type "CD" and price 3000 this reads "[CD] ¥3000(税抜)".
			holder.viewPriceLarge.setText(String.format("[%s] ¥%d(税抜)", originalType, price));
			holder.viewPriceLarge.setTextColor(_listNameTextColor[position % _listNameTextColor.length]);
		}
		else {
			// The compact layout repeats the image, title and badge logic of the large one but
			// folds price and date into one info line.
			holder.defaultLayout.setVisibility(View.VISIBLE);
			holder.largeLayout.setVisibility(View.GONE);
			
			long id = cursor.getLong(cursor.getColumnIndex(MusicData.AlbumField._id.name()));
			holder.viewImage.setTag(Long.toString(id));
			holder.viewImage.setVisibility(View.VISIBLE);
			if (holder.bitmapImage != null) {
				holder.bitmapImage.recycle();
				holder.bitmapImage = null;
			}
			
			if (!cursor.isNull(cursor.getColumnIndex(MusicData.AlbumField.image.getName()))) {
				byte[] imageBinary = cursor.getBlob(cursor.getColumnIndex(MusicData.AlbumField.image.getName()));
				
				if (imageBinary != null) {
					holder.bitmapImage = BitmapFactory.decodeByteArray(imageBinary, 0, imageBinary.length);
					holder.viewImage.setImageBitmap(holder.bitmapImage);
				}
				else {
					holder.viewImage.setImageBitmap(null);
				}
			}
			else {
				String imageUrl = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.image_url.name()));
				if (!TextUtils.isEmpty(imageUrl)) {
					onMissingImage(holder.viewImage, id);
				}
				else {
					holder.viewImage.setVisibility(View.GONE);
				}
			}
			
			holder.viewTitle.setText(cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.name.getName())));
			holder.viewTitle.setTextColor(_listNameTextColor[position % _listNameTextColor.length]);
			holder.viewArtist.setText(cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.artist.getName())));
			holder.viewArtist.setTextColor(_listNameTextColor[position % _listNameTextColor.length]);
			
			String originalType = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.original_type.getName()));
			int price = cursor.getInt(cursor.getColumnIndex(MusicData.AlbumField.price.getName()));
			// Stays empty when the date is past the cutoff, so the info line then ends with "/ ".
			String pubdate = "";
			long releaseDateTime = cursor.getLong(cursor.getColumnIndex(MusicData.AlbumField.release_date.getName()));
			if (releaseDateTime < 4102358400000L) {
				Date releaseDate = new Date(releaseDateTime);
				pubdate = formatReleaseDate(releaseDate);
			}
			// With type "CD", price 3000 and no date this gives "[CD] ¥3000(税抜) / ".
			holder.viewInfo.setText(String.format("[%s] ¥%d(税抜) / %s", originalType, price, pubdate));
			holder.viewInfo.setTextColor(_listNameTextColor[position % _listNameTextColor.length]);
			
			String category = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.category.getName()));
			if (TextUtils.isEmpty(category)) {
				holder.viewCategory.setVisibility(View.INVISIBLE);
				holder.viewCategory.setText("カテゴリ");
			}
			else {
				holder.viewCategory.setVisibility(View.VISIBLE);
				holder.viewCategory.setText(category);
			}
			
			String online = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.online.getName()));
			holder.viewOnline.setVisibility(online != null && online.equals("1") ? View.VISIBLE : View.GONE);
			
			String trial = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.trial.getName()));
			holder.viewTrial.setVisibility(trial != null && trial.equals("1") ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Cancels every tracked download with interruption allowed and empties the map, so no task
	 * later touches a view of this adapter.
	 */
	public void dispose() {
		for (ImageDownloadTask task : _imageDownloadTasks.values()) {
			task.cancel(true);
		}
		_imageDownloadTasks.clear();
	}
	
	@Override
	public final Object getItem(int position) {
		// Returns the adapter's own cursor moved to the row, not a copy; any later move of that
		// cursor changes what the caller reads.
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		return cursor;
	}

	/**
	 * Linear scan from the first row; returns the index of the first row whose id matches, or -1
	 * when the cursor is empty or no row matches. With ids 7, 9, 12, searching 9 returns 1. The
	 * cursor is left on the match or past the end.
	 */
	public final int searchPosition(long id) {
		Cursor cursor = getCursor();
		int columIndex = cursor.getColumnIndex(MusicData.AlbumField._id.getName());
		int position = 0;
		if (!cursor.moveToFirst()) {
			return -1;
		}
		while (cursor.getLong(columIndex) != id) {
			position++;
			if (!cursor.moveToNext()) {
				position = -1;
				break;
			}
		}
		return position;
	}
	
	protected void onMissingImage(ImageView imageView, long id) {
		// A download for the same album is cancelled without interruption; because onPostExecute
		// checks isCancelled, its result is never drawn.
		if (_imageDownloadTasks.containsKey(id)) {
			_imageDownloadTasks.get(id).cancel(false);
			_imageDownloadTasks.remove(id);
		}

		ImageDownloadTask task = new ImageDownloadTask(_musicData, id, imageView, getDefaultLoadingDrawable());
		_imageDownloadTasks.put(id, task);
		task.execute((Void) null);
	}

	
	/**
	 * Static, so a task keeps no reference to the adapter, only to the data layer, the target view
	 * and the loading drawable.
	 */
	private static class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {
		private MusicData mMusicData;
		private long mAlbumId;
		private ImageView mImageView;
		private Drawable mLoadingDrawable;
		
		ImageDownloadTask(MusicData musicData, long id, ImageView view, Drawable loadingDrawable) {
			mMusicData = musicData;
			mAlbumId = id;
			mImageView = view;
			mLoadingDrawable = loadingDrawable;
		}

		@Override
		protected void onPreExecute() {
			// Shows the loading drawable on the UI thread before the background work begins,
			// unless already cancelled.
			if (!isCancelled()) {
				if (mLoadingDrawable != null) {
					mImageView.setImageDrawable(mLoadingDrawable);
				}
			}
		}
		
		@Override
		protected byte[] doInBackground(Void... arg0) {
			if (isCancelled()) {
				return null;
			}
			else {
				Cursor cursor = null;
				try {
					cursor = mMusicData.selectAlbums(mAlbumId, 255, null);
					
					// データがある
					if (cursor.moveToFirst()) {
						if (isCancelled()) {
							return null;
						}
						else {
							HttpClient client = new HttpClient();
							ContentValues values = new ContentValues();
							// The _id value identifies the row that updateAlbum writes the image
							// blob into.
							values.put(MusicData.AlbumField._id.getName(), mAlbumId);
							
							String imageUrl = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.image_url.getName()));
							if (!TextUtils.isEmpty(imageUrl)) {
								// A network failure throws HttpNetworkException, which the catch
								// below turns into a null result.
								byte[] binary = client.getBinary(imageUrl);
								values.put(MusicData.AlbumField.image.getName(), binary);
								
								if (!isCancelled()) {
									mMusicData.updateAlbum(values, true);
									return binary;
								}
								else {
									return null;
								}
							}
						}
					}
					// データがない場合の処理
					else {
						return null;
					}
				}
				catch (HttpNetworkException e) {
					return null;
				}
				finally {
					// Closes the cursor on every path, including early returns and the network
					// exception.
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			
			// Reached when the row exists but its image URL is empty.
			return null;
		}
		
		@Override
		protected void onPostExecute(byte[] binary) {
			if (!isCancelled()) {
				// A recycled view may show another album by now, so the bytes are drawn only if
				// its tag still equals this task's album id.
				if (binary != null && mImageView.getTag().toString().equals(Long.toString(mAlbumId))) {
					Bitmap bmp = BitmapFactory.decodeByteArray(binary, 0, binary.length);
					mImageView.setImageBitmap(bmp);
				}
			}
		}
	}
	
	
	protected Drawable getDefaultLoadingDrawable() {
		// Shown by ImageDownloadTask while the cover downloads.
		return _fragment.getActivity().getResources().getDrawable(R.drawable.default_rss_loading);
	}
	
	
	// カスタム表示用
	private int _detailNameTextColor;

	
	private ConfigurationManager.CustomListStyle searchCustomListRow(String name) {
		return null;
	}
	
	protected int getDetailNameTextColor() {
		return _detailNameTextColor;
	}
	
	/**
	 * Protected so a subclass can change how release dates appear in both layouts.
	 */
	protected String formatReleaseDate(Date date) {
		return FORMAT_RELEASE_DATE.format(date);
	}
	
	/**
	 * Returns true when it has fully bound the view: always for the custom image and label ids,
	 * and for the album name only when a style matched. Otherwise it returns false after resetting
	 * the name row's background.
	 */
	public boolean bindFieldView(View view, Cursor cursor, int columnIndex) {
		switch (view.getId()) {
			case R.id.custom_list_image:
				{
					ConfigurationManager.CustomListStyle style = searchCustomListRow(cursor.getString(columnIndex));
					if (style != null && style.getImage() != null) {
						view.setVisibility(View.VISIBLE);
						((ImageView)view).setImageDrawable(ConfigurationManager.getInstance(mContext).loadDrawable(style.getImage()));
					}
					else {
						view.setVisibility(View.GONE);
					}
				}
				return true;
			case R.id.custom_list_label:
				{
					ConfigurationManager.CustomListStyle style = searchCustomListRow(cursor.getString(columnIndex));
					if (style != null) {
						view.setVisibility(View.VISIBLE);
						((TextView)view).setTextColor(getDetailNameTextColor());
						((TextView)view).setText(style.getLabel());
					}
					else {
						view.setVisibility(View.GONE);
					}
				}
				return true;
			case R.id.music_album_name:
				{
					((TextView)view).setTextColor(getDetailNameTextColor());
					
					ConfigurationManager.CustomListStyle style = searchCustomListRow(cursor.getString(columnIndex));
					if (style != null) {
						((TextView)view).setText(cursor.getString(columnIndex).replaceAll(Pattern.quote(style.getKeyword()), ""));
						
						if (style.getBackgroundColor() != 0) {
							((ViewGroup)view.getParent().getParent()).setBackgroundColor(style.getBackgroundColor());
						}
						else {
							((ViewGroup)view.getParent().getParent()).setBackgroundColor(Color.TRANSPARENT);
						}
						return true;
					}
					else {
						((ViewGroup)view.getParent().getParent()).setBackgroundColor(Color.TRANSPARENT);
					}
				}
				break;
		}
		
		return false;
	}
	
	
	/**
	 * Holds the child views of both layouts for one item. bitmapImage is the cover this holder
	 * decoded from a stored blob; downloaded covers are not kept here.
	 */
	private class ViewHolder {
		ViewGroup defaultLayout;
		ViewGroup largeLayout;
		
		TextView viewTitle;
		TextView viewArtist;
		ImageView viewImage;
		TextView viewInfo;
		TextView viewCategory;
		ImageView viewOnline;
		ImageView viewTrial;
		
		TextView viewTitleLarge;
		TextView viewArtistLarge;
		ImageView viewImageLarge;
		TextView viewDescriptionLarge;
		TextView viewCategoryLarge;
		ImageView viewOnlineLarge;
		ImageView viewTrialLarge;
		TextView viewReleaseDateLarge;
		TextView viewCodeLarge;
		TextView viewPriceLarge;
		
        Bitmap bitmapImage;
	}
	
	protected void showBuyDialog(Context context, long albumId, String albumName) {
		// The tracker event is recorded before the dialog opens, keyed by album name.
		Tracker.getSession().trackMusicEvent(Tracker.MusicType.Album, Tracker.MusicEvent.Buy, albumName);
		AvexDiscographyStoreDialog.showAlbumBuyDialog(context, albumId, albumName);
	}
	
	protected void showDownloadDialog(Context context, long albumId, String albumName) {
		Tracker.getSession().trackMusicEvent(Tracker.MusicType.Album, Tracker.MusicEvent.Download, albumName);
		AvexDiscographyStoreDialog.showAlbumDownloadDialog(context, albumId, albumName);
	}

	
	
	/**
	 * Builds a fresh cursor with artist id -1 and no search text; it is returned for the caller to
	 * install and is not swapped in here.
	 */
	public Cursor newCursor(int random, int max, int start) {
		return AvexMusicData.getInstance(mContext).selectAlbums(-1L, random, null, max, start);
	}
	
	public Cursor newCursorWithFeedUrl(String feedUrl, int random, int max, int start) {
		return AvexMusicData.getInstance(mContext).selectAlbumsWithFeedUrl(feedUrl, -1L, random, null, max, start);
	}
	

	/**
	 * Called by the music-data singleton when album data changes: the current cursor is requeried
	 * in place and the list is told to redraw.
	 */
	private final DataSetObserver _dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			getCursor().requery();
			notifyDataSetChanged();
		}
	};
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Each list registration also registers this adapter's single observer with the music-data
		// singleton; unregisterDataSetObserver removes it again in the same pairing.
		super.registerDataSetObserver(observer);
		AvexMusicData.getInstance(mContext).registerAlbumDataSetObserver(_dataSetObserver);
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		AvexMusicData.getInstance(mContext).unregisterAlbumDataSetObserver(_dataSetObserver);
	}		
}
