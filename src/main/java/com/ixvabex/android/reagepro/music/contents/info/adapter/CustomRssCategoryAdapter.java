/*
 * Binds RSS category rows, setting each row's name text and icon. The name is read from the
 * category name column and colored by row position from the configured colors.
 */
package com.ixvabex.android.reagepro.music.contents.info.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssCategorySimpleAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;

import java.text.SimpleDateFormat;

import jp.co.garvebex.SPA000414.R;

public class CustomRssCategoryAdapter extends RssCategorySimpleAdapter
{
	private static			SimpleDateFormat	_dateFormat = new SimpleDateFormat("yyyy.M.d");
	private final			Integer[]			_nameTextColor;
	
	public CustomRssCategoryAdapter(Context context, DataSourceManager.RssDataSourceInfo dataSource, Bundle config)
	{
		super(context, R.layout.contents_info_rss_simple_category_item, dataSource.getFeedUrls(), _dateFormat);
		ConfigurationManager cm = ConfigurationManager.getInstance(context);
		int textColor = cm.getColor(config, "text_color", Color.BLACK);
		_nameTextColor = cm.getColors(config, "contents_photo_category_name_text_color", textColor);
	}
	
	@Override
	public boolean bindFieldView(View view, Cursor cursor, int i)
	{
		// Only the name and icon fields are bound here, and the base class is never called. Any
		// other field is left untouched and reported as unbound with false.
		boolean result = false;
		switch(view.getId())
		{
			case R.id.rss_category_name:
				((TextView)view).setText(getCategoryName(cursor, i));
				((TextView)view).setTextColor(_nameTextColor[cursor.getPosition() % _nameTextColor.length]);
				result = true;
				break;
			case R.id.rss_category_icon:
				Drawable d = getCategoryIcon(cursor, i);
				((ImageView)view).setImageDrawable(d);
				result = true;
				break;
		}
		return result;
	}
	
	protected String getCategoryName(Cursor cursor, int i)
	{
		return cursor.getString(cursor.getColumnIndex(RssData.CategoryField.name.name()));
	}
	
	/**
	 * Always returns null, so the icon view is cleared on every bind.
	 */
	protected Drawable getCategoryIcon(Cursor cursor, int i)
	{
		return null;
	}
}
