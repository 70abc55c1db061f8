/*
 * Binds blog RSS rows from a cursor, adding row colors, a new-entry marker and custom label rows
 * on top of RssAdapter. Every constructor passes feed URLs and the shared date format to the base
 * class, then calls init, which loads thumbnails, color arrays and custom list styles from
 * ConfigurationManager and the contents bundle. Colors held as arrays are picked by cursor
 * position modulo the array length, so several configured colors cycle across rows. newView links
 * the custom label, its divider and the row through view tags. bindFieldView walks that chain,
 * using searchCustomListRow to match title keywords, to label, color and strip custom rows.
 */
package com.ixvabex.android.reagepro.music.contents.info.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Util;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.garvebex.SPA000414.R;

/**
 * ブログ用RSSアダプタ
 *
 */
public class BlogRssAdapter extends RssAdapter {
	private static final int NEW_DAYS = 6;

	// ConfigurationManagerで管理されている色情報。色の配列(Integer)。
	private Integer[] _pubDateTextColor;
	/**
	 * Row background colors, cycled by cursor position in bindView and again on the title's
	 * grandparent in bindFieldView.
	 */
	private Integer[] _bgColor;
	private int _dividerColor;
	private Integer[] _titleTextColor;
	private Integer[] _descriptionTextColor;

	private Drawable _defaultThumbnail;
	private Drawable _defaultLoadingThumbnail;

	/**
	 * Styles parsed in init; searchCustomListRow checks them in array order, so the first style
	 * whose keyword appears in a title wins.
	 */
	private ConfigurationManager.CustomListStyle[] _customLists;

	// 検索をかけてキーワードがヒットしたTitleをMapにキャッシュする。
	// ヒットした場合CustomListStyleを格納し、その後はMap参照のみする。毎回検索をかけない。
	private Map<String, ConfigurationManager.CustomListStyle> _customListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();
	/**
	 * One color for every custom label, taken from the main text color setting.
	 */
	private int _customListLabelTextColor;

	/**
	 * Shared by every instance and handed to the base class by each constructor.
	 */
	public static SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

	// 新着とみなす日数
	private int _newDays = 6;

	/**
	 * ブログRssのアダプタ作成処理を行う
	 * 
	 * @param context
	 * @param rssDataSourceInfo
	 * @param contentsInfo
	 */
	public BlogRssAdapter(Context context, DataSourceManager.RssDataSourceInfo rssDataSourceInfo, Bundle contentsInfo, int layoutId) {
		// Uses the given layout with the data source's feed URLs and no label.
		super(context, layoutId, rssDataSourceInfo.getFeedUrls(), _dateFormat);

		init(context, contentsInfo);
	}


	/**
	 * Same as above, with the initial and later limits passed through to the base class.
	 */
	public BlogRssAdapter(Context context, DataSourceManager.RssDataSourceInfo rssDataSourceInfo, Bundle contentsInfo, int layoutId, int initialLimit, int limit) {
		super(context, layoutId, rssDataSourceInfo.getFeedUrls(), _dateFormat, initialLimit, limit);

		init(context, contentsInfo);
	}


	/**
	 * Label variants pass _currentLabel to the base class; this one uses the default blog row
	 * layout.
	 */
	public BlogRssAdapter(Context context, DataSourceManager.RssDataSourceInfo rssDataSourceInfo, String _currentLabel, Bundle contentsInfo) {
		super(context, R.layout.contents_blog_item_rss, rssDataSourceInfo.getFeedUrls(), _currentLabel, _dateFormat);

		init(context, contentsInfo);
	}


	public BlogRssAdapter(Context context, DataSourceManager.RssDataSourceInfo rssDataSourceInfo, String _currentLabel, Bundle contentsInfo, int layoutId) {
		super(context, layoutId, rssDataSourceInfo.getFeedUrls(), _currentLabel, _dateFormat);

		init(context, contentsInfo);
	}

