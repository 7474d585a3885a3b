/*
 * Shared setup and helpers for the profile-switch tests: start() builds the home activity and
 * waits for the profile groups to load, act() sends a switchprofile action through it, and the
 * rest read what the app started or showed. opened() and homeOpened() consume the started-activity
 * queue in order, so a screen skipped by one call is gone for the next.
 */
package com.pelnobex.campusm.util;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnobex.campusm.AppTestBase;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.object.ActionBroker;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the stand-in and the app's home, anonymous, for the profile tests; plays screens and waits. */
abstract class SwitchTestBase extends AppTestBase {
    FragmentHolder home;

    @Before
    public void start() throws Exception {
        home = Robolectric.buildActivity(FragmentHolder.class).setup().get();
        waitFor(() -> app.profileGroups != null);
    }

    void act(String query) {
        home.performAction(new ActionBroker(home).parseUrlAction("campusm://switchprofile?" + query, true));
        idle();
    }

    /** The next screen started of that class (skipping others), built and shown. */
    <T extends Activity> T opened(Class<T> cls) {
        // Each intent taken off the queue is discarded if it is not of the wanted class; the match
        // is built, created and shown before it is returned.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent().getClassName().equals(cls.getName()))
                return Robolectric.buildActivity(cls, i).setup().get();
        throw new AssertionError(cls.getSimpleName() + " not opened");
    }

    /**
     * A null extra accepts any FragmentHolder start; returns false once the queue is empty.
     */
    boolean homeOpened(String extra) {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent().getClassName().equals(FragmentHolder.class.getName()) && (extra == null || i.hasExtra(extra)))
                return true;
        return false;
    }

    static String dialogMessage() {
        // Idles first so posted dialogs appear; a dialog that exists but is not showing counts as
        // none.
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
    }

    void signIn(Activity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.sign_in).performClick();
    }

    static void pick(Activity list, int position) {
        // The list must be the first child of the activity's content view.
        shadowOf((ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(position);
    }

    void started(String profileId) throws InterruptedException {
        waitFor(() -> profileId.equals(app.profileId) && app.profileDoneStartup.containsKey(profileId));
    }
}
