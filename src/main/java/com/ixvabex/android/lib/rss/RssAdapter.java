/*
 * Feeds RSS rows from an RssData cursor into list item views and loads missing thumbnails in the
 * background. Each constructor builds its cursor from RssData. newView inflates the item layout
 * and caches its child views in a ViewHolder. bindView walks every cursor column and fills the
 * matching view, and bindFieldView gives subclasses the first claim on each one. Thumbnails with
 * no stored bytes but a URL start an ImageDownloadTask kept per guid. While an outer observer is
 * registered, the adapter also listens to RssData and requeries its cursor on each change, and
 * dispose recycles holder bitmaps and cancels downloads.
 */
package com.ixvabex.android.lib.rss;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.photo.PhotoPagerFragment;
import com.ixvabex.android.reagepro.music.widget.CustomWebView;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.garvebex.SPA000414.R;

/**
 * Subclasses customise binding through bindFieldView, getDefaultThumbnailDrawable,
 * getDefaultLoadingDrawable, isShowDefaultThumbnail and onMissingImage; the base versions of the
 * first four do nothing special.
 */
public class RssAdapter extends CursorAdapter {

    // 作成された ViewHolder の一覧
    private final ArrayList<SoftReference<ViewHolder>> _createdViewHolders = new ArrayList<SoftReference<ViewHolder>>();
    // 画像のダウンロードタスク（guid 毎）
    private final HashMap<String, ImageDownloadTask> _imageDownloadTasks = new HashMap<String, ImageDownloadTask>();

    /**
     * Identifies the RssData instance; it is also handed to each ImageDownloadTask so the download
     * reads the same data set.
     */
    private final String[] _feedUrls;
    /**
     * May be null; then bindView leaves the pubDate text untouched unless a subclass binds it.
     */
    private final SimpleDateFormat _pubDateFormat;
    private final Context _context;
    private final RssData _rssData;
    /**
     * Layout resource id inflated once per new list item in newView.
     */
    private final int _layout;
    /**
     * Set only by the protected constructor, which getCloneAdapter uses; every public constructor
     * leaves it null, so photo captions get no web view setup and category names are shown
     * unfiltered.
     */
    private final Fragment _fragment;

    // RSSデータの変更通知の受取オブジェクト
    private final DataSetObserver _dataSetObserver = new DataSetObserver() {
        // Requery runs before the notify so that views rebinding from the notification read the
        // updated rows.
        @Override
        public void onChanged() {
            // アダプタを構成するデータの変更通知を受け取ったら、アダプタが保持する Cursor を更新させる
            RssAdapter.this.getCursor().requery();
            try {
                // アダプタの更新通知を発行する（ConcurrentModificationException は無視する）
                RssAdapter.this.notifyDataSetChanged();
            } catch (ConcurrentModificationException e) {
            }
        }
    };

    /**
     * The list is converted to an array twice because super must be the first statement; the
     * cursor comes from selectIsAll.
     */
    public RssAdapter(Context context, int layout, List<String> feedUrls, SimpleDateFormat pubDateFormat) {
        // The RssData instance must be fetched inline here, since no field can be assigned before
        // the super call.
        super(context, RssData.getInstance(context, feedUrls.toArray(new String[feedUrls.size()])).selectIsAll(), 0);
        _context = context;
        _feedUrls = feedUrls.toArray(new String[feedUrls.size()]);
        _layout = layout;
        _pubDateFormat = pubDateFormat;
        // Fetches the same instance again by the same feed URLs for later use by the observer,
        // newCursor and downloads.
        _rssData = RssData.getInstance(context, _feedUrls);
        _fragment = null;
    }

    /**
     * Cursor is limited to rows matching the given category.
     */
    public RssAdapter(Context context, int layout, String[] feedUrls, String category, SimpleDateFormat pubDateFormat) {
        super(context, RssData.getInstance(context, feedUrls).selectWithCategory(category), 0);
        _context = context;
        _feedUrls = feedUrls;
        _layout = layout;
        _pubDateFormat = pubDateFormat;
        _rssData = RssData.getInstance(context, feedUrls);
        _fragment = null;
    }

