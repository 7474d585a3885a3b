/*
 * Plays the OAuth sign-in for a profile of the OAUTH group. The sign-in page opens in a dialog's
 * WebView, the credentials go by POST straight to the server's authorize endpoint, and the
 * redirect it answers is handed to the WebView client as if the page had navigated. The tests then
 * check the current profile, the person id and the id stored under the preference key read by
 * kept().
 */
package com.pelnobex.campusm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelnobex.campusm.activity.profile.AvailableProfile;
import com.pelnobex.campusm.bigskyu.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class OAuthSignInTest extends SwitchTestBase {
    /** Taps the OAUTH group's home row: its sign-in page opens in a new dialog. */
    Dialog signInPage() {
        Dialog before = ShadowDialog.getLatestDialog();
        act("showError=Y&profileId=college-learner");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Opens the sign-in page, plays it and follows the redirect it answers. */
    void signIn(String email, String password, boolean offline) throws Exception {
        Dialog dialog = signInPage();
        // The WebView is the first child of the dialog's content view; the URL it loaded supplies
        // serviceAccessId and redirect_uri for the form.
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        String redirect = "campusm://oauth?code=unknown";
        if (email != null) {
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "authorize").openConnection();
            // Without this the connection would follow the redirect, and the Location header
            // carrying the code could not be read.
            c.setInstanceFollowRedirects(false);
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(("email=" + Uri.encode(email) + "&password=" + password + "&serviceAccessId=" + page.getQueryParameter("serviceAccessId")
                        + "&redirect_uri=" + Uri.encode(page.getQueryParameter("redirect_uri"))).getBytes());
            }
            redirect = c.getHeaderField("Location");
        }
        // Intercepting the redirect must also dismiss the dialog.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        assertFalse(dialog.isShowing());
        // The network is cut only after the code is handed over, so the work that follows finds
        // the device offline.
        if (offline)
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    String kept() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("oauth_SA-PARTNER", null);
    }

    @Test
    public void unknownCodeDismissesAndChangesNothing() throws Exception {
        signIn(null, null, false);
        // A progress dialog that is no longer showing marks the end of the attempt; the group at
        // index 6 keeps its single profile.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        assertNull(app.profileId);
        assertEquals(1, ((ArrayList<?>) app.profileGroups.get(6).get("profiles")).size());
    }

    @Test
    public void userWithNoProfileSeesTheFailureMessage() throws Exception {
        signIn("olga@partner.test", "olga-pass", false);
        waitFor(() -> "No profile of Partner college is open to you.".equals(dialogMessage()));
        assertNull(app.profileId);
        // The sign-in page can be opened again after the failure.
        signInPage();
    }

    @Test
    public void oneProfileOnlineIsSignedInConfiguredAndTakenHome() throws Exception {
        signIn("otto@partner.test", "otto-pass", false);
        started("college-learner");
        waitFor(() -> homeOpened(null));
        assertEquals("2002", app.personId);
        assertEquals("2002", kept());
    }

    @Test
    public void oneProfileOfflineGetsTheOldIdentityBack() throws Exception {
        String person = app.personId;
        signIn("otto@partner.test", "otto-pass", true);
        waitFor(() -> app.getString(R.string.lp_must_be_online_to_switch_profile_not_used_before).equals(dialogMessage()));
        assertNull(app.profileId);
        assertEquals(person, app.personId);
        // Neither the person id nor the stored id changes when the switch fails offline.
        assertNull(kept());
    }

    @Test
    public void severalProfilesGetTheListWhichBackOutLeavesAndAPickCommitsAndSwitches() throws Exception {
        signIn("opal@partner.test", "opal-pass", false);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Backing out of the list switches nothing; a second full sign-in reaches the list again,
        // and picking position 1 stores 2003 and starts college-tutor.
        opened(AvailableProfile.class).onBackPressed();
        signIn("opal@partner.test", "opal-pass", false);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        pick(opened(AvailableProfile.class), 1);
        assertEquals("2003", kept());
        started("college-tutor");
    }
}
