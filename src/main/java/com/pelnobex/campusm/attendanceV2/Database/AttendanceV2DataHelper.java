/*
 * All instances share one SQLiteOpenHelper per application context, created under a class lock;
 * each instance holds that helper's writable database. The events, attendees and history tables
 * are kept here. Each save method replaces one slice of a table in a single transaction: events by
 * start range, attendees by event, or all of the history. Events and attendees carry over stored
 * check-in statuses the server leaves out. Readers return JSONArray rows keyed by column name, and
 * the update methods set check-in statuses after a check-in.
 */
package com.pelnobex.campusm.attendanceV2.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnobex.campusm.attendanceV2.AttendanceV2Student;
import com.pelnobex.campusm.attendanceV2.serviceRequests.CheckinRequestDataModel;
import com.pelnobex.campusm.calendar.CalendarItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The attendance tables: the timetable's events (as student and as lecturer), their attendees and the check-in history. */
public class AttendanceV2DataHelper {
    /**
     * getEvent reads these by index, so their order (0 eventRef through 8 attendanceExclude) must
     * match the CalendarItem arguments; "end" is quoted because END is an SQL keyword.
     */
    private static final String EVENT_COLS = "eventRef, start, \"end\", desc1, desc2, locCode, teacherEmail, teacherName, attendanceExclude";
    /**
     * The application context the shared helper was made for; a different one closes the old
     * helper and builds a new one.
     */
    private static Context openFor;
    private static SQLiteOpenHelper open;
    private final SQLiteDatabase db;

    public AttendanceV2DataHelper(Context context) {
        Context app = context.getApplicationContext();
        // The class lock makes threads that construct instances at once, such as
        // CheckinHistoryCacher's thread and the UI, share one helper.
        synchronized (AttendanceV2DataHelper.class) {
            if (open == null || openFor != app) {
                if (open != null) open.close();
                openFor = app;
                open = new SQLiteOpenHelper(app, "attendanceV2.db", null, 1) {
                    @Override
                    public void onCreate(SQLiteDatabase d) {
                        // The key is (eventRef, role), so one event can be stored once as student
                        // and once as lecturer. start and end hold epoch milliseconds, as getEvent
                        // reads them with new Date(long).
                        d.execSQL("CREATE TABLE events (eventRef TEXT, role TEXT, start INTEGER, \"end\" INTEGER, desc1 TEXT, desc2 TEXT, locCode TEXT,"
                                + " teacherEmail TEXT, teacherName TEXT, attendanceExclude TEXT, checkinStatus TEXT, PRIMARY KEY (eventRef, role))");
                        // This table has no key; saveAttendees deletes an event's rows before
                        // inserting, which keeps them from piling up.
                        d.execSQL("CREATE TABLE attendees (eventRef TEXT, personId TEXT, email TEXT, firstName TEXT, surname TEXT, checkinStatus TEXT)");
                        // One row per history entry, as JSON text; reading ordered by rowid gives
                        // the order it was saved in.
                        d.execSQL("CREATE TABLE history (json TEXT)");
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
                    }
                };
            }
            db = open.getWritableDatabase();
        }
    }

    /**
     * Only String values are copied, so a missing key or a non-String value such as a Long is left
     * out. Numeric text like "1000" lands in INTEGER columns as 1000 through SQLite's type
     * affinity.
     */
    private static ContentValues values(Map<?, ?> m, String... keys) {
        ContentValues v = new ContentValues();
        for (String k : keys)
            if (m.get(k) instanceof String) v.put(k, (String) m.get(k));
        return v;
    }

