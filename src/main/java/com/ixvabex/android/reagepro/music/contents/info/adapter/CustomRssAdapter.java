/*
 * Binds RSS feed items into list rows, using styling read from a configuration Bundle by init.
 * Every constructor passes the shared date format and feed URLs to the base adapter and then calls
 * init. bindFieldView colors each field by row position and hides or shows the "new" marker by
 * publication age. It also matches titles against configured custom-list keywords: a match strips
 * the keyword from the title, adds a label and image, and tints the row background. Keyword
 * matches are cached per title by searchCustomListRow.
 */
package com.ixvabex.android.reagepro.music.contents.info.adapter;

import android.content.Context;
import android.database.Cursor;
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
import com.ixvabex.android.reagepro.music.Util;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.garvebex.SPA000414.R;

/**
 * <p>RSSお知らせのカスタムアダプター</p>
 * 
 */
public class CustomRssAdapter extends RssAdapter
{
	/**
	 * Being static, this formatter can be passed in the super(...) calls before the instance
	 * exists. It is shared by all instances.
	 */
	public					static SimpleDateFormat			_dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);
	
	/**
	 * Caches title-to-style matches so a title is scanned against the keyword list only until it
	 * first matches.
	 */
	private					Map<String, ConfigurationManager.CustomListStyle>	_customListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();
	private					ConfigurationManager.CustomListStyle[]				_customLists;
	
	private					String							_rssItemView;
	private					Drawable						_defaultLoadingThumbnail;
	private					Drawable						_defaultThumbnail;
	/**
	 * The age limit starts at 6 days; init raises it to 13 for YouTube movie sources.
	 */
	private					int								_newDays = NEW_DAYS;
	private					Integer[]						_titleTextColor;
	private					Integer[]						_descriptionTextColor;
	private					Integer[]						_pubDateTextColor;
	
	// 更新してから NEW_DAYS 日以内なら New が付く
	private static	final	int								NEW_DAYS = 6;
	// YouTubeの場合は更新してから NEW_DAYS_YOUTUBE 日以内なら New が付く
	private static	final	int								NEW_DAYS_YOUTUBE = 13;
	
	/**
	 * <p>コンストラクタ</p>
	 * 
	 * @param context
	 * @param dataSource
	 * @param config
	 * @param limit
	 * @param offset
	 */
	public CustomRssAdapter(
			Context context,
			DataSourceManager.RssDataSourceInfo dataSource,
			Bundle config,
			int limit,
			int offset)
	{
		this(context, dataSource, config, R.layout.contents_info_item_rss, limit, offset);
	}
	
	public CustomRssAdapter(
			Context context,
			DataSourceManager.RssDataSourceInfo dataSource,
			Bundle config)
	{
		this(context, dataSource, config, R.layout.contents_info_item_rss);
	}
	
	/**
	 * init has to run after super, because it needs the context and config and fills fields that
	 * bindFieldView reads.
	 */
	public CustomRssAdapter(
			Context context,
			DataSourceManager.RssDataSourceInfo dataSource,
			Bundle config,
			int	layout,
			int limit,
			int offset)
	{
		super(context, layout, dataSource.getFeedUrls(), _dateFormat, limit, offset);
		init(context, config);
	}
	
	public CustomRssAdapter(
			Context context,
			DataSourceManager.RssDataSourceInfo dataSource,
			Bundle config,
			int	layout)
	{
		super(context, layout, dataSource.getFeedUrls(), _dateFormat);
		init(context, config);
	}
	
	public CustomRssAdapter(
			Context context,
			DataSourceManager.RssDataSourceInfo dataSource,
			String category,
			Bundle config,
			int	layout)
	{
		super(context, layout, dataSource.getFeedUrls(), category, _dateFormat);
		init(context, config);
	}
	
	public CustomRssAdapter(
			Context context,
			DataSourceManager.RssDataSourceInfo dataSource,
			String category,
			Bundle config)
	{
		super(context, R.layout.contents_info_item_rss, dataSource.getFeedUrls(), category, _dateFormat);
		init(context, config);
	}
	
	public CustomRssAdapter(
			Context context,
			DataSourceManager.RssDataSourceInfo dataSource,
			String category,
			Bundle config,
			int	layout,
			int limit,
			int offset)
	{
		super(context, layout, dataSource.getFeedUrls(), category, _dateFormat, limit, offset);
		init(context, config);
	}
	
	private void init(Context context, Bundle config)
	{
		ConfigurationManager cm = ConfigurationManager.getInstance(context);
		
		_defaultThumbnail = cm.getDrawable(config, "rss_default_thumbnail");
		// A configured thumbnail is used only when it is a BitmapDrawable; anything else, or
		// nothing, falls back to the bundled default image.
		if((_defaultThumbnail == null) || !(_defaultThumbnail instanceof BitmapDrawable))
		{
			_defaultThumbnail = context.getResources().getDrawable(R.drawable.default_rss_thumbnail);
		}
		_defaultLoadingThumbnail = context.getResources().getDrawable(R.drawable.default_rss_loading);
		
		int textColor = cm.getColor(config, "text_color", Color.BLACK);
		_titleTextColor = cm.getColors(config, "rss_title_text_color", textColor);
		_descriptionTextColor = cm.getColors(config, "rss_description_text_color", textColor);
		_pubDateTextColor = cm.getColors(config, "rss_pub_date_text_color", textColor);
		// Descriptions are shown only when rss_item_view is "link", and "link" is also the value
		// used when the key is absent.
		_rssItemView = (config.getString("rss_item_view") != null) ? config.getString("rss_item_view") : "link";
		_customLists = ConfigurationManager.parseCustomLists(context, config);
		
		String datasource = cm.getString(config, "data_source", "");
		// The prefix test matches any data_source value beginning with "youtube_movie".
		if(datasource.startsWith("youtube_movie"))
		{
			_newDays = NEW_DAYS_YOUTUBE;
		}
	}
	
	/**
	 * <p>Viewにフィールドを割り当てる</p>
	 * 
	 * @param view 対象のView
	 * @param cursor Cursor
	 * @param i カラムのインデックス
	 * @return true:割り当て済み
	 */
	@Override
	public boolean bindFieldView(View view, Cursor cursor, int i)
	{
		switch(view.getId())
		{
			case R.id.rss_title:
				((TextView)view).setTextColor(_titleTextColor[cursor.getPosition() % _titleTextColor.length]);
				ConfigurationManager.CustomListStyle row = searchCustomListRow(cursor.getString(i));
				// The background is set on the view's grandparent, which is taken to be the row
				// container. The unmatched branch resets it to transparent, so a reused row does
				// not keep the color from an earlier matched item.
				if(row != null)
				{
					((TextView)view).setText(cursor.getString(i).replaceAll(Pattern.quote(row.getKeyword()), ""));
					if(row.getBackgroundColor() != 0)
					{
						((ViewGroup)view.getParent().getParent()).setBackgroundColor(row.getBackgroundColor());
					}
					else
					{
						((ViewGroup)view.getParent().getParent()).setBackgroundColor(Color.TRANSPARENT);
					}
					// Returning true keeps the base class from overwriting the stripped title.
					return true;
				}
				else
				{
					((ViewGroup)view.getParent().getParent()).setBackgroundColor(Color.TRANSPARENT);
				}
				break;
			case R.id.custom_list_label:
			{
				ConfigurationManager.CustomListStyle listRow = searchCustomListRow(cursor.getString(i));
				// The label uses the title's color for this row, so it matches the title text
				// beside it.
				if(listRow != null)
				{
					view.setVisibility(View.VISIBLE);
					((TextView)view).setTextColor(_titleTextColor[cursor.getPosition() % _titleTextColor.length]);
					((TextView)view).setText(listRow.getLabel());
				}
				else
				{
					view.setVisibility(View.GONE);
				}
				return true;
			}
			case R.id.custom_list_image:
			{
				ConfigurationManager.CustomListStyle listRow = searchCustomListRow(cursor.getString(i));
				// The image is shown only when the matched style names an image, which is loaded
				// through ConfigurationManager.
				if((listRow != null) && (listRow.getImage() != null))
				{
					view.setVisibility(View.VISIBLE);
					((ImageView)view).setImageDrawable(ConfigurationManager.getInstance(mContext).loadDrawable(listRow.getImage()));
				}
				else
				{
					view.setVisibility(View.GONE);
				}
				return true;
			}
			case R.id.rss_new:
				// The marker is visible when Util.isTimeInDays accepts the pubDate for the current
				// limit of 6 or 13 days.
				boolean isNew = Util.isTimeInDays(getPubDate(cursor), getNewDays());
				((TextView)view).setVisibility(isNew ? View.VISIBLE : View.GONE);
				break;
			case R.id.rss_description_plane:
				((TextView)view).setTextColor(_descriptionTextColor[cursor.getPosition() % _descriptionTextColor.length]);
				view.setVisibility(_rssItemView.equals("link") ? View.VISIBLE : View.GONE);
				break;
			case R.id.rss_pubDate:
				((TextView)view).setTextColor(_pubDateTextColor[cursor.getPosition() % _pubDateTextColor.length]);
				break;
		}
		
		return super.bindFieldView(view, cursor, i);
	}
	
	/**
	 * Reads pubDate from its named column rather than from the index i, so this works whichever
	 * field is being bound.
	 */
	protected long getPubDate(Cursor cursor)
	{
		return cursor.getLong(cursor.getColumnIndex(RssData.Field.pubDate.name()));
	}
	
	protected int getNewDays()
	{
		return _newDays;
	}
	
	@Override
	protected Drawable getDefaultThumbnailDrawable()
	{
		return _defaultThumbnail;
	}
	
	@Override
	protected Drawable getDefaultLoadingDrawable()
	{
		return _defaultLoadingThumbnail;
	}
	
	private ConfigurationManager.CustomListStyle searchCustomListRow(String title)
	{
		// Titles that match no keyword are not cached, so each bind of such a title rescans the
		// whole list and returns null.
		if(_customListRows.containsKey(title) == false)
		{
			for(int i = 0; i < _customLists.length; i++)
			{
				// The first style in configured order whose keyword occurs in the title wins; for
				// example, the keyword "[Live]" matches the title "[Live] Tour".
				if(title.contains(_customLists[i].getKeyword()))
				{
					_customListRows.put(title, _customLists[i]);
					return _customLists[i];
				}
			}
		}
		else
		{
			return _customListRows.get(title);
		}
		
		return null;
	}
}
