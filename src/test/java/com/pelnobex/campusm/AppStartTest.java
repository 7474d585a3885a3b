/*
 * Checks that the app starts the way a launcher starts it. The manifest's MAIN/LAUNCHER activity
 * is looked up through the package manager and built by Robolectric. It must be a FragmentHolder
 * running under cmApp.
 */
package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import com.pelnobex.campusm.activity.FragmentHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** The manifest's launcher entry, resolved and started as a launcher would. */
    static Activity launch() throws ClassNotFoundException {
        cmApp app = (cmApp) RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first match; with no launcher entry, get(0) throws and the test fails.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(app, info.activityInfo.name);
        // setup() drives the activity from create through resume, with the launch intent as its
        // starting intent.
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void startsFromTheLauncherEntry() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof FragmentHolder);
        assertEquals(cmApp.class, activity.getApplication().getClass());
    }
}
