/*
 * Binds the stored events of one calendar source URL to list item views. The constructor opens a
 * cursor over every row of that source, newView inflates the item layout and caches its child
 * views in a ViewHolder tag, and bindView walks the cursor's columns filling the matching views,
 * formatting the three date columns with the given SimpleDateFormat. Subclasses can override
 * BindFieldView to take over any field. Registering a list observer also hooks the adapter onto
 * ICalendarData's change notices, which requery the cursor and redraw the list.
 */
package com.ixvabex.android.lib.icalendar;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ICalendarAdapter extends CursorAdapter {
	private final SimpleDateFormat _dateFormat;
	private final int _layout;
	private final ICalendarData _iCalendarData;
	/**
	 * Runs on the main thread when ICalendarData.notifyChange is called after a download saves
	 * rows; requery reruns the constructor's query so new rows exist before notifyDataSetChanged
	 * redraws.
	 */
	private final DataSetObserver _dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			getCursor().requery();
			notifyDataSetChanged();
		}
	};

	public ICalendarAdapter(Context context, int layout, String url, SimpleDateFormat dateFormat) {
		// The range 0 to Long.MAX_VALUE matches rows with end_datetime >= 0 and any start, newest
		// start first; getInstance is called again below because the super call must come first.
		super(context, ICalendarData.getInstance(context, url).select(0, Long.MAX_VALUE), 0);

		this._layout = layout;
		this._dateFormat = dateFormat;
		this._iCalendarData = ICalendarData.getInstance(context, url);
	}
	
	/**
	 * Child views are looked up once per inflated item and reused on every bind; a field left null
	 * means the layout lacks that id.
	 */
	private class ViewHolder {
		View viewUid;
		View viewCreateDateTime;
		View viewStartDateTime;
		View viewEndDateTime;
		View viewSummary;
		View viewDescription;
		View viewLocation;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the list attaches the returned view itself.
		View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				_layout, parent, false);

		// viewパーツのキャッシュを作成
		ViewHolder holder = new ViewHolder();
		// Any of these ids missing from the layout leaves its holder field null, and bindView then
		// skips that column.
		holder.viewUid = view.findViewById(jp.co.garvebex.SPA000414.R.id.icalendar_uid);
		holder.viewCreateDateTime = view.findViewById(jp.co.garvebex.SPA000414.R.id.icalendar_create_datetime);
		holder.viewStartDateTime = view.findViewById(jp.co.garvebex.SPA000414.R.id.icalendar_start_datetime);
		holder.viewEndDateTime = view.findViewById(jp.co.garvebex.SPA000414.R.id.icalendar_end_datetime);
		holder.viewSummary = view.findViewById(jp.co.garvebex.SPA000414.R.id.icalendar_summary);
		holder.viewDescription = view.findViewById(jp.co.garvebex.SPA000414.R.id.icalendar_description);
		holder.viewLocation = view.findViewById(jp.co.garvebex.SPA000414.R.id.icalendar_location);
		view.setTag(holder);

		return view;
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		// The tag is always the ViewHolder set in newView, since every item view comes from that
		// method.
		ViewHolder holder = (ViewHolder) view.getTag();

		// Each column is matched against at most one field by the else-if chain; columns with no
		// matching view, such as _id and source_id, are ignored.
		for (int cursorIndex = 0; cursorIndex < cursor.getColumnCount(); cursorIndex++) {
			String cursorKey = cursor.getColumnName(cursorIndex);

			if (holder.viewUid != null && cursorKey.equals(ICalendarData.Field.uid.getName())) {
				// A true return from BindFieldView means the override has filled the view and the
				// default setText is skipped.
				if (!BindFieldView(holder.viewUid, cursor, cursorIndex)) {
					if (holder.viewUid instanceof TextView) {
						((TextView) holder.viewUid).setText(cursor.getString(cursorIndex));	
					}
				}
			} else if (holder.viewCreateDateTime != null
					&& cursorKey.equals(ICalendarData.Field.create_datetime
							.getName())) {
				if (!BindFieldView(holder.viewCreateDateTime, cursor,
						cursorIndex)) {
					// With no date format the date views are not written at all.
					if (_dateFormat != null) {
						if (holder.viewCreateDateTime instanceof TextView) {
							// The column holds milliseconds since the epoch, so 0 formats as the
							// epoch in the formatter's time zone.
							Date date = new Date(cursor.getLong(cursorIndex));
							((TextView) holder.viewCreateDateTime)
									.setText(_dateFormat.format(date));
						}
					}
				}
			} else if (holder.viewStartDateTime != null
					&& cursorKey.equals(ICalendarData.Field.start_datetime.getName())) {
				if (!BindFieldView(holder.viewStartDateTime, cursor,
						cursorIndex)) {
					if (_dateFormat != null) {
						if (holder.viewStartDateTime instanceof TextView) {
							Date date = new Date(cursor.getLong(cursorIndex));
							((TextView) holder.viewStartDateTime)
									.setText(_dateFormat.format(date));	
						}
					}
				}
			} else if (holder.viewEndDateTime != null
					&& cursorKey.equals(ICalendarData.Field.end_datetime
							.getName())) {
				if (!BindFieldView(holder.viewEndDateTime, cursor, cursorIndex)) {
					if (_dateFormat != null) {
						if (holder.viewEndDateTime instanceof TextView) {
							Date date = new Date(cursor.getLong(cursorIndex));
							((TextView) holder.viewEndDateTime)
									.setText(_dateFormat.format(date));
						}
					}
				}
			} else if (holder.viewSummary != null
					&& cursorKey.equals(ICalendarData.Field.summary.getName())) {
				if (!BindFieldView(holder.viewSummary, cursor, cursorIndex)) {
					if (holder.viewSummary instanceof TextView) {
						((TextView) holder.viewSummary)
								.setText(cursor.getString(cursorIndex));
					}
				}
			} else if (holder.viewDescription != null
					&& cursorKey.equals(ICalendarData.Field.description.getName())) {
				if (!BindFieldView(holder.viewDescription, cursor, cursorIndex)) {
					if (holder.viewDescription instanceof TextView) {
						((TextView) holder.viewDescription)
								.setText(cursor.getString(cursorIndex));
					}
				}
			} else if (holder.viewLocation != null
					&& cursorKey.equals(ICalendarData.Field.location.getName())) {
				if (!BindFieldView(holder.viewLocation, cursor, cursorIndex)) {
					if (holder.viewLocation instanceof TextView) {
						((TextView) holder.viewLocation)
								.setText(cursor.getString(cursorIndex));
					}
				}
			}
		}
	}

	/**
	 * Hook for subclasses; the default false lets bindView apply its own binding for every field.
	 */
	public boolean BindFieldView(View view, Cursor cursor, int index) {
		return false;
	}

	/**
	 * Returns the adapter's shared cursor moved to the position rather than a row copy, so a later
	 * move changes what an earlier caller sees.
	 */
	@Override
	public final Object getItem(int position) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		return cursor;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		// Each registration adds the same inner observer again; the list allows duplicates, so one
		// unregister removes only one copy.
		_iCalendarData.registerDataSetObserver(_dataSetObserver);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		_iCalendarData.unregisterDataSetObserver(_dataSetObserver);
	}
}