	public BlogRssAdapter(Context context, DataSourceManager.RssDataSourceInfo rssDataSourceInfo, String _currentLabel, Bundle contentsInfo, int layoutId, int initialLimit, int limit) {
		super(context, layoutId, rssDataSourceInfo.getFeedUrls(), _currentLabel, _dateFormat, initialLimit, limit);

		init(context, contentsInfo);
	}

	/**
	 * ブログRssのアダプタ作成処理を行う
	 * 
	 * @param context
	 * @param _feedUrls
	 * @param contentsInfo
	 */
	public BlogRssAdapter(Context context, List<String> _feedUrls, Bundle contentsInfo) {
		// Takes a feed URL list directly instead of data source info, with the default blog row
		// layout.
		super(context, R.layout.contents_blog_item_rss, _feedUrls, _dateFormat);

		init(context, contentsInfo);
	}

	public BlogRssAdapter(Context context, DataSourceManager.RssDataSourceInfo rssDataSourceInfo, Bundle contentsInfo) {
		// Delegates with the default blog row layout.
		this(context, rssDataSourceInfo, contentsInfo, R.layout.contents_blog_item_rss);
	}


	public BlogRssAdapter(Context context, DataSourceManager.RssDataSourceInfo rssDataSourceInfo, Bundle contentsInfo, int initialLimit, int limit) {
		this(context, rssDataSourceInfo, contentsInfo, R.layout.contents_blog_item_rss, initialLimit, limit);
	}


	/**
	 * Called at the end of each constructor, so every color array and drawable is set before any
	 * row is bound.
	 */
	private void init(Context context, Bundle contentsInfo) {

		ConfigurationManager configurationManager =
				ConfigurationManager.getInstance(context);

		//noimage画像
		if(contentsInfo.getString("default_thumbnail") != null && !"".equals(contentsInfo.getString("default_thumbnail"))){
			// A configured default thumbnail is kept only if it loads as a BitmapDrawable; null or
			// other drawable types fall back to the bundled noimage drawable, as does a missing or
			// empty setting.
			_defaultThumbnail = configurationManager.getDrawable(contentsInfo, "default_thumbnail", null);
			if(_defaultThumbnail == null || !( _defaultThumbnail instanceof BitmapDrawable ) ){
				_defaultThumbnail = context.getResources().getDrawable(R.drawable.noimage_thumbnail);
			}
		}else{
			_defaultThumbnail = context.getResources().getDrawable(R.drawable.noimage_thumbnail);
		}

		//ロード中画像
		_defaultLoadingThumbnail = context.getResources().getDrawable(R.drawable.default_rss_loading);

		//基準となるテキストカラー
		int defaultTextColor = configurationManager.getColor(contentsInfo, "text_color",Color.BLACK);

		//コンテンツ表記色・サブカラー(設定が無い場合は基準となるテキストカラー)
		_titleTextColor = configurationManager.getColors("default_contents_sub_text_color", defaultTextColor);
		// Title and description both read the sub text color setting and fall back to the bundle's
		// text_color, which is black by default.
		_descriptionTextColor = configurationManager.getColors("default_contents_sub_text_color", defaultTextColor);

		//コンテンツ表記色・メインカラー(設定が無い場合は基準となるテキストカラー)
		_pubDateTextColor = configurationManager.getColors("default_contents_main_text_color", defaultTextColor);
		// Dates use the main text color as an array; custom labels use the single main color.
		_customListLabelTextColor = configurationManager.getColor("default_contents_main_text_color", defaultTextColor);

		//コンテンツ表記背景色(設定が無い場合はWHITE)
		_bgColor = configurationManager.getColors("default_contents_text_background_color", Color.WHITE);

		//その他背景色
		_dividerColor = configurationManager.getColor("default_contents_base_background_color",Color.WHITE);

		// 特殊ラベルの定義を取得
		_customLists = ConfigurationManager.parseCustomLists(context, contentsInfo);
	}

