/*
 * Feeds a sticky-header list of schedule items for one category, grouping consecutive rows that
 * share the same pubDate under a date header. The constructor opens the item cursor for the
 * category and calls updateHeaderInfo. That method walks a second query of the same rows and
 * records, for each position, the first position of its date run and a formatted date label in the
 * static _headerPosition map. getHeaderId and getHeaderView read that map; bindView also draws an
 * inline header on the first row of each run and fills the category, title and arrow views.
 * newView builds the row, its view holder and the shared color set that bindView later reads.
 */
package com.ixvabex.android.reagepro.music.contents.schedule.avex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.stickylistheaders.StickyListHeadersAdapter;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleConfiguration;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import jp.co.garvebex.SPA000414.R;

public class AvexScheduleStickyListAdapter extends CursorAdapter
											implements StickyListHeadersAdapter {

	/**
	 * Static, like _category and langCode, so the static updateHeaderInfo uses the values set by
	 * the most recently constructed adapter.
	 */
	private static RssData _rssData = null;
	/**
	 * Maps each cursor position to its HeaderInfo; filled by updateHeaderInfo and read by the
	 * header lookups and bindView.
	 */
	public static Map<Integer, HeaderInfo> _headerPosition = new HashMap<Integer, HeaderInfo>();
	private Context _context;
	private int _layout;
	private AvexScheduleConfiguration _scheduleConfig;
	private static String _category;
	private BaseActivity _baseActivity = null;
	/**
	 * Colors loaded by newView and read in bindView, so newView must run before the first
	 * bindView, as CursorAdapter does when it creates a row.
	 */
	ConfigData _configData = null;
	private static String langCode;
	private ConfigurationManager.CustomListStyle[] mCustomLists;
	/**
	 * Caches custom list styles by full title after a keyword match; titles with no match are not
	 * cached and are searched again on each bind.
	 */
	private Map<String, ConfigurationManager.CustomListStyle> mCustomListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();

	/**「NEW」表示の閾値とする日数*/
	private static final int        NEW_DAYS    = 6;
	/**「NEW」テキスト*/
	private static final String     NEW_TEXT    = "_NEW_";
	public static final String		ELLIPSE = "\u2026";
	/** タイトルの最大文字数 */
	private static final int MAX_TITLE_LENGTH = 29;
	/**
	 * Japanese labels use the default time zone, while the English formatter is set to Asia/Tokyo
	 * in the static block; isToday uses the same formatters, so labels and today's date are
	 * compared in matching form.
	 */
	private static final SimpleDateFormat _pubDateFormat = new SimpleDateFormat("MM月dd日 (E)",Locale.JAPAN);
	private static final SimpleDateFormat _pubDateFormatEn = new SimpleDateFormat("MM.dd EEE",Locale.ENGLISH);
	static {
		_pubDateFormatEn.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
	}

	public AvexScheduleStickyListAdapter(BaseActivity context , int layout, RssData rssData, Bundle contentsBaseConfig, final String category, final Fragment baseFragment) {
		// Rows come from the schedule query for the category, with autoRequery off.
		super(context.getApplicationContext(),rssData.selectWithCategorySchedule(category), false);
		this._rssData = rssData;
		this._context = context.getApplicationContext();
		this._category = category;
		this._layout = layout;
		this._scheduleConfig = AvexScheduleConfiguration.getInstance(_context, contentsBaseConfig);
		this._baseActivity = context;
		// Custom list styles come from the hosting fragment's activity and arguments, so the
		// fragment must already be attached.
		mCustomLists = ConfigurationManager.parseCustomLists(baseFragment.getActivity(), baseFragment.getArguments());
		MultipleLanguagesManager langmanager  = MultipleLanguagesManager.getInstance(_context);
		// The language suffix decides between the Japanese and English date formats and header
		// wording.
		langCode = langmanager.getLanguagesSuffix();

		// Builds the header map right away so getHeaderId has data before the first row is drawn.
		updateHeaderInfo();

	}
	
	public static void updateHeaderInfo() {
		
		// Does nothing until a constructor has set both static fields.
		if (_rssData == null || _category == null) {
			return;
		}
		// Runs its own query rather than using the adapter's cursor, and closes it on every path.
		final Cursor cursor = _rssData.selectWithCategorySchedule(_category);
		long prevPubDate = 0;
		int headerIndex = 0;
		
		if (cursor!=null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			try {
				do {
					final long curPubDate = cursor.getLong(cursor.getColumnIndex(RssData.Field.pubDate.name()));
					HeaderInfo headerInfo = new HeaderInfo();
					// A run starts whenever pubDate differs from the previous row. For example,
					// dates A, A, B at positions 0, 1, 2 give header positions 0, 0, 2.
					if (curPubDate != prevPubDate ) {
						prevPubDate = curPubDate;
						headerIndex = cursor.getPosition();
					}
					headerInfo.position = headerIndex;
					// Rows with no date get an empty label.
					if (Util.isNoDate(curPubDate)) {
						headerInfo.schedulePubDate = "";
					} else {
						Date pubdate = new Date(curPubDate);
						if ("ja".equals(langCode)) {
							headerInfo.schedulePubDate = _pubDateFormat.format(pubdate);
						} else {
							headerInfo.schedulePubDate = _pubDateFormatEn.format(pubdate);
						}
						
					}
					headerInfo._id = cursor.getInt(cursor.getColumnIndex(RssData.Field._id.name()));
					// Entries are keyed by position and overwritten on each rebuild.
					_headerPosition.put(cursor.getPosition(), headerInfo);
				} while(cursor.moveToNext());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		final ScheduleViewHolder holder = (ScheduleViewHolder)view.getTag();
		final int position = cursor.getPosition();
		// getHeaderId is never greater than the position, so the test below holds only for the
		// first row of a date run; that row shows its own header and hides the divider.
		long headerId = getHeaderId(position);
		MultipleLanguagesManager.getInstance(context);
		String allString = "ALL";
		if (position <= headerId) {
			ConfigurationManager configurationManager = ConfigurationManager.getInstance(_context);
			int headerBackgroundColor = configurationManager.getColor("default_contents_base_background_color", 0);
			int headerTextColor = configurationManager.getColor("default_contents_sub_text_color", Color.BLACK);
			view.findViewById(R.id.schedule_list_item_header).setBackgroundColor(headerBackgroundColor);
			TextView scheduleCategory = (TextView) view.findViewById(R.id.schedule_category_header);
			scheduleCategory.setTextColor(headerTextColor);
	    	// Header text follows the same rules as getHeaderView: Today or 今日 when the label
	    	// equals today's date, otherwise the raw label in Japanese. Other languages get the
	    	// label with {JST} appended, or empty text for a dateless row.
	    	if (position<=_headerPosition.size()) {
	    		HeaderInfo hi = _headerPosition.get(position);
	    		if (hi!=null) {
	    			if (isToday(hi.schedulePubDate)) {
	    				if ("ja".equals(langCode)) {
	    					scheduleCategory.setText("今日");
	    				} else {
	    					scheduleCategory.setText("Today");
	    				}
	    			} else {
		    			if ("ja".equals(langCode)) {
			    			scheduleCategory.setText(hi.schedulePubDate);
		    			} else {
		    				if (hi.schedulePubDate==null || "".equals(hi.schedulePubDate)) {
		    					scheduleCategory.setText("");
		    				} else {
		    					scheduleCategory.setText(hi.schedulePubDate + " {JST}");
		    				}
		    			}
	    			}
	    			view.findViewById(R.id.schedule_list_item_header).setVisibility(View.VISIBLE);
	    		}
	    	}
				holder.divider.setVisibility(View.GONE);
		} else {
			// Other rows hide the inline header and show a divider in the base background color,
			// since views are reused and may have shown a header before.
			view.findViewById(R.id.schedule_list_item_header).setVisibility(View.GONE);
			holder.divider.setVisibility(View.VISIBLE);
			holder.divider.setBackgroundColor(_configData.baseBgColor);
		}

		int len = cursor.getColumnCount();
		// Each branch fires once, for the column whose name matches, so the work done per row
		// depends on which columns the cursor returns.
		for (int i = 0; i < len; i++) {
			final String name = cursor.getColumnName(i);

			if (holder.scheduleCategory != null && name.equals(RssData.Field._id.name()) ) {
				// Same rule as the RSS adapter: the first linked category other than ALL, mapped
				// to its display name, else empty text.
				String disp_category = null;
				final long _id = cursor.getLong(cursor.getColumnIndex(RssData.Field._id.name()));
				final Cursor catCur = this._rssData.selectCategoryForItem(_id);
				try {
					for (int j = 0; j < catCur.getCount(); j++) {
						catCur.moveToPosition(j);
						final String cat_name = catCur.getString(catCur.getColumnIndex(RssData.CategoryField.name.name()));
						if ( (cat_name.equals(allString)) == false) {
							disp_category = cat_name;
							break;
						}
					}
				} finally {
					catCur.close();
				}

				if (disp_category != null) {
					String categoryName = _scheduleConfig.getDispCategory(disp_category);
					holder.scheduleCategory.setText(categoryName);
				} else {
					holder.scheduleCategory.setText("");
				}

			} else if (holder.scheduletitle != null && name.equals(RssData.Field.title.name())) {
				String title = cursor.getString(cursor.getColumnIndex(RssData.Field.title.name()));
				ConfigurationManager.CustomListStyle clsr = searchCustomListRow(title);
				if (clsr != null) {
					// Removes every literal occurrence of the matched keyword; Pattern.quote keeps
					// regex symbols in it from acting as a pattern.
					title = title.replaceAll(Pattern.quote(clsr.getKeyword()), "");
				}
				// Ellipsizing happens before the marker is appended, so the marker is added after
				// any shortening.
				title = Util.ellipsize(title, MAX_TITLE_LENGTH, true);
				final long pubDate = cursor.getLong(cursor.getColumnIndex(RssData.Field.schedulePubDate.name()));
				// When Util.isTimeInDays passes for NEW_DAYS, the marker is styled by offsets from
				// the end. For a title "Live", the text "Live _NEW_" has length 10. Range 5..10
				// gets a red background and white text, 5..6 and 9..10 (the underscores) turn red
				// to match the background, and 6..9 (NEW) is scaled to 0.83.
				if (Util.isTimeInDays(pubDate, NEW_DAYS)) {
					title = title + " " + NEW_TEXT;
					Spannable wordtoSpan = new SpannableString(title);
					wordtoSpan.setSpan(new ForegroundColorSpan(Color.WHITE), title.length()-5, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					wordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), title.length()-1, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
					wordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), title.length()-5, title.length()-4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
					wordtoSpan.setSpan(new BackgroundColorSpan(Color.RED), title.length()-5, title.length(), Spannable.SPAN_POINT_MARK);
					wordtoSpan.setSpan(new RelativeSizeSpan(0.83f), title.length()-4, title.length()-1, Spannable.SPAN_POINT_MARK);
					holder.scheduletitle.setText(wordtoSpan);
				} else {
					holder.scheduletitle.setText(title);
				}
				// Only layouts that contain both views get a label image. A style with an image
				// shows the container and the style's background, and scales the image to the
				// label height dimension. The view width is then sized to the scaled bitmap, and
				// the loaded drawable must be a BitmapDrawable for the cast.
				if (holder.lableImage != null && holder.listContainer != null) {
					if (clsr != null && clsr.getImage() != null) {
						Bitmap bmp = ((BitmapDrawable)ConfigurationManager.getInstance(_context).loadDrawable(clsr.getImage())).getBitmap();
						holder.listContainer.setVisibility(View.VISIBLE);
						holder.mainContainer.setBackgroundColor(clsr.getBackgroundColor());
						holder.lableImage.setVisibility(View.VISIBLE);
						Bitmap imgbmp = Util.getResizedBitmap(bmp, (int)mContext.getResources().getDimension(R.dimen.content_lable_image_height));
						holder.lableImage.setImageBitmap(imgbmp);
						ViewGroup.LayoutParams params = holder.lableImage.getLayoutParams();
						params.width = imgbmp.getWidth();
						holder.lableImage.setLayoutParams(params);
					} else {
						// Resets the row background to the default text background, since the view
						// may be reused from a styled row.
						holder.mainContainer.setBackgroundColor(_configData.bgColor);
						holder.listContainer.setVisibility(View.GONE);
						holder.lableImage.setVisibility(View.GONE);
					}
				}
				if (holder.lableText != null) {
					if (clsr != null) {
						holder.lableText.setVisibility(View.VISIBLE);
						holder.lableText.setText(clsr.getLabel());
					} else {
						holder.lableText.setVisibility(View.GONE);
					}
				}
				if(holder.dividerLine != null) {
					if (clsr != null) {
						holder.dividerLine.setVisibility(View.VISIBLE);
					} else {
						holder.dividerLine.setVisibility(View.GONE);
					}
				}

			} else if(holder.nextArrow != null && name.equals(RssData.Field.description.name())) {
				final String desc = cursor.getString(cursor.getColumnIndex(RssData.Field.description.name()));
				// The arrow shows only when a description exists; unlike the RSS adapter, a
				// cut-off title does not count.
				if (desc != null && desc.length() > 0) {
					holder.nextArrow.setVisibility(View.VISIBLE);
				} else {
					holder.nextArrow.setVisibility(View.INVISIBLE);
				}

			}
		}

	}

	private static class HeaderInfo {
		String schedulePubDate;
		int position;
		int _id;
	}

	/**
	 * Checks the cache first, then returns the first style whose keyword appears in the title, in
	 * the order parsed from configuration; a null title matches nothing.
	 */
	private ConfigurationManager.CustomListStyle searchCustomListRow(final String title) {
		if (title == null) {
			return null;
		}
		if (mCustomListRows.containsKey(title)) {
			return mCustomListRows.get(title);
		}
		for (int i = 0; i < mCustomLists.length; i++) {
			if (title.contains(mCustomLists[i].getKeyword())) {
				mCustomListRows.put(title, mCustomLists[i]);
				return mCustomLists[i];
			}
		}
		return null;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ConfigurationManager configurationManager = ConfigurationManager.getInstance(_context);
		// Rebuilt on every new row with the same configuration values; the last one is what
		// bindView reads.
		_configData = new ConfigData();
		_configData.subKeyColor = configurationManager.getColor("default_title_subkey_color", Color.BLUE);
		_configData.subTextColor = configurationManager.getColor("default_contents_sub_text_color",Color.BLUE);
		_configData.mainTextColor = configurationManager.getColor("default_contents_main_text_color",Color.BLUE);
		_configData.bgColor = configurationManager.getColor("default_contents_text_background_color",Color.BLUE);
		_configData.baseBgColor = configurationManager.getColor("default_contents_base_background_color",Color.WHITE);
		_configData.subTitleTextColor = configurationManager.getColor("default_contents_subtitle_text_color",Color.WHITE);
		ScheduleViewHolder scheduleViewHolder = new ScheduleViewHolder();
		LayoutInflater layoutInflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(_layout, parent, false);
		scheduleViewHolder.mainContainer = (LinearLayout) view.findViewById(R.id.schedule_main_list_container_item);
		scheduleViewHolder.listContainer = (LinearLayout) view.findViewById(R.id.custom_list_container);
		scheduleViewHolder.lableImage = (ImageView) view.findViewById(R.id.custom_list_image);
		scheduleViewHolder.lableText = (TextView) view.findViewById(R.id.custom_list_label);
		scheduleViewHolder.dividerLine = (ImageView) view.findViewById(R.id.divider_Line);
		scheduleViewHolder.scheduleCategory = (TextView) view.findViewById(R.id.schedule_item_category);
		scheduleViewHolder.scheduletitle = (TextView) view.findViewById(R.id.schedule_item_title);
		scheduleViewHolder.nextArrow = (ImageView) view.findViewById(R.id.customizable_list_item_next_arrow);
		scheduleViewHolder.divider = view.findViewById(R.id.divider);
		scheduleViewHolder.scheduleCategory.setBackgroundColor(_configData.subKeyColor);
		scheduleViewHolder.scheduleCategory.setTextColor(_configData.subTitleTextColor);
		scheduleViewHolder.scheduletitle.setTextColor(_configData.mainTextColor);
		Drawable roundRectBG = _baseActivity.getResources().getDrawable(R.drawable.shape_rounded_square);
		scheduleViewHolder.dividerLine.setImageDrawable(roundRectBG);
		Drawable lineBG = scheduleViewHolder.dividerLine.getDrawable();
		if (lineBG != null) {
			// Tints the rounded square with the base background color, painting only over the
			// drawable's own pixels.
			lineBG.setColorFilter(_configData.baseBgColor, PorterDuff.Mode.SRC_ATOP);
		}
		scheduleViewHolder.lableText.setTextColor(_configData.mainTextColor);
		// Custom list parts start hidden; bindView shows them when a title matches a style.
		scheduleViewHolder.listContainer.setVisibility(View.GONE);
		scheduleViewHolder.lableText.setVisibility(View.GONE);
		scheduleViewHolder.dividerLine.setVisibility(View.GONE);
		view.setTag(scheduleViewHolder);
		return view;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// Inflates a fresh header on each call, ignoring convertView, and fills it from
		// _headerPosition with the same text rules as bindView.
		LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ConfigurationManager configurationManager = ConfigurationManager.getInstance(_context);
		int headerBackgroundColor = configurationManager.getColor("default_contents_base_background_color", 0);
		int headerTextColor = configurationManager.getColor("default_contents_sub_text_color", Color.BLACK);
		View view = inflater.inflate(R.layout.contents_schedule_uir_main_list_item_header, parent, false);
		view.setBackgroundColor(headerBackgroundColor);
		TextView headerText = (TextView) view.findViewById(R.id.schedule_category_header);
		headerText.setTextColor(headerTextColor);
    	if (position<=_headerPosition.size()) {
    		HeaderInfo hi = _headerPosition.get(position);
    		if (hi!=null) {
    			if (isToday(hi.schedulePubDate)) {
    				if ("ja".equals(langCode)) {
    					headerText.setText("今日");
    				} else {
    					headerText.setText("Today");
    				}
    			} else {
	    			if ("ja".equals(langCode)) {
		    			headerText.setText(hi.schedulePubDate);
	    			} else {
	    				if (hi.schedulePubDate==null || "".equals(hi.schedulePubDate)) {
	    					headerText.setText("");
	    				} else {
	    					headerText.setText(hi.schedulePubDate + " {JST}");
	    				}
	    			}
    			}
    		}
    	}
    	return view;
	}

	@Override
	public long getHeaderId(int index) {
    	// Returns the first position of the row's date run, or 0 when the map has no entry, so
    	// rows sharing a run share an id.
    	long headerPosition = 0;
    	if (index<=_headerPosition.size()) {
    		HeaderInfo hi = _headerPosition.get(index);
    		if (hi!=null) {
    			headerPosition = hi.position;
    		}
    	}
    	return headerPosition;
	}

	private class ScheduleViewHolder {
		LinearLayout mainContainer;
		LinearLayout listContainer;
		ImageView lableImage;
		TextView lableText;
		ImageView dividerLine;
		TextView scheduleCategory;
		TextView scheduletitle;
		ImageView nextArrow;
		View divider;
	}

	private class ConfigData {
		int subKeyColor;
		int subTextColor;
		int mainTextColor;
		int bgColor;
		int baseBgColor;
		int subTitleTextColor;
	}
	/**
	 * Compares against today's date in the time zone of the formatter for the current langCode.
	 * Empty labels never match.
	 */
	private boolean isToday(String scheduleDate) {
		// Formats the current time with the language's formatter and compares strings, so a match
		// means the same month, day and weekday in that format.
		Calendar calendar = Calendar.getInstance();
		if ("ja".equals(langCode)) {
			String todaydate = _pubDateFormat.format(calendar.getTime());
			return todaydate.equals(scheduleDate);
		} else {
			String todayDate = _pubDateFormatEn.format(calendar.getTime());
			return todayDate.equals(scheduleDate);
		}
	}

}
