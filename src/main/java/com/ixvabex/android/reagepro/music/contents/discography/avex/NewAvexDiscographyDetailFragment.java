/*
 * Shows the detail screen for one album. When the view is created and the network is up, a
 * background task downloads the album detail from the URL in the arguments. It then downloads the
 * track list from the same URL with "/disc/" replaced by "/music_list/", storing both results in
 * fields that the UI thread reads later. When that task finishes and has not been cancelled,
 * bindContentToView fills the texts, buy button and track list, starts a thumbnail download, and
 * may enable sharing. Tapping a track opens a track fragment, the buy button opens a store dialog,
 * and onDestroy cancels both tasks.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.widget.WrapContentListView;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.BaseModalActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.CustomizableActivity;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.data.music.AvexDiscDetailDownloadTask;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicListDownloadTask;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;
import com.ixvabex.android.reagepro.music.header.ModalHeaderFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableWrapContentListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.garvebex.SPA000414.R;

/**
 * avexレーベルのアルバム詳細画面
 * アルバム詳細情報ダウンロードタスクとアルバム毎の曲目情報のダウンロードタスクを実行する
 *
 */
public class NewAvexDiscographyDetailFragment extends CustomizableFragment {

    /**
     * アルバム詳細URLを格納するBundleのキー
     */
    public static final String ARG_KEY_DETAIL_URL = "_detail_url";

    /**
     * リリース日時をフォーマットするSimpleDateFormat
     */
    private static final SimpleDateFormat FORMAT_RELEASE_DATE
            = new SimpleDateFormat("yyyy年MM月dd日", Locale.JAPAN);

    /**
     * 詳細情報のダウンロード先URL
     */
    private String mDetailUrl;

    /**
     * アルバム詳細情報格納オブジェクト
     */
    private AvexDiscDetailDownloadTask.DiscDetailContent mDiscContent;

    /**
     * 曲目情報格納オブジェクトのリスト
     */
    private List<AvexMusicListDownloadTask.Music> mTracks;

    /**
     * アルバム詳細情報ダウンロードタスクのリファレンス
     */
    private AdditionalDataDonwloadTask mDownloadTask;

    /**
     * サムネイルダウンロードタスクのリファレンス
     */
    private ImageDownloadTask mImageDownloadTask;

    /**
     * テキストカラー
     */
    private int mTextColor;

    /**
     * サムネイル表示部
     */
    private ImageView mViewThumbnail;

    /**
     * タイトル表示部
     */
    private TextView mViewTitle;

    /**
     * 作者名表示部
     */
    private TextView mViewArtist;

    /**
     * 説明文表示部
     */
    private TextView mViewDescription;

    /**
     * 形態情報表示部
     */
    private TextView mViewInfo;

    /**
     * 購入ボタン
     */
    private ImageButton mButtonBuy;