    /**
     * Same as the category constructor but the query is paged by limit and offset.
     */
    public RssAdapter(Context context, int layout, String[] feedUrls, String category, SimpleDateFormat pubDateFormat, int limit, int offset) {
        super(context, RssData.getInstance(context, feedUrls).selectWithCategory(category, limit, offset), 0);
        _context = context;
        _feedUrls = feedUrls;
        _layout = layout;
        _pubDateFormat = pubDateFormat;
        _rssData = RssData.getInstance(context, feedUrls);
        _fragment = null;
    }

    /**
     * Cursor comes from the unfiltered select().
     */
    public RssAdapter(Context context, int layout, String[] feedUrls, SimpleDateFormat pubDateFormat) {
        super(context, RssData.getInstance(context, feedUrls).select(), 0);
        _context = context;
        _feedUrls = feedUrls;
        _layout = layout;
        _pubDateFormat = pubDateFormat;
        _rssData = RssData.getInstance(context, feedUrls);
        _fragment = null;
    }

    /**
     * Unfiltered query, paged by limit and offset.
     */
    public RssAdapter(Context context, int layout, String[] feedUrls, SimpleDateFormat pubDateFormat, int limit, int offset) {
        super(context, RssData.getInstance(context, feedUrls).select(limit, offset), 0);
        _context = context;
        _feedUrls = feedUrls;
        _layout = layout;
        _pubDateFormat = pubDateFormat;
        _rssData = RssData.getInstance(context, feedUrls);
        _fragment = null;
    }

    /**
     * urlSource is passed only to the getInstance call that builds the cursor; the field below is
     * fetched with feedUrls alone.
     */
    public RssAdapter(Context context, int layout, String[] feedUrls, String[] urlSource, SimpleDateFormat pubDateFormat) {
        super(context, RssData.getInstance(context, feedUrls, urlSource).select(), 0);
        _context = context;
        _feedUrls = feedUrls;
        _layout = layout;
        _pubDateFormat = pubDateFormat;
        _rssData = RssData.getInstance(context, feedUrls);
        _fragment = null;
    }

    /**
     * Takes an already open cursor instead of querying, so a clone can share the source adapter's
     * cursor.
     */
    protected RssAdapter(Context context, String[] feedUrls, Cursor cursor, int layout, SimpleDateFormat pubDateFormat, Fragment fragment) {
        super(context, cursor, 0);
        _context = context;
        _feedUrls = feedUrls;
        _layout = layout;
        _pubDateFormat = pubDateFormat;
        _rssData = RssData.getInstance(context, feedUrls);
        _fragment = fragment;
    }

    // 全てのリソースを破棄
    public void dispose() {
        // Same as dispose(true): bitmaps are recycled as well.
        dispose(true);
    }

    // 全てのリソースを破棄
    public void dispose(boolean recycleBitmap) {
        // 全ての ViewHolder が保持しているリソースを破棄
        for (SoftReference<ViewHolder> holderPtr : _createdViewHolders) {
            // Holders whose views were garbage collected have already dropped out of the soft
            // reference and are skipped.
            ViewHolder holder = holderPtr.get();
            if (holder == null)
                continue;
            // When recycleBitmap is false the bitmaps are left as they are and only the holder
            // list and task map are cleared.
            if (holder.bitmapImage != null && recycleBitmap) {
                holder.bitmapImage.recycle();
            }
            if (holder.bitmapThumbnail != null && recycleBitmap) {
                holder.bitmapThumbnail.recycle();
            }
        }
        // Clearing means a second dispose touches nothing; holders made by later newView calls
        // register afresh.
        _createdViewHolders.clear();
        // 画像のダウンロードタスク
        for (ImageDownloadTask task : _imageDownloadTasks.values()) {
            // cancel(true) may interrupt a download that is already running; onPostExecute is then
            // skipped.
            task.cancel(true);
        }
        _imageDownloadTasks.clear();
    }

