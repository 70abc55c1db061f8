/*
 * Binds category rows from the shared RssData store into list item views, showing each category's
 * name, item count, and the latest entry's title, publication date and thumbnail. The cursor comes
 * from RssData.selectCategory. newView inflates the layout once and caches its child views in a
 * ViewHolder, and bindView walks the cursor columns by name and fills the matching views.
 * Subclasses can take over any field through bindFieldView and can supply placeholder images
 * through the two drawable hooks. Thumbnails stored as blobs are decoded inline; missing ones that
 * have a URL are fetched by an ImageDownloadTask, which writes into the view only if the view's
 * tag still holds that guid.
 */
package com.ixvabex.android.lib.rss;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;

import jp.co.garvebex.SPA000414.R;

public class RssCategoryAdapter extends CursorAdapter {
	
	private final Context _context;
	private final int _layout; 
	private final SimpleDateFormat _pubDateFormat;
	private final String[] _feedUrls;
	private final RssData _rssData;
	/**
	 * Download tasks started by onMissingImage, keyed by item guid. An entry is added when its
	 * task starts, so a guid already present never starts a second download.
	 */
	private final HashMap<String, ImageDownloadTask> _imageDownloadTasks = new HashMap<String, ImageDownloadTask>();
	
	/**
	 * Registered with RssData each time a list observer is registered. When the store changes, it
	 * re-runs the category query on the current cursor and then tells the list to redraw.
	 */
	private final DataSetObserver _dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			getCursor().requery();
			// A ConcurrentModificationException raised while notifying is swallowed; by then the
			// requery above has already run.
			try {
				notifyDataSetChanged();
			} catch (ConcurrentModificationException e) {
				// ignored
			}
		}
	};
	
	public RssCategoryAdapter(final Context context, final int layout, final String[] feedUrls, final SimpleDateFormat pubDateFormat) {
		// Flags 0 turns off CursorAdapter's own auto-requery and content observer, so refreshes
		// arrive only through _dataSetObserver.
		super(context, RssData.getInstance(context, feedUrls).selectCategory(), 0);
		_context = context;
		_layout = layout;
		_pubDateFormat = pubDateFormat;
		_feedUrls = feedUrls;
		
		_rssData = RssData.getInstance(context, feedUrls);
	}
	
	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) 
	{
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(_layout, parent, false);

		// Looking up the child views once here lets bindView reuse them on every recycle. Any id
		// absent from the layout leaves its holder field null, and bindView then skips that field.
		final ViewHolder holder = new ViewHolder();
		holder.viewName = view.findViewById(R.id.rss_category_name);
		holder.viewCount = view.findViewById(R.id.rss_category_count);
		holder.viewLatestTitle = view.findViewById(R.id.rss_category_latest_title);
		holder.viewLatestPubDate = view.findViewById(R.id.rss_category_latest_pubDate);
		holder.viewNew = view.findViewById(R.id.rss_category_new);
		holder.viewLatestThumbnail = view.findViewById(R.id.rss_category_latest_thumbnail);
		holder.viewCustomImage = view.findViewById(R.id.custom_list_image);
		holder.viewCustomLabel = view.findViewById(R.id.custom_list_label);
		view.setTag(holder);
		return view;
	}
	
	@Override
	public void bindView(final View view, final Context context,
			final Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		// Fields are matched by column name rather than by fixed index, so the column order of the
		// category query does not matter, and columns that match no view are ignored.
		for (int i =0; i < cursor.getColumnCount(); i++) {
			final String columnName = cursor.getColumnName(i);
			if (holder.viewName != null && columnName.equals(RssData.CategoryField.name.name())) {
				// bindFieldView is tried first for each field, and the default binding applies
				// only when it returns false.
				if (!bindFieldView(holder.viewName, cursor, i) && holder.viewName instanceof TextView) {
					((TextView) holder.viewName).setText(cursor.getString(i));
				}
				// The custom image and label are tied to the name column. With the default hook
				// returning false they are hidden, and nothing here makes them visible again, so a
				// subclass must override bindFieldView to show them.
				if (holder.viewCustomImage != null) {
					if (!bindFieldView(holder.viewCustomImage, cursor, i)) {
						holder.viewCustomImage.setVisibility(View.GONE);
					}
				}
				if (holder.viewCustomLabel != null) {
					if (!bindFieldView(holder.viewCustomLabel, cursor, i)) {
						holder.viewCustomLabel.setVisibility(View.GONE);
					}
				}
			} else if (holder.viewLatestTitle != null && columnName.equals(RssData.Field.title.name())) {
				if (!bindFieldView(holder.viewLatestTitle, cursor, i) && holder.viewLatestTitle instanceof TextView) {
					((TextView) holder.viewLatestTitle).setText(cursor.getString(i));
				}
			} else if (holder.viewLatestPubDate != null && columnName.equals(RssData.Field.pubDate.name())) {
				// pubDate holds epoch milliseconds; a value of 0, for example, formats as the
				// epoch instant in the formatter's time zone. Without a formatter the text is left
				// as it was.
				if (!bindFieldView(holder.viewLatestPubDate, cursor, i)) {
					if (_pubDateFormat != null && holder.viewLatestPubDate instanceof TextView) {
						final Date pubdate = new Date(cursor.getLong(i));
						((TextView) holder.viewLatestPubDate).setText(_pubDateFormat.format(pubdate));
					}
				}
				// The new-item view is offered to the hook together with the pubDate column;
				// nothing is bound to it by default.
				if (!bindFieldView(holder.viewNew, cursor, i)) {
				}
			} else if (holder.viewCount != null && columnName.equals(RssData.CategoryField.item_count.name())) {
				if (!bindFieldView(holder.viewCount, cursor, i)) {
					if (holder.viewCount instanceof TextView) {
						((TextView) holder.viewCount).setText(cursor.getString(i));
					}
				}
			} else if (holder.viewLatestThumbnail != null && columnName.equals(RssData.Field.thumbnail.name())) {
				if (!bindFieldView(holder.viewLatestThumbnail, cursor, i)) {
					if (holder.viewLatestThumbnail instanceof ImageView) {
						// The cursor must contain a guid column. The guid is stored as the view's
						// tag so that a download finishing later can check that the view still
						// shows the same row.
						final String guid = cursor.getString(cursor.getColumnIndex(RssData.Field.guid.name()));
						holder.viewLatestThumbnail.setTag(guid);
						// A recycled view may have been hidden by an earlier bind, so it is made
						// visible before the image source is chosen again.
						holder.viewLatestThumbnail.setVisibility(View.VISIBLE);
						// The old bitmap is detached from the ImageView before it is recycled, so
						// the view never draws a recycled bitmap.
						if (holder.bitmapLatestThumbnail != null) {
							((ImageView) holder.viewLatestThumbnail).setImageBitmap(null);
							holder.bitmapLatestThumbnail.recycle();
							holder.bitmapLatestThumbnail = null;
						}
						// Sources are tried in this order: the stored blob, then thumbnail_url,
						// then image_url for a download, then the default thumbnail drawable, and
						// finally hiding the view. For example, a row with a null blob, an empty
						// thumbnail_url and a set image_url starts a download.
						if (!cursor.isNull(i)) {
							byte[] thumbnail = cursor.getBlob(i);
							if (thumbnail != null) {
								// decodeByteArray returns null for undecodable bytes, which leaves
								// the image empty.
								holder.bitmapLatestThumbnail = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
								((ImageView) holder.viewLatestThumbnail).setImageBitmap(holder.bitmapLatestThumbnail);
							} else {
								((ImageView) holder.viewLatestThumbnail).setImageBitmap(null);
							}
						} else {
							String thumbnailUrl = cursor.getString(cursor.getColumnIndex(RssData.Field.thumbnail_url.name()));
							if (TextUtils.isEmpty(thumbnailUrl)) {
								thumbnailUrl = cursor.getString(cursor.getColumnIndex(RssData.Field.image_url.name()));
							}
							if (!TextUtils.isEmpty(thumbnailUrl)) {
								onMissingImage((ImageView) holder.viewLatestThumbnail, guid);
							} else {
								final Drawable defaultDrawable = getDefaultThumbnailDrawable();
								// Only a BitmapDrawable default is used; any other drawable type,
								// like null, hides the view.
								if (defaultDrawable != null && defaultDrawable instanceof BitmapDrawable) {
									((ImageView) holder.viewLatestThumbnail).setImageDrawable(defaultDrawable);
								} else {
									((ImageView) holder.viewLatestThumbnail).setVisibility(View.GONE);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Hook for subclasses: an override that binds the view from the given column itself should
	 * return true, which skips the default binding for that field.
	 */
	public boolean bindFieldView(final View view, final Cursor cursor, final int column) {
		return false;
	}

	/**
	 * Returns the adapter's one shared cursor moved to the given position, so its values must be
	 * read before anything moves the cursor again.
	 */
	@Override
	public final Object getItem(int position) {
		final Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		return cursor;
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Each list observer registration also registers the internal observer with RssData, and
		// unregistering mirrors this, so store changes reach the list only while someone is
		// listening.
		super.registerDataSetObserver(observer);
		_rssData.registerDataSetObserver(_dataSetObserver);
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		_rssData.unregisterDataSetObserver(_dataSetObserver);
	}

	public String getCategoryName(int position) {
		// Only the upper bound is checked: with 3 rows, position 3 throws
		// InvalidParameterException.
		if (position >= getCount()) {
			throw new InvalidParameterException();
		}
		Cursor cursor = (Cursor)getItem(position);
		return cursor.getString(cursor.getColumnIndex(RssData.CategoryField.name.name()));
	}
	
	/**
	 * Fetches one item image through RssDownloadTask.downloadImage off the UI thread, then decodes
	 * and shows it on the UI thread. Being static, it holds only the references passed into its
	 * constructor.
	 */
	private static class ImageDownloadTask  extends AsyncTask<Void, Void, byte[]> {
		private Context mContext;
		private String[] mFeedUrls;
		private String mGuid;
		private ImageView mImageView;
		private Drawable mLoadingDrawable;
		ImageDownloadTask(Context context, String[] feedUrls, String guid, ImageView imageView, Drawable loadingDrawable) {
			mContext = context;
			mFeedUrls = feedUrls;
			mGuid = guid;
			mImageView = imageView;
			mLoadingDrawable = loadingDrawable;
		}
		@Override
		protected void onPreExecute() {
			// The loading placeholder is shown only if the subclass supplies one; otherwise the
			// view keeps its current image.
			if (mLoadingDrawable != null) {
				mImageView.setImageDrawable(mLoadingDrawable);
			}
		}
		@Override
		protected byte[] doInBackground(final Void... arg0) {
			return RssDownloadTask.downloadImage(mContext, mFeedUrls, mGuid);
		}
		@Override
		protected void onPostExecute(final byte[] result) {
			// The tag check drops results for views that were rebound to another row while the
			// download ran. A null result leaves the view unchanged.
			if ((result != null) && mImageView.getTag().toString().equals(mGuid)) { 
				mImageView.setImageBitmap(BitmapFactory.decodeByteArray(result, 0, result.length));
			}
		}
	}

	/**
	 * Starts a download for the guid unless one is already recorded. The task is recorded right
	 * after execute, on the calling thread.
	 */
	protected void onMissingImage(final ImageView imageView, String guid) {
		if (!_imageDownloadTasks.containsKey(guid)) {
			ImageDownloadTask task = new ImageDownloadTask(_context, _feedUrls, guid, imageView, getDefaultLoadingDrawable());
			task.execute((Void)null);
			_imageDownloadTasks.put(guid, task);
		}
	}
	
	/**
	 * Subclasses can override this to supply the image for rows that have neither a blob nor a
	 * URL; returning null hides the thumbnail.
	 */
	protected Drawable getDefaultThumbnailDrawable() { 
		return null; 
	}
	
	/**
	 * Subclasses can override this to supply a placeholder shown while a download runs; null shows
	 * none.
	 */
	protected Drawable getDefaultLoadingDrawable() { 
		return null; 
	}
	
	/**
	 * Caches a row's child views and the bitmap decoded for it, so that bitmap can be recycled
	 * when the row is rebound.
	 */
	public static class ViewHolder {
		public View viewName;
		public View viewCount;
		public View viewLatestTitle;
		public View viewLatestPubDate;
		public View viewNew;
		public View viewLatestThumbnail;
		public View viewCustomImage;
		public View viewCustomLabel;
		public Bitmap bitmapLatestThumbnail;
		
		/**
		 * The cast is unchecked, so the label view must be a TextView in the layout. A null field
		 * returns null.
		 */
		public TextView getViewCustomLabel() {
			return (TextView)viewCustomLabel;
		}
	}
}
