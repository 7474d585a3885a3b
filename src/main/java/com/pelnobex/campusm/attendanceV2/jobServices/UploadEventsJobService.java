/*
 * Does a student check-in in two phases. On the main thread it asks the fused location provider
 * for high-accuracy fixes and arms a timeout. Whichever comes first (a fix, the timeout, or a
 * refused location permission) hands a worker thread the URL and the fix or null. The worker looks
 * up the event named by the URL's eventRef, builds a CheckinRequestDataModel, posts it when a
 * network is up, stores the resulting status and broadcasts ACTION_DATA_CHANGED. Each start
 * command gets its own FixCallback, so overlapping check-ins share no state.
 */
package com.pelnobex.campusm.attendanceV2.jobServices;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.attendanceV2.AttendanceV2Fragment;
import com.pelnobex.campusm.attendanceV2.AttendanceV2WebViewClient;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.serviceRequests.CheckinRequest;
import com.pelnobex.campusm.attendanceV2.serviceRequests.CheckinRequestDataModel;
import com.pelnobex.campusm.attendanceV2.util.AttendanceURLHelper;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.HashMap;

/**
 * Started with the student check-in URL ("url" extra): takes one location fix (or gives up after
 * FIX_TIMEOUT_MS), sends the check-in with it, stores the returned status and tells the screen.
 */
public class UploadEventsJobService extends Service {
    /**
     * Fifteen seconds; once this passes, the check-in goes out without coordinates.
     */
    static final long FIX_TIMEOUT_MS = 15000;
    private static final String logTag = UploadEventsJobService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or "url" extra ends this start at once, and START_NOT_STICKY means the
        // system will not restart the service for it after a kill.
        String url = intent == null ? null : intent.getStringExtra("url");
        if (url == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        FixCallback callback = new FixCallback(url, startId);
        try {
            // Fixes are asked for every 1000 ms, but only the first one is used, because finish
            // removes the request.
            LocationRequest request = new LocationRequest();
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            request.setInterval(1000);
            callback.client.requestLocationUpdates(request, callback, Looper.getMainLooper());
            // The timeout is posted to a main-looper handler and the location callback also runs
            // on the main looper, so the two never race on done.
            callback.handler.postDelayed(callback, FIX_TIMEOUT_MS);
        } catch (SecurityException e) {
            // Without location permission requestLocationUpdates throws SecurityException, and the
            // check-in is sent at once with no fix.
            callback.finish(null);
        }
        return START_NOT_STICKY;
    }

    /**
     * Serves as both the location listener and the timeout Runnable, so one object can cancel both
     * paths once either fires.
     */
    class FixCallback extends LocationCallback implements Runnable {
        final FusedLocationProviderClient client = new FusedLocationProviderClient(UploadEventsJobService.this);
        final Handler handler = new Handler(Looper.getMainLooper());
        final String url;
        final int startId;
        boolean done;

        FixCallback(String url, int startId) {
            this.url = url;
            this.startId = startId;
        }

        @Override
        public void onLocationResult(LocationResult result) {
            finish(result.getLastLocation());
        }

        @Override
        public void run() {
            finish(null);
        }

        /**
         * Only the first call acts. It cancels further updates and the pending timeout, then moves
         * the network and database work off the main thread. stopSelf(startId) stops the service
         * only if no later start has arrived, so a newer check-in keeps it running.
         */
        void finish(Location fix) {
            if (done) return;
            done = true;
            client.removeLocationUpdates(this);
            handler.removeCallbacks(this);
            new Thread(() -> {
                upload(url, fix);
                stopSelf(startId);
            }, "uploadCheckin").start();
        }
    }

    /**
     * Any exception, including the IllegalStateException CheckinRequest may throw, is logged and
     * ends the upload with no status stored and no broadcast.
     */
    void upload(String url, Location fix) {
        try {
            cmApp app = (cmApp) getApplication();
            AttendanceV2DataHelper dataHelper = new AttendanceV2DataHelper(this);
            CalendarItem item = dataHelper.getAttendanceV2EventForStudentByEventRef(AttendanceURLHelper.getEventRefFromUrl(url));
            boolean online = NetworkHelper.isNetworkConnected(this);
            // One timeStamp string feeds both the sent field and the HMAC data, so the signature
            // covers exactly the value sent.
            String timeStamp = String.valueOf(System.currentTimeMillis());

            CheckinRequestDataModel model = new CheckinRequestDataModel();
            model.setPersonId(app.personId);
            model.setPassword(app.password);
            model.setEventRef(item.getEventRef());
            model.setEventStart(String.valueOf(item.getStart().getTime()));
            model.setEventEnd(String.valueOf(item.getEnd().getTime()));
            model.setEventDesc(item.getDesc1());
            model.setDesc1(item.getDesc1());
            model.setDesc2(item.getDesc2());
            model.setLocCode(item.getLocCode());
            model.setTeacherEmail(item.getTeacherEmail());
            model.setTeacherName(item.getTeacherName());
            model.setAttendanceExclude(Boolean.parseBoolean(item.getAttendanceExclude()));
            model.setDeviceId(app.deviceToken);
            model.setDeviceTime(DateHelper.getTimeStamp(System.currentTimeMillis()));
            model.setDevicePlatform("android");
            model.setIpAddress("127.0.0.0");
            model.setIsOffline(String.valueOf(!online));
            model.setCheckInType(AttendanceV2WebViewClient.STUDENT_CHECKIN_TYPE);
            model.setOtc(AttendanceURLHelper.getOTCFromUrl(url));
            model.setTimeStamp(timeStamp);
            // Without a fix, the three device-location keys are never set, so they are absent from
            // the request.
            if (fix != null) {
                model.setDeviceLat(String.valueOf(fix.getLatitude()));
                model.setDeviceLong(String.valueOf(fix.getLongitude()));
                model.setDevicePrecision(String.valueOf(fix.getAccuracy()));
            }
            ContentValues dataForHMAC = new ContentValues();
            dataForHMAC.put("personId", app.personId);
            dataForHMAC.put("eventRef", item.getEventRef());
            dataForHMAC.put("locCode", item.getLocCode());
            dataForHMAC.put("checkinType", AttendanceV2WebViewClient.STUDENT_CHECKIN_TYPE);
            dataForHMAC.put("timeStamp", timeStamp);
            model.setDataForHMAC(dataForHMAC);

            // Offline, the check-in is stored as "pending". Online, a CheckinReturnStatus map with
            // type "S" yields its checkinStatus; for example, {type "S", checkinStatus "late"}
            // gives "late". Any other reply yields null.
            String status = "pending";
            if (online) {
                HashMap<String, Object> answer = new CheckinRequest().getServiceConnectInstanceForCheckin(model, app).callService();
                Object ret = answer.get("CheckinReturnStatus");
                status = ret instanceof HashMap && "S".equals(((HashMap<?, ?>) ret).get("type"))
                        ? (String) ((HashMap<?, ?>) ret).get("checkinStatus") : null;
            }
            dataHelper.updateCheckinStatusForStudent(model, status);
            sendBroadcast(new Intent(AttendanceV2Fragment.ACTION_DATA_CHANGED).setPackage(getPackageName()));
        } catch (Exception e) {
            Dbg.e(logTag, "upload: " + e.getMessage());
        }
    }
}
