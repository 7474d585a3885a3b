package com.pelnobex.campusm.attendanceV2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PersistableBundle;
import android.webkit.WebView;

import com.pelnobex.campusm.AppTestBase;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.attendanceV2.jobServices.DownloadStudentListJobService;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.localSearch.SearchFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AttendanceV2Test extends AppTestBase {
    ActivityController<FragmentHolder> home;
    WebView web;
    AttendanceV2WebViewClient client;

    @Before
    public void start() {
        // The field is static, so it is reset to keep an error left by an earlier test out of this
        // test's state.
        AttendanceV2Fragment.studentsFetchError = "";
    }

    @After
    public void stop() {
        // Tears the activity down so its threads can end before AppTestBase waits on them.
        home.pause().stop().destroy();
    }

    /** Signs in, then opens the menu's attendance item. */
    void open(String profile, String email, String password) {
        signIn(profile, email, password);
        home = openMenuItem(0);
        web = webView(home.get());
        // The client is taken from the shadow so URLs can be handed straight to it without a real
        // page load.
        client = (AttendanceV2WebViewClient) shadowOf(web).getWebViewClient();
    }

    void page(String url) {
        // The client must claim each URL, whether it loads it in the page or handles it as an
        // action.
        assertTrue(client.shouldOverrideUrlLoading(web, url));
    }

    JSONObject state() throws Exception {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // Strips the call prefix and the closing parenthesis, so javascript:_mawiSetState({...})
        // leaves {...}.
        return new JSONObject(js.substring("javascript:_mawiSetState(".length(), js.length() - 1));
    }

    boolean fetched() {
        // Returns false while a fetch runs, while no events have arrived, or when the last script
        // is not a state call and parsing throws; this makes it usable as a waitFor condition.
        try {
            return !state().getBoolean("eventsFetching") && state().getJSONArray("events").length() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    static List<String> refs(JSONArray events) throws Exception {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) r.add(events.getJSONObject(i).getString("eventRef"));
        return r;
    }

    @Test
    public void readyAsStudentShowsFetchingThenTheWeeksEventsAndHistory() throws Exception {
        open("student", "sam@bigskyu.test", "sam-pass");
        page("campusm://mawi/ready");
        // Runs only one queued main-thread task, so the state with eventsFetching true is seen
        // before the fetch result is posted.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(state().getBoolean("eventsFetching"));
        waitFor(this::fetched);
        assertEquals(Arrays.asList("ASTR101-L1", "ASTR101-T1", "GEO200-L1"), refs(state().getJSONArray("events")));
        assertTrue(state().getBoolean("geolocationValidate"));
        // The fetch sends the signed-in student's personId, which is 1001 in the sample data.
        assertEquals("1001", server.received("events").get(0).getString("personId"));
        // History arrives later in its own script, so the test waits for one of its event refs to
        // appear in the last evaluated JavaScript.
        waitFor(() -> shadowOf(web).getLastEvaluatedJavascript().contains("ASTR100-L9"));
    }

    @Test
    public void aRefreshWhileOneRunsIsDropped() throws Exception {
        open("student", "sam@bigskyu.test", "sam-pass");
        page("campusm://mawi/ready");
        // This refresh is sent while the ready fetch still runs and is dropped, so only one events
        // request reaches the server; once that fetch ends, a new refresh sends a second request.
        page("campusm://attendance/student/timetable/refresh");
        waitFor(this::fetched);
        assertEquals(1, server.received("events").size());
        page("campusm://attendance/student/timetable/refresh");
        waitFor(() -> server.received("events").size() == 2);
    }

    @Test
    public void lecturerSeesTheEventsHeTeachesAndFetchesAStudentList() throws Exception {
        open("lecturer", "lee@bigskyu.test", "lee-pass");
        page("campusm://mawi/ready");
        waitFor(this::fetched);
        // The lecturer gets only the events he teaches, not GEO200-L1, which the student sees.
        assertEquals(Arrays.asList("ASTR101-L1", "ASTR101-T1"), refs(state().getJSONArray("events")));

        page("campusm://attendance/lecturer/fetch-students?eventRef=ASTR101-L1");
        assertTrue(state().getBoolean("studentsFetching"));
        // The fetch schedules job 101 rather than calling the server, and the test runs that job
        // by hand.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(101);
        DownloadStudentListJobService service = Robolectric.setupService(DownloadStudentListJobService.class);
        // The constructor that takes a PersistableBundle is found by reflection. It is filled with
        // the job's extras, id 101, false for booleans and null for everything else.
        Constructor<?> c = Arrays.stream(JobParameters.class.getConstructors())
                .filter(k -> Arrays.asList(k.getParameterTypes()).contains(PersistableBundle.class)).findFirst().get();
        Object[] args = Arrays.stream(c.getParameterTypes()).map(t -> t == PersistableBundle.class ? job.getExtras()
                : t == int.class ? (Object) 101 : t == boolean.class ? (Object) false : null).toArray();
        assertTrue(service.onStartJob((JobParameters) c.newInstance(args)));
        // The service finishes on another thread; idle() then runs the screen update it posted.
        waitFor(() -> shadowOf(service).getIsJobFinished());
        idle();
        assertFalse(state().getBoolean("studentsFetching"));
        JSONArray students = state().getJSONArray("events").getJSONObject(0).getJSONArray("students");
        assertEquals("nia@bigskyu.test", students.getJSONObject(0).getString("email"));

        // With no active network, the fetch fails at once with NORESPONSE and sends nothing, so
        // the students request count stays at one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        page("campusm://attendance/lecturer/fetch-students?eventRef=ASTR101-T1");
        assertEquals("NORESPONSE", state().getString("studentsFetchError"));
        // updateLecturerScreen sends the state again with the error cleared.
        client.updateLecturerScreen();
        assertEquals("", state().getString("studentsFetchError"));
        assertEquals(1, server.received("students").size());
    }

    @Test
    public void insightPagesAreLogged() {
        open("student", "sam@bigskyu.test", "sam-pass");
        for (String des : new String[]{"History", "Check-In", "Help"})
            page("campusm://insight/log?des=Attendance_" + des);
        List<String> hits = new ArrayList<>();
        // Reads the insight table directly; only the last three rows are compared, so rows logged
        // before these calls do not matter.
        try (Cursor c = app.dh.getReadableDatabase().rawQuery("SELECT type, description FROM insight ORDER BY id", null)) {
            while (c.moveToNext())
                hits.add(c.getString(0) + "|" + c.getString(1));
        }
        assertEquals(Arrays.asList("PAGE|" + ATMV2Insights.HIT_DESCRIPTION_ATMV2_HISTORY_PAGE, "PAGE|" + ATMV2Insights.HIT_DESCRIPTION_ATMV2_CHECKIN_PAGE,
                "PAGE|" + ATMV2Insights.HIT_DESCRIPTION_ATMV2_HELP_PAGE), hits.subList(hits.size() - 3, hits.size()));
    }

    @Test
    public void plainLinksLoadInThePageAndAppLinksAreActions() {
        open("student", "sam@bigskyu.test", "sam-pass");
        // An https URL is claimed and then loaded in the same WebView.
        page("https://pages.bigskyu.invalid/help");
        assertEquals("https://pages.bigskyu.invalid/help", shadowOf(web).getLastLoadedUrl());
        page("campusm://search");
        idle();
        assertTrue(home.get().getFragmentManager().findFragmentById(R.id.content) instanceof SearchFragment);
    }
}
