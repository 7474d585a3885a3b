/*
 * showHome fills two parallel lists, labels for display and action URLs for clicks. It fills them
 * from the current profile's menu, from the profile groups, or, when neither is loaded, after an
 * anonymous setup on a background thread. A row click turns its URL into an
 * ActionBroker.ActionInstance and hands it to performAction, which opens a fragment, another
 * activity or a profile switch. Fragments replace R.id.content on the back stack, and a back-stack
 * listener hides the list while any fragment is shown. Activity results and permission answers are
 * passed on to listeners registered here; permission listeners are matched by request codes this
 * class hands out.
 */
package com.pelnobex.campusm.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.attendanceV2.AttendanceV2Fragment;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.iaap.IaapFragment;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.localSearch.SearchFragment;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.SwitchProfileHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's start and home: a list of the current profile's menu or, before any profile, of every
 * group's profiles. Actions open their screens here as fragments.
 */
public class FragmentHolder extends AppCompatActivity {
    private static final String TAG = "FragmentHolder";

    /**
     * Each registered listener gets every result with the raw requestCode, so each must check the
     * code itself.
     */
    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Kept in registration order; onActivityResult walks a copy of this list.
     */
    private final ArrayList<OnActivityResultListener> resultListeners = new ArrayList<>();
    /**
     * Permission listeners by request code; an entry is removed when its answer arrives, so a
     * listener is called at most once.
     */
    private final HashMap<Integer, OnPermissionRequestListener> permissionListeners = new HashMap<>();
    /**
     * Each permission request takes the next value: the first gets 1, the second 2, so requests
     * waiting at the same time never share a code.
     */
    private int nextRequestCode = 1;
    /**
     * Index i holds the URL for row i of the list; showHome clears and refills it together with
     * the labels so the two stay aligned.
     */
    private final ArrayList<String> actions = new ArrayList<>();
    private cmApp app;
    private ListView list;
    /**
     * True while the anonymous setup thread runs, so repeated showHome calls start only one; it is
     * cleared on the UI thread when that thread ends.
     */
    private boolean fetchingGroups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (cmApp) getApplication();
        setContentView(R.layout.fragment_holder);
        list = findViewById(R.id.home_list);
        // The row position indexes actions. The first parser is tried before the legacy one, and a
        // URL neither can parse is only logged.
        list.setOnItemClickListener((parent, view, position, id) -> {
            ActionBroker ab = new ActionBroker(this);
            ActionBroker.ActionInstance a = ab.parseUrlAction(actions.get(position), true);
            if (a == null)
                a = ab.parseUrlActionLegacy(actions.get(position));
            if (a != null)
                performAction(a);
            else
                Dbg.w(TAG, "not an action: " + actions.get(position));
        });
        // The list shows only when the back stack is empty: any pushed fragment hides it, and
        // popping the last one brings it back.
        getFragmentManager().addOnBackStackChangedListener(() ->
                list.setVisibility(getFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE));
        showHome();
    }

    private void showHome() {
        ArrayList<String> labels = new ArrayList<>();
        actions.clear();
        // The menu is used only when a profile is chosen and its menu has items; otherwise the
        // groups, if loaded, are listed instead.
        if (app.profileId != null && !app.menu.isEmpty()) {
            setTitle(app.getProfileDescriptionByProfileID(app.profileId));
            for (Object o : app.menu) {
                HashMap<?, ?> item = (HashMap<?, ?>) o;
                String action = null;
                try {
                    // A missing or unparsable web2Data leaves action null. optString's null
                    // fallback does the same for a missing "action" key.
                    action = new JSONObject((String) item.get("web2Data")).optString("action", null);
                } catch (Exception ignored) {
                }
                labels.add(DataHelper.getDatabaseString((String) item.get("desc")));
                actions.add(action != null && !action.isEmpty() ? action : "campusm://menu?menucode=" + Uri.encode((String) item.get("code")));
            }
        } else if (app.profileGroups != null) {
            setTitle(getString(R.string.app_name));
            // Each label is "group: profile", and the row's URL carries that profileId, so a pick
            // goes through the same click path as a menu row.
            for (HashMap<String, Object> g : app.profileGroups)
                for (HashMap<String, Object> p : cmApp.profilesOf(g)) {
                    labels.add(g.get("desc") + ": " + p.get("desc"));
                    actions.add("campusm://switchprofile?showError=Y&profileId=" + Uri.encode((String) p.get("profileId")));
                }
        } else if (!fetchingGroups) {
            fetchingGroups = true;
            new Thread(() -> {
                app.doSetup(this, null, null, DataHelper.ANON_EMAIL, "", true, false);
                // showHome runs again only if groups arrived; after a failed setup the list stays
                // empty, and because fetchingGroups is reset, a later showHome retries.
                runOnUiThread(() -> {
                    fetchingGroups = false;
                    if (app.profileGroups != null)
                        showHome();
                });
            }, "anonymousSetup").start();
        }
        // A new adapter is built on every call, so a stale list never outlives a profile change.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    }

    public void forceHomeScreenOnTop() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so the home list becomes
        // visible before it is rebuilt.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showHome();
    }

    public void addOnActivityResultListener(OnActivityResultListener l) {
        resultListeners.add(l);
    }

    public void removeOnActivityResultListener(OnActivityResultListener l) {
        resultListeners.remove(l);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A copy is walked so a listener can remove itself during its callback without a
        // ConcurrentModificationException.
        for (OnActivityResultListener l : new ArrayList<>(resultListeners))
            l.onActivityResult(requestCode, resultCode, data);
    }

    public void requestPermissions(String[] permissions, String rationale, OnPermissionRequestListener listener) {
        // The listener is stored under its code before the system request, so the answer in
        // onRequestPermissionsResult can find it.
        int code = nextRequestCode++;
        permissionListeners.put(code, listener);
        requestPermissions(permissions, code);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // remove, not get, drops the listener after its one answer; codes this class did not hand
        // out find nothing and are ignored.
        OnPermissionRequestListener l = permissionListeners.remove(requestCode);
        if (l != null)
            l.onRequestPermissionsResult(permissions, grantResults);
    }

    /** The app's own prompt first: allow asks the system, decline hands on to onDecline. */
    public void requestLocationPermissionsForATM2(String[] permissions, OnPermissionRequestListener listener, DialogInterface.OnClickListener onDecline) {
        // Not cancelable, so the user must choose a button; YES goes through requestPermissions
        // above with a null rationale.
        new AlertDialog.Builder(this)
                .setTitle(DataHelper.getDatabaseString(this, R.string.lp_confirm))
                .setMessage(DataHelper.getDatabaseString(this, R.string.lp_location_permission))
                .setPositiveButton(DataHelper.getDatabaseString(this, R.string.lp_YES), (d, w) -> requestPermissions(permissions, null, listener))
                .setNegativeButton(DataHelper.getDatabaseString(this, R.string.lp_NO), onDecline)
                .setCancelable(false)
                .show();
    }

    public void launchAppSettingsIntent() {
        // Opens the system's details page for this app's own package.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
    }

    public void showFragment(Fragment f) {
        // Entries are added to the back stack without names, so back undoes one screen and
        // forceHomeScreenOnTop's inclusive pop clears them all.
        getFragmentManager().beginTransaction().replace(R.id.content, f).addToBackStack(null).commit();
    }

    public void performAction(ActionBroker.ActionInstance a) {
        HashMap<String, String> p = a.params;
        // Every action, including ones not handled below, is recorded before dispatch.
        app.historyList.add(a.name);
        switch (a.name) {
            case "switchprofile":
                new SwitchProfileHelper(this).switchProfile(p.get("profileId"), p.get("confirm"), p.get("confirmMessage"), p.get("showError"), p.get("errorMessage"));
                break;
            case "attendance":
                showFragment(AttendanceV2Fragment.newInstance(p.get("type"), p.get("url")));
                break;
            case "iaap":
                showFragment(IaapFragment.newInstance(p.get("instanceId")));
                break;
            case "search":
                showFragment(new SearchFragment());
                break;
            case "openURL":
                // The URL goes to whatever activity handles ACTION_VIEW; if none does,
                // startActivity throws ActivityNotFoundException.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(p.get("url"))));
                break;
            default:
                Dbg.w(TAG, "action not handled here: " + a.name + " " + p);
        }
    }
}
