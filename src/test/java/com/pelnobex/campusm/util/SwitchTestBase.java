package com.pelnobex.campusm.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** Starts the stand-in and the app's home, anonymous, for the profile tests; plays screens and waits. */
abstract class SwitchTestBase {
    StandInServer server;
    cmApp app;
    FragmentHolder home;

    @Before
    public void start() throws Exception {
        server = StandInServer.startWithSampleData();
        app = (cmApp) RuntimeEnvironment.getApplication();
        app.serviceUrl = server.url();
        home = Robolectric.buildActivity(FragmentHolder.class).setup().get();
        waitFor(() -> app.profileGroups != null);
    }

    @After
    public void stop() {
        server.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 800);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    void act(String query) {
        home.performAction(new ActionBroker(home).parseUrlAction("campusm://switchprofile?" + query, true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen started of that class (skipping others), built and shown. */
    <T extends Activity> T opened(Class<T> cls) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (i.getComponent().getClassName().equals(cls.getName()))
                return Robolectric.buildActivity(cls, i).setup().get();
        throw new AssertionError(cls.getSimpleName() + " not opened");
    }

    boolean homeOpened(String extra) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (i.getComponent().getClassName().equals(FragmentHolder.class.getName()) && (extra == null || i.hasExtra(extra)))
                return true;
        return false;
    }

    static String dialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
    }

    void signIn(Activity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.sign_in).performClick();
    }

    static void pick(Activity list, int position) {
        shadowOf((ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(position);
    }

    void started(String profileId) throws InterruptedException {
        waitFor(() -> profileId.equals(app.profileId) && app.profileDoneStartup.containsKey(profileId));
    }
}
