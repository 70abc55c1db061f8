/*
 * Shows one goods group as a ListView built in code. The header holds the group name, an optional
 * custom label and an optional HTML description; the group's items come from
 * CustomGoods2DetailAdapter; the footer holds a second description. The group fields come from the
 * constructor or, after re-creation, from saved state, and onCreateView depends on them. Tapping
 * an item stores its group and item ids plus the label into this fragment's own argument bundle
 * and opens Goods2ItemDetailFragment with that bundle. onResume enables sharing only for a valid
 * link, and either a right swipe or a back notice from a description WebView pops back.
 */
package com.ixvabex.android.reagepro.music.contents.goods;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Share;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.goods.adapter.CustomGoods2DetailAdapter;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoods2Data;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.menu.ContainShare;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment;
import com.ixvabex.android.reagepro.music.widget.CustomWebView;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import jp.co.garvebex.SPA000414.R;

public class Goods2DetailFragment extends CustomizableFragment implements ContainShare {

	/**
	 * Parsed from the arguments in onCreateView; searchCustomListRow reads it, so that search must
	 * run after the parse.
	 */
	private ConfigurationManager.CustomListStyle[] mCustomLists; 
	
	private CustomGoods2DetailAdapter _detailAdapter;
	
	private String _groupCD;
	private String _groupName;
    private String _url = null;
    private String _title = null;
    private String _fullGroupName = null;
    /**
     * Reset in every onResume and set when a social share starts.
     */
    private boolean _isShareON = false;
    
    private DataSourceManager.DataSourceInfo _dataSourceInfo;
    
    /**
     * Created on the first setUpWebView call and then shared by both description views.
     */
    private Handler mNotifyHandler = null;
    private BackNotify mNotify = new BackNotify();
    
    /**
     * Caches each full group name with its matched style. Only hits are stored, so a name with no
     * match is rescanned each time.
     */
    private Map<String, ConfigurationManager.CustomListStyle> mCustomListRows = new HashMap<String, ConfigurationManager.CustomListStyle>(); 
	
    /**
     * The bundle is only read here and is not set as the fragment's arguments, and it must be
     * non-null. getArguments, used by onCreate, onCreateView and the item click, is a separate
     * bundle.
     */
    public Goods2DetailFragment(String groupCD, String groupName, DataSourceManager.DataSourceInfo DataSourceInfo, Bundle args) {
        super();
    	_groupCD = groupCD;
    	_groupName = groupName;
    	_dataSourceInfo = DataSourceInfo;
        _url = args.getString("_share_link");
        _title = args.getString("_share_name");
        _fullGroupName = args.getString("_group_name");
    }

    public Goods2DetailFragment() {
    }

