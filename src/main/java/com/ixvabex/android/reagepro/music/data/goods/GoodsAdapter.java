/*
 * Binds product rows from a cursor supplied by a GoodsData source into list item views, filling
 * title, release date, a new-arrival marker, price and thumbnail, and lets a subclass take over
 * any field first through bindFieldView. newView inflates each row once and caches its child views
 * in a ViewHolder tracked through soft references, and bindView reuses that holder for every row
 * it binds. A thumbnail comes from the row's image blob when present; otherwise an AsyncTask
 * downloads the image URL, writes the bytes back through GoodsData.update, and shows them only if
 * the ImageView's tag still names the same product. Changes reported by GoodsData requery the
 * cursor and refresh the list, and dispose must be called at the end to recycle bitmaps and cancel
 * downloads.
 */
package com.ixvabex.android.reagepro.music.data.goods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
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

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.reagepro.music.Util;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.co.garvebex.SPA000414.R;

/**
 * 製品データを独自UIで表示するためのアダプター
 */
public class GoodsAdapter extends CursorAdapter {
    /**
     * ビューホルダ（個々のデータアイテム用ビュー）を保持する
     */
    private final ArrayList<SoftReference<ViewHolder>> _createdViewHolders = new ArrayList<SoftReference<ViewHolder>>();
    
    /**
     * 製品ID別に実行したサムネイル画像のダウンロードタスクを保持する
     */
    private final HashMap<Long, ImageDownloadTask> _imageDownloadTasks = new HashMap<Long, ImageDownloadTask>();

    /**
     * 再利用のために保持されるコンテキスト
     */
    private final Context _context;
    
    /**
     * 配置時に参照されるレイアウトＩＤ
     */
    private final int _layout;

    /**
     * リリース日表示に利用する日付フォーマット
     */
    private final SimpleDateFormat _releaseDateFormat;
    
    /**
     * GoodsData実装クラス
     */
    private final GoodsData _goodsData;
    
