/*
 * Lists the descriptions of the group at the intent's profileGroupIndex. A tap marks the screen as
 * picked and, when an OAuth helper is pending, copies the sign-in identity from intent extras into
 * the app and commits it. It then switches to the tapped profile with its group. onBackPressed
 * restores the group's profiles only when nothing was picked.
 */
package com.pelnobex.campusm.activity.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.SwitchProfileHelper;

import java.util.ArrayList;
import java.util.HashMap;

/** The profiles of one group; a pick commits a pending OAuth sign-in and switches to it. */
public class AvailableProfile extends AppCompatActivity {
    private HashMap<String, Object> group;
    /**
     * Set by the first tap and read by onBackPressed.
     */
    private boolean picked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final cmApp app = (cmApp) getApplication();
        group = app.profileGroups.get(getIntent().getIntExtra("profileGroupIndex", 0));
        // The names below are built in the same order, so a list position indexes both lists.
        final ArrayList<HashMap<String, Object>> profiles = cmApp.profilesOf(group);
        ArrayList<String> names = new ArrayList<>();
        for (HashMap<String, Object> p : profiles)
            names.add((String) p.get("desc"));
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                picked = true;
                // The five identity extras must be in the app before commitLoginData runs;
                // oaHelper is then nulled, so a second tap skips this block.
                if (app.oaHelper != null) {
                    app.personId = getIntent().getStringExtra("personId");
                    app.password = getIntent().getStringExtra("password");
                    app.email = getIntent().getStringExtra("email");
                    app.firstName = getIntent().getStringExtra("firstname");
                    app.surname = getIntent().getStringExtra("lastname");
                    app.hasUsedOAuthProfile = true;
                    app.oaHelper.commitLoginData(AvailableProfile.this);
                    app.oaHelper = null;
                }
                // The tapped profile's map and its group go to the switch.
                new SwitchProfileHelper(AvailableProfile.this).switchProfile((HashMap) profiles.get(position), group);
            }
        });
        setContentView(list);
    }

    /** Left without a pick, an OAuth answer's list gives the group back the profiles it had. */
    @Override
    public void onBackPressed() {
        // group is the same map held in app.profileGroups, so this put changes the app-wide group
        // list.
        if (!picked && getIntent().hasExtra("groupProfiles"))
            group.put("profiles", getIntent().getSerializableExtra("groupProfiles"));
        super.onBackPressed();
    }
}
