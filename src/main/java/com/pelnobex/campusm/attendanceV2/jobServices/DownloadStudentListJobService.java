/*
 * Runs as a scheduled job that fetches one event's students from the "students" service on its own
 * thread and saves them through AttendanceV2DataHelper. It then reports the outcome through
 * AttendanceV2Fragment's static studentsFetching and studentsFetchError fields, followed by an
 * ACTION_DATA_CHANGED broadcast limited to this app's package. Both fields are set before the
 * broadcast, so a receiver reading them on delivery sees the finished state.
 */
package com.pelnobex.campusm.attendanceV2.jobServices;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.attendanceV2.AttendanceV2Fragment;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.ServiceConnect;

import org.json.JSONObject;

import java.util.List;

/** Downloads the students of the "eventRef" extra's event, stores them and tells the attendance screen. */
public class DownloadStudentListJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        final cmApp app = (cmApp) getApplication();
        final String eventRef = params.getExtras().getString("eventRef");
        new Thread(() -> {
            try {
                JSONObject request = new JSONObject().put("personId", app.personId).put("eventRef", eventRef);
                Object students = new ServiceConnect(app, "students", request).callService().get("students");
                // A reply without a "students" list, including one with no such key, counts as the
                // same "NORESPONSE" error as a failed call.
                if (students instanceof List) {
                    new AttendanceV2DataHelper(app).saveAttendees(eventRef, (List<?>) students);
                    AttendanceV2Fragment.studentsFetchError = "";
                } else {
                    AttendanceV2Fragment.studentsFetchError = "NORESPONSE";
                }
            } catch (Exception e) {
                Dbg.e("DownloadStudentListJobService", "" + e.getMessage());
                AttendanceV2Fragment.studentsFetchError = "NORESPONSE";
            }
            AttendanceV2Fragment.studentsFetching = false;
            sendBroadcast(new Intent(AttendanceV2Fragment.ACTION_DATA_CHANGED).setPackage(getPackageName()));
            jobFinished(params, false);
        }).start();
        // Returning true keeps the job alive until jobFinished runs on the worker thread; the
        // false passed there asks for no reschedule.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a job stopped by the system is not rescheduled.
        return false;
    }
}
