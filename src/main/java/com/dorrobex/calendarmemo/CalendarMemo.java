/*
 * Gives the web layer add, update, remove and query operations on the device calendar through the
 * calendar content provider. Times cross the boundary as "yyyy-MM-dd HH:mm:ss" text in the default
 * time zone and are stored as epoch milliseconds in DTSTART and DTEND. Each jsmethod reads its
 * arguments from the module context and replies through one of three callback overloads, carrying
 * an eventId string, a status boolean or a prepared JSON object. The numeric row id returned by
 * addEvent is what getEventById, updateEvent and removeEvent expect back as "eventId".
 */
package com.dorrobex.calendarmemo;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.CalendarContract;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarMemo extends UZModule {
	/**
	 * Chosen once in the static block by platform level; addEvent and getAllEvent use these, while
	 * the other methods use CalendarContract constants.
	 */
	private static String calanderURL = "";
	private static String calanderEventURL = "";

	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			calanderURL = "content://com.android.calendar/calendars";
			calanderEventURL = "content://com.android.calendar/events";
		} else {
			calanderURL = "content://calendar/calendars";
			calanderEventURL = "content://calendar/events";
		}
	}

	public CalendarMemo(UZWebView webView) {
		super(webView);
	}

	@SuppressLint({ "SimpleDateFormat", "NewApi" })
	public void jsmethod_addEvent(UZModuleContext uzContext) {
		// Stays empty when the calendars query finds no row, and the event is then inserted with
		// an empty CALENDAR_ID.
		String calId = "";
		Cursor userCursor = context().getContentResolver().query(Uri.parse(calanderURL), null, null, null, null);
		if (userCursor != null && userCursor.getCount() > 0) {
			// Only the first calendar row returned is used, whatever account it belongs to.
			userCursor.moveToFirst();
			calId = userCursor.getString(userCursor.getColumnIndex(BaseColumns._ID));
		}
		if (userCursor != null) {
			userCursor.close();
		}

		ContentValues event = new ContentValues();
		event.put(CalendarContract.Events.TITLE, uzContext.optString("title"));
		event.put(CalendarContract.Events.DESCRIPTION, uzContext.optString("description"));
		event.put(CalendarContract.Events.CALENDAR_ID, calId);
		// Parses in the default time zone, so the stored millisecond values are those of the given
		// wall-clock times on this device.
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar mCalendar = Calendar.getInstance();
		// Both times must parse before either is stored. On failure status false is replied and
		// nothing is inserted.
		try {
			mCalendar.setTime(timeFormat.parse(uzContext.optString("startTime")));
			long start = mCalendar.getTime().getTime();
			mCalendar.setTime(timeFormat.parse(uzContext.optString("endTime")));
			long end = mCalendar.getTime().getTime();
			event.put(CalendarContract.Events.DTSTART, start);
			event.put(CalendarContract.Events.DTEND, end);
		} catch (ParseException e) {
			callback(uzContext, false);
			e.printStackTrace();
			return;
		}
		// HAS_ALARM 1 matches the reminder row inserted below for the same event.
		event.put(CalendarContract.Events.HAS_ALARM, 1);

		event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		event.put(CalendarContract.Events.EVENT_LOCATION, uzContext.optString("location"));
		Uri newEvent = context().getContentResolver().insert(Uri.parse(calanderEventURL), event);
		// The provider returns the new row's URI, whose last path segment is the numeric event id.
		long id = Long.parseLong(newEvent.getLastPathSegment());

		ContentValues values = new ContentValues();
		// MINUTES 0 makes the alert fire at the event's start time.
		values.put(CalendarContract.Reminders.MINUTES, 0);
		values.put(CalendarContract.Reminders.EVENT_ID, id);
		values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
		ContentResolver cr = context().getContentResolver();
		cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
		callback(uzContext, id);
	}

	public void callback(UZModuleContext uzContext, long eventId) {
		JSONObject ret = new JSONObject();
		try {
			// The id is sent as text, e.g. 42 becomes "42", which removeEvent and the other
			// methods parse back with Long.parseLong.
			ret.put("eventId", eventId + "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		uzContext.success(ret, false);
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	public void jsmethod_removeEvent(UZModuleContext uzContext) {
		try {
			// A missing or non-numeric eventId throws here and is caught, replying status false;
			// status true follows any delete that does not throw, whether or not a row matched.
			long eventId = Long.parseLong(uzContext.optString("eventId"));
			Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
			context().getContentResolver().delete(deleteUri, null, null);
			callback(uzContext, true);
		} catch (Exception e) {
			e.printStackTrace();
			callback(uzContext, false);
		}
	}

	/**
	 * Replies a single "status" field; used by removeEvent, updateEvent and the time-parse failure
	 * in addEvent.
	 */
	public void callback(UZModuleContext uzContext, boolean status) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("status", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		uzContext.success(ret, false);
	}

	@SuppressLint({ "InlinedApi", "SimpleDateFormat", "NewApi" })
	public void jsmethod_updateEvent(UZModuleContext uzContext) {
		String calId = "";
		// A missing or non-numeric eventId replies status false, as in removeEvent.
		long eventId;
		try {
			eventId = Long.parseLong(uzContext.optString("eventId"));
		} catch (NumberFormatException e) {
			callback(uzContext, false);
			return;
		}
		Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
		// The event keeps the calendar it is in.
		Cursor userCursor = context().getContentResolver().query(updateUri, null, null, null, null);
		if (userCursor != null && userCursor.getCount() > 0) {
			userCursor.moveToFirst();
			// If the event is not found calId stays empty, and the update below still runs against
			// updateUri.
			calId = userCursor.getString(userCursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID));
		}
		if (userCursor != null) {
			userCursor.close();
		}

		ContentValues event = new ContentValues();
		event.put(CalendarContract.Events.TITLE, uzContext.optString("title"));
		event.put(CalendarContract.Events.DESCRIPTION, uzContext.optString("description"));
		event.put(CalendarContract.Events.CALENDAR_ID, calId);
		event.put(CalendarContract.Events.EVENT_LOCATION, uzContext.optString("location"));
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar mCalendar = Calendar.getInstance();
		try {
			mCalendar.setTime(timeFormat.parse(uzContext.optString("startTime")));
			long start = mCalendar.getTime().getTime();
			mCalendar.setTime(timeFormat.parse(uzContext.optString("endTime")));
			long end = mCalendar.getTime().getTime();
			event.put(CalendarContract.Events.DTSTART, start);
			event.put(CalendarContract.Events.DTEND, end);
		} catch (ParseException e) {
			callback(uzContext, false);
			e.printStackTrace();
			return;
		}
		event.put(CalendarContract.Events.HAS_ALARM, 1);

		event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		event.put(CalendarContract.Events.EVENT_LOCATION, uzContext.optString("location"));
		// As in removeEvent, the updated row count is not checked, so status true follows any
		// update that does not throw.
		context().getContentResolver().update(updateUri, event, null, null);
		callback(uzContext, true);

	}

	@SuppressLint({ "InlinedApi", "SimpleDateFormat", "NewApi" })
	public void jsmethod_getEventById(UZModuleContext uzContext) {
		long eventId = Long.parseLong(uzContext.optString("eventId"));
		
		Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
		Cursor cursor = context().getContentResolver().query(eventUri, null, null, null, null);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A reply is sent only when the event row exists.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			// Columns are looked up by name, which works because the query's null projection
			// returns every column.
			String queryEventId = cursor.getString(cursor.getColumnIndex(CalendarContract.Events._ID));
			String queryEventTitle = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
			String queryEventDescription = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION));
			String queryEventLocation = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION));
			String queryEventDateStart = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DTSTART));
			String queryEventDateEnd = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DTEND));
			JSONObject event = new JSONObject();
			JSONObject ret = new JSONObject();
			Date startDate = new Date();
			// DTSTART and DTEND are millisecond values read as strings. DTEND is null on recurring
			// events, whose endTime is then "".
			startDate.setTime(Long.parseLong(queryEventDateStart));
			Date endDate = new Date();
			if (queryEventDateEnd != null) {
				endDate.setTime(Long.parseLong(queryEventDateEnd));
			}
			try {
				event.put("eventId", queryEventId);
				event.put("title", queryEventTitle);
				event.put("description", queryEventDescription);
				event.put("location", queryEventLocation);
				// Formatted with the same pattern and default zone used when storing, so a time
				// written by addEvent reads back unchanged at seconds precision.
				event.put("startTime", dateFormat.format(startDate));
				event.put("endTime", queryEventDateEnd == null ? "" : dateFormat.format(endDate));
				ret.put("event", event);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			uzContext.success(ret, false);
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	@SuppressLint("SimpleDateFormat")
	public void jsmethod_getAllEvent(UZModuleContext uzContext) {
		// Stays null when neither bound is given, so the query returns every event in the
		// provider.
		StringBuilder selection = null;

		JSONObject startTime = uzContext.optJSONObject("startTime");
		JSONObject finishTime = uzContext.optJSONObject("finishTime");

		Calendar newCalendar = Calendar.getInstance();
		newCalendar.setTime(new Date());
		if (startTime != null || finishTime != null) {
			selection = new StringBuilder();

			selection.append("(");

			if (startTime != null) {

				// "month" is 1-based, so the default current month is converted too
				int year = Integer.parseInt(startTime.optString("years", String.valueOf(newCalendar.get(Calendar.YEAR))));
				int month = Integer.parseInt(startTime.optString("month", String.valueOf(newCalendar.get(Calendar.MONTH) + 1)));
				int day = Integer.parseInt(startTime.optString("day", String.valueOf(newCalendar.get(Calendar.DAY_OF_MONTH))));

				Calendar startCalendar = Calendar.getInstance();
				// Calendar.set changes only year, month and day, so each bound keeps the current
				// time of day; e.g. startTime with only "month":"3" uses this year, today's day of
				// month and Calendar month 2.
				startCalendar.set(year, month - 1, day);
				selection.append("(dtstart >= " + startCalendar.getTimeInMillis() + " )");

			}

			if (startTime != null && finishTime != null) {
				// No spaces are needed around AND because each bound sits in its own parentheses,
				// giving "((dtstart >= S )AND(dtstart <= E ))".
				selection.append("AND");
			}

			if (finishTime != null) {

				int year = Integer.parseInt(finishTime.optString("years", String.valueOf(newCalendar.get(Calendar.YEAR))));
				int month = Integer.parseInt(finishTime.optString("month", String.valueOf(newCalendar.get(Calendar.MONTH) + 1)));
				int day = Integer.parseInt(finishTime.optString("day", String.valueOf(newCalendar.get(Calendar.DAY_OF_MONTH))));

				Calendar endCalendar = Calendar.getInstance();
				endCalendar.set(year, month - 1, day);
				// The end bound also tests dtstart, so an event counts if it starts on or before
				// that instant, whatever its end time.
				selection.append("(dtstart <= " + endCalendar.getTimeInMillis() + " )");

			}

			selection.append(")");
		}

		// The selection goes in with no arguments and no sort order, so rows come back in the
		// provider's order.
		Cursor allEventCursor = context().getContentResolver().query(Uri.parse(calanderEventURL), null, selection == null ? null : selection.toString(), null, null);

		JSONArray resultArray = new JSONArray();
		if (allEventCursor != null && allEventCursor.getCount() > 0) {
			allEventCursor.moveToFirst();

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// Both Date objects are reused for every row; format reads them at once, and endTime
			// is "" whenever dtend is null, so a stale endDate is never written.
			Date startDate = new Date();

			Date endDate = new Date();

			// The count check above guarantees at least one row; isLast stops the loop after
			// reading the final row.
			while (true) {
				JSONObject event = new JSONObject();
				String queryEventId = allEventCursor.getString(allEventCursor.getColumnIndex(BaseColumns._ID));
				// These literal names are the column names behind Events.TITLE, DESCRIPTION,
				// EVENT_LOCATION, DTSTART and DTEND used in getEventById.
				String queryEventTitle = allEventCursor.getString(allEventCursor.getColumnIndex("title"));
				String queryEventDescription = allEventCursor.getString(allEventCursor.getColumnIndex("description"));
				String queryEventLocation = allEventCursor.getString(allEventCursor.getColumnIndex("eventLocation"));
				String queryEventDateStart = allEventCursor.getString(allEventCursor.getColumnIndex("dtstart"));
				String queryEventDateEnd = allEventCursor.getString(allEventCursor.getColumnIndex("dtend"));
				startDate.setTime(Long.parseLong(queryEventDateStart));
				if (queryEventDateEnd != null) {
					endDate.setTime(Long.parseLong(queryEventDateEnd));
				}
				try {
					event.put("eventId", queryEventId);
					event.put("title", queryEventTitle);
					event.put("description", queryEventDescription);
					event.put("location", queryEventLocation);
					event.put("startTime", dateFormat.format(startDate));
					event.put("endTime", queryEventDateEnd == null ? "" : dateFormat.format(endDate));
					resultArray.put(event);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (allEventCursor.isLast()) {
					break;
				} else {
					allEventCursor.moveToNext();
				}

			}
		}
		if (allEventCursor != null) {
			allEventCursor.close();
		}

		JSONObject retObj = new JSONObject();
		try {
			retObj.put("result", resultArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Always replies, with an empty result array when nothing matches or the cursor is null.
		callback(uzContext, retObj);
	}

	/**
	 * Passes a prepared object straight through, while the other two overloads build theirs.
	 */
	public void callback(UZModuleContext uzContext, JSONObject retObj) {
		uzContext.success(retObj, false);
	}

}
