/*
 * Binds rows of a discography-group cursor into list items that each hold two parallel sets of
 * views, a regular row and a new-release row, and makes only one of them visible per bind. newView
 * inflates the layout, caches its views in a ViewHolder, applies configured colors and hides the
 * custom-list parts. bindView then walks every cursor column and fills whichever views match that
 * column's name. Thumbnails come from the cursor blob when present; otherwise ImageDownloadTask
 * fetches the group's image URL in the background and shows the result only if the view still
 * shows that group. Registering an observer also subscribes to album data changes, which requery
 * the cursor and refresh the list.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.garvebex.SPA000414.R;

public class AvexMusicProductGroupAdapter extends CursorAdapter {
	/**
	 * Window passed with the release timestamp to Util.isTimeInDays in bindView; it decides
	 * whether the new mark is shown.
	 */
	private static final int NEW_DAYS = 6;

	/**
	 * One shared instance that formats as four-digit year, month and day joined by dots.
	 * SimpleDateFormat is not thread-safe, so formatting must stay on the thread that binds views.
	 */
	private static final SimpleDateFormat FORMAT_RELEASE_DATE =
		new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

	private Fragment _fragment;
	private AvexMusicData _avexMusicData;
	private int _layout;
	/**
	 * Read only in bindView, and only together with is_newrelease; the feed-URL constructor always
	 * passes 0, so those lists never switch to the new-release layout.
	 */
	private int _listType = 0; // 255: new releases use the new-release layout
	/**
	 * Overwritten from ConfigurationManager on every newView call; bindView reads textBgColor from
	 * it to restore the default background when a row has no custom-list image.
	 */
	private ConfigData _configData = new ConfigData();
	/**
	 * Maps a group name to the first custom list whose keyword it contains. Names with no match
	 * are not stored, so they are scanned again on every bind.
	 */
	private Map<String, ConfigurationManager.CustomListStyle> mCustomListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();
	private Context mContext;
	/**
	 * Parsed once during setup from the fragment's arguments; searchCustomListRow scans it in
	 * array order.
	 */
	private ConfigurationManager.CustomListStyle[] mCustomLists;

	/**
	 * Subscribed to the shared music data in registerDataSetObserver; on an album change it
	 * requeries the current cursor and then tells the list to rebind.
	 */
	private final DataSetObserver _dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			getCursor().requery();
			notifyDataSetChanged();
		}
	};

	/**
	 * Keyed by group_cd, so a new request for the same group cancels the earlier task. An entry is
	 * only removed when a newer task for that group replaces it.
	 */
	private final HashMap<String, ImageDownloadTask> _imageDownloadTasks =
		new HashMap<String, ImageDownloadTask>();

	/**
	 * Queries every discography group up front. Flags 0 means CursorAdapter neither auto-requeries
	 * nor registers its own content observer; refreshes come through _dataSetObserver instead.
	 */
	public AvexMusicProductGroupAdapter(Fragment fragment, int layout,
		AvexMusicData avexMusicData, int limit,int listType) {
		super(fragment.getActivity(),
			avexMusicData.selectDiscographyGroup(), 0);
		setupProductGroupAdapter(fragment, layout, avexMusicData, limit,listType);
	}

	/**
	 * Same as the other constructor, but only groups for the given feed URLs are selected, and the
	 * list type is fixed at 0.
	 */
	public AvexMusicProductGroupAdapter(Fragment fragment, int layout,
		AvexMusicData avexMusicData, int limit,String[] feedUrls) {
		super(fragment.getActivity(),
			avexMusicData.selectDiscographyGroup(feedUrls), 0);
		setupProductGroupAdapter(fragment, layout, avexMusicData, limit,0);
	}

	private void setupProductGroupAdapter(Fragment fragment, int layout,
		AvexMusicData avexMusicData, int limit,int listType) {
		// The application context is kept for singleton lookups and resources after setup.
		// getDefaultLoadingDrawable still goes through the fragment's activity, so the fragment
		// must be attached when views are bound.
		mContext = fragment.getActivity().getApplicationContext();
		_fragment = fragment;
		_avexMusicData = avexMusicData;
		_layout = layout;
		mCustomLists = ConfigurationManager.parseCustomLists(fragment.getActivity(), fragment.getArguments());
		_listType = listType;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);

		// attachToRoot is false because the list view attaches the row itself.
		View view = inflater.inflate(_layout, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.viewImage = (ImageView) view.findViewById(R.id.music_album_image);
		holder.newViewImage =  (ImageView) view.findViewById(R.id.music_new_album_image);

		holder.viewType = (TextView) view.findViewById(R.id.music_album_type);
		holder.newViewType  = (TextView) view.findViewById(R.id.music_new_album_type);

		holder.viewAlbumGroup = (TextView) view.findViewById(R.id.music_album_group);
		holder.newViewAlbumGroup = (TextView) view.findViewById(R.id.music_new_album_group);

		holder.viewNewMark = (TextView) view.findViewById(R.id.music_new_mark);
		holder.newViewNewMark = (TextView) view.findViewById(R.id.music_new_new_mark);

		// Placeholder text that bindView overwrites when it reaches the group_name column.
		holder.viewAlbumGroup.setText("viewAlbumGroup");
		holder.newViewAlbumGroup.setText("newViewAlbumGroup");

		holder.viewReleaseDate = (TextView) view.findViewById(R.id.music_album_release_date);
		holder.newViewReleaseDate = (TextView) view.findViewById(R.id.music_new_album_release_date);

		holder.viewItemRegular = view.findViewById(R.id.music_album_list_element_regular);
		holder.viewItemNewRelease = view.findViewById(R.id.music_album_list_element_new);

		holder.customListImage = (ImageView) view.findViewById(R.id.custom_list_image);
		holder.customListLable = (TextView) view.findViewById(R.id.custom_list_label);

		holder.newCustomListImage = (ImageView) view.findViewById(R.id.custom_list_image_new);
		holder.newCustomListLable = (TextView) view.findViewById(R.id.custom_list_label_new);

		holder.customListContainer = (View) view.findViewById(R.id.custom_list_container);
		holder.customListContainerNew = (View) view.findViewById(R.id.custom_list_container_new);

		holder.dividerLine = (ImageView) view.findViewById(R.id.divider_Line);
		holder.newDividerLine = (ImageView) view.findViewById(R.id.divider_Line_new);


		// コンフィグデータリストの取得
        ConfigurationManager config = ConfigurationManager.getInstance( _fragment.getActivity() );

        // Colors are read again for every inflated row; missing keys fall back to black text on a
        // white background.
        _configData.mainTextColor = config.getColor( "default_contents_main_text_color", Color.BLACK );
        _configData.subTextColor = config.getColor( "default_contents_sub_text_color", Color.BLACK );
        _configData.baseBgColor = config.getColor( "default_contents_base_background_color", Color.WHITE );
        _configData.textBgColor = config.getColor( "default_contents_text_background_color", Color.WHITE );

		if ( holder.viewType != null ) {
			holder.viewType.setTextColor(_configData.mainTextColor);
		}
		if ( holder.viewType != null ) {
			holder.newViewType.setTextColor(_configData.mainTextColor);
		}
		if ( holder.viewAlbumGroup != null ) {
			holder.viewAlbumGroup.setTextColor( _configData.subTextColor );
		}
		if ( holder.newViewAlbumGroup != null ) {
			holder.newViewAlbumGroup.setTextColor( _configData.subTextColor );
		}
		if ( holder.viewReleaseDate != null ) {
			holder.viewReleaseDate.setTextColor(_configData.mainTextColor);
		}
		if ( holder.newViewReleaseDate != null ) {
			holder.newViewReleaseDate.setTextColor(_configData.mainTextColor);
		}

		//背景色の設定

		if ( holder.viewItemNewRelease != null ) {
			holder.viewItemNewRelease.setBackgroundColor(_configData.textBgColor);
		}

		if ( holder.viewItemRegular != null ) {
			holder.viewItemRegular.setBackgroundColor(_configData.textBgColor);
		}

		if ( holder.customListLable != null ) {
			holder.customListLable.setTextColor(_configData.mainTextColor);
		}

		if ( holder.newCustomListLable != null ) {
			holder.newCustomListLable.setTextColor(_configData.mainTextColor);
		}

        // The same Drawable instance goes into both divider ImageViews. The SRC_ATOP filter keeps
        // the rounded shape's alpha and replaces its color with baseBgColor.
        Drawable roundRectBG = _fragment.getActivity().getResources().getDrawable( R.drawable.shape_rounded_square );
        holder.dividerLine.setImageDrawable( roundRectBG );
        Drawable lineBG = holder.dividerLine.getDrawable();
        if ( lineBG != null ) {
            lineBG.setColorFilter( _configData.baseBgColor, PorterDuff.Mode.SRC_ATOP );
        }

        holder.newDividerLine.setImageDrawable(roundRectBG);
        Drawable lineBGNew =holder.dividerLine.getDrawable();
        if ( lineBGNew != null ) {
        	lineBGNew.setColorFilter( _configData.baseBgColor, PorterDuff.Mode.SRC_ATOP );
        }

		holder.customListLable.setTextColor( _configData.mainTextColor );

		// Custom-list parts start hidden; bindView shows them only when the group name matches a
		// configured keyword.
		holder.customListContainer.setVisibility(View.GONE);
		holder.customListImage.setVisibility(View.GONE);
		holder.customListLable.setVisibility(View.GONE);
		holder.dividerLine.setVisibility(View.GONE);

		holder.newCustomListLable.setTextColor( _configData.mainTextColor );

		holder.customListContainerNew.setVisibility(View.GONE);
		holder.newCustomListImage.setVisibility(View.GONE);
		holder.newCustomListLable.setVisibility(View.GONE);
		holder.newDividerLine.setVisibility(View.GONE);

		// The holder is stored as the tag so bindView can reach the views without calling
		// findViewById again.
		view.setTag(holder);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Recycled rows arrive here with whatever the previous bind left. A column that is missing
		// from the cursor leaves its views unchanged.
		ViewHolder holder = (ViewHolder) view.getTag();
		String group_cd;
		// Each column is dispatched by name rather than by fixed index, and the if/else chain
		// handles at most one group of views per column.
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			String columnName = cursor.getColumnName(i);
			if( holder.customListContainerNew != null && holder.customListContainer != null && columnName.equals("is_newrelease") ) {

				// Both conditions are needed for the new layout. For example, is_newrelease 1 with
				// _listType 0 still shows the regular layout.
				if (cursor.getLong(cursor.getColumnIndex("is_newrelease")) == 1 && _listType == 255) {
					view.findViewById(R.id.music_album_list_element_regular)
							.setVisibility(View.GONE);
					view.findViewById(R.id.music_album_list_element_new)
							.setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.music_album_list_element_regular)
							.setVisibility(View.VISIBLE);
					view.findViewById(R.id.music_album_list_element_new)
							.setVisibility(View.GONE);
				}
			} else

			if (holder.viewImage != null && holder.newViewImage != null && columnName.equals("image")) {
				// Tagging the view with group_cd lets ImageDownloadTask drop its result if the
				// recycled view has moved on to another group by the time the download ends.
				group_cd = cursor.getString(cursor.getColumnIndex("group_cd"));
				holder.viewImage.setTag(group_cd);

				// Bitmapキャッシュあれば破棄
				if (holder.bitmapImage != null) {
					// Frees the bitmap decoded for this view's previous row before a new one is
					// assigned below.
					holder.bitmapImage.recycle();
					holder.bitmapImage = null;
				}

				if (!cursor.isNull(i)) {
					holder.newViewImage.setVisibility(View.VISIBLE);
					holder.viewImage.setVisibility(View.VISIBLE);

					// A non-null image column is decoded synchronously on the binding thread. If
					// the blob read is null, the loading drawable is shown instead.
					byte[] thumbnail = cursor.getBlob(i);

					if (thumbnail != null) {
						holder.bitmapImage = BitmapFactory.decodeByteArray(
							thumbnail, 0, thumbnail.length);
						holder.viewImage.setImageBitmap(holder.bitmapImage);
						holder.newViewImage.setImageBitmap(holder.bitmapImage);
					} else {
						holder.viewImage.setImageDrawable(
							getDefaultLoadingDrawable());
						holder.newViewImage.setImageDrawable(
								getDefaultLoadingDrawable());
					}
				} else {
					// With no stored image, the views are cleared first. Then either a download
					// starts (image_url is set) or the views are hidden.
					holder.viewImage.setImageBitmap(null);
					holder.newViewImage.setImageBitmap(null);

					String imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));

					if(!TextUtils.isEmpty(imageUrl)) {
						holder.newViewImage.setVisibility(View.VISIBLE);
						holder.viewImage.setVisibility(View.VISIBLE);

						onMissingImage(holder.viewImage, holder.newViewImage, group_cd);
					}
					else {
						// The no-image drawable is assigned, but both views are then set to GONE,
						// so it only shows if something later makes them visible.
						Drawable noImage = context.getResources().getDrawable(R.drawable.noimage_thumbnail);

						holder.viewImage.setImageDrawable(noImage);
						holder.newViewImage.setImageDrawable(noImage);

						//default image
						holder.viewImage.setVisibility(View.GONE);
						holder.newViewImage.setVisibility(View.GONE);
					}

				}
			} else if (holder.viewReleaseDate != null &&
				columnName.equals("release_date")) {
				// The value is treated as epoch milliseconds by new Date(val). Zero counts as no
				// date and also hides the new mark.
				long val = cursor.getLong(i);
				if ( val == 0 ) {
					holder.viewReleaseDate.setVisibility( View.GONE );
					holder.newViewReleaseDate.setVisibility( View.GONE );
					holder.viewNewMark.setVisibility(View.GONE);
					holder.newViewNewMark.setVisibility(View.GONE);
				} else {
					holder.viewReleaseDate.setVisibility( View.VISIBLE );
					holder.newViewReleaseDate.setVisibility(View.VISIBLE);
					Date pubdate = new Date(val);
					holder.viewReleaseDate.setText(formatReleaseDate(pubdate));
					holder.newViewReleaseDate.setText(formatReleaseDate(pubdate));
					if ( Util.isTimeInDays( val, NEW_DAYS ) ) {
						holder.viewNewMark.setVisibility(View.VISIBLE);
						holder.newViewNewMark.setVisibility(View.VISIBLE);
					} else {
						holder.viewNewMark.setVisibility(View.GONE);
						holder.newViewNewMark.setVisibility(View.GONE);
					}

				}
			} else if (holder.viewType != null &&
				columnName.equals("group_type")) {
				// A null or empty type hides both type labels instead of showing blank text.
				String groupType = cursor.getString(i);
				if ( groupType == null || "".equals( groupType )) {
					holder.viewType.setVisibility( View.GONE );
					holder.newViewType.setVisibility( View.GONE );
				} else {
					holder.viewType.setVisibility( View.VISIBLE );
					holder.newViewType.setVisibility(View.VISIBLE);
					holder.viewType.setText(groupType);
					holder.newViewType.setText(groupType);
				}
			} else if (holder.viewAlbumGroup != null &&
				columnName.equals("group_name")) {
				// 新規リリースが設定したラベルキーワードを除去して
				ConfigurationManager.CustomListStyle customListRow = searchCustomListRow(cursor.getString(i));

				// When a matching custom list has an image, the label image, containers, dividers
				// and the list's background color are shown. A match without an image takes the
				// else branch, like no match at all, but the label text below is still shown.
				if(holder.customListImage != null){
					if(customListRow != null
							&& customListRow.getImage() != null){

						// The cast assumes loadDrawable returns a BitmapDrawable. The bitmap is
						// scaled to the content_lable_image_height dimension, and its resulting
						// width is then written into the layout params so the ImageView fits the
						// scaled image.
						BitmapDrawable customImage = (BitmapDrawable)ConfigurationManager.getInstance(mContext).loadDrawable(customListRow.getImage());
						Bitmap labelImage = Util.getResizedBitmap(customImage.getBitmap(), (int)mContext.getResources().getDimension(R.dimen.content_lable_image_height));

						holder.customListContainer.setVisibility(View.VISIBLE);
						holder.customListContainerNew.setVisibility(View.VISIBLE);

						holder.customListImage.setVisibility(View.VISIBLE);
						holder.customListImage.setImageBitmap(labelImage);

						ViewGroup.LayoutParams viewGroupLayoutParams = holder.customListImage.getLayoutParams();
						viewGroupLayoutParams.width = labelImage.getWidth();
						holder.customListImage.setLayoutParams(viewGroupLayoutParams);

						holder.newCustomListImage.setVisibility(View.VISIBLE);
						holder.newCustomListImage.setImageBitmap(labelImage);

						viewGroupLayoutParams = holder.newCustomListImage.getLayoutParams();
						viewGroupLayoutParams.width = labelImage.getWidth();
						holder.newCustomListImage.setLayoutParams(viewGroupLayoutParams);

						holder.newDividerLine.setVisibility(View.VISIBLE);
						holder.dividerLine.setVisibility(View.VISIBLE);

						if ( holder.viewItemNewRelease != null ) {
							holder.viewItemNewRelease.setBackgroundColor(customListRow.getBackgroundColor());
						}
						if ( holder.viewItemRegular != null ) {
							holder.viewItemRegular.setBackgroundColor(customListRow.getBackgroundColor());
						}

						// 新規リリースが設定したラベルキーワードを除去して
						holder.viewAlbumGroup.setText(cursor.getString(i).replaceAll(Pattern.quote(customListRow.getKeyword()), ""));
						holder.newViewAlbumGroup.setText(cursor.getString(i).replaceAll(Pattern.quote(customListRow.getKeyword()), ""));
					}
					else{
						// Without a usable match, the full group name is shown and the default
						// background from newView is restored.
						holder.viewAlbumGroup.setText(cursor.getString(i));
						holder.newViewAlbumGroup.setText(cursor.getString(i));

						if ( holder.viewItemNewRelease != null ) {
							holder.viewItemNewRelease.setBackgroundColor(_configData.textBgColor);
						}

						if ( holder.viewItemRegular != null ) {
							holder.viewItemRegular.setBackgroundColor(_configData.textBgColor);
						}

						holder.customListContainer.setVisibility(View.GONE);
						holder.customListContainerNew.setVisibility(View.GONE);

						holder.customListImage.setVisibility(View.GONE);
						holder.newCustomListImage.setVisibility(View.GONE);
						holder.newDividerLine.setVisibility(View.GONE);
						holder.dividerLine.setVisibility(View.GONE);
					}
				}

				// The label text depends only on there being a match, not on whether the custom
				// list has an image.
				if(holder.customListLable != null){
					if(customListRow != null){

						holder.customListLable.setVisibility(View.VISIBLE);
						holder.customListLable.setText(customListRow.getLabel());

						holder.newCustomListLable.setVisibility(View.VISIBLE);
						holder.newCustomListLable.setText(customListRow.getLabel());

					}else{
						holder.customListLable.setVisibility(View.GONE);
						holder.newCustomListLable.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Protected so subclasses can change the displayed date format.
	 */
	protected String formatReleaseDate(Date date) {
		return FORMAT_RELEASE_DATE.format(date);
	}

	/**
	 * cancel(false) does not interrupt a download already in flight; the old task notices its
	 * cancelled flag after the download and skips storing and displaying the bytes.
	 */
	protected void onMissingImage(ImageView imageView, ImageView newImageView, String group_cd) {
		if (_imageDownloadTasks.containsKey(group_cd)) {
			_imageDownloadTasks.get(group_cd).cancel(false);
			_imageDownloadTasks.remove(group_cd);
		}

		// Runs on AsyncTask's default executor. The loading drawable is created here on the
		// calling thread and then set in onPreExecute.
		ImageDownloadTask task = new ImageDownloadTask(_avexMusicData, group_cd,
			imageView, newImageView, getDefaultLoadingDrawable());

		_imageDownloadTasks.put(group_cd, task);

		task.execute((Void) null);
	}

	/**
	 * Returns a fresh drawable on each call, through the fragment's activity.
	 */
	protected Drawable getDefaultLoadingDrawable() {
		return _fragment.getActivity().getResources().getDrawable(
			R.drawable.default_rss_loading);
	}

	/**
	 * Builds a new album cursor for the given list type and page window (limit, offset) from the
	 * shared music data instance; it does not install that cursor in this adapter.
	 */
	public Cursor newCursor(int listtype,int limit, int offset) {

		return AvexMusicData.getInstance(mContext).selectAlbums(-1,listtype,
			null, limit, offset);
	}

	/**
	 * Same as newCursor, but the albums are filtered by the given feed URL.
	 */
	public Cursor newCursorWithFeedUrl(String feedurl,int listtype, int limit,int offset) {

		return AvexMusicData.getInstance(mContext).selectAlbumsWithFeedUrl(feedurl, -1,listtype,
			null, limit, offset);
	}

	/**
	 * Every outside registration also subscribes _dataSetObserver to album changes, and
	 * unregisterDataSetObserver mirrors this, so the two calls need to stay paired.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);

		AvexMusicData.getInstance(mContext).registerAlbumDataSetObserver(
			_dataSetObserver);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);

		AvexMusicData.getInstance(mContext).unregisterAlbumDataSetObserver(
			_dataSetObserver);
	}

	/**
	 * Static, so it holds no reference to the adapter; it keeps both image views of one row so
	 * both can show the same bitmap.
	 */
	private static class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {
		private AvexMusicData mMusicData;
		private String mGroupCD;
		private ImageView mImageView;
		private ImageView mNewImageView;
		private Drawable mLoadingDrawable;

		ImageDownloadTask(AvexMusicData musicData,
			String groupCD, ImageView imageView, ImageView newImageView,
			Drawable loadingDrawable) {
			mMusicData = musicData;
			mGroupCD = groupCD;
			mImageView = imageView;
			mNewImageView = newImageView;
			mLoadingDrawable = loadingDrawable;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground and shows the loading drawable in both
			// views.
			if (!isCancelled() && mLoadingDrawable != null) {
				mImageView.setImageDrawable(mLoadingDrawable);
				mNewImageView.setImageDrawable(mLoadingDrawable);
			}
		}

		@Override
		protected byte[] doInBackground(Void... params) {
			// Returns null when the task is cancelled or the network fails, and onPostExecute then
			// leaves the loading drawable in place.
			byte[] ret = null;

			if (isCancelled()) {
				return ret;
			}

			try {
				if (isCancelled()) {
					return ret;
				}

				HttpClient httpClient = new HttpClient();
				String imageUrl =
					mMusicData.getDiscographyGroupImageUrl(mGroupCD);

				// The URL is looked up again in the background by group code instead of using the
				// value bindView read from the cursor.
				if(!TextUtils.isEmpty(imageUrl)) {
					ret = httpClient.getBinary(imageUrl);

					// This check comes before the store, so a task replaced by onMissingImage does
					// not write the bytes back.
					if (isCancelled()) {
						return null;
					}

					// Hands the downloaded bytes to the music data object under this group code
					// before returning them for display.
					mMusicData.setDiscographyGroupImage(mGroupCD, ret);
				}
			} catch (HttpNetworkException ne) {
				ret = null;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			// The tag check drops results for views that were recycled to another group. The tag
			// is non-null because bindView sets it before starting any download.
			if (!isCancelled() && result != null &&
				mImageView.getTag().toString().equals(mGroupCD)) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(
					result, 0, result.length);
				mImageView.setImageBitmap(bitmap);
				mNewImageView.setImageBitmap(bitmap);
			}
		}

	}

	/**
	 * Holds the paired regular and new-release views of one row. bitmapImage keeps only the bitmap
	 * decoded from the cursor blob, so the next bind can recycle it; downloaded bitmaps are not
	 * tracked here.
	 */
	private class ViewHolder {
		ImageView viewImage;
		TextView viewType;
		TextView viewAlbumGroup;
		TextView viewNewMark;
		TextView viewReleaseDate;

		ImageView newViewImage;
		TextView  newViewType;
		TextView  newViewAlbumGroup;
		TextView newViewNewMark;
		TextView  newViewReleaseDate;

		View viewItemRegular;
		View viewItemNewRelease;

		ImageView customListImage;
		ImageView newCustomListImage;
		TextView customListLable;
		TextView newCustomListLable;
		View customListContainer;
		View customListContainerNew;
		ImageView dividerLine;
		ImageView newDividerLine;
		Bitmap bitmapImage;
	}

    /**
     * Colors are filled from configuration in newView and read in both newView and bindView.
     */
    private class ConfigData {
        int mainTextColor;
        int subTextColor;
        int baseBgColor;
        int textBgColor;
        int subKeyColor;
    }

    /**
     * A null title returns null. Otherwise the cache is checked first, then the keywords are
     * scanned in array order and the first one contained in the title wins. For example, with
     * keywords Live then Best, the title "Best Live" maps to Live.
     */
    private ConfigurationManager.CustomListStyle searchCustomListRow(String discoTitle) {

		if(discoTitle != null){
			if(mCustomListRows.containsKey(discoTitle)){
				return mCustomListRows.get(discoTitle);
			}

			for(int i = 0; i < mCustomLists.length; i++){
				if(discoTitle.contains(mCustomLists[i].getKeyword())){
					mCustomListRows.put(discoTitle, mCustomLists[i]);
					return mCustomLists[i];
				}
			}
		}

		return null;
    }
}
