/*
 * Builds the rows of a calendar schedule list, using display settings read from a configuration
 * Bundle once in the constructor. newView creates each row with a date badge made of an upper and
 * a lower label. It stores those labels in a ViewHolder tagged onto the start-datetime field.
 * BindFieldView then fills the badge and a start–end term line from the cursor's start, end and
 * all-day columns. It also colors each field by row position and hides location and description
 * when they are empty.
 */
package com.ixvabex.android.reagepro.music.contents.info.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvabex.android.lib.icalendar.ICalendarAdapter;
import com.ixvabex.android.lib.icalendar.ICalendarData;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.garvebex.SPA000414.R;

public class CustomICalendarAdapter extends ICalendarAdapter
{
	private				SimpleDateFormat			_dateFormatYear;
	private				SimpleDateFormat			_dateFormatMonth;
	private				SimpleDateFormat			_timeFormat;
	private				SimpleDateFormat			_dateUpperFormat;
	private				SimpleDateFormat			_dateLowerFormat;
	private				int							_dateUpperTextColor;
	private				int							_dateLowerTextColor;
	private				Drawable					_dateUpperBackground;
	private				Drawable					_dateLowerBackground;
	/**
	 * Each color array is indexed by cursor position modulo its length, so the configured colors
	 * cycle down the list; with two colors, even rows get the first and odd rows the second.
	 */
	private				final Integer[]				_summaryTextColor;
	private				final Integer[]				_termTextColor;
	private				final Integer[]				_locationTextColor;
	private				final Integer[]				_descriptionTextColor;
	private				final Integer[]				_createDateTimeTextColor;
	
	private				final Context				_context;
	
	public CustomICalendarAdapter(
					Context context,
					DataSourceManager.ICalendarDataSourceInfo dataSource,
					Bundle config)
	{
		// The base adapter receives the row layout, the calendar URL and a "yyyy/M/d" date format.
		super(context, R.layout.contents_info_item_schedule, dataSource.getUrl(), new SimpleDateFormat("yyyy/M/d"));
		_context = context;
		
		// These three patterns end in a space, so the term line can be built by plain appends; for
		// example "2024/3/5 " + "9:00 " gives "2024/3/5 9:00 ".
		_dateFormatYear = new SimpleDateFormat("yyyy/M/d ");
		_dateFormatMonth = new SimpleDateFormat("M/d ");
		_timeFormat = new SimpleDateFormat("H:mm ");
		
		ConfigurationManager cm = ConfigurationManager.getInstance(_context);
		
		String dateLocaleString = config.getString("icalendar_date_locale");
		// Only the exact value "ja" selects Japanese month and day names; a missing or any other
		// value falls back to English.
		Locale locale = (dateLocaleString != null && dateLocaleString.equals("ja")) ? Locale.JAPANESE : Locale.ENGLISH;
		
		String dateUpperFormat = config.getString("icalendar_upper_date_format");
		// Without a configured pattern, the upper badge shows the abbreviated month (for example
		// "Mar" in English) and the lower badge shows the day of the month.
		if(dateUpperFormat == null)	dateUpperFormat = "MMM";
		_dateUpperFormat = new SimpleDateFormat(dateUpperFormat, locale);
		
		String dateLowerFormat = config.getString("icalendar_lower_date_format");
		if(dateLowerFormat == null)	dateLowerFormat = "d";
		_dateLowerFormat = new SimpleDateFormat(dateLowerFormat, locale);
		
		_dateUpperTextColor = cm.getColor(config, "icalendar_upper_date_color", Color.BLACK);
		_dateLowerTextColor = cm.getColor(config, "icalendar_lower_date_color", Color.BLACK);
		
		_dateUpperBackground = cm.getDrawable(config, "icalendar_upper_background");
		_dateLowerBackground = cm.getDrawable(config, "icalendar_lower_background");
		
		int textColor = cm.getColor(config, "text_color", Color.BLACK);
		_summaryTextColor = cm.getColors(config, "icalendar_summary_text_color", textColor);
		_termTextColor = cm.getColors(config, "icalendar_term_text_color", textColor);
		_locationTextColor = cm.getColors(config, "icalendar_location_text_color", textColor);
		_descriptionTextColor = cm.getColors(config, "icalendar_description_text_color", textColor);
		_createDateTimeTextColor = cm.getColors(config, "icalendar_create_datetime_text_color", textColor);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		View v = super.newView(context, cursor, parent);
		
		ViewHolder holder = new ViewHolder();
		holder.viewDateUpper = (TextView)v.findViewById(R.id.start_date_upper);
		holder.viewDateLower = (TextView)v.findViewById(R.id.start_date_lower);
		holder.viewStartEnd = (TextView)v.findViewById(R.id.start_end_datetime);
		// The holder is tagged on the start-datetime field because that is the view BindFieldView
		// receives for the start column, and it reads the badge labels back through getTag.
		v.findViewById(R.id.icalendar_start_datetime).setTag(holder);
		
		// 日付表示のデフォルト幅取得
		int defaultDateWidth = _context.getResources().getDimensionPixelSize(R.dimen.default_schedule_date_width);
		
		holder.viewDateUpper.setBackgroundDrawable(_dateUpperBackground);
		// A drawable with no intrinsic width, such as a plain color, gives the badge no natural
		// size, so the default width is applied as a minimum.
		if(_dateUpperBackground.getIntrinsicWidth() <= 0)
		{
			holder.viewDateUpper.setMinWidth(defaultDateWidth);
		}
		holder.viewDateUpper.setTextColor(_dateUpperTextColor);
		
		holder.viewDateLower.setBackgroundDrawable(_dateLowerBackground);
		if(_dateLowerBackground.getIntrinsicWidth() <= 0)
		{
			holder.viewDateLower.setMinWidth(defaultDateWidth);
		}
		holder.viewDateLower.setTextColor(_dateLowerTextColor);
		
		return v;
	}
	