    //ViewHolder
    public class ViewHolder {
        /**
         * Each field stays null when the inflated layout has no view with that id; bindView checks
         * most of them before use.
         */
        private View viewTitle;		//タイトル
        View viewLink;				//リンク
        View viewDescription;		//RSSの本文
        View viewPubDate;			//投稿日時
        View viewNew;
        View viewDescriptionPlane;	//RSSの本文（プレーンテキスト）
        View viewCategory;
        View viewImage;				//画像
        View viewImageUrl;			//画像URL
        View viewThumbnail;			//サムネイル
        /**
         * Decoded in bindView and owned by this holder; recycled on the next bind of the same view
         * or by dispose.
         */
        Bitmap bitmapImage;
        Bitmap bitmapThumbnail;
        View viewNextArrow;			//矢印
        View viewCustomImage;		//カスタムリストの画像パス
        View viewCustomLabel;		//カスタムリストの説明
        View viewRssCategoryName;	//ニュースカテゴリー名
        View viewPhotoCaption;		//写真の説明
        View viewTextContens;		//コンテンツ本文

        /**
         * Casting null gives null; a view of another type here throws ClassCastException.
         */
        public TextView getViewTitle() {
            return (TextView) viewTitle;
        }

        public TextView getViewCustomLabel() {
            return (TextView) viewCustomLabel;
        }
    }

    // リストアイテムを作成する毎に呼ばれる処理
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // create view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only for layout parameters; attachToRoot is false because the list
        // adds the view itself.
        View view = inflater.inflate(_layout, parent, false);

        // create view-holder
        ViewHolder holder = new ViewHolder();
        // findViewById returns null for ids absent from this layout, which is how one adapter
        // serves several layouts.
        holder.viewTitle = view.findViewById(R.id.rss_title);
        holder.viewLink = view.findViewById(R.id.rss_link);
        holder.viewDescription = view.findViewById(R.id.rss_description);
        holder.viewPubDate = view.findViewById(R.id.rss_pubDate);
        holder.viewNew = view.findViewById(R.id.rss_new);
        holder.viewDescriptionPlane = view.findViewById(R.id.rss_description_plane);
        holder.viewCategory = view.findViewById(R.id.rss_category);
        holder.viewImage = view.findViewById(R.id.rss_image);
        holder.viewImageUrl = view.findViewById(R.id.rss_image_url);
        holder.viewThumbnail = view.findViewById(R.id.rss_thumbnail);
        holder.viewNextArrow = view.findViewById(R.id.customizable_list_item_next_arrow);
        holder.viewCustomImage = view.findViewById(R.id.custom_list_image);
        holder.viewCustomLabel = view.findViewById(R.id.custom_list_label);
        holder.viewRssCategoryName = view.findViewById(R.id.rss_category_name);
        holder.viewPhotoCaption = view.findViewById(R.id.photo_caption);
        holder.viewTextContens = view.findViewById(R.id.rss_textContnts);

        // Colors are applied only when the layout has both the category name and caption views;
        // viewImage's background is set in the same branch.
        if (holder.viewRssCategoryName != null && holder.viewPhotoCaption != null) {
            // 文字色と背景色の設定
            final ConfigurationManager cm = ConfigurationManager.getInstance(context);
            ((TextView) holder.viewRssCategoryName).setTextColor(cm.getColor("default_contents_subtitle_text_color", Color.BLACK));
            holder.viewRssCategoryName.setBackgroundColor(cm.getColor("default_title_subkey_color", Color.WHITE));
            holder.viewPhotoCaption.setBackgroundColor(cm.getColor("default_contents_text_background_color", Color.WHITE));
            holder.viewImage.setBackgroundColor(cm.getColor("default_contents_text_background_color", Color.WHITE));
        }

        // associate view-holder
        view.setTag(holder);