    /**
     * Each row becomes a JSONObject keyed by column name: INTEGER values as long, NULL as
     * JSONObject.NULL, and every other type through getString. The cursor is closed by the try.
     */
    private JSONArray query(String sql, String... args) throws JSONException {
        JSONArray a = new JSONArray();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                JSONObject o = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    int t = c.getType(i);
                    o.put(c.getColumnName(i), t == Cursor.FIELD_TYPE_NULL ? JSONObject.NULL
                            : t == Cursor.FIELD_TYPE_INTEGER ? c.getLong(i) : c.getString(i));
                }
                a.put(o);
            }
        }
        return a;
    }

    /** Replaces the events starting in [from, to) with the server's; a stored status is kept where the server sends none. */
    public void saveEvents(long from, long to, List<?> events) {
        // The bounds are bound as text, but SQLite applies the start column's INTEGER affinity to
        // them, so the comparison is numeric.
        String[] range = {String.valueOf(from), String.valueOf(to)};
        // Keyed "eventRef|role", for example "E1|student".
        HashMap<String, String> status = new HashMap<>();
        // Statuses are read before the delete, or they would be lost.
        try (Cursor c = db.rawQuery("SELECT eventRef, role, checkinStatus FROM events WHERE start >= ? AND start < ?", range)) {
            while (c.moveToNext()) status.put(c.getString(0) + "|" + c.getString(1), c.getString(2));
        }
        db.beginTransaction();
        try {
            // The range is half-open: an event starting exactly at `to` is kept.
            db.delete("events", "start >= ? AND start < ?", range);
            for (Object o : events) {
                ContentValues v = values((Map<?, ?>) o, "eventRef", "role", "start", "end", "desc1", "desc2", "locCode",
                        "teacherEmail", "teacherName", "attendanceExclude", "checkinStatus");
                // The server's status wins when present; otherwise the stored one is reused. For
                // example, a stored "E1|student" status of "present" survives a server row without
                // checkinStatus. An event with no stored status gets null.
                if (!v.containsKey("checkinStatus"))
                    v.put("checkinStatus", status.get(v.getAsString("eventRef") + "|" + v.getAsString("role")));
                // REPLACE lets a duplicate key in the server list overwrite the earlier row. It
                // also lets a row outside the range, whose event now starts inside it, be
                // overwritten.
                db.insertWithOnConflict("events", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            // Without setTransactionSuccessful, for example after a bad cast in the loop, the
            // delete is rolled back and the old rows remain.
            db.endTransaction();
        }
    }

    /** role "student" or "lecturer"; each event with its checkinStatus. */
    public JSONArray getEvents(String role, long from, long to) throws JSONException {
        // Rows come in ascending start order within the half-open range [from, to).
        return query("SELECT " + EVENT_COLS + ", checkinStatus FROM events WHERE role = ? AND start >= ? AND start < ? ORDER BY start",
                role, String.valueOf(from), String.valueOf(to));
    }

    private CalendarItem getEvent(String eventRef, String role) {
        try (Cursor c = db.rawQuery("SELECT " + EVENT_COLS + " FROM events WHERE eventRef = ? AND role = ?", new String[]{eventRef, role})) {
            // No stored event for that ref and role gives null.
            if (!c.moveToFirst()) return null;
            return new CalendarItem(c.getString(0), new Date(c.getLong(1)), new Date(c.getLong(2)), c.getString(3), c.getString(4),
                    c.getString(5), c.getString(6), c.getString(7), c.getString(8));
        }
    }

    public CalendarItem getAttendanceV2EventForStudentByEventRef(String eventRef) {
        return getEvent(eventRef, "student");
    }

    public CalendarItem getAttendanceV2EventForLecturerByEventRef(String eventRef) {
        return getEvent(eventRef, "lecturer");
    }

    public void updateCheckinStatusForStudent(CheckinRequestDataModel model, String status) {
        ContentValues v = new ContentValues();
        v.put("checkinStatus", status);
        // The statement matches only the student row of that event, since (eventRef, role) is the
        // key.
        db.update("events", v, "eventRef = ? AND role = 'student'", new String[]{model.getEventRef()});
    }

    /** The attendee is matched by the request's email, or by its student personId when it has no email. */
    public void updateCheckinStatusForLecturerCheckin(CheckinRequestDataModel model, String status) {
        ContentValues v = new ContentValues();
        v.put("checkinStatus", status);
        String email = model.getUserEmail();
        // An empty email counts as none. The personId is bound through String.valueOf, so a null
        // id becomes the text "null".
        boolean byEmail = email != null && !email.isEmpty();
        db.update("attendees", v, "eventRef = ? AND " + (byEmail ? "email" : "personId") + " = ?",
                new String[]{model.getEventRef(), byEmail ? email : String.valueOf(model.getStudentPersonId())});
    }

    /** Replaces the event's attendees; a stored status is kept where the server sends none. */
    public void saveAttendees(String eventRef, List<?> students) {
        HashMap<String, String> status = new HashMap<>();
        // Statuses are keyed by email alone, so a stored status carries over only to a new row
        // with the same email.
        try (Cursor c = db.rawQuery("SELECT email, checkinStatus FROM attendees WHERE eventRef = ?", new String[]{eventRef})) {
            while (c.moveToNext()) status.put(c.getString(0), c.getString(1));
        }
        db.beginTransaction();
        try {
            db.delete("attendees", "eventRef = ?", new String[]{eventRef});
            for (Object o : students) {
                ContentValues v = values((Map<?, ?>) o, "personId", "email", "firstName", "surname", "checkinStatus");
                // eventRef comes from the argument, since values() does not copy it from the map.
                v.put("eventRef", eventRef);
                if (!v.containsKey("checkinStatus")) v.put("checkinStatus", status.get(v.getAsString("email")));
                db.insert("attendees", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public JSONArray getAttendees(String eventRef) throws JSONException {
        // Rows come in ascending surname order.
        return query("SELECT personId, email, firstName, surname, checkinStatus FROM attendees WHERE eventRef = ? ORDER BY surname", eventRef);
    }

    public AttendanceV2Student getAttendeeDetailsByEventRefAndEmail(String eventRef, String email) {
        // String.valueOf keeps a null email from becoming a null bind argument, which rawQuery
        // rejects.
        try (Cursor c = db.rawQuery("SELECT personId FROM attendees WHERE eventRef = ? AND email = ?", new String[]{eventRef, String.valueOf(email)})) {
            // Only the first matching attendee is returned; none gives null.
            return c.moveToFirst() ? new AttendanceV2Student(c.getString(0)) : null;
        }
    }

    public void saveCheckinHistory(List<?> history) {
        db.beginTransaction();
        try {
            // The whole history is replaced; each map is stored as the JSON text of new
            // JSONObject(map).
            db.delete("history", null, null);
            for (Object o : history) {
                ContentValues v = new ContentValues();
                v.put("json", new JSONObject((Map<?, ?>) o).toString());
                db.insert("history", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public JSONArray getCheckinHistory() throws JSONException {
        JSONArray a = new JSONArray();
        // rowid order follows insertion order, which is the order of the list last saved.
        try (Cursor c = db.rawQuery("SELECT json FROM history ORDER BY rowid", null)) {
            while (c.moveToNext()) a.put(new JSONObject(c.getString(0)));
        }
        return a;
    }
}
