/*
 * Colors the Twitter timeline fields in each list row from a configuration Bundle. The constructor
 * reads one color array per field, with the general text color as the fallback. BindFieldView
 * picks the row's color by cursor position and then passes every field to the base class.
 */
package com.ixvabex.android.reagepro.music.contents.info.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixvabex.android.lib.twitter.TwitterAdapter;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;

import jp.co.garvebex.SPA000414.R;

public class CustomTwitterAdapter extends TwitterAdapter
{
	/**
	 * Each array is indexed by cursor position modulo its length, so the configured colors cycle
	 * from row to row; with three colors, rows 0 and 3 share the first.
	 */
	private final				Integer[]		_screenNameTextColor;
	private final				Integer[]		_userNameTextColor;
	private final				Integer[]		_tweetTextColor;
	private final				Integer[]		_createAtTextColor;
	
	public CustomTwitterAdapter(Context context, DataSourceManager.TwitterDataSourceInfo dataSource, Bundle config)
	{
		super(context, R.layout.contents_info_item_twitter, dataSource.getQuery());
		ConfigurationManager cm = ConfigurationManager.getInstance(context);
		int textColor = cm.getColor(config, "text_color", Color.BLACK);
		_screenNameTextColor = cm.getColors(config, "twitter_screen_name_text_color", textColor);
		_userNameTextColor = cm.getColors(config, "twitter_user_name_text_color", textColor);
		_tweetTextColor = cm.getColors(config, "twitter_tweet_text_color", textColor);
		_createAtTextColor = cm.getColors(config, "twitter_create_at_text_color", textColor);
	}
	
	@Override
	public boolean BindFieldView(View view, Cursor cursor, int i)
	{
		switch(view.getId())
		{
			case R.id.twitter_user_screen_name:
				((TextView)view).setTextColor(_screenNameTextColor[cursor.getPosition() % _screenNameTextColor.length]);
				break;
			case R.id.twitter_user_name:
				((TextView)view).setTextColor(_userNameTextColor[cursor.getPosition() % _userNameTextColor.length]);
				break;
			case R.id.twitter_text:
				((TextView)view).setTextColor(_tweetTextColor[cursor.getPosition() % _tweetTextColor.length]);
				break;
			case R.id.twitter_create_at:
				((TextView)view).setTextColor(_createAtTextColor[cursor.getPosition() % _createAtTextColor.length]);
				break;
		}
		// The base class is always called, so only colors are changed here.
		return super.BindFieldView(view, cursor, i);
	}
	
}