	/* (非 Javadoc)
	 * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The base class creates the row and its ViewHolder tag, which the steps below rely on.
		View v = super.newView(context, cursor, parent);

		//ラベルの線色を設定
		View line = v.findViewById(R.id.label_divider);
		line.setBackgroundColor(_dividerColor);

		// カスタムラベルのtagに線を、線のtagに行のViewを格納し、カスタムラベルから取り出せるようにする。
		RssAdapter.ViewHolder holder = (RssAdapter.ViewHolder)v.getTag();
		// Builds a chain: the label's tag is the divider and the divider's tag is the row, because
		// bindFieldView receives only the label view yet must reach the divider and the row.
		holder.getViewCustomLabel().setTag(line);
		line.setTag(v);

		return v;
	}

	/* (非 Javadoc)
	 * @see android.widget.ResourceCursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		//ブログの色設定対応
		view.setBackgroundColor(_bgColor[cursor.getPosition() % _bgColor.length ]);
		// The cycled color is set before the base binding, so field cases such as a custom label
		// can still override it; with colors [A, B], row 0 gets A and row 3 gets B.
		super.bindView(view, context, cursor);
	}

	/*
	 * ブログに共通の項目の描画
	 * 
	 * (非 Javadoc)
	 * @see com.ixvabex.android.lib.rss.RssAdapter#bindFieldView(android.view.View, android.database.Cursor, int)
	**/
	@Override
	public boolean bindFieldView(View view, Cursor cursor, int columnIndex) {

		// Cases that return true skip the base binding for that field; cases that break reach the
		// base binding at the end.
		switch(view.getId()){

			//次へ矢印は描画しない
			case R.id.customizable_list_item_next_arrow:{
				// Returns false without calling the base binding, so the arrow is left unbound.
				return false;
			}
			//カスタムリストにあればキーワード除去
			case R.id.rss_title:{
				((TextView)view).setTextColor(_titleTextColor[cursor.getPosition() % _titleTextColor.length]);

				// Paints the title's grandparent with the same cycled row color.
				ViewParent _p = view.getParent();
				((ViewGroup)_p.getParent()).setBackgroundColor(_bgColor[cursor.getPosition() % _bgColor.length ]);

				ConfigurationManager.CustomListStyle customStyle = searchCustomListRow(cursor.getString(columnIndex));
				if(customStyle != null){
					// カスタムリストラベルの場合、Titleテキストからキーワードを取り除く。
					((TextView)view).setText(cursor.getString(columnIndex).replaceAll(Pattern.quote(customStyle.getKeyword()), ""));
					return true;
				}
				// Non-custom titles fall through to the base binding unchanged.
				break;
			}
			//カスタムリスト用のイメージ
			case R.id.custom_list_image:{
				ConfigurationManager.CustomListStyle customStyle = searchCustomListRow(cursor.getString(columnIndex));

				// The image shows only for custom rows whose style names an image; every other row
				// hides it.
				if(customStyle != null && customStyle.getImage() != null){
					view.setVisibility(View.VISIBLE);
					ConfigurationManager configurationManager = ConfigurationManager.getInstance(mContext);
					// Casts the loaded drawable to BitmapDrawable, so the configured image must
					// load as one.
					BitmapDrawable bitmapDrawable = (BitmapDrawable) configurationManager.loadDrawable(customStyle.getImage());
					Bitmap bitmap = Util.getResizedBitmap((bitmapDrawable).getBitmap(), (int) mContext.getResources().getDimension(R.dimen.content_lable_image_height));
					((ImageView)view).setImageBitmap(bitmap);

					//ImageViewの幅を画像に合わせる（高さは変更しない）
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					// The width is set to the resized bitmap's width, while the height stays as
					// the layout gives it.
					lp.width = bitmap.getWidth();
					view.setLayoutParams(lp);

				}else{
					view.setVisibility(View.GONE);
				}

				return true;
			}
			//カスタムリストラベルを追加
			case R.id.custom_list_label:{
					ConfigurationManager.CustomListStyle customStyle = searchCustomListRow(cursor.getString(columnIndex));
					View divider = (View)view.getTag();
					// Follows the tag chain set in newView: label to divider, then divider to row.
					View v = (View)divider.getTag();

					if(customStyle != null){
						// カスタムリストラベルの場合はTextViewのvisibilityをVISIBLEに設定する。
						view.setVisibility(View.VISIBLE);
						((TextView)view).setTextColor(_customListLabelTextColor);
						((TextView)view).setText(customStyle.getLabel());
						// Replaces the row background with the style's color, overriding the
						// cycled color set in bindView.
						v.setBackgroundColor(customStyle.getBackgroundColor());
					}else{
						// カスタムリストラベル以外の場合はTextViewのvisibilityをGONEに設定する。
						view.setVisibility(View.GONE);
					}

					// 線のvisibilityもカスタムラベルにあわせる
					divider.setVisibility(view.getVisibility());

					// Before returning, the divider takes the label's visibility, so dividers
					// appear only on custom rows.
					return true;
			}
			//新着ラインドットを追加
			case R.id.rss_new:{
					((TextView)view).setVisibility(
							Util.isTimeInDays(getPubDate(cursor), getNewDays()) ? View.VISIBLE : View.GONE);

					// After the marker's visibility is set, the break still lets the base binding
					// run.
					break;
			}
			//背景色をクリア
			case R.id.rss_textContnts:{
					ConfigurationManager.CustomListStyle customStyle = searchCustomListRow(cursor.getString(columnIndex));
					if(customStyle != null){
						// Custom rows clear this background so the row color set by the custom
						// label shows through.
						view.setBackgroundColor(Color.TRANSPARENT);
					}

					break;
			}
			//概要文は表示しない
			case R.id.rss_description_plane: {
				((TextView)view).setTextColor(_descriptionTextColor[
				        cursor.getPosition() % _descriptionTextColor.length]);
				// The color is still set, but the description is always hidden here.
				view.setVisibility(View.GONE);

				return true;
			}
			case R.id.rss_pubDate:{
				((TextView)view).setTextColor(_pubDateTextColor[cursor.getPosition() % _pubDateTextColor.length]);
				// Sets the cycled date color, then lets the base class format the date.
				return super.bindFieldView(view, cursor, columnIndex);
			}
			// 基本処理
			default: {

				return super.bindFieldView(view, cursor, columnIndex);
			}
		}

		// Reached only by cases that break.
		return super.bindFieldView(view, cursor, columnIndex);
	}

