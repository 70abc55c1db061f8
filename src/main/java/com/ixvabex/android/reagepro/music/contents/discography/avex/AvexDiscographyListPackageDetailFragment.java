/*
 * Shows one music product's detail page from locally stored discography data: a header with cover
 * image, label, type, release date, price, code, album buy and download buttons and two HTML
 * comment blocks, followed by a track list grouped by disc. onCreate copies the product keys from
 * the arguments, and onCreateView reads the package row, builds the header, starts a background
 * fetch and renders the stored tracks at once. When that fetch completes it renders the track list
 * again from the refreshed data. Sample playback goes through one static MediaPlayer with a static
 * paused flag, shared by every instance, while _mediaButton marks the row button whose icon
 * mirrors that player. onPause stops playback, onDestroy cancels the fetch, and the share and
 * submenu callbacks come from the list menu this fragment registers with.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Share;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.data.music.AvexDiscDetailDownloadTask;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicListDownloadTask;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.menu.ContainShare;
import com.ixvabex.android.reagepro.music.menu.ContainSubmenu;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment;
import com.ixvabex.android.reagepro.music.widget.CustomWebView;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.garvebex.SPA000414.R;

/**
 * Implements ContainShare and ContainSubmenu so that ListMenuFragment can route share clicks to
 * shareClick and submenu taps to subMenuItemClick.
 */
