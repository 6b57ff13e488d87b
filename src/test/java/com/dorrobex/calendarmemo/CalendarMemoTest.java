/*
 * Robolectric tests for the calendar module's JS methods, run against the stub calendar provider
 * so that the module's reads and writes land in its SQLite tables. call() turns a param string
 * into a context and returns the replies collected during the call; add() and event() wrap
 * addEvent and getEventById, so most tests create events through the module and read them back
 * through it. Param strings use org.json's lenient syntax, with unquoted keys and single-quoted
 * values. Times go in and come out as "yyyy-MM-dd HH:mm:ss" text.
 */
package com.dorrobex.calendarmemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.android.providers.calendar.CalendarProvider;
import com.uzmap.pkg.uzcore.UZAppActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarMemoTest {
    private UZAppActivity activity;
    private CalendarMemo module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UZAppActivity.class).setup().get();
        // Registers the stub under the authority that CalendarContract's content URIs use, so
        // resolver calls from both the module and the tests reach it; it begins with one calendar.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        module = new CalendarMemo(new UZWebView(activity));
    }

    /** Calls a jsmethod with param, as the engine does, and returns the replies. */
    private List<JSONObject> call(Consumer<UZModuleContext> method, String param) throws Exception {
        // The list is read right after the method returns, so a test sees only the replies given
        // during the call.
        List<JSONObject> replies = new ArrayList<>();
        method.accept(new UZModuleContext(new JSONObject(param), replies::add));
        return replies;
    }

    /**
     * Adds a 09:00 to 10:30 event on the given day with a fixed description and location and
     * returns the eventId of the first reply; an addEvent that gives no reply makes get(0) throw.
     */
    private String add(String title, String day) throws Exception {
        return call(module::jsmethod_addEvent, "{title:'" + title + "', description:'d', location:'l',"
                + " startTime:'" + day + " 09:00:00', endTime:'" + day + " 10:30:00'}").get(0).getString("eventId");
    }

    private JSONObject event(String id) throws Exception {
        // Unwraps the event of the first reply; an unknown id gives no reply, so this would throw,
        // and tests check that case through call() instead.
        return call(module::jsmethod_getEventById, "{eventId:'" + id + "'}").get(0).getJSONObject("event");
    }

    @Test
    public void addEventInsertsTheEventWithAReminder() throws Exception {
        String id = add("Dentist", "2026-03-10");
        try (Cursor reminders = activity.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI,
                null, "event_id = ?", new String[] {id}, null)) {
            assertTrue(reminders.moveToFirst());
            // The module is expected to add one reminder at zero minutes, as an alert.
            assertEquals(0, reminders.getInt(reminders.getColumnIndex("minutes")));
            assertEquals(CalendarContract.Reminders.METHOD_ALERT, reminders.getInt(reminders.getColumnIndex("method")));
        }
    }

    @Test
    public void getEventByIdRepliesTheEvent() throws Exception {
        String id = add("Dentist", "2026-03-10");
        // The whole-string comparison also fixes the key order, which Android's org.json keeps as
        // inserted.
        assertEquals("{\"eventId\":\"" + id + "\",\"title\":\"Dentist\",\"description\":\"d\",\"location\":\"l\","
                + "\"startTime\":\"2026-03-10 09:00:00\",\"endTime\":\"2026-03-10 10:30:00\"}", event(id).toString());
        // No event has id 99, and the expected result is no reply at all rather than a failure
        // reply.
        assertTrue(call(module::jsmethod_getEventById, "{eventId:'99'}").isEmpty());
    }

    @Test
    public void updateEventChangesTheEvent() throws Exception {
        String id = add("Dentist", "2026-03-10");
        // assertEquals boxes true here, so status must be a Boolean and not the text "true".
        assertEquals(true, call(module::jsmethod_updateEvent,
                "{eventId:'" + id + "', title:'Doctor', description:'x', location:'y',"
                + " startTime:'2026-03-11 08:00:00', endTime:'2026-03-11 08:15:00'}").get(0).get("status"));
        JSONObject event = event(id);
        assertEquals("Doctor", event.getString("title"));
        assertEquals("y", event.getString("location"));
        assertEquals("2026-03-11 08:15:00", event.getString("endTime"));
    }

    @Test
    public void removeEventDeletesTheEvent() throws Exception {
        String id = add("Dentist", "2026-03-10");
        assertEquals(true, call(module::jsmethod_removeEvent, "{eventId:'" + id + "'}").get(0).get("status"));
        assertTrue(call(module::jsmethod_getEventById, "{eventId:'" + id + "'}").isEmpty());
    }

    @Test
    public void getAllEventWithoutBoundsRepliesEveryEvent() throws Exception {
        add("Dentist", "2026-03-10");
        add("Doctor", "2026-04-10");
        assertEquals(2, call(module::jsmethod_getAllEvent, "{}").get(0).getJSONArray("result").length());
    }

    @Test
    public void badInputRepliesFalseAndChangesNothing() throws Exception {
        String id = add("Dentist", "2026-03-10");
        String before = event(id).toString();
        assertEquals(false, call(module::jsmethod_updateEvent,
                "{eventId:'" + id + "', title:'Doctor', description:'x', location:'y',"
                + " startTime:'2026-03-11 08:00:00', endTime:'tomorrow'}").get(0).get("status"));
        // A non-numeric id must fail as well, and the next check shows that neither failed call
        // touched the event.
        assertEquals(false, call(module::jsmethod_removeEvent, "{eventId:'abc'}").get(0).get("status"));
        assertEquals(before, event(id).toString());
        assertEquals(false, call(module::jsmethod_addEvent, "{title:'Bad', startTime:'soon',"
                + " endTime:'2026-03-10 10:30:00'}").get(0).get("status"));
        assertEquals(1, call(module::jsmethod_getAllEvent, "{}").get(0).getJSONArray("result").length());
    }

    @Test
    public void recurringEventWithoutEndIsRepliedWithEmptyEndTime() throws Exception {
        ContentValues weekly = new ContentValues();
        weekly.put("title", "Gym");
        // The row is written straight through the resolver with only title and dtstart and no
        // dtend, and the module must still read it, giving an empty endTime.
        weekly.put("dtstart", 1773133200000L);
        String id = activity.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, weekly).getLastPathSegment();
        assertEquals("", event(id).getString("endTime"));
        assertEquals("", call(module::jsmethod_getAllEvent, "{}").get(0).getJSONArray("result")
                .getJSONObject(0).getString("endTime"));
    }

    @Test
    public void updateEventKeepsTheEventInItsCalendar() throws Exception {
        ContentValues work = new ContentValues();
        work.put("calendar_displayName", "Work");
        // The stub already holds the Local calendar, so Work gets a different id, and calendar_id
        // below points at Work.
        Uri calendar = activity.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, work);
        ContentValues meeting = new ContentValues();
        meeting.put("calendar_id", calendar.getLastPathSegment());
        String id = activity.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, meeting).getLastPathSegment();
        call(module::jsmethod_updateEvent, "{eventId:'" + id + "', title:'Review', description:'', location:'',"
                + " startTime:'2026-03-11 08:00:00', endTime:'2026-03-11 09:00:00'}");
        try (Cursor events = activity.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                null, "_id = ?", new String[] {id}, null)) {
            assertTrue(events.moveToFirst());
            // getString reads the INTEGER column as its decimal text, which matches the id segment
            // of the calendar URI.
            assertEquals(calendar.getLastPathSegment(), events.getString(events.getColumnIndex("calendar_id")));
        }
    }

    @Test
    public void getAllEventBoundsLeaveOutEarlierAndLaterEvents() throws Exception {
        add("Early", "2026-03-01");
        add("Inside", "2026-03-10");
        add("Late", "2026-03-20");
        // Bounds are given as year, month and day strings; 5 to 15 March keeps only the event on
        // the 10th and leaves out those on the 1st and 20th.
        JSONArray result = call(module::jsmethod_getAllEvent, "{startTime:{years:'2026', month:'3', day:'5'},"
                + " finishTime:{years:'2026', month:'3', day:'15'}}").get(0).getJSONArray("result");
        assertEquals(1, result.length());
        assertEquals("Inside", result.getJSONObject(0).getString("title"));
    }
}
