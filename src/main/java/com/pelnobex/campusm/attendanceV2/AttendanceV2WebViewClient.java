/*
 * Acts as the bridge between an attendance web page and the app: the page talks by navigating to
 * special URLs, which this client intercepts and turns into timetable refreshes, student or
 * lecturer check-ins, student-list downloads, analytics hits or generic app actions. State flows
 * back to the page by injecting the JSON built by AttendanceV2JSONDataGenerator into the page
 * function _mawiSetState. Student check-ins pass through a decision tree over four static GPS and
 * crowd-source flags, the fine-location permission and the device location settings. That tree
 * ends in one of three ways: a direct online send, a stored pending status, or a "waiting" status
 * followed by the upload service. Timetable refreshes are gated by a one-permit semaphore, and
 * their end is reported back through the TTStateObserver bucket callback.
 */
package com.pelnobex.campusm.attendanceV2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.jobServices.CheckinHistoryCacher;
import com.pelnobex.campusm.attendanceV2.jobServices.DownloadStudentListJobService;
import com.pelnobex.campusm.attendanceV2.jobServices.UploadEventsJobService;
import com.pelnobex.campusm.attendanceV2.serviceRequests.CheckinRequest;
import com.pelnobex.campusm.attendanceV2.serviceRequests.CheckinRequestDataModel;
import com.pelnobex.campusm.attendanceV2.util.AttendanceURLHelper;
import com.pelnobex.campusm.attendanceV2.util.AttendanceV2JSONDataGenerator;
import com.pelnobex.campusm.attendanceV2.util.CrowdSourceCheckinSettings;
import com.pelnobex.campusm.attendanceV2.util.GPSCheckinSettings;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket;
import com.pelnobex.campusm.util.timetable.main.TTMain;
import com.pelnobex.campusm.util.timetable.main.TTStateManager;
import com.pelnobex.campusm.util.timetable.main.TTStateObserver;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import kotlin.Pair;

public class AttendanceV2WebViewClient extends WebViewClient implements TTStateObserver {
    /**
     * The check-in type strings must stay "0" and "1": buildCheckinRequestModel reads them back
     * with getAsInteger and branches on the integers 0 and 1.
     */
    public final static String STUDENT_CHECKIN_TYPE = "0";
    public final static String LECTURER_CHECKIN_TYPE = "1";

    /**
     * Preference key read at student check-in when the permission is missing; if it is true, it is
     * reset to false and the permission prompt is shown, so the prompt appears once per time the
     * key is set.
     */
    public final static String PERMISSION_TO_CAPTURE_LOCATION = "_permission_to_capture_location";
    /**
     * Preference key checked when the location-settings check fails in capture-only mode; it
     * decides between showing the system resolution dialog and checking in without location.
     */
    public final static String CHECK_LOCATION_SETTING_FOR_GPSCAPTURE = "check_location_setting_for_gpscapture";
    /**
     * Lecturer check-ins whose eventRef starts with this prefix are built from URL parameters and
     * sent live, instead of being read from the local event tables.
     */
    public final static String ADHOC_EVENT_PREFIX = "AH";

    /**
     * Request code handed to startResolutionForResult, so the activity receives the
     * location-settings dialog result under this code.
     */
    public final static int ATM2_LOCATION_SERVICE_REQUEST_CODE = 5003;

    private Context appContext = null;
    private static final String logTag = AttendanceV2WebViewClient.class.getSimpleName();
    /**
     * These flags are static and each constructor overwrites them from the current settings, so
     * the most recently constructed client decides the mode for every reader, including the
     * anonymous listeners below.
     */
    public static boolean GPS_VALIDATE = false;
    public static boolean GPS_CAPTURE = false;

    public static boolean CROWDSOURCE_VALIDATE = false;
    public static boolean CROWDSOURCE_CAPTURE = false;

    /**
     * Compared only with "student"; any other value, including the empty default, takes the
     * lecturer path when the screen is refreshed.
     */
    String userType = "";
    private WebView webView;
    private cmApp app;
    AttendanceV2DataHelper dataHelper;
    Activity activity = null;

    private GPSCheckinSettings gpsSettings;
    private CrowdSourceCheckinSettings crowdSourceSettings;

    public AttendanceV2WebViewClient(WebView webView, cmApp app, Activity activity, String userType) {
        super();
        this.webView = webView;
        this.app = app;
        this.dataHelper = new AttendanceV2DataHelper(app.getApplicationContext());
        this.activity = activity;
        this.appContext = app.getApplicationContext();
        this.userType = userType;

        // Both settings objects are also used later for dialog texts, so they are kept as fields
        // and not just read for the flags.
        gpsSettings = new GPSCheckinSettings(app);
        crowdSourceSettings = new CrowdSourceCheckinSettings(app);

        GPS_VALIDATE = gpsSettings.getGeolocationValidate();
        GPS_CAPTURE = gpsSettings.getGeolocationCapture();

        CROWDSOURCE_VALIDATE = crowdSourceSettings.getCrowdSourceValidate();
        CROWDSOURCE_CAPTURE = crowdSourceSettings.getCrowdSourceCapture();
    }

    /**
     * The week range is computed once, from the time the client is created, and both the refresh
     * request and the staleness check in stopRefreshingCalendar use this same range.
     */
    Pair<Calendar, Calendar> weekRange = TTMain.INSTANCE.getRangeForWeekView(Calendar.getInstance());
    /**
     * Start of the latest refresh, in epoch millis; both the refresh callback and
     * onBucketStateChange subtract it to log how long the refresh took.
     */
    private long refreshStartTime = 0;
    /**
     * One permit means at most one refresh is in flight; tryAcquire never blocks, so a refresh
     * requested while another runs is dropped rather than queued.
     */
    private Semaphore refreshLock = new Semaphore(1);

