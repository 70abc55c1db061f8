/*
 * Binds rows of an RSS cursor into home list items, with colours and extra decoration taken from
 * configuration. The constructor reads six colours plus the "action" JSON array, keeps the
 * action_arg Bundle of actions whose name starts with "home", and turns it into custom list
 * styles. For each row, bindView finds the first style whose keyword occurs in the title and
 * caches that match per title in _customListRows. It then shows or hides the label image, label
 * text and divider, removes the keyword from the title, and fills the category mark from the
 * feed_type column. getResizedBitmap scales label images to the configured label height.
 */
package com.ixvabex.android.reagepro.music.contents.home;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomRssAdapter;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleConfiguration;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.garvebex.SPA000414.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeCustomListAdapter extends CursorAdapter {
	
	private Bundle _scheduleArg;
	private Bundle _bundle = null;

	private ConfigData _configData = new ConfigData();
	private ConfigurationManager.CustomListStyle[] _customLists = null;

	private final Drawable _nextArrowDrawable;
	private Fragment _fragment;

	// 共通引数キー
	private static final String CONFIGURATION_KEY_ACTION           = "action";

	// コンテンツリスト共通データ取得用のキー
	private static final String CONFIGURATION_KEY_ACTION_NAME = "action_name";
	private static final String CONFIGURATION_KEY_ACTION_TYPE = "action_type";
	private static final String CONFIGURATION_KEY_ACTION_ARG  = "action_arg";
	private static final String CONFIGURATION_KEY_ITEMS	   = "items";
	
	// 実行アクション名定義
	private static final String ARGUMENT_KEY_ACTION_NAME = "__action_name";
	
	String[] _feedURL ;

	/**
	 * コンストラクタ
	 *
	 * @param fragment
	 * @param cursor
	 * @param nextArrow
	 * @param feedURL
	 * @param scheduleArg
	 */
	public HomeCustomListAdapter(Fragment fragment, Cursor cursor, Drawable nextArrow, String[] feedURL, Bundle scheduleArg) {
		// Uses the application context rather than the fragment. Flags 0 means the CursorAdapter
		// neither requeries nor registers a content observer, so fresh data must come through a
		// new cursor.
		super(fragment.getActivity().getApplicationContext(), cursor, 0);
		
		_scheduleArg = scheduleArg;
		_nextArrowDrawable = nextArrow;
		_fragment = fragment;
		_feedURL = feedURL;

		ConfigurationManager configurationManager = ConfigurationManager.getInstance(fragment.getActivity());
		_configData.mainTextColor    = configurationManager.getColor("default_contents_main_text_color",            Color.BLACK);
		_configData.subTextColor     = configurationManager.getColor("default_contents_sub_text_color",             Color.BLACK);
		_configData.baseBgColor      = configurationManager.getColor("default_contents_base_background_color",      Color.WHITE);
		_configData.textBgColor      = configurationManager.getColor("default_contents_text_background_color",      Color.WHITE);
		_configData.titleKeyColor    = configurationManager.getColor("default_title_key_color",                     Color.WHITE);
		_configData.titleTextColor   = configurationManager.getColor("default_contents_title_text_color",           Color.WHITE);

		JSONArray jsonActions = configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
		if( jsonActions != null ){
			final int totalActions = jsonActions.length();
			for( int i = 0; i < totalActions; ++i ){
				// 各アクションの詳細を取得
				try {
					JSONObject jsonObject = jsonActions.getJSONObject(i);
					// Every matching action overwrites _bundle, so when several names start with
					// "home" the last one in the array wins. A malformed entry is logged and
					// skipped.
					if( jsonObject.getString(CONFIGURATION_KEY_ACTION_NAME).startsWith("home")){
						_bundle = JSONConverter.toBundle(jsonObject.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
					}
				} catch (JSONException e) {
					// エラー時処理
					e.printStackTrace();
				}

			}
			// Runs whenever the action array exists. If no "home" action was found, it receives
			// the initial null _bundle.
			_customLists = ConfigurationManager.parseCustomLists(_fragment.getActivity(), _bundle);
		}
	}

	/*
	 * (非 Javadoc)
	 * @see android.support.v4.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false so the parent's layout params apply while the adapter itself adds
		// the row to the list.
		View view = LayoutInflater.from(context).inflate(R.layout.contents_info_home_item_rss, parent, false);

		ImageView next_arrow = (ImageView)view.findViewById(R.id.customizable_list_item_next_arrow);
		LinearLayout ll = (LinearLayout)view.findViewById(R.id.custom_home_list_holder);
		ll.setBackgroundColor(Color.TRANSPARENT);
		parent.setBackgroundColor(Color.TRANSPARENT);
		next_arrow.setVisibility(ImageView.VISIBLE);
		view.setBackgroundColor(Color.TRANSPARENT);

		return view;
	}

	/*
	 * (非 Javadoc)
	 * @see android.support.v4.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView rss_pubDate   = (TextView)view.findViewById(R.id.rss_pubDate);
		TextView rss_title     = (TextView)view.findViewById(R.id.rss_title);
		TextView rss_category    = (TextView)view.findViewById(R.id.custom_home_list_label);
		TextView category_mark    = (TextView)view.findViewById(R.id.custom_home_list_text);
		LinearLayout mainContainer = (LinearLayout)view.findViewById(R.id.custom_home_main_container);
		LinearLayout listContainer = (LinearLayout)view.findViewById(R.id.custom_list_container);
		ImageView lableImage =(ImageView) view.findViewById(R.id.custom_list_image);
		TextView lableText = (TextView) view.findViewById(R.id.custom_list_label);
		ImageView dividerLine = (ImageView) view.findViewById(R.id.divider_Line);

		// The category mark is recoloured on every bind because rows are recycled views.
		category_mark.setBackgroundColor(_configData.titleKeyColor);
		category_mark.setTextColor(_configData.titleTextColor);

		try {
			// getColumnIndexOrThrow throws IllegalArgumentException for a missing column. That
			// exception is caught at the end of this method, so the row keeps whatever was bound
			// before the failure.
			long longPubDate = cursor.getLong(cursor.getColumnIndexOrThrow(RssData.Field.pubDate.name()));
			if( Util.isNoDate(longPubDate) == true ){
				rss_pubDate.setText("");
			} else {
				Date pubdate = new Date(longPubDate);
				rss_pubDate.setText(CustomRssAdapter._dateFormat.format(pubdate));
				rss_pubDate.setTextColor(_configData.mainTextColor);
			}

			String title = cursor.getString(cursor.getColumnIndexOrThrow(RssData.Field.title.name()));

			ConfigurationManager.CustomListStyle style = searchCustomListRow(title);

			if (lableImage != null && listContainer != null) {
				if(style != null && style.getImage() != null){
					BitmapDrawable drawable = (BitmapDrawable) ConfigurationManager.getInstance(_fragment.getActivity().getApplicationContext()).loadDrawable(style.getImage());
					Bitmap bitmap = drawable.getBitmap();
					listContainer.setVisibility(View.VISIBLE);
					mainContainer.setBackgroundColor(style.getBackgroundColor());
					lableImage.setVisibility(View.VISIBLE);
					// The bitmap is scaled twice to the label height. The layout width is taken
					// from the bitmap returned by Util.getResizedBitmap.
					bitmap = Util.getResizedBitmap(bitmap, (int) mContext.getResources().getDimension(R.dimen.content_lable_image_height));
					lableImage.setImageBitmap(getResizedBitmap(bitmap));
					ViewGroup.LayoutParams params = lableImage.getLayoutParams();
					params.width=bitmap.getWidth();
					lableImage.setLayoutParams(params);
				} else {
					mainContainer.setBackgroundColor(_configData.textBgColor);
					listContainer.setVisibility(View.GONE);
					lableImage.setVisibility(View.GONE);
				}
			}
			
			if (lableText != null) {
				if(style != null){
					lableText.setVisibility(View.VISIBLE);
					lableText.setText(style.getLabel());
					lableText.setTextColor(_configData.mainTextColor);
				}else{
					lableText.setVisibility(View.GONE);
				}
			}

			// The rounded-square drawable is tinted with the base background colour using
			// SRC_ATOP, so only its opaque pixels take the colour.
			Drawable dr = (Drawable)_fragment.getActivity().getResources().getDrawable(R.drawable.shape_rounded_square);
			dividerLine.setImageDrawable(dr);
			Drawable d1 = dividerLine.getDrawable();
			if ( d1 != null ){
				d1.setColorFilter(_configData.baseBgColor, PorterDuff.Mode.SRC_ATOP);
			}
			// The divider is hidden first and then shown again only when a style matched this
			// title.
			dividerLine.setVisibility(View.GONE);
			
			if(dividerLine != null){
				if (style != null) {
					dividerLine.setVisibility(View.VISIBLE);
				} else {
					dividerLine.setVisibility(View.GONE);
				}
			}
			
			if (style != null) {
				// Pattern.quote makes regex metacharacters in the keyword match literally, and
				// every occurrence is removed. For example, "[LIVE] Tour" with keyword "[LIVE]"
				// becomes " Tour".
				title = title.replaceAll(Pattern.quote(style.getKeyword()),"");
			}
			// A title that is empty after the keyword is stripped hides the title view entirely.
			if(title != null && !"".equals(title)){
				rss_title.setText(title);
				rss_title.setVisibility(View.VISIBLE);
			}else{
				rss_title.setVisibility(View.GONE);
			}
			rss_title.setTextColor(_configData.subTextColor);
			// Only "news" and "schedule" are handled. For any other feed_type, the category mark
			// and category label keep the text from the view's previous binding.
			if(cursor.getString(cursor.getColumnIndexOrThrow("feed_type")).equals("news")){
				category_mark.setText("NEWS");
				rss_category.setVisibility(View.GONE);
				rss_category.setText(null);
			} else if(cursor.getString(cursor.getColumnIndexOrThrow("feed_type")).equals("schedule")){
				AvexScheduleConfiguration scheduleConfig = AvexScheduleConfiguration.getInstance(_fragment.getActivity().getApplicationContext(), _scheduleArg);				
				category_mark.setText("SCHEDULE");
				String category = scheduleConfig.getDispCategory(cursor.getString(cursor.getColumnIndexOrThrow("name")));
				if(category != null && !"".equals(category)){
					// Wraps a non-empty category in the CJK brackets U+3010 and U+3011, so "LIVE"
					// is shown as 【LIVE】.
					category = "\u3010" + category + "\u3011";
				}
				rss_category.setVisibility(View.VISIBLE);
				rss_category.setText(category);
				rss_category.setTextColor(_configData.mainTextColor);
			}
		} catch( IllegalArgumentException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Colours resolved once in the constructor and reused for every bind.
	 */
	private class ConfigData {
		int mainTextColor;
		int subTextColor;
		int baseBgColor;
		int textBgColor;
		int titleKeyColor;
		int titleTextColor;
	}

	/**
	 * Returns the first style, in _customLists order, whose keyword is a substring of the title.
	 * Only hits are cached, so titles without a match rescan every style on each bind. A null
	 * title or no parsed styles gives null.
	 */
	private ConfigurationManager.CustomListStyle searchCustomListRow(String title) {
		if (title != null && _customLists != null) {
			if(_customListRows.containsKey(title)) {
				return _customListRows.get(title);
			} else {
				for (int i = 0; i < _customLists.length; i++) {
					if (title.contains(_customLists[i].getKeyword())) {
						_customListRows.put(title, _customLists[i]);
						return _customLists[i];
					}
				}
			}
		}
		return null;
	}
	/**
	 * Keyed by the full title string and never cleared, so it grows with each distinct matched
	 * title.
	 */
	private Map<String, ConfigurationManager.CustomListStyle> _customListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();
	
	
	/**
	 * Scales to the label height h while keeping the aspect ratio. For example, a 200x100 bitmap
	 * with h=50 gives w=50*200/100=100, so both scales are 0.5. The integer division truncates w,
	 * and a zero-height bitmap throws ArithmeticException here.
	 */
	public Bitmap getResizedBitmap(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        int h = (int) _fragment.getActivity().getResources().getDimension(R.dimen.content_lable_image_height);
        int w = h * width / height;
        float scaleWidth = ((float) w) / width;
        float scaleHeight = ((float) h) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);
        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
            bm, 0, 0, width, height, matrix, false);

        return resizedBitmap;
    }
}