    /**
     * A fragment that the system re-creates with the no-argument constructor gets its group back
     * from the state saved below, and its data source from its arguments, as every caller passes it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when state was saved, using the same keys onSaveInstanceState writes. The
        // data source is not saved, so it is looked up again from the "data_source" argument.
        if (savedInstanceState != null) {
            _groupCD = savedInstanceState.getString("_detail_group_cd");
            _groupName = savedInstanceState.getString("_detail_group_name");
            _url = savedInstanceState.getString("_share_link");
            _title = savedInstanceState.getString("_share_name");
            _fullGroupName = savedInstanceState.getString("_group_name");
            _dataSourceInfo = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(getArguments().getString("data_source"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("_detail_group_cd", _groupCD);
        outState.putString("_detail_group_name", _groupName);
        outState.putString("_share_link", _url);
        outState.putString("_share_name", _title);
        outState.putString("_group_name", _fullGroupName);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
    	ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());
    	
        // The list is the whole returned view; the header and footer are inflated separately and
        // attached to it below.
        ListView detailListView = new ListView(getActivity());

        detailListView.setSelector(R.drawable.list_item_selector);
        detailListView.setDrawSelectorOnTop(true);
    	
		//レイアウトの取得
    	View headerView =
    		inflater.inflate(R.layout.contents_goods2_detail_header, null, false);
    	View footerView =
    		inflater.inflate(R.layout.contents_goods2_detail_footer, null, false);

    	//グループ名の表示領域
		TextView headerText = (TextView) headerView.findViewById(R.id.goods2_group_title);
		headerText.setText(_groupName);
		// Colors come from the configuration, and both background and text fall back to opaque
		// white.
		headerText.setBackgroundColor(configurationManager.getColor("default_title_subkey_color", 0xFFFFFFFF));

		headerText.setTextColor(configurationManager.getColor("default_contents_subtitle_text_color", 0xFFFFFFFF));
    	
		// Index 0 fills the header description and index 1 fills the footer one, so the returned
		// array needs at least two entries.
		final String[] descText = AvexGoods2Data.getInstance(getActivity()).selectGoods2GroupComment(_groupCD);


		LinearLayout labelContainer = (LinearLayout) headerView.findViewById(R.id.label_container);
		labelContainer.setBackgroundColor(configurationManager.getColor("default_contents_text_background_color", Color.WHITE));
		
		mCustomLists = ConfigurationManager.parseCustomLists(getActivity(), this.getArguments());

		final TextView customListLabel = (TextView) headerView.findViewById(R.id.custom_list_label);
		customListLabel.setTextColor(configurationManager.getColor("default_contents_main_text_color", Color.BLACK));
		final ImageView customListImage = (ImageView) headerView.findViewById(R.id.custom_list_image);
		
		// The label is chosen by keyword match on the full group name. A null name, or a name with
		// no match, hides the whole label row.
		final ConfigurationManager.CustomListStyle style = searchCustomListRow(_fullGroupName);
		if (style == null) {
			labelContainer.setVisibility(View.GONE);
		} else {
			labelContainer.setVisibility(View.VISIBLE);
			customListLabel.setText(style.getLabel());
			// The configured image must load as a BitmapDrawable, or the cast throws
			// ClassCastException.
			customListImage.setImageBitmap(((BitmapDrawable) ConfigurationManager.getInstance(getActivity()).loadDrawable(style.getImage())).getBitmap());
		}
		
    	// HTMLの設定
    	CustomWebView desc1WebView = (CustomWebView) headerView.findViewById(R.id.goods2_group_desc1);
    	// A null or empty description hides its WebView instead of loading an empty page.
    	if(descText[0] == null || "".equals(descText[0])){
    		desc1WebView.setVisibility(View.GONE);
    	}else{
    		desc1WebView.setVisibility(View.VISIBLE);
			setUpWebView(desc1WebView, descText[0]);
    	}
    	
    	CustomWebView desc2WebView = (CustomWebView) footerView.findViewById(R.id.goods2_group_desc2);
    	if(descText[1] == null || "".equals(descText[1])){
			desc2WebView.setVisibility(View.GONE);
		}else{
			desc2WebView.setVisibility(View.VISIBLE);
			setUpWebView(desc2WebView, descText[1]);
			
		}
    	
		
		// アダプター生成
    	_detailAdapter = new CustomGoods2DetailAdapter(this, 
        		R.layout.contents_goods2_deatail_items,
        		_dataSourceInfo,
        		_groupCD);
		
        //ListViewにヘッダーのViewを追加します
        detailListView.addHeaderView(headerView);
        // The header and footer are added before setAdapter, which older Android versions require.
        detailListView.addFooterView(footerView);
        detailListView.setDivider(null);//ListViewリストアイテムの区切り線を非表示にする
        
        //各リストへのパディング
        detailListView.setPadding( 
        		(int)getResources().getDimension(R.dimen.content_fragment_left),
        		(int)getResources().getDimension(R.dimen.content_fragment_top),
        		(int)getResources().getDimension(R.dimen.content_fragment_right),
        		(int)getResources().getDimension(R.dimen.default_list_vertical_padding));
        
        //ListViewへのAdapterをセットします
        detailListView.setAdapter(_detailAdapter);
		
        // Only a right swipe acts, popping back to the previous screen; left swipes do nothing.
        detailListView.setOnTouchListener(
        	new OnSwipeTouchListener(
        		((BaseActivity) getActivity()).getApplicationContext() ) {
	        @Override
	        public void onSwipeLeft() {
	        }
	        
	        @Override
	        public void onSwipeRight() {
	        	((BaseActivity) Goods2DetailFragment.this.getActivity()).performSwipeRightPopBack();
	        }
        });
        
        detailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Position 0 is the header, so list position p is adapter item p - 1; for example,
				// position 3 reads item 2. The footer sits at count + 1 and fails the second
				// check.
				if(position != 0 && position - 1 < _detailAdapter.getCount()){
					Cursor cursor = (Cursor)_detailAdapter.getItem(position - 1);
					String groupCD = cursor.getString(cursor.getColumnIndex("group_cd"));
					String ItemId = cursor.getString(cursor.getColumnIndex("item_id"));
					
					// This fragment's own Bundle is changed and handed on, so the keys written
					// here stay in its arguments too. "_group_name" now holds the short group
					// name.
					Bundle args = Goods2DetailFragment.this.getArguments();
					args.putString("_group_cd", groupCD);
					args.putString("_item_id", ItemId);
					args.putString("_group_name", _groupName);
					
					// Null values are written explicitly so that a label from an earlier tap does
					// not carry over in the shared bundle.
					if (style == null) {
						args.putString("_label_name", null);
						args.putParcelable("_label_image", null);
					} else {
						args.putString("_label_name", style.getLabel());
						// The bitmap is taken back from the header image view, which was filled
						// from the same style above.
						Bitmap customImage = ((BitmapDrawable) customListImage.getDrawable()).getBitmap();
						args.putParcelable("_label_image", customImage);
					}
					
					//次画面へ遷移
					Goods2ItemDetailFragment fr = new Goods2ItemDetailFragment();
					fr.setArguments(args);
					((BaseActivity)getActivity()).setContent(
						fr,
						BaseActivity.DEFAULT_COMPONENTS,
						3);
				}
			}
		});
        
        return detailListView;
    }
    
	@Override
	public void onResume() {
		super.onResume();

		_isShareON = false;

		// The share menu is enabled only for a non-empty URL that URLUtil accepts; otherwise it is
		// disabled.
		if (_url == null || _url.length() == 0 || !URLUtil.isValidUrl(_url) ) {
            ((BaseActivity)getActivity()).disableShareMenu(true);
		} else {
			((BaseActivity)getActivity()).disableShareMenu(false);
		}
		
		ListMenuFragment.setShareMenuContent( this, false );
		((BaseActivity)getActivity()).disableSubMenu(true);
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void shareClick(ListMenuFragment.ShareType shareType) {
		
		// Only a Social_Share request with both a title and a URL present starts the share; other
		// types are ignored here.
		if (shareType.equals(ListMenuFragment.ShareType.Social_Share) && _title != null && _url != null) {
			// SNSシェア
			_isShareON = true;
			startActivity(Share.socialShare(_title, _url));
		}
	}
	
    private void setUpWebView(CustomWebView webView, String contents){
    	
    	webView.setBackgroundColor(ConfigurationManager.getInstance(getActivity()).getColor("default_contents_text_background_color", 0xFFFFFFFF));
		
		// On API 14 and 15 only, setLayerType is called through reflection with 1
		// (View.LAYER_TYPE_SOFTWARE) and a null paint. Any failure is swallowed, and the view then
		// keeps its default layer.
		if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
			try {
				Method m = webView.getClass().getMethod("setLayerType",
						new Class[] { int.class, Paint.class });

				m.invoke(webView, 1, null);
			} catch (Throwable ex) {
			}
		}
    	
    	// 特に指定がない場合は初期幅で表示する
    	webView.getSettings().setLoadWithOverviewMode(true);
    	webView.getSettings().setUseWideViewPort(true);
    	// JSを有効に
    	webView.getSettings().setJavaScriptEnabled(true);
    	
    	//	垂直スクロールバーを非表示にする
    	webView.setVerticalScrollBarEnabled(false);
    	// WebViewにWebViewClientを設定
		webView.setWebViewClient(new CustomWebViewAppLinkClient(this));
		
		// The body text color comes from the "text_color" argument, white by default.
		int textColor = ConfigurationManager.getInstance(getActivity()).getColor(this.getArguments(), "text_color", Color.WHITE);
		
		// html記述
		StringBuffer sb = new StringBuffer();

		// The contents go in as a format argument, so a '%' inside them is kept as text and not
		// read as a format code.
		sb.append(String.format("<div class=\"wrapbg\"><div class=\"main\"><article>%s</article></div></div>", contents) );
		
		// html書式
		String html = Util.filterInformationHtml(_createHtmlSource(sb.toString(), textColor));
		
		// html書式を描画
		webView.loadDataWithBaseURL("about:blank",
				html,
				"text/html",
				"UTF-8", null);
		
		// The handler binds to the thread running this call, which is the UI thread here because
		// setUpWebView is called from onCreateView.
		if(mNotifyHandler == null)
			mNotifyHandler = new Handler();
		
		// Hands the view this handler and mNotify; BackNotify pops back the same way a right swipe
		// does.
		webView.SetNotifyBackHandler(mNotifyHandler, mNotify);
    }
    
    /**
     * Fills the template's placeholders with the description and five colors. The colors are
     * written as "#RRGGBB" with alpha dropped; for example, 0xFF336699 becomes "#336699". Main and
     * sub text colors fall back to textColor, and both backgrounds fall back to gray.
     */
    private String _createHtmlSource(String description, int textColor) {
		
		String html = _getHtmlTemplate();
		
		String HexColor = String.format("#%02X%02X%02X", 
	    		Color.red(textColor),
	    		Color.green(textColor),
	    		Color.blue(textColor));
		
		ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());
		
