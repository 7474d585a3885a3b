/*
 * Tests check-in through the attendance page's WebViewClient. It covers student code and absence
 * check-ins, offline pending states, a mismatched signature, GPS capture through
 * UploadEventsJobService, location-settings, permission and Bluetooth prompts, and lecturer
 * check-ins. Each test opens the page, waits until the week's events are stored in
 * AttendanceV2DataHelper, then sets the static location flags. It then feeds check-in URLs and
 * reads back the stored checkinStatus, the requests the server received and the dialogs shown.
 */
package com.pelnobex.campusm.attendanceV2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebView;

import com.pelnobex.campusm.AppTestBase;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.jobServices.UploadEventsJobService;
import com.pelnobex.campusm.bigskyu.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CheckinTest extends AppTestBase {
    /**
     * The event ref is appended to this prefix, followed by &-separated parameters.
     */
    static final String CHECKIN = "campusm://attendance/student/checkin?eventRef=";
    ActivityController<FragmentHolder> home;
    WebView web;
    AttendanceV2WebViewClient client;
    AttendanceV2DataHelper dh;
    List<JSONObject> sent;

    @Before
    public void start() {
        // Read after each check-in, so the list is expected to gain the requests the server
        // receives.
        sent = server.received("checkin");
        dh = new AttendanceV2DataHelper(app);
    }

    @After
    public void stop() {
        // Tears the activity down so its threads can end before AppTestBase waits on them.
        home.pause().stop().destroy();
    }

    /** Signs in, opens the menu's attendance page, lets it load the week and sets the location flags. */
    void open(String profile, String email, boolean gpsValidate, boolean gpsCapture, boolean crowdValidate) throws Exception {
        signIn(profile, email, email.substring(0, 3) + "-pass");
        home = openMenuItem(0);
        web = webView(home.get());
        client = (AttendanceV2WebViewClient) shadowOf(web).getWebViewClient();
        page("campusm://mawi/ready");
        // Depending on the role, one of the two tables holds the event once the ready fetch has
        // been saved.
        waitFor(() -> dh.getAttendanceV2EventForLecturerByEventRef("ASTR101-L1") != null
                || dh.getAttendanceV2EventForStudentByEventRef("ASTR101-L1") != null);
        // The flags are static and are set after the fetch, so only the later check-ins use them;
        // CROWDSOURCE_CAPTURE stays off in every test.
        AttendanceV2WebViewClient.GPS_VALIDATE = gpsValidate;
        AttendanceV2WebViewClient.GPS_CAPTURE = gpsCapture;
        AttendanceV2WebViewClient.CROWDSOURCE_VALIDATE = crowdValidate;
        AttendanceV2WebViewClient.CROWDSOURCE_CAPTURE = false;
    }

    void page(String url) {
        assertTrue(client.shouldOverrideUrlLoading(web, url));
        // Runs the main-thread work the URL posted, such as a dialog or a status write.
        idle();
    }

    String status(String ref) {
        try {
            // Scans every stored student event over all times. null means the event has no
            // checkinStatus, and an unknown ref fails the test.
            JSONArray a = dh.getEvents("student", 0, Long.MAX_VALUE);
            for (int i = 0; i < a.length(); i++)
                if (a.getJSONObject(i).getString("eventRef").equals(ref))
                    return a.getJSONObject(i).isNull("checkinStatus") ? null : a.getJSONObject(i).getString("checkinStatus");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError(ref);
    }

    AlertDialog dialog() {
        // Robolectric keeps the most recently shown AlertDialog; message() reads its text.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void studentCheckinWithoutEventRefShowsTheErrorAndSendsNothing() throws Exception {
        open("student", "sam@bigskyu.test", false, false, false);
        // No ref comes before &otc, so the event ref is empty; the unknown-error dialog shows and
        // nothing is sent.
        page(CHECKIN + "&otc=1234");
        assertEquals(app.getString(R.string.lp_unknownError), message());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void codeAndAbsenceAreSignedSentAndStoreTheServersStatus() throws Exception {
        open("student", "sam@bigskyu.test", false, false, false);
        page(CHECKIN + "ASTR101-L1&otc=1234");
        // Waits for the server's answer to be stored. The request carries the code and a
        // 64-character hmac, and it has no location because GPS is off.
        waitFor(() -> "present".equals(status("ASTR101-L1")));
        assertEquals("1234", sent.get(0).getString("otc"));
        assertEquals(64, sent.get(0).getString("hmac").length());
        assertFalse(sent.get(0).has("deviceLat"));
        // With an absenceReason, the given otc is not sent, so the request's otc is empty.
        page(CHECKIN + "GEO200-L1&otc=99&absenceReason=ill");
        waitFor(() -> "absent".equals(status("GEO200-L1")));
        assertEquals("", sent.get(1).getString("otc"));
        // The server keeps this check-in as the third history entry of person 1001.
        assertEquals("absent", server.data().getJSONObject("checkinHistory").getJSONArray("1001").getJSONObject(2).getString("checkinStatus"));
    }

    @Test
    public void offlineCheckinsArePending() throws Exception {
        open("student", "sam@bigskyu.test", false, false, false);
        // With no active network, check-ins are stored locally and nothing reaches the server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        page(CHECKIN + "ASTR101-L1&otc=1234");
        page(CHECKIN + "GEO200-L1&absenceReason=ill");
        // A code check-in is stored as pending, and an absence as pendingAbsence.
        assertEquals("pending", status("ASTR101-L1"));
        assertEquals("pendingAbsence", status("GEO200-L1"));
        assertTrue(sent.isEmpty());
    }

    @Test
    public void aWrongSignatureGivesTheErrorDialogAndNoStatus() throws Exception {
        open("student", "sam@bigskyu.test", false, false, false);
        // A first, valid absence gives the server's history a known length.
        page(CHECKIN + "ASTR101-L1&absenceReason=ill");
        waitFor(() -> "absent".equals(status("ASTR101-L1")));
        // After the stored password changes, the next check-in is refused. The local status is
        // cleared, the error dialog shows and the history keeps two entries.
        app.password = "not-sams";
        page(CHECKIN + "ASTR101-L1&otc=1234");
        waitFor(() -> status("ASTR101-L1") == null);
        assertEquals(app.getString(R.string.lp_eventCheckInError), message());
        assertEquals(2, server.data().getJSONObject("checkinHistory").getJSONArray("1001").length());
    }

    @Test
    public void gpsCaptureChecksTheSettingsAndTheUploadServiceSendsTheFix() throws Exception {
        open("student", "sam@bigskyu.test", false, true, false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page(CHECKIN + "ASTR101-L1&otc=1234");
        // Capture with permission does not send at once: the status is waiting and the URL goes to
        // a started service.
        assertEquals("waiting", status("ASTR101-L1"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CHECKIN + "ASTR101-L1&otc=1234", started.getStringExtra("url"));

        // startCommand runs the service with that intent; the simulated GPS fix is then delivered
        // to it and sent as deviceLat.
        UploadEventsJobService service = Robolectric.buildService(UploadEventsJobService.class, started).create().startCommand(0, 1).get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(-110.25);
        fix.setAccuracy(8);
        // Wall-clock and elapsed-realtime times are set to now, so the fix carries current times.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(service.getSystemService(LocationManager.class)).simulateLocation(fix);
        waitFor(() -> "present".equals(status("ASTR101-L1")));
        assertEquals("45.5", sent.get(0).getString("deviceLat"));
        assertEquals("1234", sent.get(0).getString("otc"));
        // After the upload, ACTION_DATA_CHANGED is broadcast.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> AttendanceV2Fragment.ACTION_DATA_CHANGED.equals(i.getAction())));
    }

    @Test
    public void captureWithLocationOffAsksForTheSettingsOnceThenChecksInWithoutIt() throws Exception {
        open("student", "sam@bigskyu.test", false, true, false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the GPS provider off, the first check-in opens a settings activity for a result and
        // sends nothing. The second goes ahead without a location and opens no further activity.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        page(CHECKIN + "ASTR101-L1&otc=1234");
        assertNotNull(shadowOf(home.get()).getNextStartedActivityForResult());
        assertTrue(sent.isEmpty());
        page(CHECKIN + "ASTR101-L1&otc=1234");
        waitFor(() -> "present".equals(status("ASTR101-L1")));
        assertNull(shadowOf(home.get()).getNextStartedActivityForResult());
    }

    @Test
    public void gpsValidationWithoutPermissionAsksAndADeclineResetsTheStatus() throws Exception {
        open("student", "sam@bigskyu.test", true, false, false);
        // With permission denied, each check-in first shows a dialog whose positive button asks
        // for the permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A second request while the system prompt shows is cancelled at once with an empty answer.
        for (int i = 0; i < 2; i++) {
            page(CHECKIN + "ASTR101-L1&otc=1234");
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // A third try shows the location-permission message; declining it sets the status to none
        // and nothing is sent.
        page(CHECKIN + "ASTR101-L1&otc=1234");
        assertEquals(app.getString(R.string.lp_location_permission), message());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("none", status("ASTR101-L1"));
        assertTrue(sent.isEmpty());
    }

    @Test
    public void gpsAndCrowdValidationWithBluetoothOffShowTheBluetoothDialog() throws Exception {
        open("student", "sam@bigskyu.test", true, false, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With GPS and crowdsource validation on and Bluetooth off, the check-in stops at a dialog
        // before any status is stored. Its positive button opens the Bluetooth settings, and no
        // upload service is started.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        page(CHECKIN + "ASTR101-L1&otc=1234");
        assertEquals("Turn on Bluetooth to check in.", message());
        assertNull(status("ASTR101-L1"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(home.get()).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void lecturerChecksInAStoredAttendeeAndAnAdHocOne() throws Exception {
        open("lecturer", "lee@bigskyu.test", false, false, false);
        HashMap<String, String> nia = new HashMap<>();
        nia.put("personId", "1010");
        nia.put("email", "nia@bigskyu.test");
        // The attendee is stored first, so the lecturer check-in finds her by email and sends her
        // personId 1010 as studentPersonId.
        dh.saveAttendees("ASTR101-L1", Collections.singletonList(nia));
        page("campusm://attendance/lecturer/checkin?eventRef=ASTR101-L1&email=nia@bigskyu.test");
        waitFor(() -> {
            try {
                // optString gives an empty string until a status is stored, and a failed lookup
                // just makes waitFor try again.
                return "present".equals(dh.getAttendees("ASTR101-L1").getJSONObject(0).optString("checkinStatus"));
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("1010", sent.get(0).getString("studentPersonId"));

        // An ad hoc event that is not in the timetable: its name, student and location come from
        // the URL, and eventName arrives decoded as Field trip.
        page("campusm://attendance/lecturer/checkin?eventRef=AH-7&eventName=Field%20trip&email=sam@bigskyu.test&personId=1001&locCode=OUT-1");
        waitFor(() -> sent.size() == 2);
        assertEquals("Field trip", sent.get(1).getString("eventDesc"));
        // Done once the server's stored history includes the ad hoc ref.
        waitFor(() -> server.data().optJSONObject("checkinHistory").toString().contains("AH-7"));
    }
}
