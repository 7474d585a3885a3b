/*
 * Drives the parking page's geolocation bridge in Robolectric. The page asks by a navigation that
 * the WebView client intercepts, and the fragment answers by evaluating JavaScript whose JSON
 * argument state() parses. Fixes enter through the shadow LocationManager's GPS provider, and all
 * waiting is virtual time on the main looper.
 */
package com.pelnobex.campusm.iaap;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebView;

import com.pelnobex.campusm.AppTestBase;
import com.pelnobex.campusm.activity.FragmentHolder;

import org.json.JSONObject;
import org.junit.*;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.time.Duration;

public class IaapFragmentTest extends AppTestBase {
    FragmentHolder home;
    WebView web;
    LocationManager lm;

    /** Sam, a student, opens the menu's IAAP item. */
    @Before
    public void open() {
        signIn("student", "sam@bigskyu.test", "sam-pass");
        home = openMenuItem(1).get();
        web = webView(home);
        assertEquals("https://pages.bigskyu.invalid/iaap/parking", shadowOf(web).getLastLoadedUrl());
        lm = app.getSystemService(LocationManager.class);
    }

    /**
     * Moves the main looper's clock forward and runs each task that comes due, so the five-second
     * window passes without real waiting.
     */
    void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * True means the client consumed the navigation instead of letting the WebView load it.
     */
    void ask() {
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://p/mawi/geolocation"));
        idle();
    }

    /**
     * Drops the first 25 characters and the last one of the latest script; the rest must be one
     * JSON object for this instance, and a null or shorter script throws.
     */
    JSONObject state() throws Exception {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        JSONObject state = new JSONObject(js.substring(25, js.length() - 1));
        assertEquals("parking", state.getString("instanceId"));
        return state.getJSONObject("geolocation");
    }

    void fix(double lat, float accuracy) {
        Location l = new Location(GPS_PROVIDER);
        l.setLatitude(lat);
        l.setAccuracy(accuracy);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        idle(1);
    }

    /** Waiting first; five seconds after the start, the most accurate of three fixes. */
    void waitingThenBestFix() throws Exception {
        assertTrue(state().getBoolean("waiting"));
        fix(51.1, 30);
        fix(51.2, 4);
        fix(51.3, 12);
        assertTrue(state().getBoolean("waiting"));
        // The three fixes took a virtual second each, so two more end the window; of accuracies
        // 30, 4 and 12 metres the smallest wins, giving latitude 51.2.
        idle(2);
        assertEquals(51.2, state().getDouble("latitude"), 0);
        assertEquals(4, state().getDouble("accuracy"), 0);
    }

    /** Then two requests within five seconds: the page gets this round's fix, and no updates run on. */
    @Test
    public void withPermissionAndGpsOnThePageGetsTheBestFix() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        ask();
        waitingThenBestFix();
        ask();
        idle(1);
        ask();
        fix(52.5, 20);
        idle(10);
        // The 20-metre fix is answered though the last round had a 4-metre one, so rounds keep no
        // fixes; the empty request list shows the GPS listener was removed.
        assertEquals(52.5, state().getDouble("latitude"), 0);
        assertTrue(shadowOf(lm).getLocationRequests(GPS_PROVIDER).isEmpty());
    }

    /** Denied, and a second request while the prompt shows, which Android cancels with an empty answer. */
    @Test
    public void withoutPermissionThePageGetsNoLocation() throws Exception {
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        ask();
        PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        ask();
        assertFalse(state().getBoolean("waiting"));
        // Marks the last script, so the next state() reads only what the denied result evaluates;
        // had nothing been evaluated, this short marker would fail to parse.
        web.evaluateJavascript("(0)", null);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(state().getBoolean("waiting"));
        // getDouble throws on a missing key, so the answer holds latitude 0.
        assertEquals(0, state().getDouble("latitude"), 0);
    }

    @Test
    public void withGpsOffOnlyAnOkFromTheSettingsStartsUpdates() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, false);
        ask();
        Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle(6);
        // A cancelled settings screen gives the page no answer at all, even six seconds on.
        assertNull(shadowOf(web).getLastEvaluatedJavascript());

        ask();
        settings = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
        shadowOf(home).receiveResult(settings, Activity.RESULT_OK, null);
        waitingThenBestFix();
    }
}
