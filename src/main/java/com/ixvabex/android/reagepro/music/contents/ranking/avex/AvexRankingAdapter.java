/*
 * Fills each row of a ranking list from a list of ranking items and loads each row's thumbnail
 * over HTTP in a background task. getView reuses row views through a ViewHolder stored as the
 * view's tag. It shows either a rank icon or a rank number, and starts an image download keyed by
 * product code. Each thumbnail ImageView is tagged with the product code it is showing, and a
 * finished download is drawn only if that tag still matches, so a recycled row does not show an
 * image for an item it has left.
 */
package com.ixvabex.android.reagepro.music.contents.ranking.avex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.reagepro.music.data.ranking.avex.AvexRankingData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.garvebex.SPA000414.R;

//AVEXランキングAdapter
public class AvexRankingAdapter extends BaseAdapter {
	private Context mContext;
	private int mTextColor;
	private List<AvexRankingData.RankingItem> mItems = new ArrayList<AvexRankingData.RankingItem>();
	private boolean mHideInfo = false;

	//画像取得タスクキャッシュ
	private final HashMap<String, ImageDownloadTask> _imageDownloadTasks = new HashMap<String, ImageDownloadTask>();

	/**
	 * @param context
	 *            コンテキスト
	 * @param items
	 *            データ
	 * @param textColor
	 *            文字色
	 */
	public AvexRankingAdapter(Context context, List<AvexRankingData.RankingItem> items, int textColor) {
		super();
		mContext = context;
		mItems = items;
		mTextColor = textColor;
	}

