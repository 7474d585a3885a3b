/*
 * Checks switching profiles through switchprofile actions run on the anonymous home from
 * SwitchTestBase, across several kinds of group: guest profiles that start directly, groups that
 * open a credentials screen, the anonymous sign-in, a CMAUTH group and an address lookup. A
 * profile counts as switched once started() sees it current and marked done with startup. The
 * server records requests, so startup fetches can be counted.
 */
package com.pelnobex.campusm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.pelnobex.campusm.activity.login.HomeViewCMAUTHSetupUniversityCredentials;
import com.pelnobex.campusm.activity.login.HomeViewProfileAvailableProfile;
import com.pelnobex.campusm.activity.login.HomeViewSetupUniversityCredentials;
import com.pelnobex.campusm.activity.login.LoginFromAnonUser;
import com.pelnobex.campusm.activity.profile.AvailableProfile;
import com.pelnobex.campusm.activity.profile.GetLocalInformation;
import com.pelnobex.campusm.bigskyu.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProfileSwitchTest extends SwitchTestBase {
    @Test
    public void confirmDialogNoThenSecondCallThenYesSetsUpGuest() throws Exception {
        act("profileId=guest&confirm=Y&confirmMessage=Go%3F");
        // The confirmMessage parameter arrives URL-decoded as the dialog's text.
        assertEquals("Go?", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Pressing No dismisses the dialog and starts nothing.
        assertNull(dialogMessage());
        act("profileId=guest&confirm=Y");
        act("profileId=guest&confirm=Y");
        // After two calls in a row no dialog is showing; only the third call's dialog is answered
        // Yes.
        assertNull(dialogMessage());
        act("profileId=guest&confirm=Y");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        started("guest");
        // One startup request in all, so the refused and repeated calls fetched nothing.
        assertEquals(1, server.received("startup").size());
        waitFor(() -> homeOpened(null));
        // Setup also writes at least one file whose name starts with img_ to the cache directory.
        waitFor(() -> app.getCacheDir().list((dir, name) -> name.startsWith("img_")).length > 0);
    }

    @Test
    public void guestOfflineShowsNoticeAndRollsBack() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        act("profileId=guest");
        waitFor(() -> app.getString(R.string.lp_must_be_online_to_switch_profile_not_used_before).equals(dialogMessage()));
        // The switch is rolled back: no current profile, no startup request, and the home stays
        // open.
        assertNull(app.profileId);
        assertTrue(server.received("startup").isEmpty());
        assertFalse(home.isFinishing());
    }

    @Test
    public void fromTheListAGuestIsSetUpAndAPersonalProfileAsksToSignIn() throws Exception {
        AvailableProfile community = Robolectric.buildActivity(AvailableProfile.class, new Intent().putExtra("profileGroupIndex", 1)).setup().get();
        pick(community, 0);
        opened(LoginFromAnonUser.class);
        // A personal profile in group 1 opens the anonymous sign-in and leaves the list open; the
        // guest in group 0 starts at once.
        assertFalse(community.isFinishing());
        pick(Robolectric.buildActivity(AvailableProfile.class, new Intent().putExtra("profileGroupIndex", 0)).setup().get(), 0);
        started("guest");
    }

    @Test
    public void authGroupSignInWrongThenRightThenBackToStartedGuest() throws Exception {
        act("profileId=guest");
        started("guest");
        act("profileId=student&showError=Y&errorMessage=Students%20only");
        HomeViewSetupUniversityCredentials screen = opened(HomeViewSetupUniversityCredentials.class);
        signIn(screen, "sam@bigskyu.test", "wrong");
        waitFor(() -> "Students only".equals(dialogMessage()));
        signIn(screen, "sam@bigskyu.test", "sam-pass");
        started("student");
        SwitchProfileHelper helper = new SwitchProfileHelper(home);
        // isCurrentProfile gives 3 for AUTHGROUP, which holds the current student profile, and -1
        // for ANON.
        assertEquals(3, helper.isCurrentProfile("AUTHGROUP"));
        assertEquals(-1, helper.isCurrentProfile("ANON"));
        act("profileId=guest");
        // A profile already started switches at once: the id is set when act returns and home
        // reopens with the _switchedProfiles extra.
        assertEquals("guest", app.profileId);
        assertTrue(homeOpened("_switchedProfiles"));
        // Sam is no longer a student: the next setup takes his role, yet his started profile still opens.
        server.data().getJSONArray("users").getJSONObject(0).put("roles", new JSONArray());
        act("profileId=community");
        started("community");
        act("profileId=student");
        assertEquals("student", app.profileId);
        assertTrue(homeOpened("_switchedProfiles"));
    }

    @Test
    public void severalMatchingProfilesOpenTheListAndAPickSwitches() throws Exception {
        act("profileId=student");
        // This screen is taken off the queue here, so opened below finds the lecturer's screen and
        // not this one.
        opened(HomeViewSetupUniversityCredentials.class);
        act("profileId=lecturer");
        signIn(opened(HomeViewSetupUniversityCredentials.class), "lee@bigskyu.test", "lee-pass");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The lecturer's sign-in matches several profiles; position 2 in the list is staff.
        pick(opened(HomeViewProfileAvailableProfile.class), 2);
        started("staff");
    }

    @Test
    public void anonymousUserSignsInForAPersonalProfile() throws Exception {
        act("profileId=community");
        signIn(opened(LoginFromAnonUser.class), "sam@bigskyu.test", "sam-pass");
        started("community");
    }

    @Test
    public void cmauthGroupWithoutTokenAndUnknownProfile() throws Exception {
        act("profileId=research");
        opened(HomeViewCMAUTHSetupUniversityCredentials.class);
        act("profileId=nobody&showError=Y&errorMessage=No%20such%20profile");
        assertEquals("No such profile", dialogMessage());
        act("profileId=nobody&showError=Y");
        // Without errorMessage no dialog is shown for an unknown profile, and no profile becomes
        // current.
        assertNull(dialogMessage());
        assertNull(app.profileId);
    }

    @Test
    public void addressGroupAsksTheAddressAndStartsItsProfile() throws Exception {
        act("profileId=north");
        GetLocalInformation screen = opened(GetLocalInformation.class);
        assertEquals("postcode", screen.getIntent().getStringExtra("subtype"));
        ((EditText) screen.findViewById(R.id.address)).setText("9 Hill Road, SK9 4AB");
        screen.findViewById(R.id.find_address).performClick();
        // The address leads to the south profile, not the north one that was asked for, and north
        // is never marked started.
        started("south");
        waitFor(() -> homeOpened(null));
        assertFalse(app.profileDoneStartup.containsKey("north"));
    }
}