    /**
     * データセットオブザーバ
     */
    private final DataSetObserver _dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Requeries the adapter's current cursor in place, then notifies attached lists so
            // that every visible row is bound again with the fresh data.
            GoodsAdapter.this.getCursor().requery();
            GoodsAdapter.this.notifyDataSetChanged();
        }
    };
    
    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param goodsData GoodsData実装インスタンス
     * @param layout 個々の製品データ表示用レイアウトＩＤ
     * @param releaseDateFormat リリース日表示に利用する日付フォーマット
     */
    public GoodsAdapter(final Context context, final GoodsData goodsData, final int layout, final SimpleDateFormat releaseDateFormat) {
        // The cursor comes from goodsData.select() with no arguments; flags 0 means CursorAdapter
        // neither auto-requeries nor registers its own content observer, so refreshes rely on
        // _dataSetObserver.
        super(context, goodsData.select(), 0);
        _context = context;
        _layout = layout;
        _releaseDateFormat = releaseDateFormat;
        _goodsData = goodsData;
    }
    
    /**
     * コンストラクタ（外部カーソル）
     * @param context コンテキスト
     * @param goodsData GoodsData実装インスタンス
     * @param plainBaseCursor 固定カーソル
     * @param layout 個々の製品データ表示用レイアウトＩＤ
     * @param releaseDateFormat リリース日表示に利用する日付フォーマット
     */
    protected GoodsAdapter(final Context context, final GoodsData goodsData, Cursor plainBaseCursor, final int layout, final SimpleDateFormat releaseDateFormat) {
        // Takes an existing cursor instead of running a query; getCloneAdapter uses this so that
        // both adapters read the same cursor.
        super(context, plainBaseCursor, 0);
        _context = context;
        _layout = layout;
        _releaseDateFormat = releaseDateFormat;
        _goodsData = goodsData;
    }
    
    /**
     * 処理の各所で発生しているBitmapの破棄を実施する
     * ＜注意＞アダプターを使わなくなったタイミングで必ず呼び出すこと
     */
    public void dispose() {
        // 保持しているBitmapを本メソッドで破棄
        for (final SoftReference<ViewHolder> holderPtr : _createdViewHolders) {
            // A soft reference may already have been cleared by the garbage collector, in which
            // case that holder's bitmaps are skipped.
            final ViewHolder holder = holderPtr.get();
            if (holder != null) {
                if (holder.bitmapImage != null) {
                    holder.bitmapImage.recycle();
                }
                // recycle frees the bitmap's pixel memory; an ImageView still holding a recycled
                // bitmap fails if it draws it, so rows should not be shown or bound after dispose.
                if (holder.bitmapThumbnail != null) {
                    holder.bitmapThumbnail.recycle();
                }
            }
        }
        
        // イメージダウンロードタスクを全停止
        for (final ImageDownloadTask task : _imageDownloadTasks.values()) {
            // cancel(false) lets a running doInBackground continue, but its isCancelled checks
            // skip the database update and the result goes to onCancelled instead of
            // onPostExecute.
            task.cancel(false);
        }
        _imageDownloadTasks.clear();
        
        // Both collections are emptied, so a second dispose call recycles and cancels nothing.
        _createdViewHolders.clear();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false: the parent only supplies layout parameters, and the list attaches
        // the row itself.
        final View view = inflater.inflate(_layout, parent, false);
        final ViewHolder holder = new ViewHolder();
        // An id missing from the given layout leaves its field null, and bindView then skips that
        // field.
        holder.viewTitle = view.findViewById(R.id.goods_title);
        holder.viewReleaseDate = view.findViewById(R.id.goods_releaseDate);
        holder.viewNew = view.findViewById(R.id.goods_new);
        holder.viewPrice = view.findViewById(R.id.goods_price);
        holder.viewThumbnail = view.findViewById(R.id.goods_thumbnail);
        holder.viewCustomImage = view.findViewById(R.id.custom_list_image);
        holder.viewCustomLabel = view.findViewById(R.id.custom_list_label);
        view.setTag(holder);
        
        // 一括破棄のためにリストに保持
        _createdViewHolders.add(new SoftReference<ViewHolder>(holder));

        return view;
    }

    @Override
    public final void bindView(View view, Context context, final Cursor cursor) {
        // The holder stored as the tag in newView, reused across rows as the list recycles views.
        final ViewHolder holder = (ViewHolder)view.getTag();
        
        // Fields are matched by cursor column name against ProductField names, so a field is shown
        // only when the cursor's projection includes its column.
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            final String columnName = cursor.getColumnName(i);
            
            // 各要素の表示「サブクラス用のカスタム表示」⇒「標準の表示（バインドされない場合のみ）」の順に表示を許可する
            if (holder.viewTitle != null && columnName.equals(GoodsData.ProductField.name.name())) {
                // When the subclass returns true it has handled the title, and the default text is
                // not set.
                if (!bindFieldView(holder.viewTitle, cursor, i)) {
                    if (holder.viewTitle instanceof TextView) {
                        ((TextView)holder.viewTitle).setText(cursor.getString(i));
                    }
                }
                // The custom image and label are offered the title column and are hidden unless a
                // subclass binds them.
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
            }
            else if (holder.viewReleaseDate != null && columnName.equals(GoodsData.ProductField.release_date.name())) {
                if (!bindFieldView(holder.viewReleaseDate, cursor, i)) {
                    if (_releaseDateFormat != null && holder.viewReleaseDate instanceof TextView) {
                        // The column holds epoch milliseconds; the formatted date gets " 発売"
                        // appended.
                        final Date pubdate = new Date(cursor.getLong(i));
                        ((TextView)holder.viewReleaseDate).setText(_releaseDateFormat.format(pubdate) + " 発売");
                    }
                }
                // リリース日から一定日数以内なら新着表示
                if (holder.viewNew != null) {
                    // The marker depends only on whether the release time is within NEW_DAYS (7)
                    // days, even when a subclass has bound the date view itself.
                    holder.viewNew.setVisibility(Util.isTimeInDays(cursor.getLong(i), NEW_DAYS) ? View.VISIBLE:View.GONE);
                }
            }
            else if (holder.viewPrice != null && columnName.equals(GoodsData.ProductField.price.name())) {
                // "%1$,3d" groups thousands with a minimum width of 3, so 1500 shows as "¥1,500"
                // and 5 shows as "¥  5", padded with two spaces.
                if (!bindFieldView(holder.viewPrice, cursor, i)) {
                    if (holder.viewPrice instanceof TextView) {
                        ((TextView)holder.viewPrice).setText("¥" + String.format("%1$,3d", cursor.getInt(i)));
                    }
                }
            }
            else if (holder.viewThumbnail != null && columnName.equals(GoodsData.ProductField.image.name())) {
                if (!bindFieldView(holder.viewThumbnail, cursor, i)) {
                    if (holder.viewThumbnail instanceof ImageView) {
                        // The product id is written to the view's tag as a string so that
                        // ImageDownloadTask can later confirm the view still shows this product.
                        final long productId = cursor.getLong(cursor.getColumnIndex(GoodsData.ProductField._id.name()));
                        holder.viewThumbnail.setTag(Long.toString(productId));
                        // Visibility is reset because an earlier bind of this recycled view may
                        // have set it to GONE.
                        holder.viewThumbnail.setVisibility(View.VISIBLE);
                        
                        // 前回画像Bitmap開放（ViewHolderの再利用のため必要）
                        if (holder.bitmapThumbnail != null) {
                            ((ImageView)holder.viewThumbnail).setImageBitmap(null);
                            // The bitmap is detached from the view before it is recycled so the
                            // view never draws a recycled bitmap, and the field is cleared so
                            // dispose does not recycle it twice.
                            holder.bitmapThumbnail.recycle();
                            holder.bitmapThumbnail = null;
                        }
                        
                        // A non-null image column holds bytes stored earlier, for example by a
                        // finished download; a null column leads to fetching the image.
                        if (!cursor.isNull(i)) {
                            // 画像データが取得できている場合はそのままImageViewに貼り付け
                            // （画面サイズに合わせてリサイズして表示）
                            final byte[] binary = cursor.getBlob(i);
                            if (binary != null) {
                                // The decoded bitmap is kept in the holder so that the next bind
                                // of this view, or dispose, can recycle it.
                                holder.bitmapThumbnail = Util.resizeBitmapToFitScreen(context, binary);
                                ((ImageView)holder.viewThumbnail).setImageBitmap(holder.bitmapThumbnail);
                            }
                            else {
                                // 画像データ取得異常
                                ((ImageView)holder.viewThumbnail).setImageBitmap(null);
                            }
                        }
                        else {
                            // 画像URLがあれば画像データをダウンロード
                            final String imageUrl = cursor.getString(cursor.getColumnIndex(GoodsData.ProductField.image_url.name())); 
                            // An empty or null URL gives no download and falls back to the default
                            // thumbnail.
                            if (!TextUtils.isEmpty(imageUrl)) {
                                // 未取得＝取得要求
                                // （＜注意＞表示されないケースあり（HTTP通信終了後
                                // にこのViewの対象製品をチェックするロジックのため）
                                onMissingImage((ImageView)holder.viewThumbnail, productId);
                            }
                            else {
                                // 画像URLがないため、デフォルトの画像 or 画像は表示しない
                                final Drawable defaultDrawable = getDefaultThumbnailDrawable();
                                // Only a BitmapDrawable default is shown; a null default or any
                                // other Drawable type hides the thumbnail.
                                if (defaultDrawable != null && defaultDrawable instanceof BitmapDrawable) {
                                    ((ImageView)holder.viewThumbnail).setImageDrawable(defaultDrawable);
                                }
                                else {
                                    holder.viewThumbnail.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * サブクラスでのカスタムバインド実装のためのオーバーライドポイント
     * @param view 処理対象View
     * @param cursor Cursor
     * @param columnIndex 処理対象列番号
     * @return　実装的に表示する場合は基本true
     */
    public boolean bindFieldView(View view, final Cursor cursor, final int columnIndex) {
        // The default returns false, so every field falls back to standard binding; a subclass
        // returns true when it has filled or hidden the view itself.
        return false;
    }

    @Override
    public final Object getItem(int position) {
        final Cursor cursor = getCursor();
        // Returns the adapter's cursor itself, moved to the position; a later getItem call moves
        // the same cursor, so read values before asking for another item.
        cursor.moveToPosition(position);
        return cursor;
    }
    
    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {
        // Each list-level registration also registers the single _dataSetObserver with GoodsData,
        // so data changes reach this adapter while a list observes it.
        super.registerDataSetObserver(observer);
        _goodsData.registerDataSetObserver(_dataSetObserver);
    }
    
    @Override
    public void unregisterDataSetObserver(final DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        // Mirrors registerDataSetObserver so GoodsData stops notifying the adapter once a list
        // detaches.
        _goodsData.unregisterDataSetObserver(_dataSetObserver);
    }
    
    
    /**
     * パラメータ追加なしのGoodsAdapterクローン
     * （＜注意＞カーソルは共通のため、カーソルの位置等別々に管理必須）
     * @param layout 個々の製品データ表示用レイアウトＩＤ
     * @param defaultThumbnail 画像URLがない場合に表示するデフォルト画像
     * @param pubDateFormat リリース日表示に利用する日付フォーマット
     * @return　新たなアダプタークローン
     */
    public final GoodsAdapter getCloneAdapter(final int layout, final Drawable defaultThumbnail, final SimpleDateFormat pubDateFormat) {
        // The clone shares this adapter's cursor, so the two adapters move the same position.
        // Subclass overrides other than the default thumbnail are not carried over.
        return new GoodsAdapter(_context, _goodsData, getCursor(), layout, pubDateFormat) {
            // Only this hook is overridden, so the clone shows the given drawable when a row has
            // no image URL.
            @Override
            protected Drawable getDefaultThumbnailDrawable() {
                return defaultThumbnail;
            }
        };
    }
    
    public Cursor newCursor(final int limit, final int offset) {
        // Runs a paged query with the given limit and offset and returns the new cursor; it does
        // not replace the adapter's own cursor.
        return _goodsData.select(limit, offset);
    }
    
    /**
     * 個々のアイテムのレイアウトを保持しておくViewHolder
     * 大量のフィールドがあるので高速アクセスのためViewHolderで保持しておく
     */
    private class ViewHolder {
        /** 製品タイトル表示要素 */
        View viewTitle;
        /** 発売日表示要素 */
        View viewReleaseDate;
        /** 新着表示要素 */
        View viewNew;
        /** 価格表示要素 */
        View viewPrice;
        /** サムネイル表示要素 */
        View viewThumbnail;
        /** カスタムラベル表示要素（特別な情報を表示したい） */
        View viewCustomLabel;
        /** カスタムアイコン表示要素（特別な情報を表示したい） */
        View viewCustomImage;
        /** デコード済みBitmapサムネイル */
        Bitmap bitmapThumbnail;
        /** デコード済みBitmapイメージ */
        Bitmap bitmapImage;
    }
    
    
    /** リリース日から何日新着を表示するか */
    private final static int NEW_DAYS = 7;

    /**
     * 画像URLがない場合に表示するデフォルト画像を取得する
     * ＜注意＞サブクラスの処理として、必要に応じてオーバーライド実装すること
     * @return　デフォルト設定されたDrawable
     */
    protected Drawable getDefaultThumbnailDrawable() {
        // デフォルトは無し
        return null;
    }
    
    /**
     * サムネイルのロード中表示に設定するDrawable
     * ＜注意＞サブクラスの処理として、必要に応じてオーバーライド実装すること
     */
    protected Drawable getDefaultLoadingDrawable() {
        // デフォルトは無し
        return null;
    }
    
    /**
     * 画像ローディング処理
     * ＜注意＞画像未取得のサムネイル表示時に毎回発生する
     * @param imageView 表示対象のImageView
     * @param productId　元の製品ID
     */
    protected void onMissingImage(final ImageView imageView, final long productId) {
        // 前処理：前回画像ロード処理が残っていれば停止
        if (_imageDownloadTasks.containsKey(productId)) {
            // Keyed by product id, the map holds at most one task per product, so when a row is
            // rebound before its download ends the older task is cancelled and only the newest
            // ImageView receives the image.
            _imageDownloadTasks.get(productId).cancel(false);
            _imageDownloadTasks.remove(productId);
        }

        // 画像を非同期で取得して、ImageViewを更新
        final ImageDownloadTask task = new ImageDownloadTask(_goodsData, productId, imageView, getDefaultLoadingDrawable());
        // The new task is recorded before it starts so that a later rebind or dispose can cancel
        // it.
        _imageDownloadTasks.put(productId, task);
        // execute calls onPreExecute on this thread before returning, so the loading drawable
        // appears at once.
        task.execute((Void)null);
    }
    
    /**
     * サムネイル画像のダウンロードを実行する非同期タスク
     */
    private class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {
        /**
         * 処理対象の製品ID
         */
        private long mProductId;
        
        /**
         * ＤＢ実装
         */
        private GoodsData mGoodsData;
        
        /**
         * 処理対象のImageView
         */
        private ImageView mImageView;
        
        /**
         * ロード中に表示するDrawable
         */
        private Drawable mLoadingDrawable;
        
        /**
         * コンストラクタ
         * @param productId 処理対象の製品ID
         */
        ImageDownloadTask(final GoodsData goodsData, final long productId, final ImageView imageView, final Drawable loadingDrawable) {
            mGoodsData = goodsData;
            mProductId = productId;
            mImageView = imageView;
            mLoadingDrawable = loadingDrawable;
        }
        
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work; a null loading drawable leaves the
            // view as bindView left it.
            if (!isCancelled() && mLoadingDrawable != null) {
                mImageView.setImageDrawable(mLoadingDrawable);
            }
        }
        
        @Override
        protected byte[] doInBackground(Void... params) {
            // Skips the database query when the task was cancelled before it started.
            if (isCancelled()) {
                return null;
            }

            Cursor cursor = null;
            try {
                // サムネイル画像のダウンロード
                // ＜注意＞キャンセルチェックは画像DLの前後に入れること
                cursor = mGoodsData.selectProducts(mProductId, "all");
                // The product row is read again here so the URL comes from the current data rather
                // than from the row that was bound.
                if (cursor.moveToFirst()) {
                    if (isCancelled()) {
                        return null;
                    }
                    
                    // 取得後に値を保存するためContentValues作成
                    final HttpClient httpClient = new HttpClient();
                    final ContentValues values = new ContentValues();
                    // The values carry the product id together with the downloaded bytes for the
                    // update.
                    values.put(GoodsData.ProductField._id.getName(), mProductId);
                    
                    // URLが存在しない場合があるのでチェック
                    final String imageUrl = cursor.getString(cursor.getColumnIndex(GoodsData.ProductField.image_url.getName()));
                    // An empty URL skips the download and gives a null result, so the view keeps
                    // whatever drawable it had.
                    if (!TextUtils.isEmpty(imageUrl)) {
                        // サムネイル画像のダウンロード
                        final byte[] binary = httpClient.getBinary(imageUrl);
                        
                        // 取得画像を保存値に設定
                        values.put(GoodsData.ProductField.image.getName(), binary);
                        
                        // キャンセルされていれば保存しない
                        if (isCancelled()) {
                            // A task cancelled during the download returns without saving, so
                            // abandoned downloads never write to the database.
                            return null;
                        }
                        
                        // データ更新
                        mGoodsData.update(values);
                        
                        // The bytes are both saved, so a later bind after a requery can read them
                        // from the image column, and returned for immediate display.
                        return binary;
                    }
                }
            }
            catch(HttpNetworkException e) {
                // 通信エラー時は画像なしとして扱う
            }
            finally {
                if (cursor != null) {
                    // The cursor is closed on every path, including the early returns and a
                    // network error.
                    cursor.close();
                } 
            }

            // Reached when the product row is missing, the URL is empty, or the download failed
            // with a network error.
            return null;
        }
        
        @Override
        protected void onPostExecute(final byte[] result) {
            // A task that gets here was not cancelled, so it is still the one kept for its product.
            _imageDownloadTasks.remove(mProductId);
            // The tag comparison guards against a view that, during the download, was rebound to
            // another product and got a different id string in bindView.
            if (!isCancelled() && result != null && mImageView.getTag().toString().equals(Long.toString(mProductId))) {
                // ＜注意＞
                // 通信中にスクロール等でViewが別の製品に再利用されている可能性があるため、
                // タグの製品IDで同一性チェックを行う
                
                // 画像サイズ変更してから表示
                final Bitmap bitmap = Util.resizeBitmapToFitScreen(_context, result);
                // The bytes are resized to fit the screen, in the same way as a stored image in
                // bindView, before they are shown.
                mImageView.setImageBitmap(bitmap);
            }
        }
    }
}
