/*
 * Shows one news item: onCreate copies the item's fields from the fragment arguments, onCreateView
 * builds colored labels, an optional category header and a freshly created web view, and
 * onActivityCreated calls reload to fill the views and render the description. reload turns the
 * description into HTML by filling a raw-resource template with color codes, then loads it into
 * the web view. It also starts a background download of the thumbnail. Because reload reads
 * _webView and _customListLabel, it only works after onCreateView has run and before onDestroyView
 * destroys the web view. The share and submenu callbacks read the same fields, so a share after
 * reload(String...) uses the replaced title and URL.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Share;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.menu.ContainShare;
import com.ixvabex.android.reagepro.music.menu.ContainSubmenu;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment;
import com.ixvabex.android.reagepro.music.widget.CustomWebView;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;
import com.ixvabex.android.reagepro.music.widget.CustomizableBabelView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.garvebex.SPA000414.R;

/**
 * ニュースギャザリングの詳細画面.
 */
public class NewsDetailFragment extends CustomizableFragment 
	implements ContainShare, ContainSubmenu{
    /**
     * Log tag used when the HTML template cannot be read.
     */
    private static final String TAG = "NewsDetailFragment";
    
    /**
     * One formatter shared by every instance: four-digit year, then two-digit month and day,
     * separated by dots.
     */
    private static SimpleDateFormat _dateFormat 
        = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

    /**
     * A new instance is made in each onCreateView and destroyed and nulled in onDestroyView.
     */
    private CustomWebView _webView;
    private RelativeLayout _webViewHolder;
    /**
     * Filled from the arguments in onCreate; reload(String...) overwrites title, description and
     * URL but never _imageUrl or the header text.
     */
    private String _url, _title, _description, _header_text, _imageUrl;
    /**
     * Drawable resource id for the header icon; 0 (key missing) leaves the layout's own image.
     */
    private int _header_icon_id;
    /**
     * When true this screen shows and fills the submenu, otherwise it hides it.
     */
    private boolean _isAllList;
    /**
     * Milliseconds for new Date(long); 0 or less hides the date label.
     */
    private long _pubDate = 0;
    /**
     * Kept as a field because reload changes its text and visibility after the view is built.
     */
    private TextView _customListLabel;
    private final String SUBMENU_ALL = "ALL";
    

    /**
     * Parsed once in onCreate and scanned in order by searchCustomListRow.
     */
    private ConfigurationManager.CustomListStyle[] _customLists;
    /**
     * Caches only titles that matched a style; a title with no match is rescanned on every lookup.
     */
    private Map<String, ConfigurationManager.CustomListStyle> 
        _customListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();
    
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
        // getArguments must not be null here, or the first getString throws.
        Bundle dataSet = this.getArguments();
        _url = dataSet.getString("_url");

        // タイトル情報の設定. 上書き指定があればそれを使用する.
        String titleText = dataSet.getString("_title_override");

        if (TextUtils.isEmpty(titleText)) {
            this._title = dataSet.getString("_title");
        } else {
            this._title = titleText;
        }

        // Consuming the override means a later onCreate with the same Bundle falls back to the
        // plain "_title".
        dataSet.remove("_title_override");

        // Missing keys yield 0, null or false, which hide the date, skip the header icon and hide
        // the submenu respectively.
        _pubDate = dataSet.getLong("_pubDate");
        _description = dataSet.getString("_description");
        _header_text = dataSet.getString("_header_text");
        _header_icon_id = dataSet.getInt("_header_icon_id");
        _imageUrl = dataSet.getString("_image_url");
        _isAllList = dataSet.getBoolean("is_all_list");
        _customLists = ConfigurationManager.parseCustomLists(getActivity(), getArguments());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle bundle) {
        ConfigurationManager config = ConfigurationManager.getInstance(getActivity());
    	
		// disableSubMenu(false) enables the submenu; ListMenuFragment is given this fragment so
		// submenuItemClick receives the picks.
		if(_isAllList){
			((BaseActivity) getActivity()).disableSubMenu(false);
			
	        // 子メニューの初期化(初期表示含む)
			ListMenuFragment.setSubMenuContent(null, this);
		}else{
			// 子メニュー非表示
			((BaseActivity) getActivity()).disableSubMenu(true);
		}

		// Share
		ListMenuFragment.setShareMenuContent(this, false);
    	
        // Webviewのカラー設定
        View root = inflater.inflate(R.layout.contents_news_detail, null, false);
        // Shown only when _header_text is non-null; an empty string still shows the header.
        View headerContainer = root.findViewById(R.id.contents_info_detail_header_container);
        root.findViewById(R.id.info_contents).setBackgroundColor(
        		config.getColor("default_contents_text_background_color", Color.WHITE));
        ((TextView) root.findViewById(R.id.info_pub_date)).
        	setTextColor(config.getColor("default_contents_main_text_color", Color.BLACK));
        // Same main text color as the date label.
        _customListLabel = ((TextView) root.findViewById(R.id.custom_list_label));
        _customListLabel.setTextColor(config.getColor("default_contents_main_text_color", Color.BLACK));

        ((TextView) root.findViewById(R.id.info_title)).
        	setTextColor(config.getColor("default_contents_sub_text_color", Color.BLACK));

        // The divider takes the base background color, falling back to gray.
        root.findViewById(R.id.divider_Line).
            setBackgroundColor(config.getColor("default_contents_base_background_color", Color.GRAY));

        if (_header_text != null) {
            // ヘッダー表示用カテゴリ現在地追加
            headerContainer.setVisibility(View.VISIBLE);
            Bundle settings = this.getArguments();
            CustomizableBabelView customizable = (CustomizableBabelView) headerContainer.findViewById(R.id.contents_info_detail_header);
            customizable.setConfiguration(settings);
            
            TextView headerText = (TextView) customizable.findViewById(R.id.contents_info_detail_header_text);
            headerText.setText(_header_text);
            // Two-step fallback: the category color from the arguments, else their "text_color",
            // else black.
            int textColor = config.getColor(settings, "text_color", Color.BLACK);
            headerText.setTextColor(config.getColor(settings, "contents_photo_category_all_text_color", textColor));
            headerText.setBackgroundDrawable(config.getDrawable(settings, "contents_photo_category_all_background"));
            
            // Only positive ids are applied, so a missing key (0) keeps the layout's icon.
            if (_header_icon_id > 0) {
                ImageView icon = (ImageView) headerContainer.findViewById(R.id.contents_info_detail_header_icon);
                icon.setImageResource(_header_icon_id);
            }
        } else {
            headerContainer.setVisibility(View.GONE);
        }

        // Web Viewの読み込み
        _webViewHolder = (RelativeLayout) root.findViewById(R.id.contents_info_detail_webview);

        // Built in code rather than inflated, so each view gets its own instance that
        // onDestroyView can destroy.
        _webView = new CustomWebView(getActivity());
        _webView.setBackgroundColor(config.getColor("default_contents_text_background_color", Color.WHITE));
        
        // Only on API 14 and 15 the web view is switched to a software layer; any reflection
        // failure is swallowed and the default layer type stays.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH 
            || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // リフレクション経由でソフトウェア描画に切り替える
            try {
                // Looks up setLayerType(int, Paint) and calls it with a null Paint.
                Method m = _webView.getClass().getMethod("setLayerType", int.class, Paint.class);
                m.invoke(_webView, View.LAYER_TYPE_SOFTWARE, null);
            } catch (Throwable e) {
            }
        }

        // The page is laid out at its declared viewport width and zoomed out to fit the screen;
        // JavaScript must be on for the loaded HTML.
        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.getSettings().setUseWideViewPort(true); 
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.setVerticalScrollBarEnabled(false);
        
        // Link handling is delegated to CustomWebViewAppLinkClient, which gets this fragment.
        _webView.setWebViewClient(new CustomWebViewAppLinkClient(this));
        
        // 右スワイプで前画面に戻る
        root.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity) getActivity()).getApplicationContext()) {
            // Left swipe is ignored on this screen.
            @Override
            public void onSwipeLeft() {
            }

            // Right swipe pops back through the activity.
            @Override
            public void onSwipeRight() {
                ((BaseActivity) getActivity()).performSwipeRightPopBack();
            }
        });
        
        // コールバック用のHandler作成
        if (mNotifyHandler == null) {
            // Created once on the main thread and kept across view recreations, because the field
            // lives as long as the fragment.
            mNotifyHandler = new Handler();
        }
        // The web view gets the handler and the BackNotify runnable, whose run pops back just like
        // a right swipe.
        _webView.SetNotifyBackHandler(mNotifyHandler, mNotify);

        // Full width, with height following the content.
        _webViewHolder.addView(_webView, new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 
            ViewGroup.LayoutParams.WRAP_CONTENT));

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
		// Sharing is enabled only for a non-empty URL that URLUtil accepts; a URL changed by
		// reload(String...) is checked again only on the next resume.
		if(_url == null || _url.length() == 0 || !URLUtil.isValidUrl(_url))
			((BaseActivity) getActivity()).disableShareMenu(true);
		else
			((BaseActivity) getActivity()).disableShareMenu(false);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // 経由画面からのラベルを破棄
        getArguments().remove("contents_title_text_from_home");
        
        // SNS画面を閉じる
        ((BaseActivity) this.getActivity()).disableSocialAction();
    }

    @Override
    public void onDestroyView() {
        // The view is detached before destroy, and nulling it makes a second call a no-op.
        if (_webView != null) {
            _webViewHolder.removeView(_webView);
            _webView.destroy();
            _webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // Runs here because it needs getView() and the views made in onCreateView.
        reload();
    }
    
    /** 情報の更新 */
    public void reload(String title, String description, long pubDate, String url) {
        // Only these four fields change; the custom-list lookup still uses the "_title" argument
        // and the thumbnail URL stays the same.
        this._title = title;
        this._description = description;
        this._pubDate = pubDate;
        this._url = url;
        
        reload();
    }

    /** 情報の更新 */
    private void reload() {
        // 日付のセット
        TextView pub_date = (TextView) getView().findViewById(R.id.info_pub_date);

        // Time-zone dependent: the date shown is in the device's default zone.
        if (_pubDate > 0) {
            pub_date.setVisibility(View.VISIBLE);
            pub_date.setText(String.format("%s", _dateFormat.format(new Date(_pubDate))));
        } else {
            pub_date.setVisibility(View.GONE);
        }

        ImageView customListImage = (ImageView) getView().findViewById(R.id.custom_list_image);
        // Looks up the original "_title" argument, not the override or a title set by
        // reload(String...).
        ConfigurationManager.CustomListStyle customListRow = searchCustomListRow(getArguments().getString("_title"));
        // No matching style: both the label and the image are hidden.
        if (customListRow == null) {
            _customListLabel.setVisibility(View.GONE);
            customListImage.setVisibility(View.GONE);
        } else {
            _customListLabel.setVisibility(View.VISIBLE);
            _customListLabel.setText(customListRow.getLabel());
            
            customListImage.setVisibility(View.VISIBLE);
            // The loaded drawable is cast to BitmapDrawable to pass its bitmap to the image view.
            BitmapDrawable drawable = (BitmapDrawable) ConfigurationManager.getInstance(getActivity()).loadDrawable(customListRow.getImage());
            customListImage.setImageBitmap(drawable.getBitmap());
        }
        
        // タイトルのセット
        ((TextView) getView().findViewById(R.id.info_title)).setText(this._title);

        // 画像のセット
        if(_imageUrl != null && !"".equals(_imageUrl))
            imageDownload(_imageUrl);

        // 本文の更新
        final int color = ConfigurationManager.getInstance(getActivity()).getColor(getArguments(), "text_color", Color.WHITE);
        // The body color comes from the arguments' "text_color", defaulting to white; a null
        // description is formatted as the text "null".
        StringBuffer sb = new StringBuffer();
        sb.append(String.format(
            "<div class=\"wrapbg\"><div class=\"main\"><article>%s</article></div></div>", 
            _description));
        // The filled template is passed through Util.filterInformationHtml before it is loaded.
        String data = Util.filterInformationHtml(_createHtmlSource( sb.toString(), color ));
        // With an about:blank base, relative links and images in the HTML are not resolved against
        // any site.
        _webView.loadDataWithBaseURL("about:blank", 
            data, "text/html", "UTF-8", null);
    }

    /**
     * Each color int becomes "#RRGGBB" with alpha dropped: Color.GRAY (0xFF888888) gives
     * "#888888". Main and sub text colors fall back to the given color, and both backgrounds fall
     * back to gray.
     */
    private String _createHtmlSource(String desc, int color) {
        String format = _getHtmlTemplate();
        String mColor = String.format("#%02X%02X%02X", Color.red(color), Color.green(color), Color.blue(color));
        ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());
        int mainColor = cm.getColor("default_contents_main_text_color", color);
        String txtMainColor = String.format("#%02X%02X%02X", Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor));
        int subColor = cm.getColor("default_contents_sub_text_color", color);
        String txtSubColor = String.format("#%02X%02X%02X", Color.red(subColor), Color.green(subColor), Color.blue(subColor));
        int bgColor = cm.getColor("default_contents_text_background_color", Color.GRAY);
        String txtBGColor = String.format("#%02X%02X%02X", Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
        int baseBgColor = cm.getColor("default_contents_base_background_color", Color.GRAY);
        String txtBaseBGColor = String.format("#%02X%02X%02X", Color.red(baseBgColor), Color.green(baseBgColor), Color.blue(baseBgColor));

        // Plain text replacement: the description goes in first, so a literal "${color}" inside it
        // would also be replaced by the next calls.
        format = format.replace("${description}", desc);
        format = format.replace("${color}", mColor);
        format = format.replace("${mainColor}", txtMainColor);
        format = format.replace("${subColor}", txtSubColor);
        format = format.replace("${bgColor}", txtBGColor);
        format = format.replace("${baseBgColor}", txtBaseBGColor);

        return format;
    }

    private String _getHtmlTemplate() {
        InputStream in = null;
        try {
            // The template is found by name at run time in the raw resources of the running
            // package.
            int resourceId = getActivity().getResources().getIdentifier("web_view_news_template", "raw", getActivity().getPackageName());
            in = getActivity().getResources().openRawResource(resourceId);
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuffer sb = new StringBuffer();
            String line;
            // Lines are rejoined with "\n", because readLine strips the line endings.
            while ((line = r.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            return sb.toString();
        } catch (IOException e) {
            // On a read error the template becomes the empty string, so the page renders blank.
            Log.e(TAG, "error while reading html template.", e);
        } finally {
            // A failure to close the stream is ignored.
            try {
                if ( in != null ) {
                    in.close();
                }
            } catch (IOException e1) {
            }
        }
        return "";
    }
    
	@Override
	public boolean isFireActionOnSameAction() {
		return true;
	}

	@Override
	public void shareClick(ListMenuFragment.ShareType shareType) {
		// Only social sharing is handled; other share types do nothing.
		if(shareType.equals(ListMenuFragment.ShareType.Social_Share)){
			startActivity(Share.socialShare(_title, _url));
		}
	}
	
	/**
	 * Fetches the bitmap off the main thread; an IO error or undecodable data gives null, and
	 * nothing is shown.
	 */
	private void imageDownload(String mUrl){
		new AsyncTask<String, Void, Bitmap>(){

			@Override
			protected Bitmap doInBackground(String... mUrl) {
				Bitmap bitmap = null;
				InputStream istream = null;
				try{
					URL iurl = new URL(mUrl[0]);
					istream = iurl.openStream();
					bitmap = BitmapFactory.decodeStream(istream);
				}catch(IOException e){
					e.printStackTrace();
				}finally{
					if(istream != null){
						try {
							istream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// The view may already be gone when the download finishes, so both null checks are
				// needed.
				if(result != null){
					View view = getView();
					if(view != null){
						ImageView imageView = (ImageView)view.findViewById(R.id.news_detail_thumbnail);
						imageView.setImageBitmap(Util.resizeBitmapToDisplaySize(getActivity(), result));
					}
				}
			}
			
		}.execute(new String[]{mUrl});
	}
		
	@Override
	public void subMenuItemClick(int which) {
		// Passes the picked position to the first NewsContentFragment in this manager, then always
		// pops back, even when none was found.
		FragmentManager fm = getFragmentManager();
		List<Fragment> fAllList = fm.getFragments();
		for (Fragment fragment : fAllList) {
			if (fragment instanceof NewsContentFragment) {
				NewsContentFragment newsContentFragment = (NewsContentFragment) fragment;
				newsContentFragment.setSubmenuPosition(which);
				break;
			}
		}

		getFragmentManager().popBackStack();

	}
    
    /** 
     * 戻りボタン/スワイプ時のコールバック通知
     */
    public class BackNotify implements Runnable {
        /**
         * getActivity is read when the runnable runs, not when it is created.
         */
        @Override
        public void run() {
            ((BaseActivity) getActivity()).performSwipeRightPopBack();
        }
    }
    
    /**
     * Created lazily in onCreateView and reused afterwards.
     */
    private Handler mNotifyHandler = null;
    private BackNotify mNotify = new BackNotify();

    /**
     * The first style whose keyword the title contains wins, so array order decides: with keywords
     * "tour" then "news", a title containing both maps to "tour".
     */
    private ConfigurationManager.CustomListStyle searchCustomListRow(String title) {
        if (!_customListRows.containsKey(title)) {
            for (int i = 0; i < _customLists.length; i++) {
                if (title.contains(_customLists[i].getKeyword())) {
                    _customListRows.put(title, _customLists[i]);
                    return _customLists[i];
                }
                
            }
            
            return null;
        }
        
        return _customListRows.get(title);
    }
}
