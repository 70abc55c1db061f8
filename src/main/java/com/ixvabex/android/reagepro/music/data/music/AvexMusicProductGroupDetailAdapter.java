/*
 * Binds each package row of one discography group, which AvexMusicData selects by the group code,
 * into a list item that shows a thumbnail, type, name, release date, price and product code.
 * newView inflates the layout, applies colors from ConfigurationManager and stores a
 * ProductViewHolder of child views as the view's tag; bindView reads that tag back and fills the
 * views column by column. When a row has no stored image but does have an image URL, an
 * ImageDownloadTask fetches the bytes off the UI thread and writes them back to AvexMusicData. It
 * shows them only if the ImageView still carries the same product code tag. The adapter also hooks
 * its own observer into AvexMusicData's album changes, so the cursor is requeried when that data
 * changes.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.reagepro.music.ConfigurationManager;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.co.garvebex.SPA000414.R;

/**
 * AvexMusicProductGroupDetailAdapter
 * 
 */
public class AvexMusicProductGroupDetailAdapter extends CursorAdapter {

	
	/**
	 * 
	 * Holder
	 *
	 */
	public class Holder
	{
		int discNum;
		int trackNum;
		String prodCD;
	}
	
	/** 発売日フォーマッタ */
	private static final SimpleDateFormat FORMAT_RELEASE_DATE = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);
	/** コンテキスト */
	private Context _context;
	/** フラグメント */
	private Fragment _fragment;
	/** AvexMusicデータ */
	private AvexMusicData _avexMusicData;
	/** MediaPlayer */
	private static MediaPlayer _mediaPlayer = null;
	/** ポーズフラグ */
	private static boolean _isPaused = false;
	/** 引数 */
	private Bundle _bundle = null;	
	/** レイアウト */
	private int _layout;
	/** textColor Main*/
	private int _textMainColor;
	/**textColor Sub */
	private int _textSubColor;
	/** Base背景色 */
	private int _baseBGColor;	
	/** Text背景色 */
	private int _textBGColor;	
	/** 親要素パッケージコード */
	private String _groupCD;	
	
	/**
	 * データセットオブザーバ
	 */
	private final DataSetObserver _dataSetObserver = new DataSetObserver()
	{
		// Called when AvexMusicData reports an album data change; requery reloads the cursor rows
		// and notifyDataSetChanged makes the list rebind its visible items.
		@Override
		public void onChanged() 
		{
			getCursor().requery();
			notifyDataSetChanged();
		}
	};
	
	/** 画像ダウンロードタスク */
	private final HashMap<String, ImageDownloadTask> _imageDownloadTasks = new HashMap<String, ImageDownloadTask>();
	
	/**
	 * コンストラクタ
	 * @param fragment	フラグメント
	 */
	public AvexMusicProductGroupDetailAdapter(Fragment fragment, int layout, AvexMusicData albumData, String groupCD) 
	{
		// The cursor is the group's package list from selectDiscographyPackage; flags 0 turns off
		// CursorAdapter's own auto-requery and content observer, so refreshes arrive only through
		// _dataSetObserver.
		super(fragment.getActivity(), albumData.selectDiscographyPackage(groupCD), 0);
		// Only the application context is kept; resources and configuration are later read through
		// _fragment's activity, so the fragment must still be attached when rows are created.
		_context = fragment.getActivity().getApplicationContext();
		_fragment = fragment;
		_avexMusicData = albumData;
		_layout = layout;
		// _groupCD is passed to every image download together with the row's product code.
		_groupCD = groupCD;
		_bundle = _fragment.getArguments();
	}

	/**
	 * ViewHolderクラス 
	 */
	private class ProductViewHolder
	{
		LinearLayout productContainerMain;
		LinearLayout productItemContainer;
		ImageView packageImage;
		/**
		 * Holds the thumbnail last decoded into this row so bindView can recycle it before the row
		 * is reused for another package.
		 */
		Bitmap bitmapImage;
		TextView packagePrdType;
		TextView packagePrdName;
		TextView viewReleaseDate;
		TextView productPrice;
		TextView productCode;
		TextView productPackageInfo1;
		TextView productPackageInfo2;
		ImageView dividerLine;
		ImageView dividerLineP1;
		ImageView dividerLineP2;
	}

	/**
	 * Viewの生成
	 * @param context 	コンテキスト
	 * @param cursor	カーソル
	 * @param parent	親ビューグループ
	 * @return 生成したView
	 * @see android.support.v4.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
		cursor.getPosition();

		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View view = inflater.inflate(_layout, parent, false);

		// Colors are read again each time a row view is created, and the values overwrite the
		// shared color fields.
		final ConfigurationManager cm = ConfigurationManager.getInstance(_fragment.getActivity());
		
		//常時適用する変数のセット
		_textMainColor = cm.getColor("default_contents_main_text_color", Color.BLACK);				
		_textSubColor	= cm.getColor("default_contents_sub_text_color", Color.BLACK);	
		_baseBGColor = cm.getColor("default_contents_base_background_color", Color.WHITE);
		_textBGColor = cm.getColor("default_contents_text_background_color", Color.WHITE);

		final Drawable roundRectBGBig = _fragment.getActivity().getResources().getDrawable(R.drawable.shape_rounded_square);
		
		final int backGroundColor = cm.getColor("default_title_key_color", Color.CYAN);
		
		roundRectBGBig.setColorFilter(backGroundColor, PorterDuff.Mode.SRC_ATOP);		
		
		//Viewホルダーのセットアップ
		final ProductViewHolder pvHolder = setUpView(view);
		
		
		// The row background uses the text background color; the product name uses the sub text
		// color and every other text the main color.
		pvHolder.productContainerMain.setBackgroundColor(_textBGColor);
		
		pvHolder.packagePrdName.setTextColor(_textSubColor);
		pvHolder.packagePrdType.setTextColor(_textMainColor);
		pvHolder.viewReleaseDate.setTextColor(_textMainColor);
		pvHolder.productPrice.setTextColor(_textMainColor);
		pvHolder.productCode.setTextColor(_textMainColor);
		pvHolder.productPackageInfo1.setTextColor(_textMainColor);
		pvHolder.productPackageInfo2.setTextColor(_textMainColor);		
		
		pvHolder.dividerLine.setImageDrawable(
				_fragment.getActivity().getResources().getDrawable(R.drawable.shape_rounded_square) );
		pvHolder.dividerLineP1.setImageDrawable(
				_fragment.getActivity().getResources().getDrawable(R.drawable.shape_rounded_square) );
		pvHolder.dividerLineP2.setImageDrawable(
				_fragment.getActivity().getResources().getDrawable(R.drawable.shape_rounded_square) );
		
		// SRC_ATOP keeps each divider shape's alpha and paints only its opaque pixels in the base
		// background color; the null checks skip dividers that got no drawable.
		Drawable lineBG = pvHolder.dividerLineP1.getDrawable();
		if(lineBG != null){
			lineBG.setColorFilter(_baseBGColor, PorterDuff.Mode.SRC_ATOP);
		}		
		lineBG = pvHolder.dividerLine.getDrawable();
		if(lineBG != null){
			lineBG.setColorFilter(_baseBGColor, PorterDuff.Mode.SRC_ATOP);
		}		
		lineBG = pvHolder.dividerLineP2.getDrawable();
		if(lineBG != null){
			lineBG.setColorFilter(_baseBGColor, PorterDuff.Mode.SRC_ATOP);
		}				
		
		// bindView casts the tag back to ProductViewHolder, so every view it binds must come from
		// this newView.
		view.setTag(pvHolder);
		
		return view;
	}

	/**
	 * Stops the shared sample player only while it is playing, and clears the pause flag only
	 * then; a paused or stopped player is left alone and _isPaused keeps its value.
	 */
	public static void StopSamplePlay()
	{
		if(_mediaPlayer != null)
		{
			if(_mediaPlayer.isPlaying())
			{
				_mediaPlayer.stop();
				_isPaused = false;
			}
		}
	}

	public static void PauseSamplePlay()
	{
		// The flag is set before the checks, so it becomes true even when there is no player or it
		// is not playing.
		_isPaused = true;
		
		if(_mediaPlayer != null)
		{
			if(_mediaPlayer.isPlaying())
			{
				_mediaPlayer.pause();
			}
		}
	}
	
	/**
	 * Viewのセットアップ
	 * @param v View
	 * @return ViewHolder
	 */
	private ProductViewHolder setUpView(View v)
	{
		// A missing id leaves its field null; newView uses every field except packageImage and
		// productItemContainer without a null check, so the layout must contain those ids.
		final ProductViewHolder pvHolder = new ProductViewHolder();

		pvHolder.productContainerMain = (LinearLayout)v.findViewById(R.id.music_album_group_list_item);
		pvHolder.packageImage = (ImageView)v.findViewById(R.id.music_new_album_image);
		pvHolder.packagePrdType = (TextView)v.findViewById(R.id.music_album_prd_type);
		pvHolder.packagePrdName = (TextView)v.findViewById(R.id.music_album_prd_name);
		pvHolder.viewReleaseDate = (TextView)v.findViewById(R.id.music_album_release_date);
		pvHolder.productPrice = (TextView)v.findViewById(R.id.music_album_price);
		pvHolder.productCode = (TextView)v.findViewById(R.id.music_album_code);
		pvHolder.productItemContainer = (LinearLayout)v.findViewById(R.id.music_album_group_list_item_container);
		pvHolder.productPackageInfo1 = (TextView)v.findViewById(R.id.music_package_info_1);
		pvHolder.productPackageInfo2 = (TextView)v.findViewById(R.id.music_package_info_2);		
		pvHolder.dividerLine = (ImageView)v.findViewById(R.id.divider_Line);
		pvHolder.dividerLineP1 = (ImageView)v.findViewById(R.id.divider_Line_p1);
		pvHolder.dividerLineP2 = (ImageView)v.findViewById(R.id.divider_Line_p2);

		return pvHolder;
	}

	/**
	 * Viewのバインド
	 * @param view 	 View
	 * @param context コンテキスト
	 * @param cursor カーソル 
	 * @see android.support.v4.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) 
	{
		cursor.getPosition();
		final ProductViewHolder pvHolder = (ProductViewHolder) view.getTag();

		// DBから商品コードを取得
		final int column_index = cursor.getColumnIndex("prd_cd");
		// The product code is read before the column loop so the image view can be tagged with it
		// whatever order the columns come in.
		String prd_cd = cursor.getString(column_index);

		cursor.getString(cursor.getColumnIndex("prd_name"));
		
		// Columns are matched by name in one pass; unknown names are ignored, and the null checks
		// let a layout omit any of these views.
		for(int i = 0; i < cursor.getColumnCount(); i++)
		{
			String columnName = cursor.getColumnName(i);

			if(pvHolder.packageImage != null && columnName.equals("image"))
			{
				// The tag lets a finished download check that this ImageView has not since been
				// rebound to another product.
				pvHolder.packageImage.setTag(prd_cd);

				if(pvHolder.bitmapImage != null)
				{
					// The previous row's bitmap is recycled to free its pixels, and the reference
					// is cleared so it is not recycled twice.
					pvHolder.bitmapImage.recycle();
					pvHolder.bitmapImage = null;
				}
				
				// A stored blob is decoded at once; with no blob the image is downloaded if the
				// row has an image_url, and the view is hidden if it has none.
				if(cursor.isNull(i) == false)
				{
					pvHolder.packageImage.setVisibility(View.VISIBLE);
					byte[] thumbnail = cursor.getBlob(i);

					if(thumbnail != null)
					{
						// decodeByteArray returns null for bytes it cannot decode, which leaves
						// the view blank.
						pvHolder.bitmapImage = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
						pvHolder.packageImage.setImageBitmap(pvHolder.bitmapImage);						
					}
					else
					{
						pvHolder.packageImage.setImageBitmap(null);
					}					
				}
				else
				{
					pvHolder.packageImage.setImageBitmap(null);
					// image_url only decides whether to download; the task looks the URL up again
					// in AvexMusicData by group and product code.
					String imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
					
					if(!TextUtils.isEmpty(imageUrl))
					{
						pvHolder.packageImage.setVisibility(View.VISIBLE);
						onMissingImage(pvHolder.packageImage, _groupCD, prd_cd);
					}
					else
					{
						pvHolder.packageImage.setVisibility(View.GONE);
					}
				}
			}
			else if(pvHolder.packagePrdType != null && columnName.equals("prd_type"))
			{
				pvHolder.packagePrdType.setText(cursor.getString(i));
			}
			else if(pvHolder.packagePrdName != null && columnName.equals("prd_name"))
			{
				pvHolder.packagePrdName.setText(cursor.getString(i));
			}
			else if(pvHolder.viewReleaseDate != null && columnName.equals("release_date"))
			{
				// The release date is stored as epoch milliseconds; 0 means no date and hides the
				// view, any other value is formatted as yyyy.MM.dd in the default time zone.
				long val = cursor.getLong(i);
				if(val == 0)
				{
					pvHolder.viewReleaseDate.setVisibility(View.GONE);
				}
				else
				{
					pvHolder.viewReleaseDate.setVisibility(View.VISIBLE);
					Date pubdate = new Date(val);
					pvHolder.viewReleaseDate.setText(formatReleaseDate(pubdate));
				}
			}
			else if(pvHolder.productPrice != null && columnName.equals("price"))
			{
				// Zero and negative prices both hide the view; a positive price is shown as
				// Japanese yen with grouping and no decimals, so 1500.0 appears as the yen sign
				// followed by 1,500.
				Double price = cursor.getDouble(i);
				if(price == 0)
				{
					pvHolder.productPrice.setVisibility(View.GONE);
				}
				else if(price < 0)
				{
					pvHolder.productPrice.setVisibility(View.GONE);
				}
				else
				{
					pvHolder.productPrice.setVisibility(View.VISIBLE);
					NumberFormat currency = NumberFormat.getCurrencyInstance(Locale.JAPAN);
					pvHolder.productPrice.setText(currency.format(price));
				}
			}
			else if(pvHolder.productCode != null && columnName.equals("prd_cd"))
			{
				pvHolder.productCode.setText(cursor.getString(i));
			}
		}					
	}

	/**
	 * リリース日のフォーマット
	 * @param date 	日時
	 * @return リリース日
	 */
	protected String formatReleaseDate(Date date)
	{
		// FORMAT_RELEASE_DATE is one static SimpleDateFormat shared by every instance;
		// SimpleDateFormat keeps internal state, and here it is only called from bindView.
		return FORMAT_RELEASE_DATE.format(date);
	}

	/**
	 * 画像欠損をハンドリングします
	 * @param packageImage ImageView
	 * @param groupCD 	グループCD
	 * @param prdCD 	プロダクトCD
	 */
	protected void onMissingImage(ImageView packageImage, String groupCD, String prdCD)
	{
		// A pending download for the same product code is cancelled without interrupting its
		// thread and replaced, so the map tracks at most one task per product; entries stay in the
		// map after a task ends.
		if(_imageDownloadTasks.containsKey(prdCD))
		{
			_imageDownloadTasks.get(prdCD).cancel(false);
			_imageDownloadTasks.remove(prdCD);
		}

		final ImageDownloadTask task = new ImageDownloadTask(_avexMusicData, groupCD, prdCD, packageImage, getDefaultLoadingDrawable());
		_imageDownloadTasks.put(prdCD, task);
		task.execute((Void)null);		
	}

	/**
	 * ローディング中のデフォルトドローアブルを取得します
	 * @return Drawable
	 */
	protected Drawable getDefaultLoadingDrawable()
	{
		// A new loading drawable is fetched for each task and shown while that task runs.
		return _fragment.getActivity().getResources().getDrawable(R.drawable.default_rss_loading);			
	}
	
	/**
	 * 画像ダウンロードタスク
	 * 
	 */
	private static class ImageDownloadTask extends AsyncTask<Void, Void, byte[]>
	{
		/** ミュージックデータ */
		private AvexMusicData mMusicData;
		/** グループCD */
		private String mGroupCD;		
		/** プロダクトCD */
		private String mProductCD;		
		/** ImageView */
		private ImageView mImageView;
		/** ローディングドローアブル */
		private Drawable mLoadingDrawable;
		
		
		/**
		 * コンストラクタ
		 * @param musicData 		ミュージックデータ
		 * @param groupCD 			グループCD
		 * @param packageCD 		プロダクトCD
		 * @param imageView 		ImageView
		 * @param loadingDrawable	ローディング中のドローアブル
		 */
		ImageDownloadTask(AvexMusicData musicData, String groupCD, String packageCD, ImageView imageView, Drawable loadingDrawable)
		{
			// The task keeps the ImageView it was given, which may be rebound to another row
			// before the download ends; onPostExecute checks the view's tag for that.
			mMusicData			= musicData;
			mGroupCD			= groupCD;
			mProductCD			= packageCD;
			mImageView			= imageView;
			mLoadingDrawable	= loadingDrawable;
		}
		
		/**
		 *  プリエグゼキュート
		 */
		@Override
		protected void onPreExecute() 
		{
			// Runs on the UI thread before doInBackground and shows the loading drawable unless
			// the task is already cancelled.
			if(!isCancelled() && mLoadingDrawable != null)
			{
				mImageView.setImageDrawable(mLoadingDrawable);
			}
		}	
		
		
		/**
		 * Looks up the URL, downloads the bytes and stores them in AvexMusicData so later binds
		 * find a blob; it returns null when cancelled, on a network error or when no URL is found,
		 * and the loading drawable then stays in place.
		 */
		@Override
		protected byte[] doInBackground(Void...params)
		{
			byte[] ret = null;
			
			if(isCancelled())
			{
				return null;
			}
			
			try
			{
				final HttpClient httpClient = new HttpClient();
				final String imageUrl = mMusicData.getDiscographyPackageImageUrl(mGroupCD, mProductCD);

				if(!TextUtils.isEmpty(imageUrl))
				{
					ret = httpClient.getBinary(imageUrl);

					// Checked again after the slow download so that a task cancelled meanwhile
					// does not write the image back.
					if(isCancelled())
					{
						return null;
					}

					// 画像情報をアップデート
					mMusicData.setDiscographyPackageImage(mGroupCD, mProductCD, ret);
				}									
			}
			catch(HttpNetworkException e)
			{
				return null;
			}

			return ret;
		}

		/**
		 * Decodes and shows the bytes only when the view's tag still equals this task's product
		 * code; if not, the view now shows a different row and is left alone.
		 */
		@Override
		protected void onPostExecute(byte[] result) 
		{
			if(!isCancelled() && result != null)
			{

				//ImageViewのタグが商品コードと一致する場合のみ表示
				if(mImageView.getTag().toString().equals(mProductCD))
				{
					final Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);

					mImageView.setImageBitmap(bitmap);
				}
				
			}
		}		
		
	}

		/**
		 * @see android.support.v4.widget.CursorAdapter#registerDataSetObserver(android.database.DataSetObserver)
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) 
		{
			// Every time the list registers an observer, _dataSetObserver is also registered with
			// the AvexMusicData singleton, and unregister removes it, so album changes reach the
			// adapter only while the list observes it.
			super.registerDataSetObserver(observer);
	
			final AvexMusicData musicData = AvexMusicData.getInstance(mContext);
			musicData.registerAlbumDataSetObserver(_dataSetObserver);
		}
	
		/**
		 * @see android.support.v4.widget.CursorAdapter#unregisterDataSetObserver(android.database.DataSetObserver)
		 */
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) 
		{
			super.unregisterDataSetObserver(observer);
	
			final AvexMusicData musicData = AvexMusicData.getInstance(mContext);
			musicData.unregisterAlbumDataSetObserver(_dataSetObserver);
		}	
	

	
}