        // SoftReference で _createdViewHolders に登録（解放処理等に利用）
        _createdViewHolders.add(new SoftReference<ViewHolder>(holder));
        // The holder is found again in bindView through the view's tag.
        return view;
    }

    // リストの各ビューが表示される毎に呼ばれる処理（表示対象のアイテムが切り替わる毎に呼ばれる処理だったり、画面外→画面内の変化、データセット自体の変化時だったり、とにかく多重に呼ばれるので重い処理は出来ない。内部でUIスレッドの処理を止めると画面の動きの遅延の元になるので注意）
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // get view-holder
        ViewHolder holder = (ViewHolder) view.getTag();

        // 各項目の値をセット
        for (int i = 0; i < cursor.getColumnCount(); ++i) {
            // The else-if chain routes each column to at most one branch, so order matters: the
            // description column reaches viewNextArrow only when viewDescription is absent.
            String columnName = cursor.getColumnName(i);

            // The _id column only feeds viewCategory, and only a subclass can fill it; with the
            // default bindFieldView the view is hidden.
            if ((holder.viewCategory != null) && (columnName.equals(RssData.Field._id.name()))) {
                if (!this.bindFieldView(holder.viewCategory, cursor, i)) {
                    holder.viewCategory.setVisibility(View.GONE);
                }
            } else if (columnName.equals(RssData.Field.title.name())) {
                // The title column can fill three views; each is offered to bindFieldView first.
                if (holder.viewTitle != null) {
                    if (!this.bindFieldView(holder.viewTitle, cursor, i)) {
                        if (holder.viewTitle instanceof TextView) {
                            ((TextView) holder.viewTitle).setText(cursor.getString(i));
                        }
                    }
                }
                // viewCustomImage has no default binding and is hidden unless a subclass fills it.
                if (holder.viewCustomImage != null) {
                    if (!this.bindFieldView(holder.viewCustomImage, cursor, i)) {
                        holder.viewCustomImage.setVisibility(View.GONE);
                    }
                }
                if (holder.viewCustomLabel != null) {
                    if (!this.bindFieldView(holder.viewCustomLabel, cursor, i)) {
                        holder.viewCustomLabel.setVisibility(View.GONE);
                    } else {
                        // viewTextContens is offered the title column only after a subclass
                        // accepted the custom label; its result is not used.
                        bindFieldView(holder.viewTextContens, cursor, i);
                    }
                }
            } else if ((holder.viewLink != null) && (columnName.equals(RssData.Field.link.name()))) {
                // Default binding shows the raw link string.
                if (!this.bindFieldView(holder.viewLink, cursor, i)) {
                    if (holder.viewLink instanceof TextView) {
                        ((TextView) holder.viewLink).setText(cursor.getString(i));
                    }
                }
            } else if ((holder.viewDescription != null) && (columnName.equals(RssData.Field.description.name()))) {
                // A null description becomes an empty string, so Html.fromHtml always gets text
                // and the view is cleared.
                if (!this.bindFieldView(holder.viewDescription, cursor, i)) {
                    if (holder.viewDescription instanceof TextView) {
                        ((TextView) holder.viewDescription).setText(Html.fromHtml(cursor.isNull(i) ? "" : cursor.getString(i)));
                    }
                }
            } else if ((holder.viewPubDate != null) && (columnName.equals(RssData.Field.pubDate.name()))) {
                // pubDate is read as epoch milliseconds; for example 86400000 formats as one day
                // after the epoch in the given pattern.
                if (!this.bindFieldView(holder.viewPubDate, cursor, i)) {
                    if ((_pubDateFormat != null) && (holder.viewPubDate instanceof TextView)) {
                        final long timeMills = cursor.getLong(i);
                        // Zero means no date, so the view is hidden rather than showing the epoch.
                        if (timeMills == 0) {
                            ((TextView) holder.viewPubDate).setVisibility(View.GONE);
                        } else {
                            ((TextView) holder.viewPubDate).setVisibility(View.VISIBLE);
                            final Date pubdate = new Date(timeMills);
                            ((TextView) holder.viewPubDate).setText(_pubDateFormat.format(pubdate));
                        }
                    }
                }
                // The result is unused; viewNew is only ever filled by a subclass through this
                // call.
                if (!this.bindFieldView(holder.viewNew, cursor, i)) {

                }
            } else if ((holder.viewDescriptionPlane != null) && (columnName.equals(RssData.Field.description_plane.name()))) {
                // toString drops the styling spans from fromHtml, leaving plain text.
                if (!this.bindFieldView(holder.viewDescriptionPlane, cursor, i)) {
                    if (holder.viewDescriptionPlane instanceof TextView) {
                        ((TextView) holder.viewDescriptionPlane).setText(Html.fromHtml(cursor.isNull(i) ? "" : cursor.getString(i)).toString());
                    }
                }
            } else if ((holder.viewNextArrow != null) && (columnName.equals(RssData.Field.description.name()))) {
                // Unlike the other branches, the arrow is shown when the subclass declines and
                // hidden when it handles the column.
                if (!this.bindFieldView(holder.viewNextArrow, cursor, i)) {
                    if (holder.viewNextArrow instanceof ImageView) {
                        ((ImageView) holder.viewNextArrow).setVisibility(View.VISIBLE);
                    }
                } else {
                    ((ImageView) holder.viewNextArrow).setVisibility(View.GONE);
                }
            } else if ((holder.viewImage != null) && (columnName.equals(RssData.Field.image_local_path.name()))) {
                // The column holds a local file path decoded on the UI thread.
                if (!this.bindFieldView(holder.viewImage, cursor, i)) {
                    if (holder.viewImage instanceof ImageView) {
                        // release previous bitmap
                        if (holder.bitmapImage != null) {
                            // The view is being rebound, so the previous row's bitmap is released
                            // before decoding the new one.
                            holder.bitmapImage.recycle();
                            holder.bitmapImage = null;
                        }
                        final String imagePath = cursor.getString(i);
                        // A null or empty path clears the image.
                        if (imagePath == null || imagePath.length() <= 0) {
                            ((ImageView) holder.viewImage).setImageBitmap(null);
                        } else {
                            // decodeFile returns null for an unreadable file, which also clears
                            // the image.
                            holder.bitmapImage = BitmapFactory.decodeFile(imagePath);
                            ((ImageView) holder.viewImage).setImageBitmap(holder.bitmapImage);
                        }
                    }
                }
            } else if ((holder.viewImageUrl != null) && (columnName.equals(RssData.Field.image_url.name()))) {
                // Default binding shows the image URL as text.
                if (!this.bindFieldView(holder.viewImageUrl, cursor, i)) {
                    if (holder.viewImageUrl instanceof TextView) {
                        ((TextView) holder.viewImageUrl).setText(cursor.getString(i));
                    }
                }
            } else if ((holder.viewThumbnail != null) && (columnName.equals(RssData.Field.thumbnail.name()))) {
                if (!this.bindFieldView(holder.viewThumbnail, cursor, i)) {
                    if (holder.viewThumbnail instanceof ImageView) {
                        // The guid tag is set before any download starts, so a finished task can
                        // tell whether the view now shows another row.
                        final String guid = cursor.getString(cursor.getColumnIndex(RssData.Field.guid.name()));
                        holder.viewThumbnail.setTag(guid);
                        // release previous bitmap
                        if (holder.bitmapThumbnail != null) {
                            ((ImageView) holder.viewThumbnail).setImageBitmap(null);
                            // The image is detached from the view before recycling so the view
                            // never draws a recycled bitmap.
                            holder.bitmapThumbnail.recycle();
                            holder.bitmapThumbnail = null;
                        }

                        // A null blob means no stored thumbnail: thumbnail_url is tried first,
                        // then image_url.
                        if (cursor.isNull(i)) {
                            // 画像が null の時は、画像URLの取得を試行する
                            String imageUrl = cursor.getString(cursor.getColumnIndex(RssData.Field.thumbnail_url.name()));
                            if (TextUtils.isEmpty(imageUrl)) {
                                imageUrl = cursor.getString(cursor.getColumnIndex(RssData.Field.image_url.name()));
                            }
                            if (TextUtils.isEmpty(imageUrl)) {
                                // 画像URLもなければ、デフォルト画像を表示するか、Viewを非表示にする
                                final Drawable defaultDrawable = getDefaultThumbnailDrawable();
                                // The default image is shown only if the subclass allows it for
                                // this row and supplies a BitmapDrawable; otherwise the view is
                                // hidden.
                                if (isShowDefaultThumbnail(cursor, i) && defaultDrawable != null && defaultDrawable instanceof BitmapDrawable) {
                                    ((ImageView) holder.viewThumbnail).setImageDrawable(defaultDrawable);
                                    ((ImageView) holder.viewThumbnail).setVisibility(View.VISIBLE);
                                } else {
                                    ((ImageView) holder.viewThumbnail).setVisibility(View.GONE);
                                }
                            } else {
                                ((ImageView) holder.viewThumbnail).setVisibility(View.VISIBLE);
                                // Starts a background download for this guid; the view stays
                                // visible meanwhile.
                                onMissingImage((ImageView) holder.viewThumbnail, guid);
                            }
                        } else {
                            // Stored bytes are decoded on the UI thread; an empty blob shows no
                            // image.
                            byte[] thumbnailDatas = cursor.getBlob(i);
                            if (thumbnailDatas != null) {
                                holder.bitmapThumbnail = BitmapFactory.decodeByteArray(thumbnailDatas, 0, thumbnailDatas.length);
                                ((ImageView) holder.viewThumbnail).setImageBitmap(holder.bitmapThumbnail);
                                ((ImageView) holder.viewThumbnail).setVisibility(View.VISIBLE);
                            } else {
                                ((ImageView) holder.viewThumbnail).setImageBitmap(null);
                                ((ImageView) holder.viewThumbnail).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            } else if ((holder.viewRssCategoryName != null) && (columnName.equals(RssData.CategoryField.name.name()))) {
                if (!this.bindFieldView(holder.viewRssCategoryName, cursor, i)) {
                    if (holder.viewRssCategoryName instanceof TextView) {
                        // With a PhotoPagerFragment the name is passed through its
                        // removeCustomListKeyword before display.
                        if (_fragment instanceof PhotoPagerFragment) {
                            ((TextView) holder.viewRssCategoryName).setText(((PhotoPagerFragment) _fragment).removeCustomListKeyword(cursor.getString(i)));
                        } else {
                            ((TextView) holder.viewRssCategoryName).setText(cursor.getString(i));
                        }
                    }
                }
            } else if ((holder.viewPhotoCaption != null) && (columnName.equals(RssData.Field.photo_caption.name()))) {
                if (!this.bindFieldView(holder.viewPhotoCaption, cursor, i)) {
                    if (holder.viewPhotoCaption instanceof CustomWebView) {
                        // Setup needs the fragment for the link client, so without one the caption
                        // view is left as is.
                        if (_fragment != null) {
                            setUpWebView((CustomWebView) holder.viewPhotoCaption, cursor.getString(i), _fragment);
                        }
                    }
                }
            }
        }
    }

    /**
     * Configures the caption web view and loads the caption wrapped in the HTML template.
     */
    private void setUpWebView(CustomWebView webView, String contents, Fragment fragment) {
        // 背景色の設定
        webView.setBackgroundColor(ConfigurationManager.getInstance(_context).getColor("default_contents_text_background_color", Color.WHITE));

        // API 14/15 ではリフレクションでソフトウェアレイヤーを指定する
        if ((Build.VERSION.SDK_INT == 14) || (Build.VERSION.SDK_INT == 15)) {
            // Only API levels 14 and 15 take this path; any failure to find or call the method is
            // ignored.
            try {
                final Method f = webView.getClass().getMethod("setLayerType", int.class, Paint.class);
                f.invoke(webView, View.LAYER_TYPE_SOFTWARE, null);
            } catch (Throwable th) {
            }
        }

        // 表示設定と javascript の有効化
        webView.getSettings().setLoadWithOverviewMode(true);
        // Together with overview mode this fits the page width to the view.
        webView.getSettings().setUseWideViewPort(true);
        // JavaScript stays enabled for the loaded caption page.
        webView.getSettings().setJavaScriptEnabled(true);

        // スクロールバーを無効にする
        webView.setVerticalScrollBarEnabled(false);

        // Webviewの時の遷移イベントを設定する
        webView.setWebViewClient(new CustomWebViewAppLinkClient(fragment));

        // 写真の説明書きの色指定
        final int fontColor = ConfigurationManager.getInstance(_context).getColor("default_contents_main_text_color", Color.WHITE);
        String htmlSource;
        // The caption is inserted as HTML without escaping.
        StringBuffer stringDescription = new StringBuffer();

        stringDescription.append(String.format("<div class=\"wrapbg\"><div class=\"main\"><article>%s</article></div></div>", contents));

        // The filled template passes through Util.filterInformationHtml before loading.
        htmlSource = Util.filterInformationHtml(_createHtmlSource(stringDescription.toString(), fontColor));

        // about:blank is the base URL for relative references in the page.
        webView.loadDataWithBaseURL("about:blank", htmlSource, "text/html", "UTF-8", null);
    }

    /**
     * Fills the template's placeholders; colors become #RRGGBB with alpha dropped, so 0xFF336699
     * becomes "#336699".
     */
    private String _createHtmlSource(String description, int fontColor) {
        final String template = this._getHtmlTemplate();
        final String fontColorDefalt = String.format("#%02X%02X%02X", Color.red(fontColor), Color.green(fontColor), Color.blue(fontColor));

        // 各色情報を設定
        final ConfigurationManager cm = ConfigurationManager.getInstance(_context);
        // 本文
        final int iMainColor = cm.getColor("default_contents_main_text_color", fontColor);
        final String sMainColor = String.format("#%02X%02X%02X", Color.red(iMainColor), Color.green(iMainColor), Color.blue(iMainColor));
        // 補足説明文
        final int iSubColor = cm.getColor("default_contents_sub_text_color", fontColor);
        final String sSubColor = String.format("#%02X%02X%02X", Color.red(iSubColor), Color.green(iSubColor), Color.blue(iSubColor));
        // 背景色
        final int iBackGroundColor = cm.getColor("default_contents_text_background_color", Color.GRAY);
        final String sBackGroundColor = String.format("#%02X%02X%02X", Color.red(iBackGroundColor), Color.green(iBackGroundColor), Color.blue(iBackGroundColor));
        // ベースの背景色
        final int iBaseBackGroundColor = cm.getColor("default_contents_base_background_color", Color.GRAY);
        final String sBaseBackGroundColor = String.format("#%02X%02X%02X", Color.red(iBaseBackGroundColor), Color.green(iBaseBackGroundColor), Color.blue(iBaseBackGroundColor));

        // replace swaps every occurrence; since description goes first, placeholder text inside it
        // is also replaced by the later calls.
        return template.replace("${description}", description).replace("${color}", fontColorDefalt)
                .replace("${mainColor}", sMainColor).replace("${subColor}", sSubColor)
                .replace("${bgColor}", sBackGroundColor).replace("${baseBgColor}", sBaseBackGroundColor);
    }

    /**
     * Reads the raw resource named web_view_photo_item_template as UTF-8; an IOException yields an
     * empty template.
     */
    private String _getHtmlTemplate() {
        InputStream is = null;
        try {
            final int resId = _context.getResources().getIdentifier("web_view_photo_item_template", "raw", _context.getPackageName());
            is = _context.getResources().openRawResource(resId);

            final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            final StringBuffer sb = new StringBuffer();
            String line;
            // readLine strips line endings, so each line gets "\n" back.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            return sb.toString();
        } catch (IOException e) {
            return "";
        } finally {
            // The stream is closed on both paths; an error while closing is ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Subclass hook: return true once the view is bound for this column to skip the default
     * binding; returning false keeps the default.
     */
    public boolean bindFieldView(View view, Cursor cursor, int columnIndex) {
        return false;
    }

    /**
     * Returns the adapter's single cursor moved to the position, not a copy, so values must be
     * read before the next move.
     */
    @Override
    public final Object getItem(int position) {
        Cursor cursor = this.getCursor();
        cursor.moveToPosition(position);
        return cursor;
    }

    /**
     * Each outer registration also registers the internal observer on RssData, which drives
     * requery and notify.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        _rssData.registerDataSetObserver(_dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Removes the internal observer along with each outer one.
        super.unregisterDataSetObserver(observer);
        _rssData.unregisterDataSetObserver(_dataSetObserver);
    }

    /**
     * The clone shares this adapter's cursor and feed URLs but has its own layout, date format,
     * fragment and default thumbnail.
     */
    public final RssAdapter getCloneAdapter(int layout, final Drawable defaultThumbnail, SimpleDateFormat pubDateFormat, Fragment fragment) {
        return new RssAdapter(_context, _feedUrls, getCursor(), layout, pubDateFormat, fragment) {
            @Override
            protected Drawable getDefaultThumbnailDrawable() {
                return defaultThumbnail;
            }
        };
    }

    protected RssData getRssData() {
        return _rssData;
    }

    /**
     * Returns a new cursor from RssData without installing it in the adapter.
     */
    public Cursor newCursor() {
        return getRssData().select();
    }

    public Cursor newCursor(int limit, int offset) {
        return getRssData().select(limit, offset);
    }

    public Cursor newCursor(String category) {
        return getRssData().selectWithCategory(category);
    }

    /**
     * Category filter plus paging, built the same way as the constructors' queries.
     */
    public Cursor newCursor(String category, int limit, int offset) {
        return getRssData().selectWithCategory(category, limit, offset);
    }

    // 画像URLがあるにも関わらず、DBに画像データが保存されていない時に画像のダウンロードを試行する（onMissingImage）
    protected void onMissingImage(ImageView imageView, String guid) {
        // A task already running for this guid is cancelled without interrupting; its result is
        // then dropped in onPostExecute.
        if (_imageDownloadTasks.containsKey(guid)) {
            _imageDownloadTasks.get(guid).cancel(false);
            _imageDownloadTasks.remove(guid);
        }
        // The loading drawable is fetched from the hook at the moment each task is created.
        final ImageDownloadTask task = new ImageDownloadTask(_context, _feedUrls, guid, imageView, getDefaultLoadingDrawable());
        task.execute();
        // The entry stays until the same guid downloads again or dispose clears the map.
        _imageDownloadTasks.put(guid, task);
    }


    /**
     * Null means rows without image data or URLs hide the thumbnail view.
     */
    protected Drawable getDefaultThumbnailDrawable() {
        return null;
    }

    /**
     * Null leaves the view's current image while downloading.
     */
    protected Drawable getDefaultLoadingDrawable() {
        return null;
    }

    /**
     * Per-row switch; returning false hides the thumbnail even when a default drawable exists.
     */
    protected boolean isShowDefaultThumbnail(Cursor cursor, int columnIndex) {
        return true;
    }


    /**
     * Static, so it holds only the values passed in, not the adapter.
     */
    private static class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {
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
            // A task cancelled before it starts leaves the view's image unchanged.
            if (isCancelled()) {
                return;
            }
            if (mLoadingDrawable != null) {
                mImageView.setImageDrawable(mLoadingDrawable);
            }
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            // Skips the network call when cancelled before the background step runs.
            if (isCancelled()) {
                return null;
            }
            // A null result means no image was obtained, and onPostExecute then does nothing.
            return RssDownloadTask.downloadImage(mContext, mFeedUrls, mGuid);
        }

        @Override
        protected void onPostExecute(byte[] result) {
            // Cancelled or failed downloads leave the view unchanged.
            if (isCancelled() || result == null) {
                return;
            }
            // List views are reused, so the bitmap is applied only if the view's tag still holds
            // this task's guid.
            if (mImageView.getTag().toString().equals(mGuid)) {
                mImageView.setImageBitmap(BitmapFactory.decodeByteArray(result, 0, result.length));
            }
        }
    }
}
