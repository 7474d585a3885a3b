package com.pelnobex.campusm.activity.login;

import com.pelnobex.campusm.util.SwitchProfileHelper;

/** Signs an anonymous user in, then switches to the profile they picked. */
public class LoginFromAnonUser extends HomeViewSetupUniversityCredentials {

    @Override
    void signedIn() {
        // Skips role matching and always switches to selectProfileID, with errors shown.
        new SwitchProfileHelper(this).switchProfile(getIntent().getStringExtra("selectProfileID"), null, null, "Y", null);
    }
}