    @Override
    public void onBucketStateChange(@NonNull Collection<CalendarBucket> col) {
        // If no refresh has started yet, refreshStartTime is still 0 and the logged total equals
        // the current epoch time rather than a duration.
        long finish = Calendar.getInstance().getTimeInMillis();
        long total = finish - refreshStartTime;
        Dbg.d(logTag, "bucket state changed in: " + total);
        // Any bucket state change ends the loading indicator phase; stopRefreshingCalendar then
        // decides from the range's staleness whether fetching really finished.
        stopRefreshingCalendar();
    }

    /**
     * Starts a timetable refresh for the fixed week range, marking the page as fetching first so
     * the loading state shows before the network work begins.
     */
    private void refreshEvents() {
        // When the permit is already taken, the whole method is a no-op, so repeated ready or
        // refresh URLs during a running refresh cause no extra requests.
        if (refreshLock.tryAcquire()) {
            startRefreshingCalendar();
            refreshStartTime = Calendar.getInstance().getTimeInMillis();
            Dbg.d(logTag, "start time: " + refreshStartTime);
            // The completion lambda returns null only because the callback type needs a return
            // value; its result is not used here.
            TTMain.INSTANCE.refreshEventsForRange(this.app, weekRange.component1(), weekRange.component2(), (timetableResponse) -> {
                // The permit is released on completion of the request itself, not on the bucket
                // callback, so the next refresh may start as soon as this one returns.
                refreshLock.release();
                long finish = Calendar.getInstance().getTimeInMillis();
                long total = finish - refreshStartTime;
                Dbg.d(logTag, "finish all took " + total);

                return null;
            });
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Both overloads funnel into one handler so that WebView versions calling either the
        // request form or the older String form behave the same.
        return this.customShouldOverrideUrlLoading(view, request.getUrl().toString());
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return this.customShouldOverrideUrlLoading(view, url);
    }

    /**
     * Matches the URL by substring in the order written, and the first match wins, so the specific
     * attendance and insight branches must stay ahead of the catch-all app-scheme branch. It
     * always returns true, so the WebView never navigates by itself; ordinary URLs are loaded
     * explicitly at the end.
     */
    public boolean customShouldOverrideUrlLoading(WebView view, String url) {
        // The page signals it is ready: a refresh is started and the current stored state is
        // pushed right away, so the page shows cached data while the refresh runs.
        if (url.contains("mawi/ready")) {
            this.refreshEvents();

            if(this.userType.equals("student")){
                updateStudentScreen();
            } else {
                updateLecturerScreen();
            }

        } else if (url.contains("campusm://attendance/student/timetable/refresh")|| url.contains("campusm://attendance/lecturer/timetable/refresh")) {
            this.refreshEvents();
        } else if (url.contains("attendance/student/checkin?eventRef")) {
            final String eventRef = AttendanceURLHelper.getEventRefFromUrl(url);
            final String otc = AttendanceURLHelper.getOTCFromUrl(url);
            String absenceReason = AttendanceURLHelper.getAbsenceReason(url);
            // Without an eventRef there is no local event to check in to, so only a generic error
            // dialog is shown and nothing is stored or sent.
            if (eventRef == null || eventRef.isEmpty()) {
                Context context = webView.getContext();

                final String title = DataHelper.getDatabaseString(context, R.string.lp_Error);
                final String message = DataHelper.getDatabaseString(context, R.string.lp_unknownError);
                final String negativeBtnText = DataHelper.getDatabaseString(context, R.string.lp_OK);

                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setNegativeButton(negativeBtnText, null)
                        .show();

                Log.e(logTag, "Event ref cannot be null");
            } else {
                // The type goes in as the string "0"; buildCheckinRequestModel turns it into the
                // integer 0 and reads the event from the student table.
                ContentValues checkinInfo = new ContentValues();

                checkinInfo.put("eventRef", eventRef);
                checkinInfo.put("otc", otc);
                checkinInfo.put("checkinType", STUDENT_CHECKIN_TYPE);
                checkinInfo.put("stud_email","");
                checkinInfo.put("absenceReason", absenceReason);

                CheckinRequestDataModel checkinRequest = this.buildCheckinRequestModel(checkinInfo);

                // An absence report skips every location check and goes straight to
                // handleCheckinRequest, which sends it if online or stores "pendingAbsence" if
                // offline.
                boolean isAbsenceReason = false;
                if(absenceReason != null && !absenceReason.isEmpty()) {
                    isAbsenceReason = true;
                }

                if(isAbsenceReason){
                    handleCheckinRequest(checkinRequest);
                } else {
                    // No validation mode is on, so location is at most captured: with a capture
                    // flag the check-in may still go ahead without location, and with no capture
                    // flag it is sent plainly.
                    if(!GPS_VALIDATE && !CROWDSOURCE_VALIDATE) {
                        // Inside this branch both validate flags are false, so the test reduces to
                        // GPS_CAPTURE or CROWDSOURCE_CAPTURE.
                        if((!GPS_VALIDATE && GPS_CAPTURE) || (!CROWDSOURCE_VALIDATE && CROWDSOURCE_CAPTURE)) {
                            if (ContextCompat.checkSelfPermission(this.app, Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) {
                                // With both capture flags on, GPS capture wins: for example
                                // GPS_CAPTURE true and CROWDSOURCE_CAPTURE true leads to the
                                // location-settings check, not the crowd-source path.
                                if(!GPS_VALIDATE && GPS_CAPTURE){
                                    this.checkLocationSettingAndHandleCheckin(url, checkinRequest);
                                } else if(!CROWDSOURCE_VALIDATE && CROWDSOURCE_CAPTURE){
                                    // Crowd-source capture marks the event "waiting", refreshes
                                    // the page so it shows that status, and leaves the actual
                                    // check-in to the upload service, which receives the URL.
                                    this.updateWaitingStatusForStudentCheckin(checkinRequest);
                                    this.updateStudentScreen();
                                    //start service
                                    AttendanceV2WebViewClient.startUploadATM2EventsService(app, url);
                                }
                            } else {
                                // Permission is missing here; the preference decides whether to
                                // prompt, and it is cleared before prompting so the next check-in
                                // without permission takes the else path instead.
                                if (SharedPreferencesHelper.getBoolean(this.app, PERMISSION_TO_CAPTURE_LOCATION)) {
                                    SharedPreferencesHelper.saveBoolean(this.app, PERMISSION_TO_CAPTURE_LOCATION, false);
                                    showGPSAlert(url, checkinRequest);
                                } else {
                                    if (ContextCompat.checkSelfPermission(this.app, Manifest.permission.ACCESS_FINE_LOCATION)
                                            == PackageManager.PERMISSION_GRANTED) {
                                        if(!GPS_VALIDATE && GPS_CAPTURE){
                                            this.checkLocationSettingAndHandleCheckin(url, checkinRequest);
                                        } else {
                                            this.updateWaitingStatusForStudentCheckin(checkinRequest);
                                            this.updateStudentScreen();
                                            //start service
                                            AttendanceV2WebViewClient.startUploadATM2EventsService(app, url);
                                        }
                                    } else {
                                        // Capture-only mode never blocks a check-in: without the
                                        // location permission the request is sent or stored
                                        // without any location.
                                        handleCheckinRequest(checkinRequest);
                                    }
                                }
                            }
                        }else{
                            // Neither capture nor validation is configured, so the check-in is
                            // handled directly with no location step.
                            handleCheckinRequest(checkinRequest);
                        }
                    } else {
                        // A validation mode is on, so fine location is required; without it
                        // showGPSAlert asks for it and its callbacks decide what happens to this
                        // check-in.
                        if (ContextCompat.checkSelfPermission(this.app, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                            // GPS validation takes precedence over crowd-source validation when
                            // both are on, and requires the device location settings to pass
                            // first.
                            if(GPS_VALIDATE){
                                this.checkLocationSettingAndHandleCheckin(url, checkinRequest);
                            } else if(CROWDSOURCE_VALIDATE){
                                this.updateWaitingStatusForStudentCheckin(checkinRequest);
                                this.updateStudentScreen();
                                //start service

                                Intent intent = new Intent();
                                // Crowd-source validation announces the granted permission with an
                                // app-defined broadcast action before the upload service is
                                // started.
                                intent.setAction("com.pelnobex.campusm.ACTION_LOCATION_PERMISSION_GRANTED");
                                appContext.sendBroadcast(intent);

                                AttendanceV2WebViewClient.startUploadATM2EventsService(app, url);
                            }
                        } else {
                            showGPSAlert(url, checkinRequest);
                        }
                    }
                }
            }
        } else if (url.contains("campusm://attendance/lecturer/checkin?eventRef")) {
            final String eventRef = AttendanceURLHelper.getEventRefFromUrl(url);
            final String otc = AttendanceURLHelper.getOTCFromUrl(url);
            final String studentEmail = AttendanceURLHelper.getStudentEmailFromUrl(url);
            String absenceReason = AttendanceURLHelper.getAbsenceReason(url);
            final String eventName = AttendanceURLHelper.getAdhocEventNameFromUrl(url);
            final String personId = AttendanceURLHelper.getPersonIdFromUrl(url);
            // A null eventRef also enters this branch, where the inner test then drops it.
            if (eventRef == null || eventRef.startsWith(ADHOC_EVENT_PREFIX)) {
                // Ad-hoc check-ins are only ever sent live: a missing eventRef or event name, or
                // no network, ends the request with nothing sent or stored.
                if (eventRef == null || eventName == null || eventName.equals("") || !NetworkHelper.isNetworkConnected(appContext)) {
                    // quit
                } else {
                    // Ad-hoc events are not stored locally, so the request is built from the url
                            Runnable run = new Runnable() {
                    // Runs on its own thread so the service call stays off the WebView's thread.
                    public void run() {
                        CheckinRequestDataModel checkinRequest = new CheckinRequestDataModel();

                        checkinRequest.setPersonId(app.personId);
                        checkinRequest.setPassword(app.password);
                        checkinRequest.setEventRef(eventRef);
                        checkinRequest.setStudentPersonId(personId);
                        checkinRequest.setEventDesc(eventName);
                        checkinRequest.setDesc1(AttendanceURLHelper.getEventDesc1(url));

                        checkinRequest.setEventStart(AttendanceURLHelper.getEventStartDateFromUrl(url));
                        checkinRequest.setEventEnd(AttendanceURLHelper.getEventEndDateFromUrl(url));

                        checkinRequest.setLocCode(AttendanceURLHelper.getEventLocCodeFromUrl(url));
                        // The location code from the URL fills both the location code and the
                        // location reference of the request.
                        checkinRequest.setLocationRef(AttendanceURLHelper.getEventLocCodeFromUrl(url));

                        checkinRequest.setUserEmail(studentEmail);
                        checkinRequest.setCheckInType(LECTURER_CHECKIN_TYPE);
                        checkinRequest.setIsOffline("false");

                        // The absence reason is set only when non-empty, so an empty parameter
                        // produces an ordinary check-in.
                        if (absenceReason != null && !absenceReason.equals("")) {
                            checkinRequest.setAbsenceReason(absenceReason);
                        }

                        // One timestamp string is shared by the request and the HMAC data, so both
                        // carry the identical value; taking the clock twice could make them differ
                        // by a millisecond.
                        String timeStamp = String.valueOf(System.currentTimeMillis());

                        ContentValues hmacData = new ContentValues();
                        hmacData.put("personId", app.personId);
                        hmacData.put("eventRef", eventRef);
                        hmacData.put("locCode", AttendanceURLHelper.getEventLocCodeFromUrl(url));
                        hmacData.put("checkinType", LECTURER_CHECKIN_TYPE);
                        hmacData.put("timeStamp", timeStamp);

                        checkinRequest.setDataForHMAC(hmacData);
                        checkinRequest.setTimeStamp(timeStamp);

                        checkinRequest.setDeviceId(app.deviceToken);
                        checkinRequest.setDeviceTime(DateHelper.getTimeStamp(System.currentTimeMillis()));

                        HashMap<String, Object> checkinServiceResponse = new CheckinRequest().
                                getServiceConnectInstanceForCheckin(checkinRequest, app).callService();
                        if (checkinServiceResponse.containsKey("CheckinReturnStatus")) {
                            @SuppressWarnings("unchecked") HashMap<String, String> checkinReturnStatus =
                                    (HashMap<String, String>) checkinServiceResponse.get("CheckinReturnStatus");
                            if (checkinReturnStatus.containsKey("type")) {
                                String status = checkinReturnStatus.get("type");
                                status.equals("S");
                            }
                        }
                    }
                };

                Thread lecThread = new Thread(run);
                lecThread.start();


                }
            } else {
                // A stored lecturer event: the request is built from the local event and attendee
                // rows for this student email, then sent or stored as pending like a student
                // check-in.
                ContentValues checkinInfo = new ContentValues();

                checkinInfo.put("eventRef", eventRef);
                checkinInfo.put("otc", otc);
                checkinInfo.put("checkinType", LECTURER_CHECKIN_TYPE);
                checkinInfo.put("stud_email", studentEmail);
                checkinInfo.put("absenceReason", absenceReason);
                CheckinRequestDataModel checkinRequest = this.buildCheckinRequestModel(checkinInfo);

                this.handleCheckinRequest(checkinRequest);
            }
        } else if (url.startsWith("campusm://attendance/lecturer/fetch-students?eventRef=")) {
            String eventRefFromUrl = AttendanceURLHelper.getEventRefFromUrl(url);
            if ((eventRefFromUrl == null) || eventRefFromUrl.equals("")) {
                // quit
            } else {
                // Online: any earlier error is cleared and the fetching flag is set, then the page
                // is refreshed so it shows the loading state before the job is scheduled.
                if(NetworkHelper.isNetworkConnected(this.app.getApplicationContext())) {
                    AttendanceV2Fragment.studentsFetchError = "";
                    AttendanceV2Fragment.studentsFetching = true;
                    updateLecturerScreen();
                    try {
                        // The job service receives the eventRef only through these persistable
                        // extras.
                        PersistableBundle persistableBundle = new PersistableBundle();
                        persistableBundle.putString("eventRef", eventRefFromUrl);

                        ComponentName componentName = new ComponentName(this.app, DownloadStudentListJobService.class);
                        // The job id is fixed, and JobScheduler replaces a pending job that has
                        // the same id, so a new fetch supersedes one not yet run.
                        JobInfo jobInfo = new JobInfo.Builder(101, componentName)
                                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                .setExtras(persistableBundle)
                                .build();

                        JobScheduler jobScheduler = (JobScheduler) this.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                        // The schedule result is only logged; the fetching flag set above is not
                        // changed here in either case.
                        int resultCode = jobScheduler.schedule(jobInfo);
                        if (resultCode == JobScheduler.RESULT_SUCCESS) {
                            Dbg.e("StartupHelper : showStudentsListForEvent : ", "DownloadStudentListJobService" + " job scheduled...");
                        } else {
                            Dbg.e("StartupHelper : showStudentsListForEvent : ", "DownloadStudentListJobService" + " job not scheduled...");
                        }
                    } catch (Exception e) {
                        Dbg.i("AttendanceWebViewClient : showStudentsListForEvent : ", "" + e.getMessage());
                    }
                }else{
                    // Offline: "NORESPONSE" is set only for the length of one state push and then
                    // cleared, so later pushes do not repeat the error.
                    AttendanceV2Fragment.studentsFetchError = "NORESPONSE";
                    updateLecturerScreen();
                    AttendanceV2Fragment.studentsFetchError = "";
                }
            }
        } else if (url.contains("campusm://insight/log?des=Attendance_History")) {
            // Insight URLs record a page-view hit for the history, check-in or help page, and are
            // matched before the generic app-scheme branch would take them.
            this.app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, ATMV2Insights.HIT_DESCRIPTION_ATMV2_HISTORY_PAGE);
        } else if (url.contains("campusm://insight/log?des=Attendance_Check-In")) {
            this.app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, ATMV2Insights.HIT_DESCRIPTION_ATMV2_CHECKIN_PAGE);
        } else if (url.contains("campusm://insight/log?des=Attendance_Help")) {
            this.app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, ATMV2Insights.HIT_DESCRIPTION_ATMV2_HELP_PAGE);
        } else if (url.contains("campusm://")) {
            // Other app-scheme URLs are parsed first in the current action format and then in the
            // legacy one; if neither recognises the URL it is silently ignored.
            ActionBroker ab = new ActionBroker(activity);
            ActionBroker.ActionInstance action = ab.parseUrlAction(url, true);
            if (action == null) // check the legacy way too
                action = ab.parseUrlActionLegacy(url);
            if (action != null) {
                try {
                    ((FragmentHolder)activity).performAction(action);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Any other URL is loaded into this same WebView; returning true afterwards stops the
            // WebView from loading it a second time.
            webView.loadUrl(url);
        }

        return true;
    }

    /**
     * Builds a high-accuracy request with zero intervals; here it serves only to describe the
     * needed settings to checkLocationSettings, not to receive updates. An exception leaves the
     * result null.
     */
    public synchronized LocationRequest getLocationRequest() {
        LocationRequest locationRequest = null;
        try {
            locationRequest = new LocationRequest();
            locationRequest.setInterval(0);
            locationRequest.setFastestInterval(0);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }catch (Exception e){
            Dbg.e("AttendanceWebViewClient : getLocationRequest : ", "" + e.getMessage());
        }
        return locationRequest;
    }

    /**
     * Asks Play services whether the device location settings can serve a high-accuracy request.
     * On success the check-in is marked waiting and the upload service starts, after a Bluetooth
     * check when crowd-source validation is on. A resolvable failure either checks in without
     * location or shows the system settings dialog. The listeners are bound to the activity, so
     * Play services drops them if the activity stops first.
     */
    public synchronized void checkLocationSettingAndHandleCheckin(final String url, final CheckinRequestDataModel checkinRequest){
        SettingsClient settingsClient = null;
        try {
            LocationRequest locationRequest = this.getLocationRequest();
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().
                    addLocationRequest(locationRequest);
            settingsClient = LocationServices.getSettingsClient(this.app.getApplicationContext());
            Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

            // The raw listener type makes the result arrive as Object; it is not inspected, as
            // only success matters.
            task.addOnSuccessListener(activity, new OnSuccessListener() {
                @Override
                public void onSuccess(Object o) {
                    // Crowd-source validation also needs Bluetooth; when it is off, the dialog is
                    // shown and the check-in is not marked waiting or uploaded here, with this
                    // listener passed to both button handlers.
                    if(CROWDSOURCE_VALIDATE){
                        boolean isBluetoothEnabled = AttendanceV2JSONDataGenerator.isBluetoothEnabled();
                        if(!isBluetoothEnabled){
                            ContentValues bluetoothDialogContentValues = crowdSourceSettings.getBluetoothNotificationSettings();
                            final AlertDialog alertDialog = new AlertDialog.Builder(activity)
                                    .setTitle(bluetoothDialogContentValues.getAsString("bluetoothMessageTitle"))
                                    .setMessage(bluetoothDialogContentValues.getAsString("bluetoothMessage"))
                                    .setPositiveButton(bluetoothDialogContentValues.getAsString("bluetoothMessageSettingsLabel"),
                                            new BluetoothSettingsClickListener(this))
                                    .setNegativeButton(bluetoothDialogContentValues.getAsString("bluetoothMessageCancelLabel"),
                                            new BluetoothCancelClickListener(this))
                                    .show();
                        }else{
                            updateWaitingStatusForStudentCheckin(checkinRequest);
                            updateStudentScreen();
                            //start service
                            startUploadATM2EventsService(app,url);
                        }
                    }else{
                        updateWaitingStatusForStudentCheckin(checkinRequest);
                        updateStudentScreen();
                        //start service
                        startUploadATM2EventsService(app,url);
                    }
                }
            });

            task.addOnFailureListener(activity, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Only resolvable failures are handled; any other failure ends with nothing
                    // marked, sent or stored for this check-in.
                    if (e instanceof ResolvableApiException) {
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            // Capture-only mode with the preference unset skips the system dialog
                            // and checks in without location; there the inner test reduces to
                            // either capture flag being on.
                            if ((!GPS_VALIDATE && !CROWDSOURCE_VALIDATE) && (!SharedPreferencesHelper.getBoolean(app, CHECK_LOCATION_SETTING_FOR_GPSCAPTURE))) {
                                if ((!GPS_VALIDATE && GPS_CAPTURE) || (!CROWDSOURCE_VALIDATE && CROWDSOURCE_CAPTURE)) {
                                    handleCheckinRequest(checkinRequest);
                                }
                            } else {
                                // Otherwise the system dialog is shown; in capture-only mode the
                                // preference is reset first, so for example GPS_CAPTURE true with
                                // the flag true shows the dialog once, and the next failure checks
                                // in directly.
                                if (((!GPS_VALIDATE && GPS_CAPTURE) || (!CROWDSOURCE_VALIDATE && CROWDSOURCE_CAPTURE)) && (SharedPreferencesHelper.getBoolean(app, CHECK_LOCATION_SETTING_FOR_GPSCAPTURE))) {
                                    SharedPreferencesHelper.saveBoolean(app, CHECK_LOCATION_SETTING_FOR_GPSCAPTURE, false);
                                }
                                ResolvableApiException resolvable = (ResolvableApiException) e;
                                // The outcome of the dialog goes to the activity under
                                // ATM2_LOCATION_SERVICE_REQUEST_CODE, not back to this method.
                                resolvable.startResolutionForResult(activity, ATM2_LOCATION_SERVICE_REQUEST_CODE);
                            }
                        } catch (IntentSender.SendIntentException sendEx) {
                            // Ignore the error.
                        }
                    }
                }
            });
        }catch (Exception e){
            Dbg.e("AttendanceWebViewClient : checkLocationSettingAndHandleCheckin :", "" + e.getMessage());
        }
    }

    /**
     * Both page callbacks only defer to WebViewClient and add no behaviour.
     */
    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap){
        super.onPageStarted(webView,url,bitmap);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished( webView, url);
    }

    /**
     * Requests the fine-location permission through the hosting FragmentHolder and supplies two
     * callbacks: one for the permission result and a click listener that
     * requestLocationPermissionsForATM2 receives alongside it. Together they decide whether the
     * check-in waits for upload, goes through the settings check, is sent without location or is
     * reset to "none".
     */
    public void showGPSAlert(String url, CheckinRequestDataModel checkinRequest){
        try {
            OnPermissionRequestListener onPermissionRequestListener = new OnPermissionRequestListener() {
                @Override
                public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                    // Only the first requested permission is examined, which matches the
                    // single-permission array passed below; an interrupted request gives none.
                    if (permissions.length > 0 && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if ((grantResults != null) && grantResults.length > 0) {
                            // The grant is re-read from the system rather than taken from
                            // grantResults, so the actual current state decides.
                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) {
                                // Granted with GPS fully off: a crowd-source mode goes straight to
                                // waiting and upload, and with no mode on nothing further happens;
                                // any GPS flag leads to the settings check.
                                if(!GPS_VALIDATE && !GPS_CAPTURE){
                                    if(CROWDSOURCE_VALIDATE || CROWDSOURCE_CAPTURE){
                                        updateWaitingStatusForStudentCheckin(checkinRequest);
                                        updateStudentScreen();
                                        //start service
                                        startUploadATM2EventsService(app,url);
                                    }
                                } else {
                                    checkLocationSettingAndHandleCheckin(url,checkinRequest);
                                }
                            } else {
                                // Denied with no location mode at all, the check-in is handled
                                // plainly; otherwise a dialog explains the need for location.
                                if(!GPS_VALIDATE && !CROWDSOURCE_VALIDATE && !GPS_CAPTURE && !CROWDSOURCE_CAPTURE) {
                                    handleCheckinRequest(checkinRequest);
                                } else {
                                    ContentValues geoDialogContentValues = gpsSettings.getGeoNotificationSettings();
                                    final AlertDialog alertDialog = new AlertDialog.Builder(activity)
                                            .setTitle(geoDialogContentValues.getAsString("geoMessageTitle"))
                                            .setMessage(geoDialogContentValues.getAsString("geoMessage"))
                                            .setPositiveButton(geoDialogContentValues.getAsString("geoMessageSettingsLabel"),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            FragmentHolder fragmentHolder = (FragmentHolder) activity;
                                                            // The settings button opens the app settings screen;
                                                            // the check-in itself is left as it was.
                                                            fragmentHolder.launchAppSettingsIntent();
                                                        }
                                                    })
                                            .setNegativeButton(geoDialogContentValues.getAsString("geoMessageCancelLabel"),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            // Cancelling resets the event to "none" and
                                                            // refreshes the page, so it no longer shows a
                                                            // check-in in progress.
                                                            dataHelper.updateCheckinStatusForStudent(checkinRequest, "none");
                                                            updateStudentScreen();
                                                        }
                                                    })
                                            .show();
                                }
                            }
                        }
                    }
                }
            };
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Without a validation mode the check-in goes ahead without location whichever
                    // capture flag is set; with validation the event is reset to "none".
                    if(!GPS_VALIDATE && !CROWDSOURCE_VALIDATE){
                        if ((!GPS_VALIDATE && GPS_CAPTURE) || (!CROWDSOURCE_VALIDATE && CROWDSOURCE_CAPTURE)) {
                            handleCheckinRequest(checkinRequest);
                        }else{
                            handleCheckinRequest(checkinRequest);
                        }
                    }else{
                        dataHelper.updateCheckinStatusForStudent(checkinRequest, "none");
                        updateStudentScreen();
                    }
                }
            };
            // The activity must be a FragmentHolder; a failed cast is caught by the outer handler
            // and only logged, so no prompt appears and the check-in is not handled.
            FragmentHolder fragmentHolder = (FragmentHolder) activity;
            fragmentHolder.requestLocationPermissionsForATM2(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    onPermissionRequestListener
                    ,onClickListener
            );
        }catch (Exception e){
            Dbg.i("AttendanceWebViewClient : showGPSAlert : ", "" + e.getMessage());
        }
    }

    /**
     * Builds a check-in request from the locally stored event (and, for lecturers, the stored
     * attendee). Any exception, such as an unknown eventRef giving a null item, is logged and the
     * result is null, so no partly filled request is sent or stored.
     */
    private CheckinRequestDataModel buildCheckinRequestModel(ContentValues checkinInfo) {
        CheckinRequestDataModel checkinRequest = null;

        try {
            String eventRef = checkinInfo.getAsString("eventRef");
            String studentEmail = checkinInfo.getAsString("stud_email");
            // ContentValues.getAsInteger parses the stored strings, so "0" becomes 0 and "1"
            // becomes 1.
            int checkinType = checkinInfo.getAsInteger("checkinType");
            String otc = checkinInfo.getAsString("otc");
            String absenceReason = checkinInfo.getAsString("absenceReason");

            CalendarItem calendarItem;
            AttendanceV2Student student = null;

            // Type 0 reads the student's own event; any other type reads the lecturer's event plus
            // the attendee matched by eventRef and email.
            if (checkinType == 0)
                calendarItem = dataHelper.getAttendanceV2EventForStudentByEventRef(eventRef);
            else {
                calendarItem = dataHelper.getAttendanceV2EventForLecturerByEventRef(eventRef);
                student = dataHelper.getAttendeeDetailsByEventRefAndEmail(eventRef, studentEmail);
            }

            long currentTimestamp = System.currentTimeMillis();

            checkinRequest = new CheckinRequestDataModel();
            checkinRequest.setPersonId(this.app.personId);
            // The student's person id is added only when the attendee row has a non-empty one.
            if (checkinType == 1){//for lecturer
                if(student.getPersonId() != null && !student.getPersonId().equals(""))
                    checkinRequest.setStudentPersonId(student.getPersonId());
            }
            checkinRequest.setPassword(this.app.password);
            checkinRequest.setEventRef(calendarItem.getEventRef());
            // Start and end are sent as epoch-millisecond strings taken from the stored event's
            // dates.
            checkinRequest.setEventStart(String.valueOf(calendarItem.getStart().getTime()));
            checkinRequest.setEventDesc(calendarItem.getDesc1());
            checkinRequest.setEventEnd(String.valueOf(calendarItem.getEnd().getTime()));
            checkinRequest.setDeviceId(this.app.deviceToken);
            checkinRequest.setDeviceTime(DateHelper.getTimeStamp(currentTimestamp));
            // No position is put into the request here; latitude, longitude and precision start
            // out null.
            checkinRequest.setDeviceLat(null);
            checkinRequest.setDeviceLong(null);

            checkinRequest.setDevicePrecision(null);

            checkinRequest.setDevicePlatform("android"); // For android only

            checkinRequest.setLocCode(calendarItem.getLocCode());

            checkinRequest.setIpAddress("127.0.0.0"); // Preload dummy
            boolean bNetOnline = NetworkHelper.isNetworkConnected(this.app.getApplicationContext());
            Dbg.i("isConnected:  ", "isConnected value->"+bNetOnline);

            // The offline flag records connectivity at build time as the string "true" or "false";
            // handleCheckinRequest checks connectivity again before sending.
            if(bNetOnline)
                checkinRequest.setIsOffline("false");
            else
                checkinRequest.setIsOffline("true");
            checkinRequest.setCheckInType(String.valueOf(checkinType));

            // The one-time code is used only for student check-ins and the student email only for
            // lecturer ones.
            if ((checkinType == 0) && (otc != null) && (!otc.equals(""))) {
                checkinRequest.setOtc(otc);
            }

            if ((checkinType == 1) && (studentEmail != null) && (!studentEmail.equals(""))) {
                checkinRequest.setUserEmail(studentEmail);
            }

            // This timestamp is taken separately from currentTimestamp used for the device time,
            // but it is the one shared with the HMAC data.
            String timeStamp = String.valueOf(System.currentTimeMillis());
            checkinRequest.setTimeStamp(timeStamp);
            ContentValues dataForHMAC = new ContentValues();
            dataForHMAC.put("personId", this.app.personId);
            dataForHMAC.put("eventRef", calendarItem.getEventRef());
            dataForHMAC.put("locCode", calendarItem.getLocCode());
            dataForHMAC.put("checkinType", checkinType);
            dataForHMAC.put("timeStamp", timeStamp);
            checkinRequest.setDataForHMAC(dataForHMAC);

            checkinRequest.setTeacherEmail(calendarItem.getTeacherEmail());
            checkinRequest.setTeacherName(calendarItem.getTeacherName());
            // A null value gives false and an empty one leaves the field unset; otherwise
            // Boolean.valueOf gives true only for "true" in any case, so "TRUE" is true and "yes"
            // is false.
            if(calendarItem.getAttendanceExclude() != null) {
                if (!calendarItem.getAttendanceExclude().equals(""))
                    checkinRequest.setAttendanceExclude(Boolean.valueOf(calendarItem.getAttendanceExclude()));
            }else{
                checkinRequest.setAttendanceExclude(false);
            }

            checkinRequest.setDesc1(calendarItem.getDesc1());
            checkinRequest.setDesc2(calendarItem.getDesc2());

            // An absence report blanks the one-time code, so it carries no code even when the URL
            // had one.
            if(absenceReason != null && !absenceReason.isEmpty()) {
                checkinRequest.setOtc("");
                checkinRequest.setAbsenceReason(absenceReason);
            }

        } catch (Exception e) {
            Dbg.i("CheckinRequestDataModel : getCheckinRequestDataModel : ", "" + e.getMessage());
            checkinRequest = null;
        }

        return checkinRequest;
    }

    /**
     * Online, the request is sent on a new named thread and the response updates the stored
     * status. Offline, the status is stored as "pending", or "pendingAbsence" when an absence
     * reason is set, in the table matching the check-in type. buildCheckinRequestModel sets the
     * reason only when it is non-empty, so for example a student offline with reason "ill" is
     * stored as "pendingAbsence". Exceptions are caught and logged.
     */
    private void handleCheckinRequest(final CheckinRequestDataModel checkinRequest) {
        try {
            boolean bIsNetOnline = NetworkHelper.isNetworkConnected(this.app.getApplicationContext());
            if (bIsNetOnline) {
                Runnable run = new Runnable() {
                    public void run() {
                        executeCheckinRequest(AttendanceV2WebViewClient.this, checkinRequest);
                    }
                };

                Thread lecThread = new Thread(null, run, "checkInRequestForLecturer");
                lecThread.start();
            } else {
                if (checkinRequest.getCheckInType().equals(LECTURER_CHECKIN_TYPE)) {
                    if(checkinRequest.getAbsenceReason() != null) {
                        dataHelper.updateCheckinStatusForLecturerCheckin(checkinRequest, "pendingAbsence");
                    } else {
                        dataHelper.updateCheckinStatusForLecturerCheckin(checkinRequest, "pending");
                    }
                } else if (checkinRequest.getCheckInType().equals(STUDENT_CHECKIN_TYPE)) {
                    if(checkinRequest.getAbsenceReason() != null) {
                        dataHelper.updateCheckinStatusForStudent(checkinRequest, "pendingAbsence");
                    } else {
                        dataHelper.updateCheckinStatusForStudent(checkinRequest, "pending");
                    }
                }
            }
        } catch (Exception e) {
            Dbg.i("AttendanceWebViewClient : handleLecturerCheckinRequest : ", "" + e.getMessage());
        }
    }

    /**
     * Builds the lecturer JSON state and passes it, as a JavaScript object literal, to the page's
     * _mawiSetState. evaluateJavascript needs the WebView's UI thread, which is why the refresh
     * helpers post to the WebView.
     */
    public void updateLecturerScreen() {
        final String methodTag = Dbg.getMethodTag(logTag, "updateLecturerScreen");
        try {
            String stringData = new AttendanceV2JSONDataGenerator(app).generateDataForLecturer().toString();
            final String url = "javascript:_mawiSetState(" + stringData + ")";
            Dbg.d(methodTag, "updating state: " + stringData);
            webView.evaluateJavascript(url, null);
        } catch (Exception e) {
            Dbg.i("AttendanceWebViewClient : generateDataForLecturerScreen : ", "" + e.getMessage());
        }
    }

    public void updateStudentScreen() {
        final String methodTag = Dbg.getMethodTag(logTag, "updateStudentScreen");
        try {
            // Same injection as updateLecturerScreen, but with the student state; failures in
            // building or evaluating are logged and the page keeps its old state.
            String stringData = new AttendanceV2JSONDataGenerator(app).generateDataForStudent().toString();
            final String url = "javascript:_mawiSetState(" + stringData + ")";
            Dbg.d(methodTag, "setting state: " + stringData);
            webView.evaluateJavascript(url, null);
        } catch (Exception e) {
            Dbg.i("AttendanceWebViewClient : doAttendanceScreenUpdate", e.getMessage());
        }
    }

    /**
     * Shows the generic check-in error dialog using the outer activity and localized strings; it
     * is posted with runOnUiThread because processCheckinResponse runs on a worker thread.
     */
    class CheckinErrorDialogAction implements Runnable {

        @Override
        public void run() {
            String checkinErrorTitle = DataHelper.getDatabaseString(appContext, R.string.lp_Error);
            String checkinErrorMessage = DataHelper.getDatabaseString(appContext, R.string.lp_eventCheckInError);
            String checkinErrorOkButtonText = DataHelper.getDatabaseString(appContext, R.string.lp_OK);

            AlertDialog.Builder checkinErrorDialogBuilder = new AlertDialog.Builder(activity);
            checkinErrorDialogBuilder.setTitle(checkinErrorTitle);
            checkinErrorDialogBuilder.setMessage(checkinErrorMessage);
            checkinErrorDialogBuilder.setNegativeButton(checkinErrorOkButtonText, null);

            AlertDialog checkinErrorDialog = checkinErrorDialogBuilder.create();
            checkinErrorDialog.show();
        }
    }

    /**
     * Sets the shared fetching flag and pushes the state, all inside a post to the WebView so it
     * runs on the WebView's thread whichever thread calls.
     */
    public void startRefreshingCalendar() {
        this.webView.post(new Runnable() {
            @Override
            public void run() {
                AttendanceV2Fragment.eventsFetching = true;

                if(userType.equals("student")){
                    updateStudentScreen();
                }else{
                    updateLecturerScreen();
                }
            }
        });
    }

    public void stopRefreshingCalendar() {
        this.webView.post(new Runnable() {
            @Override
            public void run() {
                // Fetching stays true while the week range is still stale, so a bucket change that
                // leaves the range stale keeps the loading state, and the last-updated time is set
                // only once it is fresh.
                AttendanceV2Fragment.eventsFetching = TTStateManager.INSTANCE.checkRangeIsStale(weekRange.getFirst(), weekRange.getSecond());
                if (!AttendanceV2Fragment.eventsFetching) {
                    AttendanceV2Fragment.eventsLastUpdated = System.currentTimeMillis();
                }

                if (userType.equals("student")){
                    updateStudentScreen();
                    // Students also refresh the cached check-in history, but only after the range
                    // has fully loaded.
                    if (!AttendanceV2Fragment.eventsFetching) {
                        (new CheckinHistoryCacher(app)).execute();
                    }
                } else {
                    updateLecturerScreen();
                }
            }
        });
    }

    /**
     * Marks the event "waiting", meaning the check-in has been handed to the upload service; a
     * storage failure is logged and the upload still starts.
     */
    public synchronized void updateWaitingStatusForStudentCheckin(final CheckinRequestDataModel checkinRequest){
        try{
            dataHelper.updateCheckinStatusForStudent(checkinRequest, "waiting");
        }catch (Exception e){
            Dbg.e("AttendanceWebViewClient : updateWaitingStatusForStudentCheckin : ", "" + e.getMessage());
        }
    }

    /**
     * Static so it can be called without a client; the check-in URL reaches the service as the
     * "url" extra, and any exception from startService is logged while the event stays "waiting".
     */
    public static void startUploadATM2EventsService(cmApp app, String url) {
        try {
            Intent uploadATM2EventsServiceIntent = new Intent(app, UploadEventsJobService.class);
            Bundle uploadATM2EventsServiceIntentBundle = new Bundle();
            uploadATM2EventsServiceIntentBundle.putString("url", url);
            uploadATM2EventsServiceIntent.putExtras(uploadATM2EventsServiceIntentBundle);
            app.startService(uploadATM2EventsServiceIntent);
        }catch (Exception e){
            Dbg.i("AttendanceWebViewClient : startUploadATM2EventsService : ", "" + e.getMessage());
        }
    }

    /**
     * Runs on the worker thread created by handleCheckinRequest; a failed call or processing error
     * is logged and the stored status is left unchanged.
     */
    static void executeCheckinRequest(AttendanceV2WebViewClient self, CheckinRequestDataModel checkinRequest) {
        try {
            HashMap<String, Object> checkinServiceResponse = new CheckinRequest().
                    getServiceConnectInstanceForCheckin(checkinRequest, self.app).callService();
            self.processCheckinResponse(checkinServiceResponse, checkinRequest);
        } catch (Exception e) {
            Dbg.i(
                    "AttendanceWebViewClient : compileAndExecuteCheckinRequest : ",
                    "" + e.getMessage());
        }
    }

    /**
     * With a return status present, the stored status changes only for type "S" that also has
     * checkinStatus, and then takes the server's value. For example, type "S" with checkinStatus
     * "x" stores "x". Other types leave it unchanged. With no return status at all, an error
     * dialog is shown and the stored status is set to null. Type 0 writes the student table; any
     * other type writes the lecturer table.
     */
    private void processCheckinResponse(HashMap<String, Object> checkinServiceResponse, final CheckinRequestDataModel checkinRequest) {
        try {
            int checkinType = Integer.parseInt(checkinRequest.getCheckInType());

            if (checkinServiceResponse.containsKey("CheckinReturnStatus")) {
                HashMap<String, String> checkinReturnStatus =
                        (HashMap<String, String>) checkinServiceResponse.get("CheckinReturnStatus");
                if (checkinReturnStatus.containsKey("type")) {
                    String status = checkinReturnStatus.get("type");
                    if (status.equals("S")) {
                        if (checkinReturnStatus.containsKey("checkinStatus")) {
                            String checkinStatus = checkinReturnStatus.get("checkinStatus");
                            if (checkinType == 0)
                                dataHelper.updateCheckinStatusForStudent(checkinRequest, checkinStatus);
                            else
                                dataHelper.updateCheckinStatusForLecturerCheckin(checkinRequest, checkinStatus);
                        }
                    }
                }
            } else {
                try{
                    // The dialog must be shown from the UI thread, so it is posted to the
                    // activity; a failure to post is logged and the status update below still
                    // runs.
                    activity.runOnUiThread(new CheckinErrorDialogAction());
                }catch (Exception e){
                    Dbg.e("AttendanceWebViewClient : showCheckinErrorDialog : ", "" + e.getMessage());
                }

                if (checkinType == 0)
                    dataHelper.updateCheckinStatusForStudent(checkinRequest, null);
                else
                    dataHelper.updateCheckinStatusForLecturerCheckin(checkinRequest, null);
            }
        } catch (Exception e) {
            Dbg.i(
                    "AttendanceWebViewClient : compileAndExecuteCheckinRequest : ",
                    "" + e.getMessage());
        }
    }

    /**
     * The calendar-type callbacks of TTStateObserver do nothing here; only bucket state changes
     * drive this screen.
     */
    @Override
    public void onCalTypesUpdated() {

    }

    @Override
    public void onSelectedCalTypesUpdated() {

    }
}