	/**
	 * The flag is read only when a row view is inflated, so it affects rows built afterwards and
	 * leaves existing rows as they are.
	 */
	public void hideInfo(boolean hide) {
		mHideInfo = hide;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	/**
	 * The list is swapped without notifying; the caller must call notifyDataSetChanged afterwards,
	 * as AvexRankingFragment.showList does.
	 */
	public void setItems(List<AvexRankingData.RankingItem> items) {
		mItems = items;
	}
	
	
	
	/**
	 * Downloads one image as raw bytes off the UI thread and decodes it into a Bitmap on the UI
	 * thread; a network failure yields null, which leaves the loading drawable on the view.
	 */
	static private class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {
		private String mPrdCd;
		private String mImageUrl;
		private ImageView mImageView;
		private Drawable mLoadingDrawable;
		ImageDownloadTask(String prdCd, String imageUrl, ImageView imageView, Drawable loadingDrawable) {
			mPrdCd = prdCd;
			mImageUrl = imageUrl;
			mImageView = imageView;
			mLoadingDrawable = loadingDrawable;
		}
		@Override
		protected void onPreExecute() {
			// ローディング中はデフォルトのローディング画像を表示する
			if (!isCancelled() && mLoadingDrawable != null) {
				mImageView.setImageDrawable(mLoadingDrawable);
			}
		}

		@Override
		protected byte[] doInBackground(Void... params) {
			if (!isCancelled()) {
				try {
					HttpClient client = new HttpClient();
					byte[] imageBytes = client.getBinary(mImageUrl);
					return imageBytes;
				} catch (HttpNetworkException e) {
					// 何もせずに処理を抜ける
					return null;
				}
			} else {
				return null;
			}
		}

		/**
		 * Skipped when the task was cancelled, when the download failed, or when getView has since
		 * retagged the ImageView with another product code for a different row.
		 */
		@Override
		protected void onPostExecute(byte[] result) {
			// ImageViewが同じ商品を表示している場合のみ反映する
			if (!isCancelled() && result != null && mPrdCd.equals(mImageView.getTag())) {
				// レスポンスを Bitmap に変換する
				Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
				mImageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Runs on every getView call for a row with a product code. A task still registered for the
	 * same code is cancelled without interrupting it and then replaced in the map, so one task per
	 * code is tracked.
	 */
	private void onMissingImage(ImageView imageView, String prdCd, String imageUrl) {
		if (_imageDownloadTasks.containsKey(prdCd)) {
			_imageDownloadTasks.get(prdCd).cancel(false);
			_imageDownloadTasks.remove(prdCd);
		}
		ImageDownloadTask task = new ImageDownloadTask(prdCd, imageUrl, imageView, mContext.getResources().getDrawable(R.drawable.default_rss_loading));
		_imageDownloadTasks.put(prdCd, task);
		task.execute((Void)null);
	}

	// パフォーマンス向上のため、Adapterが保持するUIコンポーネントへの参照はViewHolderが保持するのが一般的
	private class ViewHolder {
		// アイコン
		ImageView rankImage;
		// ランキング数字テキスト
		TextView rankText;

		// サムネイル画像
		ImageView thumbnail;

		// タイトル行
		TextView title;
		
		// アーティスト行
		TextView artist;
		
		// 情報行
		TextView info;
	}

	/**
	 * getViewは実際に項目のViewが表示される際に呼ばれるメソッド。
	 * 出力対象となるAdapterViewより項目Viewが表示されるたびに呼ばれる。
	 * 
	 * このメソッドでは、引数より渡されるデータオブジェクトから表示すべきデータを取得し、
	 * xmlリソースより生成されたViewに対して表示データを割り当てる
	 */
	
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Viewがnullの場合、xmlリソースからlayout/contents_avex_ranking_list_item.xmlを利用してViewを生成
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// LayoutInflaterを利用してレイアウトXMLファイルをインフレートする
			// インフレート処理はリソースを消費する処理であるため、なるべくViewを使いまわすこと
			convertView = inflater.inflate(R.layout.contents_avex_ranking_list_item, parent, false);

			// ViewHolderオブジェクトの生成
			holder = new ViewHolder();

			// ViewHolderの各コンポーネントに対して
			// contents_avex_ranking_list_item.xmlからインフレートされたViewを設定する
			holder.rankImage = (ImageView) convertView.findViewById(R.id.rank_image);
			holder.rankText = (TextView) convertView.findViewById(R.id.rank_text);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.artist = (TextView) convertView.findViewById(R.id.artist);
			holder.info = (TextView) convertView.findViewById(R.id.info);
			// Colour is applied once per inflated row; recycled rows keep it.
			holder.rankText.setTextColor(mTextColor);
			holder.title.setTextColor(mTextColor);
			holder.artist.setTextColor(mTextColor);
			holder.info.setTextColor(mTextColor);
			if (mHideInfo == true) {
				holder.info.setVisibility(View.GONE);
			}
			convertView.setTag(holder); // setTagでViewHolderオブジェクトを登録
		} else {
			// すでにViewがnull以外＝生成済みViewであれば、ViewHolderオブジェクトを取得する
			holder = (ViewHolder) convertView.getTag();
		}

		// ランキング画像を表示
		int iconId = mContext.getResources().getIdentifier("icon_ranking_" + (position + 1), "drawable", mContext.getPackageName());
		// getIdentifier returns 0 when no drawable of that name exists, for example position 0
		// looks up icon_ranking_1; with 0 the view keeps whatever image it had.
		if (iconId > 0) {
			holder.rankImage.setImageResource(iconId);
		}
		holder.rankText.setText(Integer.toString(position + 1));

		// Positions 0 to 2 show the icon and hide the number; INVISIBLE rather than GONE keeps the
		// space so row layouts line up.
		if (position < 3) {
			holder.rankImage.setVisibility(View.VISIBLE);
			holder.rankText.setVisibility(View.INVISIBLE);
		} else {
			holder.rankImage.setVisibility(View.INVISIBLE);
			holder.rankText.setVisibility(View.VISIBLE);
		}

		AvexRankingData.RankingItem item = mItems.get(position);

		// サムネイル画像を配置
		holder.thumbnail.setTag(item.getPrdCd());
		// The tag set just above is written even for rows with an empty code, so a recycled row's
		// old code is overwritten and any pending download for it fails the tag match.
		if (!TextUtils.isEmpty(item.getPrdCd())) {
			holder.thumbnail.setVisibility(View.VISIBLE);
			onMissingImage(holder.thumbnail, item.getPrdCd(), item.getImageUrl());
		} else {
			holder.thumbnail.setVisibility(View.GONE);
		}

		// タイトル行を設定
		holder.title.setText(item.getPrdName());

		// アーティスト行を設定
		holder.artist.setText(item.getArtistName());

		// 情報行を設定
		holder.info.setText(String.format("%s / [%s]  ¥%s(税抜)", item.getPrdCd(), item.getPrdType(), item.getPrice()));

		return convertView;
	}


	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * 引数に指定された配列内要素のインデックスに紐付けられた
	 * IDをそのままリターンする
	 */
	@Override
	public long getItemId(int position) {
		// The row id is the position itself, so ids do not stay with an item when the list
		// changes.
		return position;
	}
}
