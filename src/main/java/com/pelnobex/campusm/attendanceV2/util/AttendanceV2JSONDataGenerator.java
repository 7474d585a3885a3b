/*
 * Builds the JSON state object from several sources: the stored events of the current timetable
 * week, the fetch flags held in AttendanceV2Fragment's static fields, the profile's geolocation
 * and crowd-source settings, and whether Bluetooth is on. Students also get their check-in
 * history. Lecturers get each event's student list plus the student-fetch flags.
 */
package com.pelnobex.campusm.attendanceV2.util;

import android.bluetooth.BluetoothAdapter;

import com.pelnobex.campusm.attendanceV2.AttendanceV2Fragment;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.timetable.main.TTMain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

import kotlin.Pair;

/** The state the attendance page gets through _mawiSetState. */
public class AttendanceV2JSONDataGenerator {
    private final cmApp app;
    private final AttendanceV2DataHelper dh;

    public AttendanceV2JSONDataGenerator(cmApp app) {
        this.app = app;
        this.dh = new AttendanceV2DataHelper(app);
    }

    public static boolean isBluetoothEnabled() {
        // getDefaultAdapter returns null on a device without Bluetooth, which counts here as
        // disabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    private JSONObject generate(String role) throws JSONException {
        // The pair's first and second Calendars give the current week view's start and end, passed
        // to getEvents as epoch milliseconds.
        Pair<Calendar, Calendar> week = TTMain.INSTANCE.getRangeForWeekView(Calendar.getInstance());
        // the crowd-source settings read the same "attendance" map, GPS flags included
        CrowdSourceCheckinSettings settings = new CrowdSourceCheckinSettings(app);
        return new JSONObject()
                .put("userType", role)
                .put("events", dh.getEvents(role, week.getFirst().getTimeInMillis(), week.getSecond().getTimeInMillis()))
                .put("eventsFetching", AttendanceV2Fragment.eventsFetching)
                .put("eventsLastUpdated", AttendanceV2Fragment.eventsLastUpdated)
                .put("geolocationValidate", settings.getGeolocationValidate())
                .put("geolocationCapture", settings.getGeolocationCapture())
                .put("crowdSourceValidate", settings.getCrowdSourceValidate())
                .put("crowdSourceCapture", settings.getCrowdSourceCapture())
                .put("bluetoothEnabled", isBluetoothEnabled());
    }

    public JSONObject generateDataForStudent() throws JSONException {
        return generate("student").put("history", dh.getCheckinHistory());
    }

    public JSONObject generateDataForLecturer() throws JSONException {
        JSONObject state = generate("lecturer");
        JSONArray events = state.getJSONArray("events");
        // getJSONObject returns the object held in the array, so putting "students" on it changes
        // the state that is returned. Each event must carry an "eventRef", or getString throws
        // JSONException.
        for (int i = 0; i < events.length(); i++)
            events.getJSONObject(i).put("students", dh.getAttendees(events.getJSONObject(i).getString("eventRef")));
        return state.put("studentsFetching", AttendanceV2Fragment.studentsFetching)
                .put("studentsFetchError", AttendanceV2Fragment.studentsFetchError);
    }
}
