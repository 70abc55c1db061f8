/*
 * Binds rows of goods group data from a cursor to list item views, filling a title, a new badge
 * and a thumbnail. newView inflates the layout, applies colours from the configuration, and stores
 * a ViewHolder in the view's tag for bindView to reuse; each holder is also tracked by soft
 * reference so dispose can recycle its bitmaps. Thumbnails come from a stored image blob or, when
 * that is null and an image URL exists, from a background download that writes the bytes back to
 * the data source. Subclasses can take over individual views through bindFieldView. Changes
 * reported by the data source requery the cursor and refresh the list.
 */
package com.ixvabex.android.reagepro.music.data.goods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Util;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.garvebex.SPA000414.R;

public class Goods2Adapter extends CursorAdapter {

	/**
	 * Rows whose pub_date falls within this many days, as judged by Util.isTimeInDays, show the
	 * new badge.
	 */
	private static final int NEW_DAYS = 6;

	private final Context _context;

	private final int _layout;

	private final SimpleDateFormat _releaseDateFormat;

	/**
	 * Soft references let holders of discarded views be collected; dispose walks whatever is still
	 * reachable to recycle bitmaps.
	 */
	private final ArrayList<SoftReference<ViewHolder>> _createdViewHolders = new ArrayList<SoftReference<ViewHolder>>();

	/**
	 * Keyed by product id, so a newer request for the same product replaces and cancels the older
	 * task.
	 */
	private final HashMap<Long, ImageDownloadTask> _imageDownloadTasks = new HashMap<Long, Goods2Adapter.ImageDownloadTask>();

