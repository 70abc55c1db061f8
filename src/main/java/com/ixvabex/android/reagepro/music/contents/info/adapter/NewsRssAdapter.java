/*
 * Binds cached RSS entries to news rows, customizing the per-field binding of the base RssAdapter.
 * init reads colors, thumbnails, custom list styles and the read-function flag from configuration
 * and the contents info bundle. newView links each custom label, its divider line and the row view
 * through tags, so bindFieldView can reach the row from the label. bindView sets the row
 * background and the unread mark. bindFieldView handles the title, label image, label, new mark,
 * text block, description and date views by id, before or instead of the base binding. Titles are
 * matched against custom list keywords through a per-title cache.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.UnreadManager;
import com.ixvabex.android.reagepro.music.Util;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.garvebex.SPA000414.R;

/**
 * ニュース用RSSアダプタ
 *
 * Binds the rows as BlogRssAdapter does, and shows the unread mark on entries not read yet when
 * the menu item of the action ("__action_name" in the contents info) has the read function.
 */
public class NewsRssAdapter extends RssAdapter {

	/**
	 * Entries whose pubDate falls within this many days, as Util.isTimeInDays decides, show the
	 * new mark.
	 */
	private static final int NEW_DAYS = 6;

	// ConfigurationManagerで管理されている色情報。色の配列(Integer)。
	private Integer[] _pubDateTextColor;
	/**
	 * Like the other color arrays, this is indexed by cursor position modulo its length. With two
	 * colors, rows 0, 2 and 4 take the first and rows 1 and 3 the second.
	 */
	private Integer[] _bgColor;
	private int _dividerColor;
	private Integer[] _titleTextColor;
	private Integer[] _descriptionTextColor;

	private Drawable _defaultThumbnail;
	private Drawable _defaultLoadingThumbnail;

	private ConfigurationManager.CustomListStyle[] _customLists;
	/**
	 * Caches only titles that matched a style. A title with no match is rescanned on each lookup.
	 */
	private Map<String, ConfigurationManager.CustomListStyle> _customListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();
	private int _customListLabelTextColor;

	// 未読管理を行うか
	private boolean _isReadFunction;

	/**
	 * Shared by every instance and handed to the base constructor, which formats dates as
	 * year.month.day.
	 */
	public static SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

	public NewsRssAdapter(Context context, List<String> feedUrls, Bundle contentsInfo) {
		// Every constructor passes the same layout and date format and ends with init. They differ
		// only in the feed URLs and in the optional category given to the base.
		super(context, R.layout.contents_news_item_rss, feedUrls, _dateFormat);

		init(context, contentsInfo);
	}

	public NewsRssAdapter(Context context, DataSourceManager.RssDataSourceInfo rssDataSourceInfo, Bundle contentsInfo) {
		super(context, R.layout.contents_news_item_rss, rssDataSourceInfo.getFeedUrls(), _dateFormat);

		init(context, contentsInfo);
	}

	public NewsRssAdapter(Context context, DataSourceManager.RssDataSourceInfo rssDataSourceInfo, String category, Bundle contentsInfo) {
		super(context, R.layout.contents_news_item_rss, rssDataSourceInfo.getFeedUrls(), category, _dateFormat);

		init(context, contentsInfo);
	}

