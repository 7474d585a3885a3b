package com.pelnobex.campusm;

import static org.junit.Assert.*;

import android.content.Context;
import android.widget.ListView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;

public class CoreTest extends AppTestBase {
    @Test
    public void firstLaunchListsTheServersProfiles() throws Exception {
        FragmentHolder home = Robolectric.buildActivity(FragmentHolder.class).setup().get();
        ListView list = home.findViewById(R.id.home_list);
        // The profile list fills asynchronously, so the test polls until it has rows and only then
        // checks the exact count.
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("Guests: Guest", list.getAdapter().getItem(0));
        // With no account yet, the first launch sends setup with DataHelper.ANON_EMAIL and keeps
        // an anonymous email on the app.
        assertEquals(DataHelper.ANON_EMAIL, server.received("setup").get(0).getString("email"));
        assertTrue(DataHelper.isAnonEmail(app.email));
    }

    @Test
    public void setupWithAWrongPasswordIsRefusedAndChangesNothing() {
        assertTrue(app.doSetup(null, null, null, DataHelper.ANON_EMAIL, "", true, false));
        // References are kept before the refused call; assertSame then checks that the list object
        // itself was not replaced, not just that its content is equal.
        ArrayList<HashMap<String, Object>> groups = app.profileGroups;
        String person = app.personId;
        assertFalse(app.doSetup(null, null, null, "sam@bigskyu.test", "nope", true, false));
        assertSame(groups, app.profileGroups);
        assertEquals(person, app.personId);
        assertEquals(DataHelper.ANON_EMAIL, app.email);
        // A refused setup must leave doneStartup empty as well.
        assertTrue(app.doneStartup.isEmpty());
    }

    @Test
    public void startupStoresTheMenuAndItsLanguagePack() {
        // Before startup, the string comes from the app's defaults; after startup, the server's
        // language pack replaces it.
        assertEquals("Change profile", DataHelper.getDatabaseString(app, R.string.lp_change_profile));
        app.doSetup(null, null, null, DataHelper.ANON_EMAIL, "", true, false);
        app.profileId = "guest";
        assertTrue(app.doStartup(null, true, true));
        assertEquals(4, app.menu.size());
        assertEquals(app.menu, app.dh.getStartupData("guest").get("menu"));
        assertTrue(app.profileDoneStartup.containsKey("guest"));
        assertEquals("Swap profile", DataHelper.getDatabaseString(app, R.string.lp_change_profile));
    }

    @Test
    public void theStateSurvivesARestart() {
        assertTrue(app.doSetup(null, null, null, "rita@bigskyu.test", "rita-pass", true, false));
        app.profileId = "research";
        assertTrue(app.doStartup(null, true, true));
        // A second cmApp, attached to the same base context and created again, must read back what
        // the first one stored, as after a process restart.
        cmApp restarted = new cmApp();
        // attachBaseContext is not public, so it is called through reflection.
        ReflectionHelpers.callInstanceMethod(restarted, "attachBaseContext", ClassParameter.from(Context.class, app.getBaseContext()));
        restarted.onCreate();
        assertEquals("research", restarted.profileId);
        assertEquals("1003", restarted.personId);
        assertEquals(app.deviceToken, restarted.deviceToken);
        assertEquals(app.getCMAUTHToken("SA-RESEARCH"), restarted.getCMAUTHToken("SA-RESEARCH"));
        assertNotNull(restarted.getCMAUTHToken("SA-RESEARCH"));
        assertEquals(app.profileGroups, restarted.profileGroups);
        assertTrue(restarted.doneStartup.containsKey("G6"));
        assertEquals(1, restarted.menu.size());
    }

    @Test
    public void actionUrlsParseAndPlainUrlsDoNot() {
        ActionBroker ab = new ActionBroker(null);
        // %20 in a parameter comes back decoded as a space.
        ActionBroker.ActionInstance a = ab.parseUrlAction("campusm://switchprofile?profileId=guest&confirmMessage=Go%20on", true);
        assertEquals("switchprofile", a.name);
        assertEquals("Go on", a.params.get("confirmMessage"));
        // The legacy form puts parameters after & with no ? and still yields a name and params.
        a = ab.parseUrlActionLegacy("campusm://iaap&instanceId=parking");
        assertEquals("iaap", a.name);
        assertEquals("parking", a.params.get("instanceId"));
        // Both parsers return null for URLs outside the campusm scheme.
        assertNull(ab.parseUrlAction("https://pages.bigskyu.invalid/x?y=1", true));
        assertNull(ab.parseUrlActionLegacy("https://pages.bigskyu.invalid/x?y=1"));
    }
}