	@Override
	public boolean BindFieldView(View view, Cursor cursor, int i)
	{
		switch(view.getId())
		{
			case R.id.icalendar_summary:
				((TextView)view).setTextColor(_summaryTextColor[cursor.getPosition() % _summaryTextColor.length]);
				break;
			case R.id.icalendar_start_datetime:	{
				ViewHolder holder = (ViewHolder)view.getTag();
				Date start = new Date(cursor.getLong(i));
				holder.viewDateUpper.setText(_dateUpperFormat.format(start));
				holder.viewDateLower.setText(_dateLowerFormat.format(start));
				// A value of 1 in is_dateformat marks an all-day entry, which controls both the
				// end-date adjustment and whether times are printed.
				boolean isFormatDate = (cursor.getInt(cursor.getColumnIndex(ICalendarData.Field.is_dateformat.getName())) == 1) ? true : false;
				Date end;
				StringBuffer sb = new StringBuffer();
				sb.append(_dateFormatYear.format(start));
				// In iCalendar, all-day end dates are exclusive, so one day is subtracted. An
				// entry on day 5 whose stored end is day 6 at midnight is then treated as a single
				// day.
				if(isFormatDate)
				{
					// 日付形式の場合は終了日時から1日分減らす
					end = new Date(cursor.getLong(cursor.getColumnIndex(ICalendarData.Field.end_datetime.getName())) - (24L*60*60*1000));
				}
				else
				{
					sb.append(_timeFormat.format(start));
					end = new Date(cursor.getLong(cursor.getColumnIndex(ICalendarData.Field.end_datetime.getName())));
				}
				if(start.getYear() == end.getYear())
				{
					// A single-day timed entry from 9:00 to 10:30 yields "日時：2024/3/5 9:00 ～ 10:30
					// ", because the end time is appended after this block.
					if((start.getMonth() == end.getMonth()) && (start.getDate() == end.getDate()))
					{
						if(isFormatDate)
						{	// 日付
							sb.insert(0, "日付：");
						}
						else
						{	// 時間
							sb.insert(0, "日時：");
							sb.append("～ ");
						}
					}
					else
					{
						// For a span within one year, only month and day are repeated for the end,
						// as in "期間：2024/3/5 ～ 3/8 ".
						sb.insert(0, "期間：");
						sb.append(String.format("～ %s", _dateFormatMonth.format(end)));
					}
				}
				else
				{
					// When the span crosses into another year, the end keeps its year so the term
					// stays unambiguous.
					sb.insert(0, "期間：");
					sb.append(String.format("～ %s", _dateFormatYear.format(end)));
				}
				// The end time is appended in all three branches for timed entries and is never
				// appended for all-day entries.
				if(isFormatDate == false)
				{
					sb.append(_timeFormat.format(end));
				}
				holder.viewStartEnd.setText(sb.toString());
				holder.viewStartEnd.setTextColor(_termTextColor[cursor.getPosition() % _termTextColor.length]);
				
				// Returning true stops the base class from binding this field again.
				return true;
			}
			case R.id.icalendar_location:
			{
				String location = cursor.getString(i);
				// Null and empty values both hide the view with GONE, so a row without a location
				// leaves no blank line.
				if((location != null) && (location.length() > 0))
				{
					view.setVisibility(View.VISIBLE);
					((TextView)view).setText("場所：" + location);
					((TextView)view).setTextColor(_locationTextColor[cursor.getPosition() % _locationTextColor.length]);
				}
				else
				{
					view.setVisibility(View.GONE);
				}
				return true;
			}
			case R.id.icalendar_description:{
				String description = cursor.getString(i);
				if((description != null) && (description.length() > 0))
				{
					view.setVisibility(View.VISIBLE);
					((TextView)view).setText(description);
					((TextView)view).setTextColor(_descriptionTextColor[cursor.getPosition() % _descriptionTextColor.length]);
				}
				else
				{
					view.setVisibility(View.GONE);
				}
				return true;
			}
			// The summary and creation time only get their row color here; the break hands them on
			// to the base class binding.
			case R.id.icalendar_create_datetime:
				((TextView)view).setTextColor(_createDateTimeTextColor[cursor.getPosition() % _createDateTimeTextColor.length]);
				break;
		}
		return super.BindFieldView(view, cursor, i);
	}
	
	/**
	 * Holds the three labels of one row so they are looked up once in newView rather than on every
	 * bind.
	 */
	private class ViewHolder
	{
		TextView				viewDateUpper;
		TextView				viewDateLower;
		TextView				viewStartEnd;
	}
}
