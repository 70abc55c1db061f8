/*
 * Lists the product items of one goods group, taken from a cursor returned by
 * selectGoods2Item(groupCD). newView inflates the layout, applies the configured colours and
 * stores a ProductViewHolder as the view tag. bindView walks the cursor columns to fill in the
 * product type, the price and the package image. A stored image blob is decoded at once. When the
 * blob is missing but a URL exists, an ImageDownloadTask fetches the bytes, writes them back
 * through Goods2Data, and shows them only if the view still belongs to the same row. Registering
 * an observer also subscribes the adapter to Goods2Data, so changes to the data requery the cursor
 * and refresh the list.
 */
package com.ixvabex.android.reagepro.music.contents.goods.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.data.goods.Goods2Data;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoods2Data;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.co.garvebex.SPA000414.R;

public class CustomGoods2DetailAdapter extends CursorAdapter {
	private Context _context;
	private Fragment _fragment;
	private static final SimpleDateFormat FORMAT_RELEASE_DATE = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);
	private int _layout;
	private DataSourceManager.DataSourceInfo _dataSource;
	private Goods2Data _goods2Data;

	private int _textMainColor;
	private int _textTitleColor;
	private int _textSubColor;
	private int _baseBGColor;
	private int _textBGColor;

	/**
	 * Running downloads keyed by row _id, so a second request for the same row can cancel the
	 * first.
	 */
	private final HashMap<Long, ImageDownloadTask> _imageDownloadTasks = new HashMap<Long, ImageDownloadTask>();

	/**
	 * Downloads one row's image in the background, stores it in the head_image column, and returns
	 * the bytes to the UI thread; it returns null on an empty URL, on cancellation or on any
	 * exception.
	 */
	private static class ImageDownloadTask extends AsyncTask<String, Void, byte[]> {
	
		private Goods2Data mGoods2Data;
		private long dbId;
		private ImageView mImageView;
		private Drawable mLoadingDrawable;
		
		ImageDownloadTask(Goods2Data goods2Data, long id, ImageView v, Drawable loadingDrawable){
			mGoods2Data = goods2Data;
			dbId = id;
			mImageView = v;
			mLoadingDrawable = loadingDrawable;
		}
		
		@Override
		protected void onPreExecute() {
			if(isCancelled()){
				return;
			}
			
			// The loading drawable is shown while the download runs.
			if(mLoadingDrawable != null){
				mImageView.setImageDrawable(mLoadingDrawable);
			}
		}
		
		@Override
		protected byte[] doInBackground(String... params) {
			if(isCancelled()){
				return null;
			}
			
			byte[] imageByteArray = null;
			try{
				if(isCancelled()){
					return null;
				}
				
				HttpClient httpClient = new HttpClient();
				
				ContentValues values = new ContentValues();
				values.put("_id", dbId);
				
				if(!TextUtils.isEmpty(params[0])){
					imageByteArray = httpClient.getBinary(params[0]);
					values.put("head_image", imageByteArray);

					// This check happens before the database write, so a task cancelled during the
					// download does not store its image.
					if(isCancelled()){
						return null;
					}

					mGoods2Data.updateGoods2ItemImage(values);
				}
			}catch(Exception e){
				return null;
			}
			return imageByteArray;
		}
		
		@Override
		protected void onPostExecute(byte[] result) {
			// The tag guards recycled views: if the view was rebound from row 7 to row 9, its tag
			// reads "9", so the finished task for row 7 does not overwrite it.
			if(isCancelled() || result == null || !mImageView.getTag().toString().equals(Long.toString(dbId))){
				return;
			}
			
			Bitmap bitmapImage = null;
			bitmapImage = BitmapFactory.decodeByteArray(result, 0, result.length);
			mImageView.setImageBitmap(bitmapImage);
		}
	}

	/**
	 * Caches the child views of one row, along with the bitmap it currently shows so that bitmap
	 * can be recycled on the next bind.
	 */
	private class ProductViewHolder{
		LinearLayout productContainerMain;
		LinearLayout goods2ListElement;
		
		ImageView packageImage;
		TextView packagePrdType;
		TextView productPrice;

		Bitmap bitmapImage;
	}

	public class Holder {
		int discNum;
		int trackNum;
		String prodCD;
	}
	
	/**
	 * Flags 0 turn off CursorAdapter's own requery and content observing; refreshing is done by
	 * _dataSetObserver instead.
	 */
	public CustomGoods2DetailAdapter(Fragment fragment, int layout, DataSourceManager.DataSourceInfo dataSource, String groupCD) {
		super(fragment.getActivity(), AvexGoods2Data.getInstance(fragment.getActivity()).selectGoods2Item(groupCD), 0);
		_context = (Context)fragment.getActivity().getApplicationContext();
		this._fragment = fragment;
		this._dataSource = dataSource;
		this._layout = layout;
		this._groupCD = groupCD;
		_goods2Data = AvexGoods2Data.getInstance(_fragment.getActivity());
	}

	private ProductViewHolder setUpView(View view){
		ProductViewHolder pvHolder = new ProductViewHolder();
		
		pvHolder.productContainerMain = (LinearLayout)view.findViewById(R.id.goods2_group_list_item);
		pvHolder.goods2ListElement = (LinearLayout)view.findViewById(R.id.goods2_list_element);
		
		pvHolder.packageImage = (ImageView)view.findViewById(R.id.goods2_new_album_image);
		pvHolder.packagePrdType = (TextView)view.findViewById(R.id.goods2_prd_type);
		pvHolder.productPrice = (TextView)view.findViewById(R.id.goods2_price);
		
		return pvHolder;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor){
		ProductViewHolder pvHolder = (ProductViewHolder) view.getTag();
		int cursorPosition = cursor.getPosition();
		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		
		// Columns are matched by name rather than by position, and each holder view is
		// null-checked so layouts that lack it are skipped.
		for(int i = 0; i < cursor.getColumnCount(); i++){
			String columnName = cursor.getColumnName(i);
			
			if(pvHolder.packageImage != null && columnName.equals("head_image")){
				long imageId = cursor.getLong(cursor.getColumnIndex("_id"));

				// 非同期で取得するのでViewに紐付くイメージIDを設定
				pvHolder.packageImage.setTag(imageId);
				
				// bitmapのクリア
				if(pvHolder.bitmapImage != null){
					// The previous row's bitmap is released before this row's image replaces it.
					pvHolder.bitmapImage.recycle();
					pvHolder.bitmapImage = null;
				}
				
				if(!cursor.isNull(i)){
					byte[] thumbnail = cursor.getBlob(i);
					
					if(thumbnail != null){
						pvHolder.bitmapImage = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
						pvHolder.packageImage.setImageBitmap(pvHolder.bitmapImage);

					}else{
						pvHolder.packageImage.setImageBitmap(null);
					}
				}else{
					// A null blob with a URL starts a download; with no URL, the loading image is
					// decoded and kept in the holder so it is recycled later.
					String headImageUrl = cursor.getString(cursor.getColumnIndex("head_image_url"));
					if(!TextUtils.isEmpty(headImageUrl)){
						onMissingImage(headImageUrl, pvHolder.packageImage, imageId);
					}else{
						pvHolder.bitmapImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_rss_loading);
						pvHolder.packageImage.setImageBitmap(pvHolder.bitmapImage);
					}
				}
			}else if(pvHolder.packagePrdType != null && columnName.equals("prd_name")){
				pvHolder.packagePrdType.setText(cursor.getString(i));
			}else if(pvHolder.productPrice != null && columnName.equals("price")){
				// A price of zero or less hides the field, but the text is still set as Japanese
				// yen currency.
				if(cursor.getDouble(i) <= 0){
					pvHolder.productPrice.setVisibility(View.GONE);
				}else{
					pvHolder.productPrice.setVisibility(View.VISIBLE);
				}
				NumberFormat currency = NumberFormat.getCurrencyInstance(Locale.JAPAN);
				pvHolder.productPrice.setText(currency.format(cursor.getDouble(i)));
			}
		}
	}
	
	protected String formatReleaseDate(Date releaseDate){
		return FORMAT_RELEASE_DATE.format(releaseDate);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent){
		int position = cursor.getPosition();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(_layout, parent, false);
		
		ConfigurationManager manager = ConfigurationManager.getInstance(_fragment.getActivity());
		
		// The colours are read again for every inflated row and kept in fields.
		_textMainColor = manager.getColor("default_contents_main_text_color", Color.BLACK);
		_textTitleColor = manager.getColor("default_contents_title_text_color", Color.BLACK);
		_textSubColor = manager.getColor("default_contents_sub_text_color", Color.BLACK);
		_baseBGColor = manager.getColor("default_contents_base_background_color", Color.WHITE);
		_textBGColor = manager.getColor("default_contents_text_background_color", Color.WHITE);
		
		Drawable bg_view = _fragment.getActivity().getResources().getDrawable(R.drawable.shape_rounded_square);
		bg_view.setColorFilter(manager.getColor("default_title_key_color", Color.CYAN), PorterDuff.Mode.SRC_ATOP);
	
		ProductViewHolder pvHolder = setUpView(view);
		
		pvHolder.productContainerMain.setBackgroundColor(_baseBGColor);
		pvHolder.goods2ListElement.setBackgroundColor(_textBGColor);
		
		pvHolder.packagePrdType.setTextColor(_textSubColor);
		pvHolder.productPrice.setTextColor(_textMainColor);
		
		view.setTag(pvHolder);
		return view;
	}

	/**
	 * Returns the shared cursor moved to the position, not a copy, so callers must read the row
	 * before anything moves the cursor again.
	 */
	@Override public final Object getItem(final int position){
		Cursor c = this.getCursor();
		c.moveToPosition(position);
		return c;
	}

	protected Drawable getDefaultLoadingDrawable(){
		return _fragment.getActivity().getResources().getDrawable(R.drawable.default_rss_loading);
	}

	/**
	 * Cancelling with false does not interrupt the thread; the old task stops at its next
	 * isCancelled check, or at the latest in onPostExecute.
	 */
	protected void onMissingImage(String imageUrl, ImageView imageView, long id){
		// 以前の非同期スレッドが存在する場合はキャンセル
		if(_imageDownloadTasks.containsKey(id)){
			_imageDownloadTasks.get(id).cancel(false);
			_imageDownloadTasks.remove(id);
		}
		
		ImageDownloadTask task = new ImageDownloadTask(_goods2Data, id, imageView, getDefaultLoadingDrawable());
		_imageDownloadTasks.put(id, task);
		task.execute(imageUrl);
	}
	
	private String _groupCD;
	
	/**
	 * On any change in Goods2Data, the cursor is requeried and then the list is told to redraw.
	 */
	private final DataSetObserver _dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged(){
			CustomGoods2DetailAdapter.this.getCursor().requery();
			CustomGoods2DetailAdapter.this.notifyDataSetChanged();
		}
	};

	/**
	 * Every registration also adds the internal observer to Goods2Data, and unregistering removes
	 * it again.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer){
		super.registerDataSetObserver(observer);
		_goods2Data.registerDataSetObserver(_dataSetObserver);
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer){
		super.unregisterDataSetObserver(observer);
		_goods2Data.unregisterDataSetObserver(_dataSetObserver);
	}
}
