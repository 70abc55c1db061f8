/*
 * Downloads an iCalendar feed and merges its events into the local table for that URL. execute
 * fetches the bytes, parses each VEVENT with ical4j into a plain holder, then upserts by UID,
 * updating matching rows and inserting the rest, and finally notifies observers so adapters
 * refresh. executeAsync runs the same work on an AsyncTask and reports the count of newly inserted
 * events on the main thread. Network and parse failures end quietly with a smaller count instead
 * of an exception.
 */
package com.ixvabex.android.lib.icalendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.TimeZone;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.component.VEvent;

public class ICalendarDowloadTask {

	private final Context _context;

	public ICalendarDowloadTask(Context context) {
		_context = context;
	}
	
	public interface OnExecuteAsyncFinishedListener {
		/**
		 * The count covers inserted events only; updated events are not counted.
		 */
		void onFinished(int countNewRecord);
	}

	public int execute(String url) {
		int countNewRecord = 0;
		HttpClient httpClient = new HttpClient();
		try {
			// On HttpNetworkException nothing is saved, no observers are notified and 0 is
			// returned.
			byte[] body = httpClient.getBinary(url);

			ArrayList<ICalendarContent> calendarContents = parseCalendarContent(
					new ByteArrayInputStream(body), "UTF-8");

			// Even an empty list reaches SaveDatabase, which still notifies observers.
			countNewRecord = SaveDatabase(url, calendarContents);
		} catch (HttpNetworkException e) {

		}

		return countNewRecord;
	}
	
	/**
	 * The listener may be null; onPostExecute delivers the result on the main thread.
	 */
	public void executeAsync(final String url, final OnExecuteAsyncFinishedListener onFinishedListener) {
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... arg0) {
				return ICalendarDowloadTask.this.execute(url);
			}

			@Override
			protected void onPostExecute(final Integer result) {
				if(onFinishedListener != null) {
					onFinishedListener.onFinished(result);
				}
			}
		}.execute();
	}

	private ArrayList<ICalendarContent> parseCalendarContent(
			InputStream icsStream, String characterSet) {
		ArrayList<ICalendarContent> calendarContents = new ArrayList<ICalendarContent>();

		CalendarBuilder builder = new CalendarBuilder();
		try {
			// build parses the whole stream before returning, so a malformed feed yields an empty
			// list rather than a partial one.
			for (Object component : builder.build(icsStream).getComponents(
					"VEVENT")) {
				VEvent event = (VEvent) component;

				ICalendarContent content = new ICalendarContent();

				// Each event needs UID, DTSTART and DTEND, since the calls use their
				// values directly; CREATED (DTSTAMP stands in), SUMMARY, DESCRIPTION and
				// LOCATION may be missing.
				content.uid = event.getUid().getValue();
				// CREATED is preferred, then DTSTAMP; with neither the field keeps its default 0.
				if (event.getCreated() != null) {
					content.createDateTime = event.getCreated().getDateTime()
							.getTime();
				} else if (event.getDateStamp() != null) {
					content.createDateTime = event.getDateStamp().getDateTime()
							.getTime();
				}
				content.startDateTime = event.getStartDate().getDate()
						.getTime();
				content.endDateTime = event.getEndDate().getDate().getTime();

				// 日付のみの指定（yyyyMMdd）はローカル時刻に合わせる
				if (event.getStartDate().getValue().length() == 8) {
					// getRawOffset excludes daylight saving; for a zone nine hours ahead of UTC it
					// adds 32,400,000 ms to both ends.
					content.startDateTime += TimeZone.getDefault()
							.getRawOffset();
					content.endDateTime += TimeZone.getDefault().getRawOffset();
					 content.isDateFormat = true;
				}

				// Absent properties are stored as null, which the TEXT columns allow.
				content.summary = event.getSummary() != null ? event.getSummary().getValue() : null;
				content.description = event.getDescription() != null ? event.getDescription().getValue() : null;
				content.location = event.getLocation() != null ? event.getLocation().getValue() : null;

				calendarContents.add(content);
			}
		} catch (IOException e) {
			// 処理不要
		} catch (ParserException e) {
			// 処理不要
		}

		return calendarContents;
	}

	/**
	 * Upserts by uid within this URL's source and returns how many events were new.
	 */
	private int SaveDatabase(String url,
			ArrayList<ICalendarContent> calendarContents) {
		ICalendarData ics = ICalendarData.getInstance(_context, url);
		int countNewRecord = 0;

		for (ICalendarContent content : calendarContents) {
			ContentValues values = new ContentValues();
			values.put(ICalendarData.Field.uid.getName(), content.uid);
			values.put(ICalendarData.Field.create_datetime.getName(),
					content.createDateTime);
			values.put(ICalendarData.Field.start_datetime.getName(),
					content.startDateTime);
			values.put(ICalendarData.Field.is_dateformat.getName(),
					content.isDateFormat ? 1 : 0);
			values.put(ICalendarData.Field.end_datetime.getName(),
					content.endDateTime);
			values.put(ICalendarData.Field.summary.getName(), content.summary);
			values.put(ICalendarData.Field.description.getName(),
					content.description);
			values.put(ICalendarData.Field.location.getName(),
					content.location);

			Cursor cursor = ics.select(content.uid);
			try {
				// With several rows for one uid only the first is updated.
				if (cursor.getCount() > 0) {
					cursor.moveToNext();
					// Supplying _id makes update target that existing row.
					values.put(ICalendarData.Field._id.getName(),
							cursor.getLong(cursor
									.getColumnIndex(ICalendarData.Field._id
											.getName())));

					ics.update(values);
				} else {
					ics.insert(values);
					countNewRecord++;
				}
			} finally {
				cursor.close();
			}
		}

		// Observers are notified once after the whole batch rather than per row.
		ics.notifyChange();

		return countNewRecord;
	}

	/**
	 * Times are milliseconds since the epoch, already shifted for date-only events.
	 */
	private static class ICalendarContent {
		String uid;
		long createDateTime;
		long startDateTime;
		long endDateTime;
		boolean isDateFormat;
		String summary;
		String description;
		String location;
	}
}