		int mainColor = cm.getColor("default_contents_main_text_color", textColor);
		int subColor = cm.getColor("default_contents_sub_text_color", textColor);
		int bgColor = cm.getColor("default_contents_text_background_color", Color.GRAY);
		int baseBgColor = cm.getColor("default_contents_base_background_color", Color.GRAY);
		
		String ceolorHex = String.format("#%02X%02X%02X", 
				Color.red(mainColor),
				Color.green(mainColor),
				Color.blue(mainColor));
		String secolorHex = String.format("#%02X%02X%02X", 
				Color.red(subColor),
				Color.green(subColor),
				Color.blue(subColor));
		String bgcolorHex = String.format("#%02X%02X%02X", 
				Color.red(bgColor),
				Color.green(bgColor),
				Color.blue(bgColor));
		String baseBgcolorHex = String.format("#%02X%02X%02X", 
				Color.red(baseBgColor),
				Color.green(baseBgColor),
				Color.blue(baseBgColor));
		
		// The description is inserted first, so any color placeholders inside its text are
		// replaced as well.
		html = html.replace("${description}", description);
		html = html.replace("${color}", HexColor);
		html = html.replace("${mainColor}", ceolorHex);
		html = html.replace("${subColor}", secolorHex);
		html = html.replace("${bgColor}", bgcolorHex);
		html = html.replace("${baseBgColor}", baseBgcolorHex);