public class AvexDiscographyListPackageDetailFragment extends CustomizableFragment implements
        ContainShare, ContainSubmenu {
    /**
     * When non-null it gets side padding in onResume and loses it in onPause unless a share was
     * just started.
     */
    private FrameLayout _parentFrame = null;

    /**
     * Play button whose icon and "TRUE"/"FALSE" state tag currently reflect the shared player; the
     * completion listener and the click handler update whichever button this points to.
     */
    private Button _mediaButton = null;
    /**
     * Link last handed to MediaPlayer.create; StartSamplePlay resumes the existing player instead
     * of creating a new one only when the requested link equals this and _isPaused is set.
     */
    private String _lastPlayUrl = null;
    /**
     * Formats the release time as year, month and day joined by dots, with month and day padded to
     * two digits; static, so every instance shares one formatter.
     */
    private static final SimpleDateFormat FORMAT_RELEASE_DATE =
            new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

    private MultipleLanguagesManager _multipleLanguagesManager;

    /**
     * Resolved in onCreateView from the "data_source" argument; its feed URL is used to build both
     * download URLs.
     */
    private DataSourceManager.AvexMusicDataSourceInfo _sourceInfo;
    /**
     * Group code and product code together select the package row; the product code alone keys the
     * track list and store lists.
     */
    private String _groupCD;
    private String _prdCd;
    private String _prdName;
    /**
     * Only used by the share feature: onResume enables sharing when this is a valid URL, and
     * shareClick sends it with _title.
     */
    private String _url;
    private String _title;
    private AvexMusicData _avexMusicData;

    /**
     * Static so a single sample plays across all instances, and so the static StopSamplePlay and
     * PauseSamplePlay can reach the player without a fragment.
     */
    private static MediaPlayer _mediaPlayer = null;
    /**
     * Set by PauseSamplePlay and cleared when playback starts or stops; together with _lastPlayUrl
     * it decides between resuming and recreating the player.
     */
    private static boolean _isPaused = false;

    /**
     * The five colors are read from ConfigurationManager at the top of onCreateView, before any
     * header or track view uses them.
     */
    private int _textMainColor;
    private int _textTitleColor;
    private int _textSubColor;
    private int _textBGColor;
    private int _baseBGColor;

    /**
     * Kept so onDestroy can cancel it; stays null when no list URL could be built.
     */
    private AdditionalDataDonwloadTask mDownloadTask;
    /**
     * Disc container that both onCreateView and the download task's onPostExecute pass to
     * selectMusicList.
     */
    private LinearLayout musicList;

    /**
     * Leaves _avexMusicData null; onCreate then takes the shared instance from
     * AvexMusicData.getInstance.
     */
    public AvexDiscographyListPackageDetailFragment() {
    }

    /**
     * Lets a caller hand over its own AvexMusicData, which onCreate keeps instead of looking one
     * up.
     */
    public AvexDiscographyListPackageDetailFragment(AvexMusicData avexMusicData) {
        _avexMusicData = avexMusicData;
    }

    /**
     * Holds the arguments bundle so onCreateView can read "data_source" from it.
     */
    private Bundle _arguments;

    /**
     * Requires a non-null arguments bundle; a key that is absent leaves its field null, which
     * later hides the share menu or passes null into the queries.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // get values from arguments
        final Bundle arguments = getArguments();

        _groupCD = arguments.getString("_group_cd");
        _prdCd = arguments.getString("_prd_cd");
        _prdName = arguments.getString("_prd_name");
        _url = arguments.getString("_url");
        _title = arguments.getString("_title");
        _arguments = arguments;
        // A fragment that the system re-creates with the no-argument constructor has no data yet.
        if (_avexMusicData == null) {
            _avexMusicData = AvexMusicData.getInstance(getActivity());
        }
    }

    /**
     * Builds the page in a fixed order: colors first, then title, menus and data source, then the
     * package row's fields, and last the swipe handling and the track list, which needs
     * _multipleLanguagesManager to be set already.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ConfigurationManager configurationManager = ConfigurationManager
                .getInstance(getActivity());
        _textMainColor = configurationManager.getColor("default_contents_main_text_color",
                Color.BLACK);
        _textTitleColor = configurationManager
                .getColor("default_contents_title_text_color", Color.BLACK);
        _textSubColor = configurationManager
                .getColor("default_contents_sub_text_color", Color.BLACK);
        _baseBGColor = configurationManager
                .getColor("default_contents_base_background_color", Color.WHITE);
        _textBGColor = configurationManager
                .getColor("default_contents_text_background_color", Color.WHITE);

        // base view
        View view = inflater.inflate(
                R.layout.contents_discography_uir_product_package_detail_list, null,
                false);
        LinearLayout listContainer = (LinearLayout) view
                .findViewById(R.id.music_list_container);
        // The list area takes the text background color, while dividers further down are tinted
        // with the base background color.
        listContainer.setBackgroundColor(_textBGColor);

        TextView textTitle = (TextView) view
                .findViewById(R.id.music_album_package_title);
        textTitle.setText(_prdName);
        textTitle.setBackgroundColor(configurationManager.getColor(
                "default_title_subkey_color", Color.WHITE));

        textTitle.setTextColor(configurationManager
                .getColor("default_contents_subtitle_text_color", Color.WHITE));

        // Must be assigned before selectMusicList runs, because setTrackInfo reads it for each
        // row's "song_dl" label.
        _multipleLanguagesManager = MultipleLanguagesManager
                .getInstance(getActivity());
        BaseActivity activity = (BaseActivity) getActivity();
        // Enables the share menu for now; onResume decides again based on whether _url is a valid
        // URL.
        activity.disableShareMenu(false);

        // Registers this fragment with the list menu as the target of submenu and share callbacks.
        ListMenuFragment.setSubMenuContent(null, this);
        ListMenuFragment.setShareMenuContent(this, false);

        // DataSource
        DataSourceManager dataSourceManager = DataSourceManager
                .getInstance(getActivity());
        // The cast assumes the named source is an Avex music source, since only its getFeedUrl is
        // used.
        _sourceInfo = (DataSourceManager.AvexMusicDataSourceInfo) dataSourceManager
                .getDataSourceInfo(_arguments.getString("data_source"));

        // Only the first row of this cursor is read; every header field comes from it.
        Cursor cursorItem = _avexMusicData.selectDiscographyPackage(_groupCD,
                _prdCd);
        musicList = (LinearLayout) view
                .findViewById(R.id.music_album_group_list_item_disc_container);

        // With no package row the header keeps its layout defaults and no background fetch starts,
        // yet the stored track list is still rendered further down.
        if (cursorItem != null && cursorItem.getCount() > 0) {
            cursorItem.moveToFirst();

            // Starts the background fetch of this product's store links and track list. Its
            // completion re-renders musicList.
            String listUrl = Util.createMusicURL(_sourceInfo.getFeedUrl(), _prdCd);
            // A null list URL means nothing is fetched, so the track list shows only what is
            // already stored.
            if (null != listUrl) {
                mDownloadTask = new AdditionalDataDonwloadTask(false, _prdCd, musicList);
                // Arguments are product code, list URL and detail URL, matching params[0], [1] and
                // [2] in doInBackground; the detail URL swaps "disc_list.xml" in the feed URL for
                // "disc/" plus the code, so a feed ending in disc_list.xml with code X becomes one
                // ending in disc/X.xml.
                mDownloadTask.execute(_prdCd, listUrl,
                        _sourceInfo.getFeedUrl().replace("disc_list.xml", "disc/" + _prdCd + ".xml"));
            }

            // The cover is stored as encoded image bytes in the row; a null blob clears the image
            // view.
            byte[] blob = cursorItem.getBlob(cursorItem
                    .getColumnIndex("image"));
            if (blob != null) {
                ((ImageView) view.findViewById(R.id.music_album_image)).setImageBitmap(
                        BitmapFactory.decodeByteArray(blob, 0, blob.length));
            } else {
                ((ImageView) view.findViewById(R.id.music_album_image)).setImageBitmap(null);
            }

            LinearLayout labelContainer = (LinearLayout) view
                    .findViewById(R.id.label_container);
            // The label block is shown only when the caller supplied "_label_name"; its image
            // comes from the "_label_image" Parcelable as a Bitmap.
            String labelName = getArguments().getString(
                    "_label_name");

            if (labelName == null) {
                labelContainer.setVisibility(View.GONE);
            } else {

                labelContainer.setVisibility(View.VISIBLE);

                TextView labelTextView = (TextView) view
                        .findViewById(R.id.custom_list_label);
                labelTextView.setText(labelName);
                ImageView labelImage = (ImageView) view
                        .findViewById(R.id.custom_list_image);
                labelImage.setImageBitmap((Bitmap) getArguments()
                        .getParcelable("_label_image"));
            }
            TextView typeText = (TextView) view
                    .findViewById(R.id.music_album_prd_type);
            typeText.setText(cursorItem.getString(cursorItem
                    .getColumnIndex("prd_type")));
            typeText.setTextColor(_textSubColor);

            TextView dateText = (TextView) view
                    .findViewById(R.id.music_album_release_date);
            // Release time in milliseconds since the epoch; 0 means no date, so the view is hidden
            // instead of showing the epoch.
            long time = cursorItem.getLong(cursorItem
                    .getColumnIndex("release_date"));
            if (time == 0) {
                dateText.setVisibility(View.GONE);
            } else {
            	dateText.setVisibility(View.VISIBLE);
            	Date date = new Date(time);
            	dateText.setText(FORMAT_RELEASE_DATE.format(date));
            	dateText.setTextColor(_textMainColor);
            }

            TextView priceText = (TextView) view
                    .findViewById(R.id.music_album_price);

            // Zero and negative prices are both hidden; any other value is formatted as Japanese
            // yen with grouping, so 3000 shows as 3,000 after the currency sign.
            Double val = cursorItem.getDouble(cursorItem
                    .getColumnIndex("price"));
            if (val == 0) {
                priceText.setVisibility(View.GONE);
            } else if (val < 0) {
                priceText.setVisibility(View.GONE);
            } else {
                NumberFormat formatter = NumberFormat
                        .getCurrencyInstance(Locale.JAPAN);
                priceText.setText(formatter.format(val));
                priceText.setTextColor(_textMainColor);
            }

            TextView codeText = (TextView) view
                    .findViewById(R.id.music_album_code);
            codeText.setText(cursorItem.getString(cursorItem
                    .getColumnIndex("prd_cd")));
            codeText.setTextColor(_textMainColor);

            // A single tinted drawable is used as the background of both the buy and the download
            // button.
            final Drawable roundRectBGBig = getActivity()
                    .getResources()
                    .getDrawable(R.drawable.shape_rounded_square);
            int bgColorKey = configurationManager.getColor(
                    "default_title_key_color", Color.CYAN);
            roundRectBGBig
                    .setColorFilter(bgColorKey, PorterDuff.Mode.SRC_ATOP);

            Button buyButton = (Button) view
                    .findViewById(R.id.music_buy_button);

            // Selector 1 with zeros for disc and track; the same values go to
            // AvexDiscographyShopDlListFragment so it lists the same store rows.
            Cursor site = _avexMusicData.selectSiteList(_prdCd, 1, 0, 0);
            // moveToFirst is false on an empty cursor, which hides the button; otherwise count,
            // name and URL are copied into finals before the cursor closes, since the click
            // listener uses them later.
            if (site.moveToFirst()) {
                final int storeCount = site.getCount();
                final String siteName = site.getString(site
                        .getColumnIndex("site_name"));
                final String url = site.getString(site
                        .getColumnIndex("site_url"));
                site.close();

                if (storeCount > 0) {
                    buyButton.setVisibility(View.VISIBLE);
                } else {
                    buyButton.setVisibility(View.GONE);
                }

                buyButton.setText(_multipleLanguagesManager
                        .getMessageResource("buy_button"));
                buyButton.setBackgroundDrawable(roundRectBGBig);
                buyButton.setTextColor(_textTitleColor);

                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.getSession().trackMusicEvent(Tracker.MusicType.Album, Tracker.MusicEvent.Buy, _prdName);

                        // With exactly one store its URL opens directly and a page view is
                        // tracked; with more, a store list fragment opens, carrying this
                        // fragment's arguments.
                        if (storeCount == 1) {
							Util.handleUrlOpen(getActivity(), url, siteName);
							Tracker.getSession().trackPageView(url, "Discography_Android");
                        } else {
                            Fragment fragment = new AvexDiscographyShopDlListFragment(
                                    _prdCd, _avexMusicData, 1, 0, 0);
                            fragment.setArguments(getArguments());
                            BaseActivity base = (BaseActivity) getActivity();
                            base.setContent(fragment,
                                    BaseActivity.DEFAULT_COMPONENTS,
                                    3);
                        }
                    }
                });
            } else {
                site.close();
                buyButton.setVisibility(View.GONE);
            }

            Button dlButton = (Button) view
                    .findViewById(R.id.music_download_button);

            // Same pattern as the buy button, using selector 2 for both the query and the store
            // list fragment.
            site = _avexMusicData.selectSiteList(_prdCd, 2, 0, 0);
            if (site.moveToFirst()) {
                final int storeCount = site.getCount();
                final String siteName = site.getString(site
                        .getColumnIndex("site_name"));
                final String url = site.getString(site
                        .getColumnIndex("site_url"));
                site.close();

                if (storeCount > 0) {
                    dlButton.setVisibility(View.VISIBLE);
                } else {
                    dlButton.setVisibility(View.GONE);
                }

                dlButton.setText(_multipleLanguagesManager
                        .getMessageResource("download_button"));
                dlButton.setBackgroundDrawable(roundRectBGBig);
                dlButton.setTextColor(_textTitleColor);
                dlButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.getSession().trackMusicEvent(Tracker.MusicType.Album, Tracker.MusicEvent.Download, _prdName);

                        if (storeCount == 1) {
                            Util.handleUrlOpen(getActivity(), url, siteName);
                            Tracker.getSession().trackPageView(url, "Discography_Android");
                        } else {
                            Fragment fragment = new AvexDiscographyShopDlListFragment(
                                    _prdCd, _avexMusicData, 2, 0, 0);
                            fragment.setArguments(getArguments());
                            BaseActivity base = (BaseActivity) getActivity();
                            base.setContent(fragment,
                                    BaseActivity.DEFAULT_COMPONENTS,
                                    3);
                        }
                    }
                });
            } else {
                site.close();
                dlButton.setVisibility(View.GONE);
            }

            ImageView lineImage = (ImageView) view
                    .findViewById(R.id.divider_Line1);
            // One drawable instance is shared by both dividers, so both end up with the base
            // background tint.
            Drawable imageDrawable = getResources().getDrawable(R.drawable.shape_rounded_square);

            lineImage.setImageDrawable(imageDrawable);
            Drawable mResults = lineImage.getDrawable();

            if (mResults != null) {
                mResults.setColorFilter(_baseBGColor, PorterDuff.Mode.SRC_ATOP);
            }

            CustomWebView comment = (CustomWebView) view.findViewById(R.id.music_album_package_comment1);

            String comment1 = cursorItem.getString(cursorItem.getColumnIndex("package_comment1"));
            // A null or empty comment hides both the web view and its divider above it.
            if (comment1 == null || "".equals(comment1)) {
                comment.setVisibility(View.GONE);
                lineImage.setVisibility(View.GONE);
            } else {
                comment.setVisibility(View.VISIBLE);
                lineImage.setVisibility(View.VISIBLE);
                setUpWebView(comment, cursorItem.getString(cursorItem.getColumnIndex("package_comment1")));
            }

            ImageView lineImage2 = (ImageView) view.findViewById(R.id.divider_Line2);

            lineImage2.setImageDrawable(imageDrawable);
            Drawable mResults2 = lineImage2.getDrawable();

            if (mResults2 != null) {
                mResults2.setColorFilter(_baseBGColor, PorterDuff.Mode.SRC_ATOP);
            }

            CustomWebView comment2 = (CustomWebView) view.findViewById(R.id.music_album_package_comment2);

            // Same rule for the second comment and its divider; the column is read again each time
            // it is needed.
            if (cursorItem.getString(cursorItem.getColumnIndex("package_comment2")) == null || "".equals(cursorItem.getString(cursorItem.getColumnIndex("package_comment2")))) {
                comment2.setVisibility(View.GONE);
                lineImage2.setVisibility(View.GONE);
            } else {
                comment2.setVisibility(View.VISIBLE);
                lineImage2.setVisibility(View.VISIBLE);
                setUpWebView(comment2, cursorItem.getString(cursorItem.getColumnIndex("package_comment2")));
            }
        }
        // Everything the listeners need was copied out beforehand, so closing the cursor here does
        // not affect later clicks.
        cursorItem.close();

        // A right swipe leaves the page through the activity's back handling; a left swipe does
        // nothing.
        view.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity) getActivity()).getApplicationContext()) {

            @Override
            public void onSwipeLeft() {

            }

            @Override
            public void onSwipeRight() {
                ((BaseActivity) getActivity()).performSwipeRightPopBack();
            }
        });

        // Renders the stored track list at once; when the background fetch completes,
        // onPostExecute renders it again into the same container.
        selectMusicList(musicList);

        return view;
    }

    /**
     * Resets _isShareON on return, so a later onPause clears the padding again unless another
     * share has been started.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (_url == null || _url.length() == 0 || !URLUtil.isValidUrl(_url)) {
            BaseActivity activity = (BaseActivity) getActivity();
            activity.disableShareMenu(true);
        } else {
            BaseActivity activity = (BaseActivity) getActivity();
            activity.disableShareMenu(false);
        }

        ListMenuFragment.setShareMenuContent(this, false);
        _isShareON = false;

        if (_parentFrame != null) {
            _parentFrame.setPadding((int) getResources().getDimension(R.dimen.content_fragment_left), 0,
                    (int) getResources().getDimension(R.dimen.content_fragment_right), 0);
        }
    }

    /**
     * Stopping the sample here keeps a clip from continuing after the page is left; the padding
     * stays while the share screen is in front.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (_parentFrame != null && !_isShareON) {
            _parentFrame.setPadding(0, 0, 0, 0);
        }

        StopSamplePlay();
    }

    /**
     * Synchronized because it rebuilds a shared container from two entry points; rows must arrive
     * grouped by disc_number, since a new disc header is made whenever the number changes, so rows
     * for discs 1, 1, 2 give two headers holding two tracks and one track.
     */
    private synchronized void selectMusicList(LinearLayout musicList) {
        Cursor cursor = _avexMusicData.selectDiscographyMusicList(_prdCd);

        // With no rows the container is left as it was, so views from an earlier pass are kept.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Starts at 0, so the first row opens a header unless its disc number is 0; such rows
            // are skipped while no header exists, because discLayout is still null.
            int discNum = 0;
            View discLayout = null;
            LinearLayout trackListLayout = null;

            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Clearing first lets the second pass after the fetch replace the rows rather than
            // append copies.
            musicList.removeAllViews();
            do {
                if (cursor.getInt(cursor.getColumnIndex("disc_number")) != discNum) {
                    discLayout = inflater
                            .inflate(
                                    R.layout.contents_discography_uir_product_group_detail_item_disc,
                                    musicList, false);

                    ImageView lineImage = (ImageView) discLayout
                            .findViewById(R.id.divider_Line_disc);
                    lineImage.setImageDrawable(getResources().getDrawable(R.drawable.shape_rounded_square));
                    Drawable mResults = lineImage.getDrawable();

                    if (mResults != null) {
                        mResults.setColorFilter(_baseBGColor,
                                PorterDuff.Mode.SRC_ATOP);
                    }

                    TextView discNameText = (TextView) discLayout
                            .findViewById(R.id.music_disc_name);
                    String cDiscName = cursor.getString(cursor
                            .getColumnIndex("disc_name"));

                    // Without a disc name the header reads "Disc :" and the number, for example
                    // "Disc :2".
                    if (cDiscName == null || "".equals(cDiscName)) {
                        discNameText.setText("Disc :" + cursor.getInt(cursor.getColumnIndex("disc_number")));
                    } else {
                        discNameText.setText(cDiscName);
                    }

                    discNameText.setTextColor(_textSubColor);

                    trackListLayout = (LinearLayout) discLayout
                            .findViewById(R.id.music_album_group_list_item_track_container);

                    // The row that opens a disc is also that disc's first track, so it is added
                    // under the new header.
                    View itemView = setTrackInfo(cursor, trackListLayout, discLayout,
                            inflater);
                    trackListLayout.addView(itemView);

                    discNum = cursor.getInt(cursor
                            .getColumnIndex("disc_number"));
                    musicList.addView(discLayout);
                } else {
                    if (discLayout != null && trackListLayout != null) {
                        View itemView = setTrackInfo(cursor, trackListLayout, discLayout,
                                inflater);
                        trackListLayout.addView(itemView);
                    }
                }

            } while (cursor.moveToNext());
        }
        // Closed after every row has been copied into views.
        cursor.close();
    }

    /**
     * cancel(false) lets work already running in doInBackground finish, but AsyncTask then calls
     * onCancelled in place of onPostExecute, so no re-render reaches a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mDownloadTask != null) {
            mDownloadTask.cancel(false);
            mDownloadTask = null;
        }
    }

    /**
     * Builds the view for the cursor's current row without moving the cursor; the caller attaches
     * the returned view to trackListLayout.
     */
    private View setTrackInfo(Cursor cursor, LinearLayout trackListLayout, View parent, LayoutInflater inflater) {
        final ConfigurationManager configurationManager = ConfigurationManager
                .getInstance(getActivity());

        // Each row loads its own two drawables, one for the download button and one for the play
        // button, both tinted with the title key color.
        final Drawable roundRectBGSmallDL = getActivity().getResources().getDrawable(R.drawable.shape_rounded_square);
        final int bgColorKeyDl = configurationManager.getColor("default_title_key_color", Color.CYAN);
        roundRectBGSmallDL.setColorFilter(bgColorKeyDl, PorterDuff.Mode.SRC_ATOP);

        final Drawable roundRectBGSmallPlay = getActivity().getResources().getDrawable(R.drawable.shape_rounded_square);
        final int bgColorKeyP = configurationManager.getColor("default_title_key_color", Color.CYAN);
        roundRectBGSmallPlay.setColorFilter(bgColorKeyP, PorterDuff.Mode.SRC_ATOP);

        View trackItemView = inflater
                .inflate(
                        R.layout.contents_discography_uir_product_group_detail_item_tracks,
                        trackListLayout, false);

        TextView comment = (TextView) trackItemView
                .findViewById(R.id.music_song_additional_information_bottom);
        comment.setText(cursor.getString(cursor
                .getColumnIndex("music_comment1")));
        comment.setTextColor(_textMainColor);

        TextView songTitleText = (TextView) trackItemView
                .findViewById(R.id.music_song_title);
        final String tracName = cursor.getString(cursor
                .getColumnIndex("music_name"));
        songTitleText.setText(tracName);
        songTitleText.setTextColor(_textMainColor);

        // A track with no sample link, or a device at API level 13 or below, keeps its play button
        // invisible, so StartSamplePlay is only ever reached at API level 14 or above.
        final String playLink = cursor.getString(cursor.getColumnIndex("trial"));
        Button playBtn = (Button) trackItemView.findViewById(R.id.music_song_play);
        playBtn.setPadding((int) getResources().getDimension(R.dimen.play_button_left_padding), 0,
        		(int) getResources().getDimension(R.dimen.play_button_right_padding), 0);
        // The state tag is "TRUE" while the button shows the pause icon and "FALSE" otherwise; the
        // click handler reads it to choose between pause and switch.
        playBtn.setTag(R.id.discography_disc_play_state, "FALSE");

        if (playLink != null && playLink.length() > 0) {
            if (android.os.Build.VERSION.SDK_INT > 13) {
                playBtn.setBackgroundDrawable(roundRectBGSmallPlay);
                playBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play, 0);
                playBtn.setTag(R.id.discography_disc_play_link, playLink);
                // The row's _id is stored so that a rebuilt row can be matched to the button that
                // is currently playing.
                playBtn.setTag(R.id.discography_disc_play_id, cursor.getString(cursor.getColumnIndex("_id")));

                // After a rebuild, the row whose _id matches the playing button gets the pause
                // icon and becomes _mediaButton, so the playing state survives the fetch-driven
                // re-render.
                if (_mediaPlayer != null && _mediaPlayer.isPlaying() &&
                        ((String) _mediaButton.getTag(R.id.discography_disc_play_id))
                            .equals(cursor.getString(cursor.getColumnIndex("_id")))) {
                    playBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.pause, 0);
                    playBtn.setTag(R.id.discography_disc_play_state, "TRUE");
                    playBtn.invalidate();
                    _mediaButton = playBtn;
                }

                playBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String link = (String) v
                                .getTag(R.id.discography_disc_play_link);
                        String state = (String) v
                                .getTag(R.id.discography_disc_play_state);
                        // While playing, tapping the active button pauses it; tapping another one
                        // stops the player, resets the old button, then starts the new link and
                        // swaps the icons only if the start succeeds.
                        if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
                            if (state.equals("TRUE")) {
                                PauseSamplePlay();
                                ((Button) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play, 0);
                                ((Button) v).setTag(R.id.discography_disc_play_state, "FALSE");
                                v.invalidate();
                                _mediaButton = (Button) v;
                            } else {
                                StopSamplePlay();
                                // The old button's state is reset before starting, so a failed
                                // start leaves no button marked "TRUE".
                                _mediaButton.setTag(R.id.discography_disc_play_state, "FALSE");
                                Tracker.getSession().trackMusicEvent(Tracker.MusicType.Track, Tracker.MusicEvent.SamplePlay, tracName);
                                if (StartSamplePlay(link)) {
                                    _mediaButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play, 0);
                                    _mediaButton.invalidate();
                                    ((Button) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.pause, 0);
                                    ((Button) v).setTag(R.id.discography_disc_play_state, "TRUE");
                                    v.invalidate();
                                    _mediaButton = (Button) v;
                                }
                            }
                        } else {
                            Tracker.getSession().trackMusicEvent(Tracker.MusicType.Track, Tracker.MusicEvent.SamplePlay, tracName);
                            // Nothing is playing here; StartSamplePlay resumes the paused player
                            // if this is the same link, otherwise it creates a new one.
                            if (StartSamplePlay(link)) {
                                ((Button) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.pause, 0);
                                ((Button) v).setTag(R.id.discography_disc_play_state, "TRUE");
                                v.invalidate();
                                _mediaButton = (Button) v;
                            }
                        }
                    }
                });
            } else {
                playBtn.setVisibility(View.INVISIBLE);
            }
        } else {
            playBtn.setVisibility(View.INVISIBLE);
        }

        // Disc number, track number and product code identify the row, both for the store query
        // and for the store list opened on click.
        Holder holder = new Holder();
        holder.discNum = cursor.getInt(cursor
                .getColumnIndex("disc_number"));
        holder.trackNum = cursor.getInt(cursor
                .getColumnIndex("track_number"));
        holder.prodCD = cursor.getString(cursor
                .getColumnIndex("prd_cd"));

        Button dlBtn = (Button) trackItemView.findViewById(R.id.music_song_dl);
        dlBtn.setText(_multipleLanguagesManager
                .getMessageResource("song_dl"));
        // A track with no download store keeps its button invisible; the cursor is only counted,
        // then closed.
        Cursor site = _avexMusicData.selectDiscographyMusicListDownloadSiteList(
                holder.prodCD, holder.discNum, holder.trackNum);

        if (site.getCount() > 0) {
            dlBtn.setBackgroundDrawable(roundRectBGSmallDL);
            dlBtn.setTextColor(_textTitleColor);
            dlBtn.setTag(holder);

            if (dlBtn != null) {
                dlBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.getSession().trackMusicEvent(Tracker.MusicType.Track,
                                Tracker.MusicEvent.Download, tracName);

                        Holder holder = (Holder) v.getTag();
                        // Uses selector 3 with this row's disc and track numbers; unlike the album
                        // buttons, the new fragment gets no arguments.
                        Fragment fragment = new AvexDiscographyShopDlListFragment(holder.prodCD, _avexMusicData, 3, holder.discNum, holder.trackNum);
                        ((BaseActivity) getActivity()).setContent(fragment, BaseActivity.DEFAULT_COMPONENTS, 3);
                    }
                });
            }
        } else {
            dlBtn.setVisibility(View.INVISIBLE);
        }
        site.close();

        TextView releaseDate = (TextView) trackItemView
                .findViewById(R.id.music_song_additional_information_top);
        // The top information view shows the "music_comment2" column, while the bottom one shows
        // "music_comment1".
        releaseDate.setText(cursor.getString(cursor
                .getColumnIndex("music_comment2")));
        releaseDate.setTextColor(_textMainColor);

        return trackItemView;
    }

    /**
     * Returns true when no exception occurred; at API level 13 or below nothing plays but true is
     * still returned.
     */
    private boolean StartSamplePlay(String link) {
            boolean ret = false;

            try {
                if (android.os.Build.VERSION.SDK_INT >= 14) {
                    // Resume path: same link after a pause, so the existing player continues from
                    // its position.
                    if (_isPaused && link.equals(_lastPlayUrl)) {
                        _mediaPlayer.start();
                        _isPaused = false;
                    } else {
                        if (_mediaPlayer != null) {
                            // Any previous player is released before a new one is created, so only
                            // one player ever holds media resources.
                            _mediaPlayer.release();
                            _mediaPlayer = null;
                        }
                        // MediaPlayer.create returns null when it cannot prepare the source, so
                        // the next call throws, the catch logs it and false is returned, with
                        // _lastPlayUrl already updated.
                        _mediaPlayer = MediaPlayer.create(getActivity(), Uri.parse(Util.allUrlEncode(link)));
                        _lastPlayUrl = link;
                        _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            // When the clip ends, the button that was playing goes back to the
                            // play icon and "FALSE", and its text is set to "PLAY".
                            public void onCompletion(MediaPlayer mp) {
                                _mediaButton.setText("PLAY");
                                _mediaButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play, 0);
                                _mediaButton.setTag(R.id.discography_disc_play_state, "FALSE");
                                _mediaButton.invalidate();
                            }
                        });

                        _mediaPlayer.start();
                        _isPaused = false;
                    }
                }
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
    }

    /**
     * Acts only on a player that is playing; a paused player is left as is and _isPaused stays
     * true, so the same link can still resume later.
     */
    public static void StopSamplePlay() {
        if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
            _mediaPlayer.stop();
            _isPaused = false;
        }
    }

    /**
     * Sets the flag even when nothing is playing, and pauses the player only while it is playing.
     */
    public static void PauseSamplePlay() {
        _isPaused = true;
        if (_mediaPlayer != null && _mediaPlayer.isPlaying())
            _mediaPlayer.pause();
    }

	/**
	 * Loads the given HTML fragment into the web view through the raw template with configured
	 * colors, and hooks up back navigation.
	 */
	private void setUpWebView(CustomWebView webView, String contents) {
        webView.setBackgroundColor(ConfigurationManager.getInstance(getActivity())
                                   .getColor("default_contents_text_background_color", Color.WHITE));
        // ICS renders this content incorrectly with hardware layers, so use a software layer there
        if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
            // setLayerType is called through reflection for API levels 14 and 15 only; any failure
            // is ignored and the view keeps its default layer.
            try {
                @SuppressWarnings("rawtypes")
        	    Class[] argTypes = new Class[] { int.class, Paint.class };
                Method setLayerType = webView.getClass().getMethod("setLayerType", argTypes);
                setLayerType.invoke(webView, View.LAYER_TYPE_SOFTWARE, null);
            } catch (Throwable e) {
            }
        }
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        // Links in the content are handled by CustomWebViewAppLinkClient, which is given this
        // fragment.
        webView.setWebViewClient(new CustomWebViewAppLinkClient(this));

        // The template's ${color} comes from "text_color", looked up with this fragment's
        // arguments and defaulting to white.
        int frontColor = ConfigurationManager.getInstance(getActivity()).getColor(getArguments(), "text_color", Color.WHITE);
        StringBuffer buf = new StringBuffer();
        // The content is wrapped in div and article elements before going into the template's
        // ${description} slot.
        buf.append(String.format("<div class=\"wrapbg\"><div class=\"main\"><article>%s</article></div></div>", contents));

        String source = _createHtmlSource(buf.toString(), frontColor);
        source = Util.filterInformationHtml(source);
        // The about:blank base URL means relative links in the content have no server to resolve
        // against.
        webView.loadDataWithBaseURL("about:blank", source, "text/html", "UTF-8", null);
        // The handler is created once and reused; the web view gets it together with mNotify so it
        // can trigger going back.
        if (mNotifyHandler == null) {
            mNotifyHandler = new Handler();
        }
        webView.SetNotifyBackHandler(mNotifyHandler, mNotify);
    }

    /**
     * Fills the template placeholders; colors become "#RRGGBB" with alpha dropped, so 0xFF336699
     * gives "#336699".
     */
    private String _createHtmlSource(String description, int frontColor) {
        String html = _getHtmlTemplate();
        String textColor = String.format("#%02X%02X%02X",
                Color.red(frontColor),
                Color.green(frontColor),
                Color.blue(frontColor));

        ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());

        // Main and sub text colors fall back to the "text_color" value, while the two background
        // colors fall back to gray.
        int mainColor = cm.getColor("default_contents_main_text_color", frontColor);
        String strMainColor = String.format("#%02X%02X%02X", Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor));

        int subColor = cm.getColor("default_contents_sub_text_color", frontColor);
        String strSubColor = String.format("#%02X%02X%02X", Color.red(subColor), Color.green(subColor), Color.blue(subColor));

        int bgColor = cm.getColor("default_contents_text_background_color", Color.GRAY);
        String strBgColor = String.format("#%02X%02X%02X", Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));

        int baseBgColor = cm.getColor("default_contents_base_background_color", Color.GRAY);
        String strBaseBgColor = String.format("#%02X%02X%02X", Color.red(baseBgColor), Color.green(baseBgColor), Color.blue(baseBgColor));

        // ${description} is replaced first, so any placeholder text inside the description is also
        // replaced by the color values that follow.
        html = html.replace("${description}", description).replace("${color}", textColor)
                .replace("${mainColor}", strMainColor)
                .replace("${subColor}", strSubColor)
                .replace("${bgColor}", strBgColor)
                .replace("${baseBgColor}", strBaseBgColor);
        return html;
    }

    /**
     * Reads the raw resource named "web_view_discography_template" line by line, adding "\n" after
     * each; an IOException yields an empty template.
     */
    private String _getHtmlTemplate() {
        InputStream is = null;
        try {
            int resId = getActivity().getResources().getIdentifier(
                    "web_view_discography_template", "raw",
                    getActivity().getPackageName());
            is = getActivity().getResources().openRawResource(resId);
            BufferedReader bis = new BufferedReader(new InputStreamReader(is,
                    "UTF-8"));
            StringBuffer buf = new StringBuffer();
            String line;
            while ((line = bis.readLine()) != null) {
                buf.append(line);
                buf.append("\n");
            }

            return buf.toString();
        } catch (IOException e) {
            return "";
        } finally {
            // Closing the underlying stream in finally also covers the early return and the error
            // path.
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Tag object for a track's download button, copied from the cursor row so the click handler no
     * longer needs the cursor.
     */
    public class Holder {
        String prodCD;
        int discNum;
        int trackNum;
    }

    /**
     * Set when a social share starts so that onPause keeps the padding; onResume clears it.
     */
    private boolean _isShareON = false;

    /**
     * Acts only on Social_Share and only when both _title and _url are present; other share types
     * are ignored.
     */
    @Override
    public void shareClick(ListMenuFragment.ShareType type) {
        Intent intent;

        if (type.equals(ListMenuFragment.ShareType.Social_Share) && (_title != null) && (_url != null)) {
            _isShareON = true;
            intent = Share.socialShare(_title, _url);
            startActivity(intent);
        }
    }

    private Handler mNotifyHandler = null;
    private BackNotify mNotify = new BackNotify();

    /**
     * Runs on mNotifyHandler when the web view signals, leaving the page the same way a right
     * swipe does.
     */
    public class BackNotify implements Runnable {
        @Override
        public void run() {
        	((BaseActivity) getActivity()).performSwipeRightPopBack();
        }
    }

    /**
     * Fetches the disc detail's store links and the track list for one product in the background,
     * then re-renders the given container. params[0] is the product code, params[1] the list URL
     * and params[2] the disc detail URL.
     */
    private class AdditionalDataDonwloadTask extends AsyncTask<String, Void, Void> {

        /**
         * Product code given to the constructor; the work itself takes its code from params[0].
         */
        private String _prdCd = null;
        private ProgressDialog mProgressDialog = null;
        /**
         * This fragment passes false, so no progress dialog is shown for its fetch.
         */
        private boolean mIsShowProgressDialog;
        private LinearLayout _container = null;

        AdditionalDataDonwloadTask(boolean isShowProgressDialog, String prdCd, LinearLayout container) {
            mIsShowProgressDialog = isShowProgressDialog;
            _prdCd = prdCd;
            _container = container;
        }

        /**
         * When the dialog is shown, cancelling it also cancels the task without interrupting a
         * running doInBackground.
         */
        @Override
        protected void onPreExecute() {
            if (mIsShowProgressDialog) {
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setMessage("Loading...");
                mProgressDialog.setCancelable(true);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AdditionalDataDonwloadTask.this.cancel(false);
                        dialog.dismiss();
                    }
                });
                mProgressDialog.show();
            }
        }

        /**
         * Cancellation is checked once before the work starts; the disc detail download gets the
         * code and params[2], and the track list download gets the code and params[1].
         */
        @Override
        protected Void doInBackground(String... params) {
            if (isCancelled()) {
                return null;
            }

            new AvexDiscDetailDownloadTask(getActivity(),
                    AvexMusicData.getDownloadSiteNames(getActivity())).execute(params[0], params[2]);
            AvexMusicListDownloadTask downloadTask = new AvexMusicListDownloadTask(
                    getActivity(),
                    AvexMusicData.getDownloadSiteNames(getActivity()));
            downloadTask.execute(params[0], params[1]);

            return null;
        }

        /**
         * Runs only if the task was not cancelled; it closes any dialog, then renders the
         * container again from the refreshed data.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            selectMusicList(_container);
        }
    }

    /**
     * Passes the tapped position to the first AvexDiscographyListFragment found in the fragment
     * manager, then goes back to the back stack entry at index 1.
     */
    @Override
    public void subMenuItemClick(int position) {
        FragmentManager fragmentManager = getFragmentManager();

        List<Fragment> fragments = fragmentManager.getFragments();

        for (Fragment fragment : fragments) {
            if (fragment instanceof AvexDiscographyListFragment) {
                ((AvexDiscographyListFragment) fragment).setSubmenuPosition(position);
                break;
            }
        }
        FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(1);
        // With flags 0, popBackStack removes every state above that entry and keeps the entry
        // itself, so at least two back stack entries must exist.
        fragmentManager.popBackStack(entry.getId(), 0);
    }
}
