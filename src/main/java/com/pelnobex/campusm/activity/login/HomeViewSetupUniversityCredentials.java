/*
 * A click on sign_in reads the form and runs app.doSetup on a background thread behind a progress
 * dialog. Back on the UI thread it either calls signedIn or shows an error. signedIn is a
 * package-private hook that subclasses such as LoginFromAnonUser override to choose what follows
 * sign-in. The intent supplies profileGroupIndex, showError and errorMsg.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.SwitchProfileHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Email and password for a profile group; signs in with `setup`, then goes on with the group. */
public class HomeViewSetupUniversityCredentials extends AppCompatActivity {
    cmApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credentials);
        app = (cmApp) getApplication();
        findViewById(R.id.sign_in).setOnClickListener(v -> {
            // The email is trimmed but the password is kept exactly as typed, so spaces around a
            // password count.
            String email = ((EditText) findViewById(R.id.email)).getText().toString().trim();
            String password = ((EditText) findViewById(R.id.password)).getText().toString();
            ProgressDialog progress = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)),
                    DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
            new Thread(() -> {
                // Setup runs off the UI thread; its result is handed back through runOnUiThread,
                // which also dismisses the dialog.
                boolean ok = app.doSetup(this, app.firstName, app.surname, email, password, true, false);
                runOnUiThread(() -> {
                    progress.dismiss();
                    if (ok) {
                        signedIn();
                    } else {
                        // The intent's message is shown only when showError is "Y" in any case and
                        // errorMsg is present. For example, showError "y" with errorMsg "Bad
                        // password" shows "Bad password"; anything else shows lp_unknownError.
                        String error = getIntent().getStringExtra("errorMsg");
                        new AlertDialog.Builder(this).setTitle(DataHelper.getDatabaseString(getString(R.string.lp_Error)))
                                .setMessage("Y".equalsIgnoreCase(getIntent().getStringExtra("showError")) && error != null ? error
                                        : DataHelper.getDatabaseString(getString(R.string.lp_unknownError)))
                                .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).show();
                    }
                });
            }, "credentialsSetup").start();
        });
    }

    /** Goes on with the profile the user's roles match, or with the whole group when several do. */
    void signedIn() {
        // The group index comes from the intent and defaults to 0.
        HashMap<String, Object> group = app.profileGroups.get(getIntent().getIntExtra("profileGroupIndex", 0));
        ArrayList<String> matched = new ArrayList<>();
        for (HashMap<String, Object> p : cmApp.profilesOf(group)) {
            Object roles = p.get("matchingRoles");
            // A single role object is turned into a one-item list of its roleName, so both shapes
            // take the list test below.
            if (roles instanceof HashMap)
                roles = Collections.singletonList(((HashMap<?, ?>) roles).get("roleName"));
            // A profile matches when it has no role list, an empty one, or any role in common with
            // app.userAppRoles. For example, roles [A, B] against user roles [B] match.
            if (!(roles instanceof List) || ((List<?>) roles).isEmpty() || !Collections.disjoint((List<?>) roles, app.userAppRoles))
                matched.add((String) p.get("profileId"));
        }
        // Zero matches also pass the empty id.
        new SwitchProfileHelper(this).sortProfileFromProfileGroup(matched.size() == 1 ? matched.get(0) : "", group);
    }
}
