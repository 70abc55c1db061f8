/*
 * Binds the images of one goods item, queried by item ID, into list rows. newView inflates each
 * row, applies configured colors and stores a ProductViewHolder in the row's tag. bindView then
 * reads the cursor's columns by name: a stored image blob is decoded on the spot, while a row with
 * only a URL starts an ImageDownloadTask, tracked per _id in _imageDownloadTasks. The task stores
 * the downloaded bytes back through Goods2Data and shows them only if the ImageView still carries
 * the same _id. Registering the adapter with the list also registers an observer on the goods
 * data, which requeries the cursor and redraws the list.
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
import android.widget.Button;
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

/**
 * Columns are matched by name rather than position, so the column order of the image-list query
 * does not matter and unknown columns are ignored.
 */
public class CustomGoods2ItemDetailAdapter extends CursorAdapter {

    /**
     * 製品画像のダウンロードタスクのMap
     */
    private final HashMap<Long, ImageDownloadTask> _imageDownloadTasks = new HashMap<Long, ImageDownloadTask>();

    /**
     * DBへのオブザーバ
     */
    private final DataSetObserver _dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Reloads the current cursor in place, then notifies the list so the visible rows are
            // bound again from the fresh data.
            getCursor().requery();
            notifyDataSetChanged();
        }
    };

    private Context _context;
    private Fragment _fragment;
    private DataSourceManager.DataSourceInfo _dataSource;

    private String _groupCD;
    private int _layout;
    private Goods2Data _goods2Data;

    private int _baseBGColor;
    /* テキスト背景色 */
    private int _textBGColor;
    /* メインテキスト色 */
    private int _textMainColor;
    /* サブテキスト色 */
    private int _textSubColor;
    /* タイトルテキスト色 */
    private int _textTitleColor;

    /** 年月日フォーマットです。 */
    private static final SimpleDateFormat FORMAT_RELEASE_DATE = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

    /**
     * The cursor is queried inside the super call. Flags 0 turn off CursorAdapter's own
     * auto-requery and content observer, so changes reach the adapter only through
     * _dataSetObserver.
     */
    public CustomGoods2ItemDetailAdapter(Fragment fragment, int layout, DataSourceManager.DataSourceInfo source, String groupCD, String itemId) {
        super(fragment.getActivity(),
                AvexGoods2Data.getInstance(fragment.getActivity()).selectGoods2ImageList(itemId),
                0);
        _context = fragment.getActivity().getApplicationContext();
        _fragment = fragment;
        _dataSource = source;
        _layout = layout;
        _groupCD = groupCD;

        // This data object is used both for writing downloaded images and for observer
        // registration.
        _goods2Data = AvexGoods2Data.getInstance(_fragment.getActivity());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // カーソルの位置を取得します。
        int position = cursor.getPosition();
        // Colors are read from ConfigurationManager each time a row is inflated, with the second
        // argument of getColor as the fallback.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //レイアウトをインフレートします。
        View view = inflater.inflate(_layout, parent, false);
        //各色の初期化
        ConfigurationManager configManager = ConfigurationManager.getInstance(_fragment.getActivity());
        //メインテキスト色
        _textMainColor = configManager.getColor("default_contents_main_text_color", Color.BLACK);
        //タイトルテキスト色
        _textTitleColor = configManager.getColor("default_contents_title_text_color", Color.BLACK);
        //サブテキスト色
        _textSubColor = configManager.getColor("default_contents_sub_text_color", Color.BLACK);
        //基本背景
        _baseBGColor = configManager.getColor("default_contents_base_background_color", Color.WHITE);
        //基本テキスト背景
        _textBGColor = configManager.getColor("default_contents_text_background_color", Color.WHITE);
        //角丸で黒く塗りつぶされている背景画像
        Drawable drawable = _fragment.getActivity().getResources().getDrawable(R.drawable.shape_rounded_square);
        //大背景（アルバム、商品）の画像に対するタイトルバナーの色を設定
        Drawable drawableBig = drawable;
        //設定色：Title Key Color
        int titleBarColor_big = configManager.getColor("default_title_key_color", Color.CYAN);
        //SRC_ATOPモードで色を設定する
        drawableBig.setColorFilter(titleBarColor_big, PorterDuff.Mode.SRC_ATOP);
        //------------------------------------------------------------
        ProductViewHolder pvHolder = setUpView(view);//レイアウトの項目を一度だけ取得します
        pvHolder.productContainerMain.setBackgroundColor(_textBGColor);
        pvHolder.productPackageInfo.setTextColor(_textMainColor);
        // Keeps the holder in the tag so bindView can reuse the looked-up views instead of calling
        // findViewById for every bind.
        view.setTag(pvHolder);
        return view;
    }

    /**
     * Only three views are looked up here. Holder fields not assigned here stay null, and bindView
     * checks each one for null before it uses it.
     */
    private ProductViewHolder setUpView(View goods2PlanLayout) {
        ProductViewHolder pvHolder = new ProductViewHolder();
        pvHolder.productContainerMain = (LinearLayout)goods2PlanLayout.findViewById(R.id.goods2_group_list_item); //ルートのLayoutを取得します。
        pvHolder.packageImage =  (ImageView)goods2PlanLayout.findViewById(R.id.goods2_item_image); //パッケージ画像のImageViewを取得し、データベースから読み込まれた画像をセットすることが出来ます。
        pvHolder.productPackageInfo = (TextView)goods2PlanLayout.findViewById(R.id.goods2_package_info); //商品パッケージ情報のTextViewを取得します。
        return pvHolder;
    }

    /**
     * 画像データの配置を行います。
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Recycled rows keep their holder, so its bitmapImage may still belong to the row that was
        // shown before.
        ProductViewHolder pvHolder = (ProductViewHolder)view.getTag();

        // Each column is handled by the first branch whose view exists and whose name matches.
        for (int index = 0; index < cursor.getColumnCount(); index++) {
            // カラム名を取得します。
            String columnName = cursor.getColumnName(index);

            // 画像の処理に関しては、データベースに保存された画像データ（BLOB）
            // をここで取得して設定します。
            if (pvHolder.packageImage != null && columnName.equals("image")) {
                // 画像の追加読み込み処理に必要なので、_idカラムを取得します。
                long dbId = cursor.getLong(cursor.getColumnIndex("_id"));

                // Viewにカーソルの位置（_id）を付加します。
                pvHolder.packageImage.setTag(Long.valueOf(dbId));
                // Resets visibility, because a recycled view may have been hidden by the empty-URL
                // branch for an earlier row.
                pvHolder.packageImage.setVisibility(View.VISIBLE);

                // ビットマップを初期化します。
                if (pvHolder.bitmapImage != null) {
                    // Frees the bitmap this holder decoded for its previous row before a new image
                    // is assigned.
                    pvHolder.bitmapImage.recycle();
                    pvHolder.bitmapImage = null;
                }

                // A non-null blob is decoded synchronously. A null image column falls back to the
                // row's image_url.
                if (!cursor.isNull(index)) {
                    // 画像データを取得して、ここで設定します。
                    byte[] binary = cursor.getBlob(index);
                    //Bitmapデコード処理
                    if (binary != null) {
                        // decodeByteArray returns null for bytes that are not a decodable image,
                        // which leaves the view blank.
                        pvHolder.bitmapImage = BitmapFactory.decodeByteArray(binary, 0, binary.length);
                        pvHolder.packageImage.setImageBitmap(pvHolder.bitmapImage);
                    } else {
                        pvHolder.packageImage.setImageBitmap(null);
                    }
                }
                else {
                    //画像データを持っていない場合は、URLをもとに画像データを取得します。
                    String url = cursor.getString(cursor.getColumnIndex("image_url"));

                    //URLが渡されなかった場合には、デフォルト画像を設定して非表示にします。
                    if (TextUtils.isEmpty(url)) {
                        // With no URL, the placeholder is set but the view is hidden, so the row
                        // takes up no space for an image.
                        pvHolder.bitmapImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimage_thumbnail);
                        pvHolder.packageImage.setImageBitmap(pvHolder.bitmapImage);
                        pvHolder.packageImage.setVisibility(View.GONE);
                    } else {
                        // URLから画像を読み込む処理を行います。
                        onMissingImage(url, pvHolder.packageImage, dbId);
                    }
                }
            }

            else if (pvHolder.packagePrdType != null && columnName.equals("prd_name")){
                pvHolder.packagePrdType.setText(cursor.getString(index));
            }

            //商品の値段情報
            else if (pvHolder.productPrice != null && columnName.equals("price")) {
                // A price of exactly 0 hides the price view, yet its text is still set below.
                double _price = cursor.getDouble(index);
                if(_price == 0) {
                    pvHolder.productPrice.setVisibility(View.GONE);
                }
                else {
                    pvHolder.productPrice.setVisibility(View.VISIBLE);
                }
                // The yen currency format has no fraction digits: 1500.0 is shown as a yen amount
                // reading 1,500.
                NumberFormat format = NumberFormat.getCurrencyInstance(Locale.JAPAN);
                pvHolder.productPrice.setText(format.format(cursor.getDouble(index)));
            }

            else if (columnName.equals("item_id")){
                // Wraps the item_id in a Holder on the buy button's tag, so code that reads the
                // tag gets the product code.
                Holder holder = new Holder();
                holder.prodCD = cursor.getString(index);
                if(pvHolder.buyButton != null){
                    pvHolder.buyButton.setTag(holder);
                }
            }

            else if (pvHolder.productPackageInfo != null && columnName.equals("image_comment")){
                pvHolder.productPackageInfo.setText(cursor.getString(index));
            }
        }
    }

    /**
     * 日付をフォーマットします。
     * @param date 日付
     * @return フォーマット済み日付
     */
    protected String formatReleaseDate(Date date) {
        // The pattern gives a four-digit year, a two-digit month and a two-digit day, joined by
        // dots.
        return FORMAT_RELEASE_DATE.format(date);
    }

    /**
     * 画像データの読み込み中画像を取得します。<p>
     * このメソッドをオーバーライドすることでカスタムの中画像を設定することが可能です。
     * @return 読み込み中画像
     */
    protected Drawable getDefaultLoadingDrawable() {
        // Subclasses may override this. A null return makes the task skip the loading image in
        // onPreExecute.
        return _fragment.getActivity().getResources().getDrawable(R.drawable.default_rss_loading);
    }

    /**
     * URLから画像をダウンロードするタスクを起動します。
     * @param url 画像のURL
     * @param packageImage 画像を表示するImageView
     * @param dbId 画像のDB上のID
     */
    protected void onMissingImage(String url, ImageView packageImage, long dbId) {
        // すでに同じIDのタスクを送っていた場合には、そのタスクをキャンセルします。
        if(_imageDownloadTasks.containsKey(dbId)) {
            // cancel(false) does not interrupt a running download. The old task sees isCancelled,
            // skips the database write and drops its result.
            _imageDownloadTasks.get(dbId).cancel(false);
            _imageDownloadTasks.remove(dbId);
        }

        // 画像をダウンロードするタスクを起動します。
        ImageDownloadTask task = new ImageDownloadTask(_goods2Data, dbId, packageImage, getDefaultLoadingDrawable());
        // Only the newest task for each _id is kept, so binding the same row again supersedes any
        // earlier download for it.
        _imageDownloadTasks.put(dbId, task);
        // タスクの実行
        task.execute(url);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // The goods-data observer is attached whenever the list attaches its own observer.
        super.registerDataSetObserver(observer);
        _goods2Data.registerDataSetObserver(_dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        // Mirrors registration, so the goods data stops driving requeries once the list detaches.
        _goods2Data.unregisterDataSetObserver(_dataSetObserver);
    }

    /**
     * 画像のダウンロードを行うタスクです。
     */
    private static class ImageDownloadTask extends AsyncTask<String, Void, byte[]> {
        /** Goods2 データベースです。 */
        private Goods2Data mGoods2Data;

        /** 画像を読み込むImageView コンポーネントです。 */
        private ImageView mImageView;

        /** ダウンロード中の表示画像です。 */
        private Drawable mLoadingDrawable;

        /**
         * Compared against the ImageView's tag in onPostExecute to detect that the view has been
         * recycled.
         */
        private long dbId;

        /**
         * コンストラクタ
         * @param imageView 画像を読み込むビューコンポーネント
         * @param loadingDrawable ロード中を表示する画像
         */
        ImageDownloadTask(Goods2Data goods2Data, long _id, ImageView imageView, Drawable loadingDrawable) {
            mGoods2Data     = goods2Data;
            dbId            = _id;
            mImageView      = imageView;
            mLoadingDrawable = loadingDrawable;
        }

        @Override
        protected void onPreExecute() {
            // ロードを開始して、ロード中画像を表示します。
            // もし終了していた場合には表示しません。
            if (!isCancelled() && mLoadingDrawable != null) {
                // Runs on the UI thread before the download starts, so the loading image shows at
                // once.
                mImageView.setImageDrawable(mLoadingDrawable);
            }
        }

        /**
         * バックグランド処理
         */
        @Override
        protected byte[] doInBackground(String... imageUrl) {
            // Stays null when the URL is empty, so onPostExecute then does nothing.
            byte[] tempImage = null;

            // タスクがキャンセルされていた場合には、nullを返します。
            if (isCancelled()) {
                return null;
            }

            try {
                // タスクがキャンセルされていた場合には、nullを返します。
                if (isCancelled()) {
                    return null;
                }

                // 画像のダウンロードをします。
                HttpClient client = new HttpClient();

                // Carries the _id of the row to update plus the downloaded image column.
                ContentValues values = new ContentValues();

                // 同期するDBのID
                values.put("_id", Long.valueOf(dbId));

                // URLが空の場合には、無視します。
                if (!TextUtils.isEmpty(imageUrl[0])) {
                    // 画像をダウンロードします。
                    tempImage = client.getBinary(imageUrl[0]);

                    // 画像データをカラムに追加します。
                    values.put("image", tempImage);

                    // タスクがキャンセルされていた場合には、DBを更新せずにnullを返します。
                    if (isCancelled()) {
                        // A task cancelled after its download finishes leaves the database
                        // unchanged.
                        return null;
                    }

                    // データを更新します。
                    mGoods2Data.updateGoods2ImageImage(values);


                }

            }
            catch (Exception e) {
                // Any failure, whether in the network call or the database update, yields null,
                // and onPostExecute ignores null.
                return null;
            }

            return tempImage;
        }

        @Override
        protected void onPostExecute(byte[] result) {
            // タスクがキャンセルされていた場合には何もしません。
            if (!isCancelled()) {
                // 応答データが取得できなかった場合には、処理を終了します。
                if (result == null) {
                    return;
                }

                // 画像ビューへのデータの追加処理をします。
                Bitmap tempImage;
                // A recycled view may have been rebound meanwhile. For example, a task for _id 5
                // whose view now has tag 9 drops its bytes, because "9" is not "5".
                if (mImageView.getTag().toString().equals(Long.toString(dbId))) {
                    tempImage = BitmapFactory.decodeByteArray(result, 0, result.length);
                    mImageView.setImageBitmap(tempImage);
                }
            }
        }
    }

    /**
     * Caches one row's views, plus the bitmap that row decoded itself.
     */
    private class ProductViewHolder {
        LinearLayout productContainerMain;
        ImageView packageImage;
        ImageView dividerLine;
        /**
         * Owned by the holder and recycled by bindView at the next bind. Bitmaps set by the
         * download task are not stored here.
         */
        Bitmap bitmapImage;
        TextView packagePrdType;
        TextView productPrice;
        Button buyButton;
        TextView productPackageInfo;
    }

    /**
     * Put on the buy button's tag. bindView fills only prodCD.
     */
    public class Holder {
        int discNum, trackNum;
        String prodCD;
    }
}