		return html;
	}
    
    /**
     * Reads the raw resource named "web_view_goods2_item_template" from this app's package,
     * joining lines with "\n". An IOException returns an empty string, which leaves nothing to
     * fill and an empty page.
     */
    private String _getHtmlTemplate() {
		
		StringBuffer html = new StringBuffer();
		InputStream str = null;
		
		try {
			
			int resid = getActivity().getResources().getIdentifier("web_view_goods2_item_template", "raw", getActivity().getPackageName());
			str = getActivity().getResources().openRawResource(resid);
			BufferedReader reader = new BufferedReader(new InputStreamReader(str, "UTF-8"));
			String line;
			
			while ( (line = reader.readLine()) != null ) {
				html.append(line).append("\n");
			}
		} catch (IOException e) {
			return "";
		} finally {
			
			if ( str != null ) {
				
				try {
					
					str.close();
				} catch (IOException e) {
					
				}
			}
		}
		
		return html.toString();
	}
    
	/**
	 * Runs through the handler given to each description WebView. It needs the fragment to still
	 * be attached, because getActivity is cast and used directly.
	 */
	public class BackNotify implements Runnable {

		public void run() {

			((BaseActivity) getActivity()).performSwipeRightPopBack();
		}
	}

	/**
	 * Returns the first style, in mCustomLists order, whose keyword appears anywhere in the value,
	 * and caches that hit. For example, with keywords "Live" and "Tour", "Summer Tour Goods"
	 * matches the second style. A null value returns null without reading mCustomLists.
	 */
	private ConfigurationManager.CustomListStyle searchCustomListRow(String value) {
		ConfigurationManager.CustomListStyle result = null;
		if (value == null)
			return result;
		if (mCustomListRows.containsKey(value)) {
			return mCustomListRows.get(value);
		} else {
			for (int i = 0; i < mCustomLists.length; i++) {
				if (value.contains(mCustomLists[i].getKeyword())) {
					mCustomListRows.put(value, mCustomLists[i]);
					result = mCustomLists[i];
					break;
				}
			}
		}
		return result;
	}

}
