/*
 * The group's id is read once when the screen is created. A click on find_address builds a JSON
 * request from the address text, that id and the intent's subtype, then works on a background
 * thread. There the `address` service's profile id becomes app.profileId, and doSetup and
 * doStartup run in that order. On failure the earlier profile id is put back. On success the
 * history is cleared and FragmentHolder is restarted; otherwise an error dialog is shown.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ServiceConnect;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/** Asks for the user's address; the `address` service names the ADDRESS group's profile, which is set up, started and opened. */
public class GetLocalInformation extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_information);
        cmApp app = (cmApp) getApplication();
        // The group comes from the intent's index, default 0.
        Object groupId = app.profileGroups.get(getIntent().getIntExtra("profileGroupIndex", 0)).get("groupId");
        findViewById(R.id.find_address).setOnClickListener(v -> {
            JSONObject request = new JSONObject();
            try {
                request.put("address", ((EditText) findViewById(R.id.address)).getText().toString())
                        .put("groupId", groupId).put("subtype", getIntent().getStringExtra("subtype"));
            } catch (JSONException e) {
                // On a JSONException the request is still sent with whatever keys were put before
                // the failure.
                Dbg.e("ADDRESS", e.getMessage());
            }
            ProgressDialog progress = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)),
                    DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
            new Thread(() -> {
                // Saved so that any failure below leaves the app on the profile it had.
                String previous = app.profileId;
                Object profile = new ServiceConnect(app, "address", request).callService().get("profile");
                // A missing or non-map profile gives a null id, which skips setup entirely.
                app.profileId = profile instanceof HashMap ? (String) ((HashMap<?, ?>) profile).get("profileId") : null;
                // && short-circuits: setup runs only with a profile id, and startup only after
                // setup succeeds.
                boolean ok = app.profileId != null && app.doSetup(this, app.firstName, app.surname, app.email, app.password, false, false)
                        && app.doStartup(this, true, true);
                // This also covers an id whose setup or startup fails.
                if (!ok)
                    app.profileId = previous;
                runOnUiThread(() -> {
                    progress.dismiss();
                    if (ok) {
                        app.clearHistoryList();
                        // CLEAR_TOP closes any activities above an existing FragmentHolder in the
                        // task, so the new profile's home comes up on top.
                        startActivity(new Intent(this, FragmentHolder.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();
                    } else
                        new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_unknownError)))
                                .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).show();
                });
            }, "addressSetup").start();
        });
    }
}