	protected long getPubDate(Cursor cursor) {
		// Reads the pubDate column, looked up by the RssData field name.
		return cursor.getLong(cursor.getColumnIndex(RssData.Field.pubDate.name()));
	}


	protected int getNewDays() {
		// Returns the instance value of 6; subclasses can override this to change the window for
		// the new marker.
		return _newDays ;
	}

	@Override
	protected Drawable getDefaultThumbnailDrawable() {
		// Supplies the thumbnail chosen in init to the base class.
		return _defaultThumbnail;
	}


	@Override
	protected Drawable getDefaultLoadingDrawable() {
		// Supplies the loading drawable set in init to the base class.
		return _defaultLoadingThumbnail;
	}


	/******************************カスタムリスト対応ここから**********************************/

	/**
	 * Titleにキーワードを含むカスタムリストstyleがあれば該当するstyleを取得する。
	 * なければnullを返却する。
	 * 
	 * @param title
	 * @return null or 自身のカスタムリスト
	 */
	private ConfigurationManager.CustomListStyle searchCustomListRow(String title){
		// 一度検索済みのTitleであればMapからstyleを返却する。
		if(!_customListRows.containsKey(title)){
			// Only hits are cached, keyed by the full title; a title that matches no keyword is
			// searched again on every call.
			for(int listPos =0; listPos < _customLists.length; listPos++){
				if(title.contains(_customLists[listPos].getKeyword())){
					// 見つかった場合はMapにキャッシュする
					_customListRows.put(title, _customLists[listPos]);
					return _customLists[listPos];
				}
			}
			return null;
		}else{
			return _customListRows.get(title);
		}
	}

	/*****************************カスタムリスト対応ここまで************************************/

}
