/*
 * Builds a goods item detail screen as a ListView whose header shows one item read from the
 * Goods2Item table, and whose rows come from CustomGoods2ItemDetailAdapter. The arguments supply
 * the data source name, group code and name, item id, and an optional label name and image. The
 * header shows the image, product name, price and an HTML comment, plus a buy button. With one
 * shop link the button opens that shop's URL directly; with several it pushes
 * Goods2ShopListFragment. The comment is merged into a raw-resource HTML template with configured
 * colors and shown in a CustomWebView. That web view's back notification and a right swipe on the
 * list both pop back through BaseActivity.
 */
package com.ixvabex.android.reagepro.music.contents.goods;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.goods.adapter.CustomGoods2ItemDetailAdapter;
import com.ixvabex.android.reagepro.music.data.goods.Goods2DatabaseOpenHelper;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoods2Data;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.widget.CustomWebView;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.Locale;

import jp.co.garvebex.SPA000414.R;

/**
 * グッズ2アイテム詳細{@link Fragment}実装クラス。
 */
public class Goods2ItemDetailFragment extends CustomizableFragment {

	/**
	 * Resolved from the "data_source" argument in onCreateView and passed to the row adapter.
	 */
	private DataSourceManager.DataSourceInfo _dataSourceInfo;
    private String _groupCD;
    private String _groupName;
    private String _url = null;
    private String _title = null;
    /**
     * Created on the first call to setUpWebView and reused after that.
     */
    private Handler mNotifyHandler = null;
    /**
     * Runnable that the web view runs through mNotifyHandler to pop back.
     */
    private BackNotify mNotify = new BackNotify();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
        String dataSourceNameStr = bundle.getString("data_source");
        _dataSourceInfo = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSourceNameStr);

        String groupCD = bundle.getString("_group_cd");
        final String groupName = bundle.getString("_group_name");
		final String itemID = bundle.getString("_item_id");

		ConfigurationManager config = ConfigurationManager.getInstance(getActivity());

		ListView list = new ListView(getActivity());
        list.setSelector(R.drawable.list_item_selector_clear);

        View headerView = (View)inflater.inflate(R.layout.contents_goods2_item_detail_header, null, false);

        SQLiteDatabase db = Goods2DatabaseOpenHelper
        		        		.getInstance(getActivity().getApplicationContext())
        		        		.getReadableDatabase();
        // Only the first matching row is read; if no row matches, the header's image, name, price
        // and comment views keep their layout defaults.
        Cursor cursor = db.rawQuery(
        					"select head_image,prd_name,price,item_comment from Goods2Item where group_cd = ? and item_id = ?",
							new String[] { groupCD, itemID });

        LinearLayout contents = (LinearLayout)headerView.findViewById(R.id.goods2_item_list_item);
        contents.setBackgroundColor(config.getColor("default_contents_text_background_color", Color.WHITE));

        final ImageView image = (ImageView)headerView.findViewById(R.id.goods2_item_image);
        TextView prdType = (TextView)headerView.findViewById(R.id.goods2_prd_type);
        TextView price = (TextView)headerView.findViewById(R.id.goods2_price);
        Button buyButton = (Button)headerView.findViewById(R.id.goods2_buy_button);
        CustomWebView comment = (CustomWebView)headerView.findViewById(R.id.goods2_item_comment);
        if (cursor.moveToFirst()) {
        	byte[] blob = cursor.getBlob(cursor.getColumnIndex("head_image"));
            // A null blob hides the image and clears any bitmap; otherwise the bytes are decoded
            // into a bitmap.
            if (null == blob) {
                image.setVisibility(View.GONE);
                image.setImageBitmap(null);
            } else {
                image.setVisibility(View.VISIBLE);
                image.setImageBitmap(
						BitmapFactory.decodeByteArray(blob, 0, blob.length));
            }
            LinearLayout label_container = (LinearLayout)headerView.findViewById(R.id.label_container);
            String labelName = bundle.getString("_label_name");
            // The label row appears only when the arguments carry "_label_name", and its icon is
            // the "_label_image" parcelable.
            if (null == labelName) {
                label_container.setVisibility(View.GONE);
            } else {
                label_container.setVisibility(View.VISIBLE);
                TextView label = (TextView)headerView.findViewById(R.id.custom_list_label);
                label.setText(labelName);
                ImageView list_image = (ImageView)headerView.findViewById(R.id.custom_list_image);
                Bitmap labelBitmap = bundle.getParcelable("_label_image");
                list_image.setImageBitmap(labelBitmap);
            }
    			prdType.setText(cursor.getString(cursor.getColumnIndex("prd_name")));
                prdType.setTextColor(config.getColor("default_contents_sub_text_color", Color.BLACK));
                // A price of zero or less hides the price view; the value is still formatted and
                // set below.
                if (0 >= cursor.getDouble(cursor.getColumnIndex("price"))) {
                    price.setVisibility(View.GONE);
                } else {
                    price.setVisibility(View.VISIBLE);
                }
                // Formats the price as Japanese yen with digit grouping and no fraction digits, so
                // 1500.0 shows as 1,500 with the yen sign.
                NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.JAPAN);
                price.setText(formatter.format(cursor.getDouble(cursor.getColumnIndex("price"))));
                price.setTextColor(config.getColor("default_contents_main_text_color", Color.BLACK));

                String htmlString = cursor.getString(cursor.getColumnIndex("item_comment"));
                // A null or empty comment hides the web view, and setUpWebView runs only when
                // there is content.
                if (null == htmlString || "".equals(htmlString)) {
                    comment.setVisibility(View.GONE);
                } else {
                    comment.setVisibility(View.VISIBLE);
                    // 詳細のWebView生成
                    setUpWebView(comment, htmlString);
                }
        }

        cursor.close();

        // Hidden by default and shown below only when the item has at least one shop link row.
        buyButton.setVisibility(View.GONE);

        MultipleLanguagesManager manager = MultipleLanguagesManager.getInstance(getActivity());
        buyButton.setText(manager.getMessageResource("buy_button"));

        // 購入リンク
        cursor = AvexGoods2Data.getInstance(getActivity()).selectGoods2ItemSiteList(itemID);
        if (cursor.moveToFirst()) {
        	final int shopCount = cursor.getCount();
        	final String siteName = cursor.getString(cursor.getColumnIndex("site_name"));
        	final String url = cursor.getString(cursor.getColumnIndex("site_url"));

        	cursor.close();

            // 購入ボタンにリンクの個数が複数件の場合、リストを表示する
            if (shopCount > 0){
            	Drawable roundRectBGBig = getActivity().getResources().getDrawable(R.drawable.shape_rounded_square);
            	roundRectBGBig.setColorFilter(config.getColor("default_title_key_color", Color.CYAN), PorterDuff.Mode.SRC_ATOP);
            	buyButton.setBackgroundDrawable(roundRectBGBig);
                buyButton.setTextColor(config.getColor("default_contents_title_text_color", Color.BLACK));
                buyButton.setVisibility(View.VISIBLE);
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
						// With one shop, the URL opens directly and a buy event and a page view
						// tagged "Goods2_Android" are tracked. Otherwise the shop list for this
						// item is pushed, carrying the same arguments.
						if(shopCount == 1) {
							Util.handleUrlOpen(getActivity(), url, siteName);
							Tracker.getSession().trackGoods2Event(Tracker.GoodsEvent.Buy, groupName);
							Tracker.getSession().trackPageView(url, "Goods2_Android");
						} else {
							Fragment newFragment = new Goods2ShopListFragment(itemID);
							newFragment.setArguments(getArguments());
							((BaseActivity) getActivity())
									.setContent(newFragment, BaseActivity.DEFAULT_COMPONENTS, 3);
						}
                    }
                });
            }
        } else {
            cursor.close();
        }

        TextView categoryName =
        	(TextView)headerView.findViewById(R.id.goods2_group_title);
		categoryName.setText(groupName);
        categoryName.setBackgroundColor(
        		config.getColor("default_title_subkey_color", Color.WHITE));
        categoryName.setTextColor(
        		config.getColor("default_contents_subtitle_text_color", Color.WHITE));

        // The adapter loads the item's detail rows for this data source, group code and item id.
        CustomGoods2ItemDetailAdapter adapter = new CustomGoods2ItemDetailAdapter(	this,
        																			R.layout.contents_goods2_item_deatail_items,
        																			_dataSourceInfo,
        																			groupCD,
        																			itemID);
		// The header is added before setAdapter, because older Android versions reject
		// addHeaderView once an adapter is set.
		list.addHeaderView(headerView);
		list.setDivider(null);
		// Dimension values are in pixels, and the int cast drops any fraction.
		int left = (int) getResources().getDimension(R.dimen.content_fragment_left);
		int top = (int) getResources().getDimension(R.dimen.content_fragment_top);
		int right = (int) getResources().getDimension(R.dimen.content_fragment_right);
		int bottom = (int) getResources().getDimension(R.dimen.default_list_vertical_padding);
		list.setPadding(left, top, right, bottom);
        list.setAdapter(adapter);

		//メニュー操作の可否
		((BaseActivity)getActivity()).disableShareMenu(true);
		((BaseActivity)getActivity()).disableSubMenu(true);

        // スワイプの受け取り
        list.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext()) {
        	// A right swipe pops back the same way as the web view's back notification; a left
        	// swipe does nothing.
        	@Override
			public void onSwipeRight() {
				((BaseActivity)getActivity()).performSwipeRightPopBack();
			}
        	@Override
        	public void onSwipeLeft() {
        	}
        });

        return list;
	}

	@Override
	public void onResume(){
		// The submenu is disabled again on resume, so it stays off when returning to this screen.
		super.onResume();
		//メニュー操作の可否
		((BaseActivity)getActivity()).disableSubMenu(true);
	}

	@Override
	public void onPause(){
		// The submenu is disabled again on pause as well.
		super.onPause();
		//メニュー操作の可否
		((BaseActivity)getActivity()).disableSubMenu(true);
	}

    /**
     * Prepares the comment web view: sets its background color, uses a software layer on API 14
     * and 15, enables JavaScript and a fit-to-width layout, loads the templated HTML, and
     * registers the back handler.
     */
    private void setUpWebView(CustomWebView webView, String contents) {
        
        ConfigurationManager config = ConfigurationManager.getInstance(getActivity());
        
        webView.setBackgroundColor(config.getColor("default_contents_text_background_color", Color.WHITE));

        // Only on Ice Cream Sandwich (API 14 and 15) does it switch to a software layer, through
        // reflection. Any failure is ignored and the view keeps its default layer.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
	        try{
		        Method method = webView.getClass().getMethod("setLayerType", new Class[]{int.class, Paint.class});
		        method.invoke(webView, View.LAYER_TYPE_SOFTWARE, null);
	        }catch (Throwable t){  
	        }
        }

        // Overview mode together with a wide viewport scales the page to fit the view's width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);

        webView.setWebViewClient(new CustomWebViewAppLinkClient(this));

        // Text color comes from the fragment's "text_color" argument, or white if it is absent. It
        // fills ${color} and is the fallback for the main and sub text colors.
        int color = ConfigurationManager.getInstance(getActivity()).getColor(getArguments(), "text_color", Color.WHITE);

        StringBuffer descriptionBuf = new StringBuffer();
        // Wraps the item comment in the div and article structure that the template's styles
        // target.
        descriptionBuf.append(String.format("<div class=\"wrapbg\"><div class=\"main\"><article>%s</article></div></div>", contents));
        // filterInformationHtml is applied to the whole page after the placeholders are filled.
        String htmlSource = Util.filterInformationHtml(_createHtmlSource(descriptionBuf.toString(), color));

        // With an about:blank base URL, no relative links are resolved against a site.
        webView.loadDataWithBaseURL("about:blank", htmlSource, "text/html", "UTF-8", null);
        if (null == mNotifyHandler) {
            mNotifyHandler = new Handler();
        }
        // The web view posts mNotify on this handler when it signals a back action.
        webView.SetNotifyBackHandler(mNotifyHandler, mNotify);
    }

    /**
     * Fills the template's placeholders. Each color is written as #RRGGBB with alpha dropped, so
     * 0xFF336699 becomes "#336699".
     */
    private String _createHtmlSource(String description, int color) {

        String htmlTemplate = _getHtmlTemplate();

        // 色情報のフォーマット
        String fontColorString = String.format("#%02X%02X%02X", Color.red(color), Color.green(color), Color.blue(color));

		ConfigurationManager config = ConfigurationManager.getInstance(getActivity());

		int mainColor = config.getColor("default_contents_main_text_color", color);
		String mainColorString = String.format("#%02X%02X%02X", Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor));
		int subColor = config.getColor("default_contents_sub_text_color", color);
		String subColorString = String.format("#%02X%02X%02X", Color.red(subColor), Color.green(subColor), Color.blue(subColor));

		int bgColor = config.getColor("default_contents_text_background_color", Color.GRAY);
		String bgColorString = String.format("#%02X%02X%02X", Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
		int baseBgColor = config.getColor("default_contents_base_background_color", Color.GRAY);
		String baseBgColorString = String.format("#%02X%02X%02X", Color.red(baseBgColor), Color.green(baseBgColor), Color.blue(baseBgColor));

        // The description is inserted first, so any placeholder text inside it is also replaced by
        // the later color replacements.
        return htmlTemplate.replace("${description}", description).replace("${color}", fontColorString)
        		.replace("${mainColor}", mainColorString)
        		.replace("${subColor}", subColorString)
        		.replace("${bgColor}", bgColorString)
        		.replace("${baseBgColor}", baseBgColorString);
    }

	/**
	 * Reads the raw resource named "web_view_goods2_template", looked up by name, as UTF-8 text
	 * with every line ending in a newline. It returns an empty string if reading throws
	 * IOException.
	 */
	private String _getHtmlTemplate() {
	
	    String result = "";
	
	    InputStream is = null;
	    try {
	        int id = getActivity().getResources().getIdentifier("web_view_goods2_template", "raw", getActivity().getPackageName());
	        is = getActivity().getResources().openRawResource(id);
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	        StringBuffer buffer = new StringBuffer();
	        String nextLine;
	        while ((nextLine = reader.readLine()) != null) {
	            buffer.append(nextLine).append("\n");
	        }
	        result = buffer.toString();
	    } catch (IOException e) {
	    } finally {
	        // The stream is closed in finally whether reading succeeded or not, and errors on
	        // close are ignored.
	        if (is != null) {
	            try {
	            	is.close();
	            	is = null;
	            } catch (IOException e) {
	            }
	        }
	    }
	    return result;
	}
    /**
     * Runs on mNotifyHandler and pops back, just as a right swipe does.
     */
    public class BackNotify implements Runnable {
        @Override
        public void run() {            
			((BaseActivity) getActivity()).performSwipeRightPopBack();
        }
    }
}
