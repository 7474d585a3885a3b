/*
 * Each execute starts a new background thread that asks the checkinHistory service for
 * app.personId's history. When the reply's checkinHistory is a List, it replaces the stored
 * history through AttendanceV2DataHelper and broadcasts ACTION_DATA_CHANGED so a resumed
 * attendance screen refreshes. Any other reply stores nothing, and any exception is only logged.
 */
package com.pelnobex.campusm.attendanceV2.jobServices;

import android.content.Intent;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.attendanceV2.AttendanceV2Fragment;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.ServiceConnect;

import org.json.JSONObject;

import java.util.List;

/** Fetches the user's check-in history in the background, stores it and tells the attendance screen. */
public class CheckinHistoryCacher {
    private final cmApp app;

    public CheckinHistoryCacher(cmApp app) {
        this.app = app;
    }

    public void execute() {
        new Thread(() -> {
            try {
                JSONObject request = new JSONObject().put("personId", app.personId);
                Object history = new ServiceConnect(app, "checkinHistory", request).callService().get("checkinHistory");
                if (history instanceof List) {
                    new AttendanceV2DataHelper(app).saveCheckinHistory((List<?>) history);
                    // setPackage limits the broadcast to this app, which lets
                    // AttendanceV2Fragment's RECEIVER_NOT_EXPORTED receiver get it.
                    app.sendBroadcast(new Intent(AttendanceV2Fragment.ACTION_DATA_CHANGED).setPackage(app.getPackageName()));
                }
            } catch (Exception e) {
                // The "" + turns a null exception message into the text "null".
                Dbg.e("CheckinHistoryCacher", "" + e.getMessage());
            }
        }).start();
    }
}