	private void init(Context context, Bundle contentsInfo) {

		ConfigurationManager configurationManager = ConfigurationManager.getInstance(context);

		//noimage画像
		_defaultThumbnail = null;
		String defaultThumbnail = contentsInfo.getString("default_thumbnail");
		// An empty or missing name skips the lookup.
		if (defaultThumbnail != null && !"".equals(defaultThumbnail)) {
			_defaultThumbnail = configurationManager.getDrawable(contentsInfo, "default_thumbnail", null);
		}
		// A lookup that fails, or that yields anything other than a bitmap, falls back to the
		// bundled noimage thumbnail.
		if (_defaultThumbnail == null || !(_defaultThumbnail instanceof BitmapDrawable)) {
			_defaultThumbnail = context.getResources().getDrawable(R.drawable.noimage_thumbnail);
		}

		//ロード中画像
		_defaultLoadingThumbnail = context.getResources().getDrawable(R.drawable.default_rss_loading);

		//基準となるテキストカラー
		int defaultTextColor = configurationManager.getColor(contentsInfo, "text_color", Color.BLACK);

		// Title and description share the sub text color key. The date and the custom label use
		// the main text color key.
		_titleTextColor = configurationManager.getColors("default_contents_sub_text_color", defaultTextColor);
		_descriptionTextColor = configurationManager.getColors("default_contents_sub_text_color", defaultTextColor);
		_pubDateTextColor = configurationManager.getColors("default_contents_main_text_color", defaultTextColor);
		_customListLabelTextColor = configurationManager.getColor("default_contents_main_text_color", defaultTextColor);
		_bgColor = configurationManager.getColors("default_contents_text_background_color", Color.WHITE);
		_dividerColor = configurationManager.getColor("default_contents_base_background_color", Color.WHITE);

		// 特殊ラベルの定義を取得
		_customLists = ConfigurationManager.parseCustomLists(context, contentsInfo);

		// NewsContentFragment writes __action_name into this bundle, so the unread marks follow
		// that action's read setting.
		_isReadFunction = configurationManager.isReadFunction(contentsInfo.getString("__action_name"));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = super.newView(context, cursor, parent);

		//ラベルの線色を設定
		View line = v.findViewById(R.id.label_divider);
		line.setBackgroundColor(_dividerColor);

		// カスタムラベルのtagに線を、線のtagに行のViewを格納し、カスタムラベルから取り出せるようにする。
		RssAdapter.ViewHolder holder = (RssAdapter.ViewHolder) v.getTag();
		// Tag chain: custom label → divider line → row view. The custom_list_label case walks it
		// to reach the divider and the row.
		holder.getViewCustomLabel().setTag(line);
		line.setTag(v);

		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The row background is set before the base binding; the title case also colors the row's
		// inner container.
		view.setBackgroundColor(_bgColor[cursor.getPosition() % _bgColor.length]);
		super.bindView(view, context, cursor);

		// 未読マーク
		boolean unread = false;
		if (_isReadFunction) {
			// Entries are tracked as read by guid, the same key that NewsContentFragment marks on
			// a tap.
			String guid = cursor.getString(cursor.getColumnIndex(RssData.Field.guid.name()));
			unread = !UnreadManager.getInstance(context).isNewsAlreadyRead(guid);
		}
		view.findViewById(R.id.UnreadMark).setVisibility(unread ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean bindFieldView(View view, Cursor cursor, int columnIndex) {

		switch (view.getId()) {

			//次へ矢印は描画しない
			case R.id.customizable_list_item_next_arrow: {
				// Returns false at once, without delegating to the base binding.
				return false;
			}
			//カスタムリストにあればキーワード除去
			case R.id.rss_title: {
				((TextView) view).setTextColor(_titleTextColor[cursor.getPosition() % _titleTextColor.length]);
				((ViewGroup) view.getParent().getParent()).setBackgroundColor(_bgColor[cursor.getPosition() % _bgColor.length]);

				ConfigurationManager.CustomListStyle customStyle = searchCustomListRow(cursor.getString(columnIndex));
				// Pattern.quote makes the keyword match literally. For example, the keyword "[PR]"
				// turns the title "[PR] Sale" into " Sale"; returning true keeps the base binding
				// from overwriting it.
				if (customStyle != null) {
					((TextView) view).setText(cursor.getString(columnIndex).replaceAll(Pattern.quote(customStyle.getKeyword()), ""));
					return true;
				}
				// Titles without a match go on to the base binding unchanged.
				break;
			}
			//カスタムリスト用のイメージ
			case R.id.custom_list_image: {
				ConfigurationManager.CustomListStyle customStyle = searchCustomListRow(cursor.getString(columnIndex));

				if (customStyle != null && customStyle.getImage() != null) {
					view.setVisibility(View.VISIBLE);
					BitmapDrawable bitmapDrawable = (BitmapDrawable) ConfigurationManager.getInstance(mContext).loadDrawable(customStyle.getImage());
					// The image is scaled to the label image height, and the view's width then
					// follows the scaled bitmap.
					Bitmap bitmap = Util.getResizedBitmap(bitmapDrawable.getBitmap(), (int) mContext.getResources().getDimension(R.dimen.content_lable_image_height));
					((ImageView) view).setImageBitmap(bitmap);

					//ImageViewの幅を画像に合わせる（高さは変更しない）
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					lp.width = bitmap.getWidth();
					view.setLayoutParams(lp);
				} else {
					view.setVisibility(View.GONE);
				}
				return true;
			}
			//カスタムリストラベルを追加
			case R.id.custom_list_label: {
				ConfigurationManager.CustomListStyle customStyle = searchCustomListRow(cursor.getString(columnIndex));
				// The view must have been built by newView, which sets both tags; otherwise
				// divider or v is null here.
				View divider = (View) view.getTag();
				View v = (View) divider.getTag();

				if (customStyle != null) {
					view.setVisibility(View.VISIBLE);
					((TextView) view).setTextColor(_customListLabelTextColor);
					((TextView) view).setText(customStyle.getLabel());
					// A matching style recolors the whole row, overriding the background from
					// bindView.
					v.setBackgroundColor(customStyle.getBackgroundColor());
				} else {
					view.setVisibility(View.GONE);
				}
				// 線のvisibilityもカスタムラベルにあわせる
				divider.setVisibility(view.getVisibility());
				return true;
			}
			//新着マーク
			case R.id.rss_new: {
				// The mark is set here and the base binding still runs afterwards.
				view.setVisibility(Util.isTimeInDays(getPubDate(cursor), NEW_DAYS) ? View.VISIBLE : View.GONE);
				break;
			}
			//背景色をクリア
			case R.id.rss_textContnts: {
				// Lets the custom label's row color show through the text block.
				if (searchCustomListRow(cursor.getString(columnIndex)) != null) {
					view.setBackgroundColor(Color.TRANSPARENT);
				}
				break;
			}
			//概要文は表示しない
			case R.id.rss_description_plane: {
				view.setVisibility(View.GONE);
				return true;
			}
			case R.id.rss_pubDate: {
				((TextView) view).setTextColor(_pubDateTextColor[cursor.getPosition() % _pubDateTextColor.length]);
				break;
			}
		}

		return super.bindFieldView(view, cursor, columnIndex);
	}

	/**
	 * The date is stored as a long in the pubDate column, passed as is to Util.isTimeInDays.
	 */
	private long getPubDate(Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndex(RssData.Field.pubDate.name()));
	}

	@Override
	protected Drawable getDefaultThumbnailDrawable() {
		return _defaultThumbnail;
	}

	@Override
	protected Drawable getDefaultLoadingDrawable() {
		return _defaultLoadingThumbnail;
	}

	/**
	 * Titleにキーワードを含むカスタムリストstyleがあれば該当するstyleを取得する。
	 * なければnullを返却する。一度ヒットしたTitleはMapにキャッシュする。
	 */
	private ConfigurationManager.CustomListStyle searchCustomListRow(String title) {
		// The first style in _customLists order whose keyword the title contains wins. With no
		// styles configured, every lookup returns null.
		if (!_customListRows.containsKey(title)) {
			for (int listPos = 0; listPos < _customLists.length; listPos++) {
				if (title.contains(_customLists[listPos].getKeyword())) {
					_customListRows.put(title, _customLists[listPos]);
					return _customLists[listPos];
				}
			}
			return null;
		} else {
			return _customListRows.get(title);
		}
	}
}
