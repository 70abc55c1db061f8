/*
 * Shows one album's details from a MusicData row. onCreateView calls init to find and theme the
 * views from configuration keys in the arguments bundle. reloadData then queries the album, and
 * bindValue copies each recognized column into its view. Every query goes through the MusicData
 * that newFragment sets, so it must be present before the view is created. When the row has no
 * stored image but has an image URL, onMissingImage starts an ImageDownloadTask that fetches the
 * bytes in the background, saves them back into the album row and shows them; onDestroy cancels
 * that task.
 */
package com.ixvabex.android.reagepro.music.contents.discography;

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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.widget.WrapContentListView;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.contents.store.BuyDialog;
import com.ixvabex.android.reagepro.music.data.music.MusicData;
import com.ixvabex.android.reagepro.music.data.music.MusicTracksAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableBabelView;
import com.ixvabex.android.reagepro.music.widget.CustomizableWrapContentListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.garvebex.SPA000414.R;

public class DiscographyDetailFragment extends CustomizableFragment {

	/**
	 * Argument keys under which newFragment stores the album id, an optional replacement title and
	 * an optional label; onCreateView reads them back.
	 */
	protected static final String ARG_ALBUM_ID = "_album_id";
	protected static final String ARG_TITLE_OVERRIDE = "_title_override";
	protected static final String ARG_CUSTOM_LABEL = "_custom_label";
	/**
	 * Shared by every instance; formatReleaseDate uses it to print a zero-padded year, month and
	 * day separated by slashes, in the default time zone.
	 */
	private static final SimpleDateFormat _sdfReleaseDate = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);

	/**
	 * Writes the three album keys into the caller's bundle, which also carries the configuration
	 * values init reads, and attaches it as the fragment's arguments. The MusicData is kept in a
	 * field, not in the bundle.
	 */
	public static DiscographyDetailFragment newFragment(long albumId, String titleOverride, String customLabel, MusicData musicData, Bundle arguments) {
		final DiscographyDetailFragment fragment = new DiscographyDetailFragment();
		fragment.setMusicData(musicData);
		arguments.putLong(ARG_ALBUM_ID, albumId);
		arguments.putString(ARG_TITLE_OVERRIDE, titleOverride);
		arguments.putString(ARG_CUSTOM_LABEL, customLabel);
		fragment.setArguments(arguments);
		return fragment;
	}
	
	private MusicData _musicData;
	private long _albumId;
	private String _titleOverride;
	private String _customLabel;
	private CustomizableWrapContentListView _viewTracks;
	private TextView _viewName;
	private TextView _viewCustomLabel;
	private TextView _viewArtist;
	private ImageView _viewImage;
	/**
	 * Bitmap decoded from the stored blob, kept so the next bind can recycle it before replacing
	 * it.
	 */
	private Bitmap _bitmapImage;
	private TextView _viewReleaseDate;
	private TextView _viewType;
	private TextView _viewDescription;
	private TextView _viewPrice;
	private TextView _viewCode;
	private TextView _viewTrackNum;
	private TextView _viewTrackNumUnit;
	private ImageButton _buttonBuy;
	private ImageButton _buttonDl;
	/**
	 * Pending image download, if any; replaced by onMissingImage and cancelled by onDestroy.
	 */
	private ImageDownloadTask _imageDownloadTask;
	
	protected void setMusicData(MusicData musicData) {
		_musicData = musicData;
	}
	
	protected MusicData getMusicData() {
		return _musicData;
	}
	
	/**
	 * Used by ImageDownloadTask so the background query reads the current _albumId field.
	 */
	protected Cursor queryAlbum() {
		return queryAlbum(_albumId);
	}
	
	/**
	 * The returned cursor must be closed by the caller, as reloadData and the download task do in
	 * their finally blocks.
	 */
	private Cursor queryAlbum(long id) {
		return getMusicData().selectAlbums(id, 255, null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Bundle bundle = getArguments();
		final View view = inflater.inflate(R.layout.contents_avex_discography_album_pager_item, null, false);
		// init runs first because it assigns _viewCustomLabel and the other view fields that the
		// label handling and reloadData use below.
		init(view, bundle);
		
		_albumId = bundle.getLong(ARG_ALBUM_ID);
		_titleOverride = bundle.getString(ARG_TITLE_OVERRIDE);
		_customLabel = bundle.getString(ARG_CUSTOM_LABEL);
		// An empty or missing label hides the view entirely instead of leaving a blank line.
		if (!TextUtils.isEmpty(_customLabel)) {
			_viewCustomLabel.setText(_customLabel);
			_viewCustomLabel.setVisibility(View.VISIBLE);
		} else {
			_viewCustomLabel.setVisibility(View.GONE);
		}
		// Needs _albumId, so it runs only after the arguments are read.
		reloadData();
		
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Cancelling with interruption stops a download still in flight. A cancelled AsyncTask
		// does not run onPostExecute, so no image is set after the fragment is gone.
		if (_imageDownloadTask != null) {
			_imageDownloadTask.cancel(true);
		}
	}
	
	/**
	 * Finds each view and applies colors, drawables and texts from ConfigurationManager keyed
	 * against the bundle. Views guarded by null checks may be absent from the layout; the others
	 * are expected to exist.
	 */
	protected void init(View view, Bundle bundle) {
		final ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());
		// Most per-view color keys fall back to this text_color value, which itself falls back to
		// black when the key is absent.
		final int defaultTextColor = configurationManager.getColor(bundle, "text_color", Color.BLACK);
		
		_viewName = (TextView)view.findViewById(R.id.music_album_name);
		_viewName.setTextColor(configurationManager.getColor(bundle, "album_detail_name_text_color", defaultTextColor));
		_viewCustomLabel = (TextView)view.findViewById(R.id.custom_label);
		_viewCustomLabel.setTextColor(configurationManager.getColor(bundle, "album_detail_name_text_color", defaultTextColor));
		_viewArtist = (TextView)view.findViewById(R.id.music_album_artist);
		_viewArtist.setTextColor(configurationManager.getColor(bundle, "album_detail_artist_text_color", defaultTextColor));
		_viewImage = (ImageView)view.findViewById(R.id.music_album_image);
		_viewReleaseDate = (TextView)view.findViewById(R.id.music_album_release_date);
		_viewReleaseDate.setTextColor(configurationManager.getColor(bundle, "album_detail_release_date_text_color", defaultTextColor));
		_viewDescription = (TextView)view.findViewById(R.id.music_album_description);
		_viewDescription.setTextColor(configurationManager.getColor(bundle, "album_detail_description_text_color", defaultTextColor));
		
		// The type view is optional and must be a TextView; it takes its color from the price
		// color key.
		final View tmpView = view.findViewById(R.id.music_album_type);
		if (tmpView != null && (tmpView instanceof TextView)) {
			_viewType = (TextView)tmpView;
			_viewType.setTextColor(configurationManager.getColor(bundle, "album_detail_price_text_color", defaultTextColor));
		}
		
		_viewPrice = (TextView)view.findViewById(R.id.music_album_price);
		_viewPrice.setTextColor(configurationManager.getColor(bundle, "album_detail_price_text_color", defaultTextColor));
		_viewCode = (TextView)view.findViewById(R.id.music_album_code);
		_viewCode.setTextColor(configurationManager.getColor(bundle, "album_detail_code_text_color", defaultTextColor));
		_viewTrackNum = (TextView)view.findViewById(R.id.music_album_track_num);
		_viewTrackNum.setTextColor(configurationManager.getColor(bundle, "album_detail_track_num_text_color", defaultTextColor));
		_viewTrackNumUnit = (TextView)view.findViewById(R.id.music_album_track_num_unit);
		if (_viewTrackNumUnit != null) {
			_viewTrackNumUnit.setTextColor(configurationManager.getColor(bundle, "album_detail_track_num_text_color", defaultTextColor));
		}
		
		// Row clicks are forwarded to onTrackItemClick, which is empty here and can be overridden.
		_viewTracks = (CustomizableWrapContentListView)view.findViewById(R.id.music_album_tracks);
		if (_viewTracks != null) {
			_viewTracks.setConfiguration(bundle);
			_viewTracks.setOnItemClickListener(new WrapContentListView.OnItemClickListener() {
				@Override
				public void onItemClick(ViewGroup parent, View view, int position) {
					onTrackItemClick(_viewTracks, view, position);
				}
			});
		}
		
		View btnBuy = view.findViewById(R.id.music_album_buy_button);
		if (btnBuy != null) {
			_buttonBuy = (ImageButton)btnBuy;
			// The drawable is requested for the pressed state, so the button can show a different
			// image while touched.
			final Drawable imageButtonBuy = configurationManager.getStateListDrawable(bundle, "album_buy_button", new int[]{android.R.attr.state_pressed});
			_buttonBuy.setImageDrawable(imageButtonBuy);
		}
		
		View btnDl = view.findViewById(R.id.music_album_dl_button);
		if (btnDl != null) {
			_buttonDl = (ImageButton)btnDl;
			
			if (_buttonDl != null) {
				final Drawable imageButtonDl = configurationManager.getStateListDrawable(bundle, "album_download_button", new int[]{android.R.attr.state_pressed});
				_buttonDl.setImageDrawable(imageButtonDl);
			}
		}
		
		// Tracks List
		final CustomizableBabelView tracksframe = (CustomizableBabelView)view.findViewById(R.id.discography_tracks_frame);
		tracksframe.setConfiguration(getArguments());
		
		final TextView tracks = (TextView)view.findViewById(R.id.discography_tracks);
		tracks.setBackgroundDrawable(configurationManager.getDrawable(bundle, "contents_discography_tracks_background"));
		tracks.setText(configurationManager.getString(bundle, "contents_discography_tracks_text", "Tracks"));
		tracks.setTextColor(configurationManager.getColor(bundle, "contents_discography_tracks_text_color", Color.BLACK));
		
		// About
		final CustomizableBabelView descriptionframe = (CustomizableBabelView)view.findViewById(R.id.discography_description_frame);
		descriptionframe.setConfiguration(getArguments());
		final TextView description = (TextView)view.findViewById(R.id.discography_description);
		description.setBackgroundDrawable(configurationManager.getDrawable(bundle, "contents_discography_description_background"));
		description.setTextColor(configurationManager.getColor(bundle, "contents_discography_description_text_color", Color.BLACK));
		description.setText(configurationManager.getString(bundle, "contents_discography_description_text", "About"));
		view.findViewById(R.id.discography_header).setBackgroundDrawable(configurationManager.getDrawable(bundle, "contents_discography_header_background"));
		view.findViewById(R.id.music_album_description).setBackgroundDrawable(configurationManager.getDrawable(bundle, "contents_discography_description_content_background"));
	}
	
	/**
	 * Empty by default; an override receives the track list, the clicked row view and its
	 * position.
	 */
	protected void onTrackItemClick(CustomizableWrapContentListView parent, View view, int position) {
		
	}
	
	/**
	 * Only the first row is bound. If the album id matches nothing, the views keep their layout
	 * defaults. The cursor is closed even if binding throws.
	 */
	protected void reloadData() {
		Cursor cursor = null;
		
		try {
			cursor = queryAlbum(_albumId);
			if (cursor.moveToFirst()) {
				bindValue(cursor);
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Walks the row column by column and fills the view that matches each column name. A null view
	 * skips its column, and columns with no matching view are ignored. The buy and download
	 * branches look up the name column by index, so they do not depend on column order.
	 */
	private void bindValue(Cursor cursor) {
		MusicTracksAdapter trackAdapter;
		
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			final String columnName = cursor.getColumnName(i);
			
			if (_viewTracks != null && columnName.equals(MusicData.AlbumField._id.getName())) {
				// The adapter is built when the _id column is seen; it receives _albumId and a
				// null store, not this cursor.
				trackAdapter = createMusicTracksAdapter(DiscographyDetailFragment.this, _albumId, null);
				_viewTracks.setAdapter(trackAdapter);
				trackAdapter.notifyDataSetChanged();
			}
			else if (_viewName != null && columnName.equals(MusicData.AlbumField.name.getName())) {
				// A non-empty title override from the arguments replaces the stored album name.
				if (TextUtils.isEmpty(_titleOverride)) {
					_viewName.setText(cursor.getString(i));
				}
				else {
					_viewName.setText(_titleOverride);
				}
			}
			else if (_viewArtist != null && columnName.equals(MusicData.AlbumField.artist.getName())) {
				_viewArtist.setText(cursor.getString(i));
			}
			else if (_viewImage != null && columnName.equals(MusicData.AlbumField.image.getName())) {
				_viewImage.setTag(Long.toString(_albumId));
				
				// Recycle the previous bitmap before decoding a new one, so repeated reloads do
				// not keep old pixel buffers alive.
				if (_bitmapImage != null) {
					_bitmapImage.recycle();
					_bitmapImage = null;
				}
				
				// A stored blob is decoded directly. If the image column is null, a non-empty
				// image URL starts a download; with no URL the image view is hidden.
				if (!cursor.isNull(i)) {
					final byte[] thumbnail = cursor.getBlob(i);
					
					if (thumbnail != null) {
						_bitmapImage = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
						_viewImage.setImageBitmap(_bitmapImage);
					}
					else {
						_viewImage.setImageBitmap(null);
					}
				}
				else {
					final String imageUrl = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.image_url.name()));
					if (!TextUtils.isEmpty(imageUrl)) {
						onMissingImage(_viewImage, _albumId);
					}
					else {
						_viewImage.setVisibility(View.GONE);
					}
				}
			}
			else if (_viewReleaseDate != null && columnName.equals(MusicData.AlbumField.release_date.getName())) {
				final long val = cursor.getLong(i);
				// Release dates at or above this millisecond threshold are hidden instead of
				// formatted.
				if (val >= 4102358400000L) {
					_viewReleaseDate.setText("");
					_viewReleaseDate.setVisibility(View.GONE);
				}
				else {
					final Date pubdate = new Date(val);
					_viewReleaseDate.setText(formatReleaseDate(pubdate));
					_viewReleaseDate.setVisibility(View.VISIBLE);
				}
			}
			else if (_viewDescription != null && columnName.equals(MusicData.AlbumField.description.getName())) {
				_viewDescription.setText(cursor.getString(i));
			}
			else if (_viewPrice != null && columnName.equals(MusicData.AlbumField.price.getName())) {
				// A price of -1 clears the text. Any other value is formatted with grouping and a
				// minimum width of three, so 1500 becomes "¥1,500" and 12 becomes "¥ 12" in a
				// locale that groups with commas.
				if (cursor.getInt(i) != -1) {
					_viewPrice.setText("¥" + String.format("%1$,3d", cursor.getInt(i)));
				}
				else {
					_viewPrice.setText("");
				}
			}
			else if (_viewCode != null && columnName.equals(MusicData.AlbumField.code.getName())) {
				_viewCode.setText(cursor.getString(i));
			}
			else if (_buttonBuy != null && columnName.equals(MusicData.AlbumField.store_num.getName())) {
				// The buy button appears only when store_num is positive. The album name is read
				// once here and captured by the click listener.
				if (cursor.getInt(i) > 0) {
					final String albumName = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.name.getName()));
					_buttonBuy.setVisibility(View.VISIBLE);
					_buttonBuy.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showBuyDialog(getActivity(), _albumId, albumName);
						}
					});
				}
				else {
					_buttonBuy.setVisibility(View.GONE);
				}
			}
			else if (_buttonDl != null && columnName.equals(MusicData.AlbumField.download_store_num.getName())) {
				// Same rule as the buy button, driven by download_store_num.
				if (cursor.getInt(i) > 0) {
					final String albumName = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.name.getName()));
					_buttonDl.setVisibility(View.VISIBLE);
					_buttonDl.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showDownloadDialog(getActivity(), _albumId, albumName);
						}
					});
				}
				else {
					_buttonDl.setVisibility(View.GONE);
				}
			}
			else if (_viewTrackNum != null && columnName.equals(MusicData.AlbumField.track_num.getName())) {
				_viewTrackNum.setText(cursor.getString(i));
			}
			else if (_viewType != null && columnName.equals(MusicData.AlbumField.original_type.getName())) {
				// Wraps the type text in 【 】 brackets, so "Single" becomes "【Single】".
				_viewType.setText(String.format("【%s】", cursor.getString(i)));
			}
		}
	}
	
	/**
	 * Override point for the track list adapter; the default uses the pager track item layout.
	 */
	protected MusicTracksAdapter createMusicTracksAdapter(Fragment fragment, long albumId, String store) {
		return new MusicTracksAdapter(fragment, R.layout.contents_discography_album_pager_track_item, albumId, store);
	}
	
	/**
	 * Subclasses can override this to change the date shown for release_date.
	 */
	protected String formatReleaseDate(Date date) {
		return _sdfReleaseDate.format(date);
	}
	
	protected void showBuyDialog(Context context, long albumId, String name) {
		BuyDialog.ShowByAlbum(context, albumId, name);
	}
	
	protected void showDownloadDialog(Context context, long albumId, String name) {
		BuyDialog.ShowByAlbum(context, albumId, name);
	}
	
	/**
	 * Cancels any earlier download so that only the latest task's result reaches the view, then
	 * starts a new one. The task reads _albumId and _viewImage from the fragment, not these
	 * parameters.
	 */
	protected void onMissingImage(ImageView imageView, long albumId) {
		if (_imageDownloadTask != null) {
			_imageDownloadTask.cancel(true);
		}
		_imageDownloadTask = new ImageDownloadTask();
		_imageDownloadTask.execute((Void)null);
	}
	
	protected Drawable getDefaultLoadingDrawable() {
		return getActivity().getResources().getDrawable(R.drawable.default_rss_loading);
	}
	
	private class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {

		/**
		 * Runs on the UI thread before the download and shows the loading drawable in the image
		 * view.
		 */
		@Override
		protected void onPreExecute() {
			if (getDefaultLoadingDrawable() != null) {
				_viewImage.setImageDrawable(getDefaultLoadingDrawable());
			}
		}
		
		/**
		 * Runs off the UI thread. It re-reads the album, fetches the bytes at the image URL and
		 * writes them into the album row's image column, so the next bindValue decodes the stored
		 * blob instead of downloading again. Returns null when the row or URL is missing or the
		 * network fails.
		 */
		@Override
		protected byte[] doInBackground(Void... params) {
			Cursor cursor = null;
			
			try {
				cursor = queryAlbum();
				if (cursor.moveToFirst()) {
					final HttpClient httpClient = new HttpClient();
					final ContentValues values = new ContentValues();
					// The _id value tells updateAlbum which album row to change.
					values.put(MusicData.AlbumField._id.getName(), _albumId);

					final String imageUrl = cursor.getString(cursor.getColumnIndex(MusicData.AlbumField.image_url.getName()));
					
					if (!TextUtils.isEmpty(imageUrl)) {
						byte[] ret = httpClient.getBinary(imageUrl);
						values.put(MusicData.AlbumField.image.getName(), ret);
						// The row is updated before returning, so the stored image survives even
						// if the fragment is destroyed before onPostExecute.
						_musicData.updateAlbum(values);
						return ret;
					}
					else {
						return null;
					}
				}
				else {
					return null;
				}
			}
			catch (HttpNetworkException e) {
				// network failure: leave the loading image in place
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
			return null;
		}
		
		/**
		 * Back on the UI thread, decodes and shows the downloaded bytes; a null result leaves the
		 * loading drawable in place.
		 */
		@Override
		protected void onPostExecute(byte[] result) {
			if (result != null) {
				final Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
				_viewImage.setImageBitmap(bitmap);
			}
		}
	}
}
