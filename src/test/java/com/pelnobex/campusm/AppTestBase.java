package com.pelnobex.campusm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Runs the app against the stand-in server with the sample data; signs in, opens menu items and waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StandInServer server;
    protected cmApp app;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.startWithSampleData();
        app = (cmApp) RuntimeEnvironment.getApplication();
        // Points the app at this test's server before any test code calls it.
        app.serviceUrl = server.url();
    }

    /** Lets the app's own threads end first: one that outlives its test fails a later one. */
    @After
    public void stopServer() throws InterruptedException {
        // Done once no other thread has a frame from the app's packages; the server package is
        // excluded because its threads run until stop().
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey() != Thread.currentThread()
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("com.pelnobex.campusm.")
                && !f.getClassName().startsWith("com.pelnobex.campusm.server."))));
        // Stopped only after the app's threads have ended, so their last requests still get
        // answers.
        server.stop();
    }

    protected void signIn(String profile, String email, String password) {
        app.profileId = profile;
        assertTrue(app.doSetup(null, null, null, email, password, true, false));
        assertTrue(app.doStartup(null, false, true));
    }

    /** Builds the home screen and taps its menu item at that position. */
    protected static ActivityController<FragmentHolder> openMenuItem(int position) {
        ActivityController<FragmentHolder> home = Robolectric.buildActivity(FragmentHolder.class).setup();
        ((ListView) home.get().findViewById(R.id.home_list)).performItemClick(null, position, position);
        // Runs the work the click posted to the main looper.
        idle();
        return home;
    }

    /** The WebView the screen's content fragment shows. */
    protected static WebView webView(FragmentHolder home) {
        // Without this, the content fragment may not be attached yet and findFragmentById returns
        // null.
        home.getFragmentManager().executePendingTransactions();
        return (WebView) home.getFragmentManager().findFragmentById(R.id.content).getView();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done, failing after 20 seconds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 20000 ms deadline, checked every 20 ms, so about 1000 polls at most.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            idle();
        }
        // One more pass so work posted by the last step also runs.
        idle();
    }
}