    /**
     * 曲目リスト表示部
     */
    private CustomizableWrapContentListView mViewTracks;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry this URL: onCreateView calls replace on it whenever the network
        // is connected, so a missing value fails there.
        mDetailUrl = getArguments().getString(ARG_KEY_DETAIL_URL);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contents_avex_new_discography_album, null, false);

        ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());

        // テキストカラーを取得する
        mTextColor = configurationManager.getColor(getArguments(), "text_color", Color.BLACK);

        // サムネイル表示部
        mViewThumbnail = (ImageView)view.findViewById(R.id.new_discography_thumbnail);

        // タイトル表示部
        mViewTitle = (TextView)view.findViewById(R.id.new_discography_title);
        mViewTitle.setTextColor(mTextColor);

        // 作者名表示部
        mViewArtist = (TextView)view.findViewById(R.id.new_discography_artist);
        mViewArtist.setTextColor(mTextColor);

        // 説明文表示部
        mViewDescription = (TextView)view.findViewById(R.id.new_discography_description);
        mViewDescription.setTextColor(mTextColor);
        // Links in the description are routed through CustomLinkMovementMethod, which opens the
        // tapped URL through Util.handleUrlOpen instead of the default link handling.
        mViewDescription.setMovementMethod(new CustomLinkMovementMethod());

        // 形態情報表示部
        mViewInfo = (TextView)view.findViewById(R.id.new_discography_info);
        mViewInfo.setTextColor(mTextColor);

        // 購入ボタン
        mButtonBuy = (ImageButton)view.findViewById(R.id.new_discography_buy_button);
        Drawable d = configurationManager.getStateListDrawable(getArguments(),
                "album_buy_button", new int[]{android.R.attr.state_pressed});
        mButtonBuy.setImageDrawable(d);

        // 曲目リスト表示部
        mViewTracks = (CustomizableWrapContentListView)view.findViewById(R.id.new_discography_tracks);
        mViewTracks.setOnItemClickListener(new WrapContentListView.OnItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View view, int position) {
                // The position indexes mTracks directly, and mTracks is only filled once the
                // detail task has run, so clicks make sense only after bindContentToView has set
                // the adapter.
                onTrackItemClick(mViewTracks, view, position);
            }
        });
        
        if (Util.isNetworkConnected(getActivity())) {
        	// Passing true makes onPreExecute show a cancelable progress dialog. The second URL
        	// replaces every "/disc/" with "/music_list/", so a detail URL ending in "/disc/ABC"
        	// yields a track list URL ending in "/music_list/ABC".
        	mDownloadTask = this.new AdditionalDataDonwloadTask(true);
            /* アルバム詳細情報をダウンロード(この処理では必ずプログレス画面を表示する) */
            mDownloadTask.execute(mDetailUrl, mDetailUrl.replace("/disc/", "/music_list/"));
        } else {
        	MultipleLanguagesManager multipleLanguagesManager =
	        		 MultipleLanguagesManager.getInstance(getActivity());
	        Toast.makeText(getActivity(), multipleLanguagesManager.getMessageResource("alert_message_network"), Toast.LENGTH_SHORT).show();
	        // Offline, no task is started, so mDiscContent and mTracks stay null and the whole
	        // view is hidden instead of showing empty fields.
	        view.setVisibility(View.INVISIBLE);
        }
        
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        CustomizableHeader header = (CustomizableHeader)getFragmentManager()
                .findFragmentById(R.id.header);
        // Only a modal header gets the fixed product-detail title; any other header keeps its own
        // title.
        if (header != null && header instanceof ModalHeaderFragment) {
            header.setTitleText("商品詳細");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Sharing is turned off here because bindContentToView may have enabled it on the hosting
        // activity.
        super.onDestroy();

        ((CustomizableActivity)getActivity()).disableSocialShare();
        
        if (mDownloadTask != null) {
            // The dialog is dismissed before cancelling, since cancelling alone does not close a
            // dialog that is still on screen.
            if (mDownloadTask.mProgressDialog != null && mDownloadTask.mProgressDialog.isShowing()) {
                mDownloadTask.mProgressDialog.dismiss();
            }
            // cancel(false) does not interrupt a running download, but a cancelled AsyncTask gets
            // onCancelled instead of onPostExecute, so no late binding touches the destroyed
            // views.
            mDownloadTask.cancel(false);
            mDownloadTask = null;
        }
        
        if (mImageDownloadTask != null) {
            mImageDownloadTask.cancel(false);
            mImageDownloadTask = null;
        }
    }

    /**
     * 購入ダイアログを表示する
     */
    private void showBuyDialog() {
        // Records the buy event with the album name before opening the dialog.
        Tracker.getSession().trackMusicEvent(Tracker.MusicType.Album,
                Tracker.MusicEvent.Buy, mDiscContent.getPrdName());

        String[][] storeArray = mDiscContent.getStoreArray();
        // getStoreArray must return at least two rows; the first two rows are handed to the dialog
        // as its two arrays.
        AvexDiscographyStoreDialog.showBuyDialog(getActivity(), storeArray[0], storeArray[1]);
    }

    /**
     * 曲目リストの1アイテムがクリックされたときの処理
     *
     * @param listView 曲目リスト
     * @param view クリックされたアイテムのView
     * @param position 曲目リスト内のクリックされたアイテムの位置
     */
    private void onTrackItemClick(CustomizableWrapContentListView listView, View view, int position) {
        AvexMusicListDownloadTask.Music music = mTracks.get(position);
        NewAvexDiscographyTrackFragment createdFragment = new NewAvexDiscographyTrackFragment();
        String[][] storeArray = music.getStoreArray();
        String[][] downloadStoreArray = music.getDownloadStoreArray();

        // The track screen opens only if there is at least one store, one download store, or a
        // non-empty trial value. A track with two empty store arrays and an empty trial ignores
        // the tap.
        if (storeArray[0].length > 0 || downloadStoreArray[0].length > 0 || !TextUtils.isEmpty(music.getTrial())) {
            // This is the fragment's own arguments Bundle, modified in place and shared with the
            // new fragment, so the new fragment also keeps every configuration key and this
            // fragment's arguments gain the track keys.
            Bundle arguments = getArguments();
            arguments.putString("_track_name",
                    music.getMusicName());
            arguments.putStringArray("_track_store_names",
                    storeArray[0]);
            arguments.putStringArray("_track_store_urls",
                    storeArray[1]);
            arguments.putStringArray("_track_download_store_names",
                    downloadStoreArray[0]);
            arguments.putStringArray("_track_download_store_urls",
                    downloadStoreArray[1]);
            arguments.putString("_trial",
                    music.getTrial());
            createdFragment.setArguments(arguments);

            // If the host is neither activity type, the fragment is built but never shown.
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).setContent(createdFragment);
            } else if (getActivity() instanceof BaseModalActivity) {
                ((BaseModalActivity) getActivity()).setContent(createdFragment);
            }
        }
   }

    /**
     * アルバム詳細情報をView上に反映する
     */
    private void bindContentToView() {
        /* アルバム詳細情報をViewに反映する */
        mImageDownloadTask = new ImageDownloadTask();
        // The thumbnail task reads mDiscContent on its background thread, so it may only start
        // after the detail task has filled that field.
        mImageDownloadTask.execute((Void)null);

        mViewTitle.setText(mDiscContent.getPrdName());
        mViewArtist.setText(mDiscContent.getArtistName());

        /* ストア情報 */
        mButtonBuy.setVisibility(mDiscContent.hasStore() ? View.VISIBLE : View.GONE);
        // The listener is attached even when no store exists; in that case the button is simply
        // hidden.
        mButtonBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* 購入ダイアログを表示する */
                showBuyDialog();
            }
        });

        // Converting the HTML comment to spans produces the URLSpans that CustomLinkMovementMethod
        // looks up on tap.
        mViewDescription.setText(Html.fromHtml(mDiscContent.getPrdComment()));

        Date date = new Date(mDiscContent.getReleaseDate());
        // Builds one line with the format in brackets, the product code, the price with a yen sign
        // and a tax-excluded label, and the release date in the year/month/day pattern.
        mViewInfo.setText(String.format("形態：[%s] / 品番：%s / 価格：¥%s(税抜) / 発売日：%s ",
                mDiscContent.getPrdType(),
                mDiscContent.getPrdCd(),
                mDiscContent.getPrice(),
                FORMAT_RELEASE_DATE.format(date)));

        // 曲目リストの設定
        NewAvexDiscographyTracksAdapter adapter = new NewAvexDiscographyTracksAdapter(
                getActivity(), mTracks, mTextColor);
        // The list is configured from the arguments before the adapter is set, so the first rows
        // are drawn with that configuration.
        mViewTracks.setConfiguration(getArguments());
        mViewTracks.setAdapter(adapter);

        // Sharing is enabled only when a share URL exists; onDestroy turns it off again.
        if (!TextUtils.isEmpty(mDiscContent.getShareUrl())) {
            ((CustomizableActivity)getActivity()).setSocialShareEnabled(
                    createShareText(mDiscContent), mDiscContent.getShareUrl());
        }
    }

    /**
     * 共有文字列を生成する
     * @param discContent ディスクの詳細情報
     * @return ディスクの詳細情報から生成した共有文字列
     */
    private String createShareText(AvexDiscDetailDownloadTask.DiscDetailContent discContent) {
        // The share text is the product name, then " | genre" if the genre is non-empty, then " |
        // site name" if one is configured. With name "A", genre "Pop" and no site name, the result
        // is "A | Pop".
        StringBuilder sb = new StringBuilder(discContent.getPrdName());
        if (!TextUtils.isEmpty(discContent.getGenre())) {
            sb.append(" | " + discContent.getGenre());
        }
        String shareSiteName = ConfigurationManager.getInstance(getActivity()).getString("default_share_site_name", "");
        if (!TextUtils.isEmpty(shareSiteName)) {
            sb.append(" | " + shareSiteName);
        }

        return sb.toString();
    }

    /**
     * アルバム詳細情報ダウンロードタスク
     *
     */
    private class AdditionalDataDonwloadTask extends AsyncTask<String, Void, Void> {
    
        /**
         * プログレスダイアログ
         */
        private ProgressDialog mProgressDialog = null;

        /**
         * ダウンロード中のプログレスダイアログを出すか
         */
        private boolean mIsShowProgressDialog;

        AdditionalDataDonwloadTask(boolean isShowProgressDialog) {
        	this.mIsShowProgressDialog = isShowProgressDialog;
        }

        @Override
        protected void onPreExecute() {
        	
            /* プログレス画面の作成 */
        	if (this.mIsShowProgressDialog) {
		        // The dialog is created on the UI thread from the fragment's activity, so the task
		        // must be executed while the fragment is attached.
		        mProgressDialog = new ProgressDialog(NewAvexDiscographyDetailFragment.this.getActivity());
		        mProgressDialog.setMessage("Loading...");
		        // Making the dialog cancelable lets the back key cancel the task. The download
		        // still finishes, but onPostExecute is skipped and the view stays unbound.
		        mProgressDialog.setCancelable(true);
		        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		                        @Override
		                        public void onCancel(DialogInterface dialog) {
		                                /* キャンセルされたときに呼び出される */
		                                AdditionalDataDonwloadTask.this.cancel(false);
		                                dialog.dismiss();
		                        }
		                });
		        mProgressDialog.show();
        	}
        }

        @Override
        protected Void doInBackground(String... params) {
            // Cancellation is checked before each download, so a cancel during the detail download
            // skips the track list download entirely.
            if (!isCancelled()) {
                /* アルバム詳細情報をダウンロードする */
                AvexDiscDetailDownloadTask detailTask = new AvexDiscDetailDownloadTask(getActivity(),
                        AvexMusicData.getDownloadSiteNames(getActivity()));
                // These fields are written on the background thread and read on the UI thread only
                // after onPostExecute runs, which is the ordering that makes them visible there.
                mDiscContent = detailTask.downloadDiscDetailAndParse(params[0]);
    
                if (!isCancelled()) {
                    /* 曲目情報をダウンロードする */
                    AvexMusicListDownloadTask musicTask = new AvexMusicListDownloadTask(getActivity(),
                            AvexMusicData.getDownloadSiteNames(getActivity()));
                    mTracks = musicTask.downloadMusicAndParse(params[1]);
                }
            }
            
            return null;
        }
    
        @Override
        protected void onPostExecute(final Void result) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                /* ここでプログレス画面を消す */
                mProgressDialog.dismiss();
            }
    
            // isCancelled is the task's own check and isDetached is the outer fragment's. Content
            // is bound only if neither is true.
            if (!isCancelled() && !isDetached()) {
                /* ダウンロードが終了したらコンテンツをViewに反映する */
                bindContentToView();
            }
        }
    }

    /**
     * サムネイル画像をダウンロードするタスク
     */
    private class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {
        @Override
        protected void onPreExecute() {
            // A loading placeholder stays in place until a decoded image replaces it.
            mViewThumbnail.setImageResource(R.drawable.default_rss_loading);
        }
        
        @Override
        protected byte[] doInBackground(Void... arg0) {
            byte[] binary = null;
            
            try {
                HttpClient client = new HttpClient();
                String imageUrl = mDiscContent.getImageUrl();
                if (!TextUtils.isEmpty(imageUrl)) {
                    // With an empty image URL no request is made and null is returned, so the
                    // placeholder stays.
                    binary = client.getBinary(imageUrl);
                }
                
            } catch (HttpNetworkException e) {
                // ignore
            }
            
            return binary;
        }
        
        @Override
        protected void onPostExecute(byte[] binary) {
            // A network failure returns null and leaves the placeholder. Bytes that BitmapFactory
            // cannot decode yield a null bitmap, which clears the image.
            if (binary != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(binary, 0, binary.length);
                mViewThumbnail.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * 説明文中のリンクをタップしたときにアプリ内でURLを開くMovementMethod
     */
    private class CustomLinkMovementMethod extends LinkMovementMethod {
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            boolean retValue = false;

            int action = event.getAction();

            // Only the finger-up event is checked for a link; every other event goes straight to
            // the default handling below.
            if (action == MotionEvent.ACTION_UP) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts the touch point into layout coordinates by removing padding and adding
                // scroll. A touch at x=50 with left padding 10 and no scroll maps to x=40 in the
                // text layout.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Only spans covering the touched character offset are returned; if several
                // overlap, the first one is used.
                URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

                if (link.length != 0) {
                    String url = link[0].getURL();
                    Util.handleUrlOpen(getActivity(), url, url);

                    // Returning true consumes the tap so the default movement method does not also
                    // open the link.
                    return true;
                }
            }

            retValue = super.onTouchEvent(widget, buffer, event);

            return retValue;
        }
    }
}