	/**
	 * Registered on the data source rather than the cursor: a change there requeries the current
	 * cursor and redraws the list.
	 */
	private final DataSetObserver _dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			getCursor().requery();
			notifyDataSetChanged();
		};
	};

	private Goods2Data _goods2Data;

	// 設定データ構造体
	private ConfigData _configData = new ConfigData();

	/**
	 * One instance shared by all rows and overwritten on each newView call with the currently
	 * configured colours.
	 */
	private class ConfigData {
		int mainTextColor;
		int subTextColor;
		int subKeyColor;
		int baseBgColor;
		int textBgColor;
	}

	/**
	 * 
	 * プライマリ画像ダウンロード実行タスク
	 * 
	 * 
	 */
	private static class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {
		private Goods2Data mGoods2Data;

		private ImageView mImageView;

		private Drawable mLoadingDrawable;

		private long mProductId;

		/**
		 * Holds the image view until the task ends; meanwhile the list may reuse that view for
		 * another row.
		 */
		ImageDownloadTask(Goods2Data goods2Data, long productId, ImageView imageView,
				Drawable loadingDrawable) {
			mGoods2Data = goods2Data;
			mProductId = productId;
			mImageView = imageView;
			mLoadingDrawable = loadingDrawable;
		}

		@Override
		protected void onPreExecute() {
			// Shows the loading drawable, if one was given, in place of the old image before the
			// download starts.
			if (!isCancelled()) {
				if (mLoadingDrawable != null) {
					mImageView.setImageDrawable(mLoadingDrawable);
				}
			}
		}

		@Override
		protected byte[] doInBackground(Void... params) {
			// cancel(false) does not interrupt a running download, so cancellation is checked
			// here, before the request, and again before the store write.
			if (isCancelled()) {
				return null;
			}

			Cursor cur = null;

			try {
				// Reads the stored row for this product to get its image URL. No row, an empty URL
				// or any exception ends with null and leaves the view unchanged.
				cur = mGoods2Data.selectGoods2GroupImageData(mProductId);

				if (cur.moveToFirst()) {
					if (isCancelled()) {
						return null;
					}
					HttpClient http = new HttpClient();
					byte[] imageByteArray;

					ContentValues values = new ContentValues();
					values.put("_id", mProductId);

					String imageUrl = cur.getString(cur.getColumnIndex("image_url"));
					if (!TextUtils.isEmpty(imageUrl)) {
						imageByteArray = http.getBinary(imageUrl);

						// The downloaded bytes are written back under the same _id so later binds
						// find the blob and skip the download.
						values.put("image", imageByteArray);

						if (!isCancelled()) {
							mGoods2Data.updateGoods2GroupImage(values);
							return imageByteArray;
						}
					}
				}
			} catch (Exception e) {
			} finally {
				// Runs on every exit path, including the early returns and swallowed exceptions.
				if (cur != null) {
					cur.close();
					cur = null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			if (!isCancelled()) {
				// Views are reused, so the tag is checked against the product id that bindView
				// set; if the view now shows another product, the downloaded image is dropped.
				if (result != null && mImageView.getTag().toString().equals(Long.toString(mProductId))) {
					Bitmap mImageViewBitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
					mImageView.setImageBitmap(mImageViewBitmap);
				}
			}
		}
	}

	/**
	 * Views looked up once in newView, plus the bitmaps decoded for the row so they can be
	 * recycled on rebind or dispose. Any view is null when the layout lacks its id.
	 */
	private class ViewHolder {
		Bitmap bitmapThumbnail;

		Bitmap bitmapImage;

		View viewListParent;

		View viewListContainer;

		View viewTitle;

		View viewNew;

		View viewThumbnail;

		View viewCustomImage;

		View viewCustomLabel;

		View viewCustomContainer;

		View viewCustomDivider;
	}

	private Fragment _fragment;

	public Goods2Adapter(Context context, Goods2Data data, int layout,
			SimpleDateFormat unreadReleaseDateFormat, Fragment fragment) {
		// Starts from the full result of data.select(); flags 0 register no content observer on
		// the cursor, so refreshes come through the data source observer instead.
		super(context, data.select(), 0);

		_context = context;
		_layout = layout;
		_releaseDateFormat = unreadReleaseDateFormat;
		_goods2Data = data;
		_fragment = fragment;
	}

	protected Goods2Adapter(Context context, Goods2Data data, Cursor cursor, int layout,
			SimpleDateFormat unreadReleaseDateFormat, Fragment fragment) {
		// Lets getCloneAdapter share an existing cursor instead of running a new query.
		super(context, cursor, 0);

		_context = context;
		_layout = layout;
		_releaseDateFormat = unreadReleaseDateFormat;
		_goods2Data = data;
		_fragment = fragment;
	}

	/**
	 * Recycles every thumbnail and image bitmap still reachable through the holders and asks all
	 * downloads to stop; recycled bitmaps cannot be drawn, so rows should not be shown afterwards.
	 */
	public void dispose() {
		Bitmap bitmapThumbnail;
		Bitmap bitmapImage;

		for (SoftReference<ViewHolder> holderPtr : _createdViewHolders) {
			ViewHolder holder = holderPtr.get();
			if (holder != null) {
				bitmapImage = holder.bitmapImage;
				bitmapThumbnail = holder.bitmapThumbnail;

				if (bitmapImage != null) {
					bitmapImage.recycle();
					bitmapImage = null;
				}

				if (bitmapThumbnail != null) {
					bitmapThumbnail.recycle();
					bitmapThumbnail = null;
				}
			}
		}

		for (ImageDownloadTask imageDownloadTask : _imageDownloadTasks.values()) {
			// cancel(false) lets a running download reach its next isCancelled check, which stops
			// it from storing or showing its result.
			imageDownloadTask.cancel(false);
		}

		_imageDownloadTasks.clear();
		_createdViewHolders.clear();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		/*
		 * cursorの列indexをキーで検索できるようにするべきか?
		 */
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(_layout, parent, false);

		ViewHolder holder = new ViewHolder();

		ConfigurationManager config = ConfigurationManager.getInstance(_fragment.getActivity());

		// Read on every inflation, so views created later pick up current colours; text defaults
		// to black and backgrounds to white.
		_configData.mainTextColor = config.getColor("default_contents_main_text_color", Color.BLACK);
		_configData.subTextColor = config.getColor("default_contents_sub_text_color", Color.BLACK);
		_configData.baseBgColor = config.getColor("default_contents_base_background_color", Color.WHITE);
		_configData.textBgColor = config.getColor("default_contents_text_background_color", Color.WHITE);

		// findViewById returns null for ids missing from the layout, which is why every later use
		// is null-checked.
		holder.viewListParent = view.findViewById(R.id.goods2_list_container);
		holder.viewListContainer = view.findViewById(R.id.goods2_list_element_regular);
		holder.viewTitle = view.findViewById(R.id.goods_title);
		holder.viewNew = view.findViewById(R.id.goods_new);
		holder.viewThumbnail = view.findViewById(R.id.goods_thumbnail);
		holder.viewCustomImage = view.findViewById(R.id.custom_list_image);
		holder.viewCustomLabel = view.findViewById(R.id.custom_list_label);
		holder.viewCustomContainer = view.findViewById(R.id.goods_custom_list_container);
		holder.viewCustomDivider = view.findViewById(R.id.divider_Line);
		
		// 外枠
		if (holder.viewListParent != null) {
			holder.viewListParent.setBackgroundColor(_configData.baseBgColor);	
		}

		// リスト文字エリア背景
		if (holder.viewListContainer != null) {
			holder.viewListContainer.setBackgroundColor(_configData.textBgColor);
		}

		// タイトル
		if (holder.viewTitle != null) {
			((TextView) holder.viewTitle).setTextColor(_configData.subTextColor);
		}

		// ラベル
		if (holder.viewCustomLabel != null) {
			((TextView) holder.viewCustomLabel).setTextColor(_configData.subTextColor);
		}
		
		view.setTag(holder);

		// bindView reads the holder back from the tag; the soft reference lets dispose reach it
		// without keeping it alive.
		_createdViewHolders.add(new SoftReference<ViewHolder>(holder));

		return view;
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		// Walks every column by name, so column order in the query does not matter.
		ViewHolder holder = (ViewHolder) view.getTag();

		String columnName;

		for (int i = 0; i < cursor.getColumnCount(); ++i) {
			columnName = cursor.getColumnName(i);

			// All custom views are handled while binding group_name. Each goes to bindFieldView
			// first; when that declines, the list container gets the text background and the
			// custom image, label, container and divider are hidden.
			if (holder.viewTitle != null && columnName.equals("group_name")) {

				if (!bindFieldView(holder.viewTitle, cursor, i)) {
					if (holder.viewTitle instanceof TextView) {
						((TextView) holder.viewTitle).setText(cursor.getString(i));
					}
				}

				if (holder.viewListContainer != null) {
					if (!bindFieldView(holder.viewListContainer, cursor, i)) {
						holder.viewListContainer.setBackgroundColor(_configData.textBgColor);
					}
				}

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

				if (holder.viewCustomContainer != null) {
					if (!bindFieldView(holder.viewCustomContainer, cursor, i)) {
						holder.viewCustomContainer.setVisibility(View.GONE);
					}
				}

				if (holder.viewCustomDivider != null) {
					if (!bindFieldView(holder.viewCustomDivider, cursor, i)) {
						holder.viewCustomDivider.setVisibility(View.GONE);
					}
				}

			} else if (columnName.equals("pub_date")) {
				if (holder.viewNew != null) {
					if (Util.isTimeInDays(cursor.getLong(i), NEW_DAYS)) {
						holder.viewNew.setVisibility(View.VISIBLE);
					} else {
						holder.viewNew.setVisibility(View.GONE);
					}
				}
			} else if (holder.viewThumbnail != null && columnName.equals("image")) {
				// When bindFieldView declines and the view is an ImageView, the image comes from
				// the blob, then a download, then the default drawable, in that order.
				if (!bindFieldView(holder.viewThumbnail, cursor, i)) {
					if (holder.viewThumbnail instanceof ImageView) {
						final long productId = cursor.getLong(cursor
								.getColumnIndex(Goods2Data.ProductField._id.name()));

						// The product id goes into the tag before any loading so a download
						// finishing later can check that the view still shows this product.
						holder.viewThumbnail.setTag(Long.toString(productId));
						holder.viewThumbnail.setVisibility(View.VISIBLE);

						// Recycled before the new image is set so a reused row does not keep the
						// previous bitmap in memory.
						if (holder.bitmapThumbnail != null) {
							holder.bitmapThumbnail.recycle();
							holder.bitmapThumbnail = null;
						}

						if (!cursor.isNull(i)) {
							byte[] byteArray = cursor.getBlob(i);

							if (byteArray != null) {
								holder.bitmapThumbnail = BitmapFactory.decodeByteArray(byteArray, 0,
										byteArray.length);
								((ImageView) holder.viewThumbnail).setImageBitmap(holder.bitmapThumbnail);
							} else {
								((ImageView) holder.viewThumbnail).setImageBitmap(null);
							}
						} else {
							// A null blob with a non-empty image_url starts a download. With no
							// URL either, the default drawable is used if it is a BitmapDrawable;
							// otherwise the thumbnail is hidden, which includes the base class,
							// whose default is null.
							String imageUrl = cursor.getString(cursor
									.getColumnIndex(Goods2Data.ProductField.image_url.name()));
							if (!TextUtils.isEmpty(imageUrl)) {
								onMissingImage((ImageView) holder.viewThumbnail, productId);
							} else {
								Drawable defaultThumbnailDrawable = getDefaultThumbnailDrawable();

								if (defaultThumbnailDrawable != null
										&& defaultThumbnailDrawable instanceof BitmapDrawable) {
									((ImageView) holder.viewThumbnail)
											.setImageDrawable(defaultThumbnailDrawable);
								} else {
									((ImageView) holder.viewThumbnail).setVisibility(View.GONE);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Subclass hook: return true after binding the view for the given column to skip the default
	 * handling; the base version handles nothing.
	 */
	public boolean bindFieldView(View view, Cursor cursor, int columnIndex) {
		return false;
	}

	@Override
	public final Object getItem(int position) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		return cursor;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);

		// Each outside registration also registers the internal observer with the data source, and
		// each unregister removes it again.
		_goods2Data.registerDataSetObserver(_dataSetObserver);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);

		_goods2Data.unregisterDataSetObserver(_dataSetObserver);
	}

	public final Goods2Adapter getCloneAdapter(int layout, final Drawable defaultThumbnailDrawable,
			SimpleDateFormat unreadReleaseDateFormat, Fragment fragment) {
		// The clone reuses this adapter's context, data source and current cursor, so both read
		// the same rows; only the layout, date format, fragment and default thumbnail differ.
		return new Goods2Adapter(_context, _goods2Data, getCursor(), layout, unreadReleaseDateFormat, fragment) {
			@Override
			protected Drawable getDefaultThumbnailDrawable() {
				return defaultThumbnailDrawable;
			}
		};
	}

	public Cursor newCursor(int limit, int offset) {
		// Asks the data source for up to limit rows starting at offset; the adapter's own cursor
		// is not replaced.
		return _goods2Data.select(limit, offset);
	}

	protected Drawable getDefaultThumbnailDrawable() {
		return null;
	}

	protected Drawable getDefaultLoadingDrawable() {
		// Shown by ImageDownloadTask while a download runs; requires the fragment to be attached
		// to an activity.
		return _fragment.getActivity().getResources().getDrawable(R.drawable.default_rss_loading);
	}

	/**
	 * 
	 * ダウンロードタスクのキャンセル、プライマリ画像ダウンロード実行
	 * 
	 * @param imageView
	 * @param id
	 */
	protected void onMissingImage(ImageView imageView, long id) {
		// An earlier request for the same product is cancelled and dropped, and a cancelled
		// AsyncTask skips onPostExecute, so only the latest view for that id receives the image.
		if (_imageDownloadTasks.containsKey(id)) {
			_imageDownloadTasks.get(id).cancel(false);
			_imageDownloadTasks.remove(id);
		}

		ImageDownloadTask imageDownloadTask = new ImageDownloadTask(_goods2Data, id, imageView,
				getDefaultLoadingDrawable());

		// Finished tasks are pruned on every request so the map does not keep growing; the new
		// task is not in the map yet, so it is never pruned here.
		for (Iterator<ImageDownloadTask> it = _imageDownloadTasks.values().iterator(); it.hasNext();) {
			if (it.next().getStatus() == AsyncTask.Status.FINISHED) {
				it.remove();
			}
		}

		_imageDownloadTasks.put(id, imageDownloadTask);

		// The cast to Void selects the varargs execute with a single null argument, which
		// doInBackground ignores.
		imageDownloadTask.execute((Void) null);
	}
}
