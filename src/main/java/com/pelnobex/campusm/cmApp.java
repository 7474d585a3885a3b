/*
 * Keeps the signed-in user's identity, the selected profile and its startup data in public fields
 * that the rest of the app reads directly. Most of these are persisted as one JSON string in the
 * "cmState" preferences. onCreate restores that string, makes sure a device token exists, then
 * loads the profile's startup data and derives the menu and language pack from it. doSetup signs
 * in and doStartup fetches startup data, both through ServiceConnect; each updates these fields
 * and ends with saveState, so the next launch sees the same state.
 */
package com.pelnobex.campusm;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.preference.PreferenceManager;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.recent.RecentManager;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.OAuthHelper;
import com.pelnobex.campusm.util.ServiceConnect;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/** The app's state: who is signed in, the current profile and its startup data, kept across restarts. */
@SuppressWarnings("unchecked")
public class cmApp extends Application {
    private static final String TAG = "cmApp";
    public static final String INSIGHT_HIT_PAGE = "PAGE";
    public static final String INSIGHT_HIT_SESSION = "SESSION";

    /**
     * Restored in onCreate and written by saveState; serviceUrl is the exception, read from
     * default preferences and never written here.
     */
    public String profileId, personId, password, firstName, surname, email, deviceToken, serviceUrl;
    /**
     * Replaced on each successful doStartup; menu and the language pack are derived from it and
     * must be rebuilt whenever it changes.
     */
    public HashMap<String, Object> startupData = new HashMap<>();
    public DataHelper dh;
    public RecentManager recentManager;
    public boolean hasUsedOAuthProfile, hasUsedLDAPProfile;
    public ArrayList<Object> availableFeeds;
    public long availableFeedsLUD;
    public ArrayList<HashMap<String, Object>> profileGroups;
    public OAuthHelper oaHelper;
    /**
     * profileDoneStartup maps a profileId, and doneStartup a groupId, to the time stamp of its
     * last completed step.
     */
    public HashMap<String, Object> profileDoneStartup = new HashMap<>(), doneStartup = new HashMap<>();
    public ArrayList<String> userAppRoles = new ArrayList<>();
    public ArrayList<Object> menu = new ArrayList<>();
    /** Actions FragmentHolder has opened since home was last shown fresh. */
    public final ArrayList<String> historyList = new ArrayList<>();
    /**
     * Maps a service access id to its token. doSetup merges new tokens in, so tokens from earlier
     * sign-ins are kept.
     */
    private HashMap<String, Object> cmAuthTokens = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        dh = new DataHelper(this);
        recentManager = new RecentManager(dh);
        serviceUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("serviceUrl", getString(R.string.service_url));
        HashMap<String, Object> s = new HashMap<>();
        try {
            // A missing state reads as "{}". A parse failure is logged and leaves s empty, so
            // every field below starts null or at its default.
            s = (HashMap<String, Object>) ServiceConnect.toJava(new JSONObject(getSharedPreferences("cmState", MODE_PRIVATE).getString("state", "{}")));
        } catch (Exception e) {
            Dbg.e(TAG, "restore: " + e);
        }
        profileId = (String) s.get("profileId");
        personId = (String) s.get("personId");
        password = (String) s.get("password");
        firstName = (String) s.get("firstName");
        surname = (String) s.get("surname");
        email = (String) s.get("email");
        deviceToken = (String) s.get("deviceToken");
        hasUsedOAuthProfile = "true".equals(s.get("hasUsedOAuthProfile"));
        hasUsedLDAPProfile = "true".equals(s.get("hasUsedLDAPProfile"));
        profileGroups = (ArrayList<HashMap<String, Object>>) s.get("profileGroups");
        if (s.containsKey("userAppRoles")) userAppRoles = (ArrayList<String>) s.get("userAppRoles");
        if (s.containsKey("profileDoneStartup")) profileDoneStartup = (HashMap<String, Object>) s.get("profileDoneStartup");
        if (s.containsKey("doneStartup")) doneStartup = (HashMap<String, Object>) s.get("doneStartup");
        if (s.containsKey("cmAuthTokens")) cmAuthTokens = (HashMap<String, Object>) s.get("cmAuthTokens");
        // The first launch creates a random token and saves it at once, so later launches reuse it
        // even before any sign-in.
        if (deviceToken == null) {
            deviceToken = UUID.randomUUID().toString();
            saveState();
        }
        // dh must already exist here; the menu and language pack are then derived from the startup
        // data just loaded.
        startupData = dh.getStartupData(profileId);
        refreshState();
        switchLanguagePack();
    }

    public RecentManager getRecentManager() {
        return recentManager;
    }

    public void saveState() {
        try {
            // org.json drops a key whose value is null, so an unset field is simply absent and
            // reads back as null.
            JSONObject s = new JSONObject().put("profileId", profileId).put("personId", personId).put("password", password)
                    .put("firstName", firstName).put("surname", surname).put("email", email).put("deviceToken", deviceToken)
                    .put("hasUsedOAuthProfile", hasUsedOAuthProfile).put("hasUsedLDAPProfile", hasUsedLDAPProfile)
                    .put("userAppRoles", new JSONArray(userAppRoles)).put("profileDoneStartup", new JSONObject(profileDoneStartup))
                    .put("doneStartup", new JSONObject(doneStartup)).put("cmAuthTokens", new JSONObject(cmAuthTokens));
            if (profileGroups != null)
                s.put("profileGroups", new JSONArray(profileGroups));
            // apply writes to disk in the background, so a crash right after this call can lose
            // the write.
            getSharedPreferences("cmState", MODE_PRIVATE).edit().putString("state", s.toString()).apply();
        } catch (Exception e) {
            Dbg.e(TAG, "saveState: " + e);
        }
    }

    public void refreshState() {
        Object m = startupData == null ? null : startupData.get("menu");
        // Without startup data or a "menu" list, the menu becomes an empty list rather than null,
        // so callers can iterate it directly.
        menu = m instanceof ArrayList ? (ArrayList<Object>) m : new ArrayList<>();
    }

    /** A group's profiles, whether held as a list or as a map. */
    public static ArrayList<HashMap<String, Object>> profilesOf(HashMap<String, Object> group) {
        // A list is returned as is, so changes to it reach the group. A map gives a fresh list of
        // its values, and anything else gives an empty list.
        Object p = group.get("profiles");
        if (p instanceof ArrayList)
            return (ArrayList<HashMap<String, Object>>) p;
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        if (p instanceof HashMap)
            list.addAll(((HashMap<String, HashMap<String, Object>>) p).values());
        return list;
    }

    /**
     * Searches the groups and their profiles in order and returns the "desc" of the first profile
     * whose profileId matches; null groups or a null id give null.
     */
    public String getProfileDescriptionByProfileID(String id) {
        if (profileGroups != null && id != null)
            for (HashMap<String, Object> g : profileGroups)
                for (HashMap<String, Object> p : profilesOf(g))
                    if (id.equals(p.get("profileId")))
                        return (String) p.get("desc");
        return null;
    }

    public void switchLanguagePack() {
        // Reads the stored startup data rather than the startupData field, and sets DataHelper's
        // static languagePack, which every reader of that field shares.
        Object lp = dh.getStartupData(profileId).get("languagePack");
        DataHelper.languagePack = lp instanceof HashMap ? (HashMap<String, Object>) lp : new HashMap<>();
    }

    public void clearHistoryList() {
        historyList.clear();
    }

    public void addHitToInsight(String type, String desc) {
        // Each hit is stored with the current profile and the time in milliseconds.
        dh.insertInsightHit(type, desc, profileId, System.currentTimeMillis());
    }

    /**
     * Signs in (the anonymous email for no one). On success keeps the person, roles, groups and CMAUTH
     * tokens, and marks done the current profile's group and, for a real user, every credentials group.
     */
    public boolean doSetup(Activity activity, String firstName, String surname, String email, String password, boolean forceSetup, boolean silent) {
        try {
            JSONObject req = new JSONObject().put("orgCode", getOrgCode(this)).put("email", email).put("password", password)
                    .put("firstName", firstName).put("surname", surname).put("deviceToken", deviceToken).put("forceSetup", forceSetup);
            HashMap<String, Object> a = new ServiceConnect(this, "setup", req).callService();
            // The reply counts as a sign-in only if it carries a profileGroups list; otherwise
            // this returns false before any field changes.
            if (!(a.get("profileGroups") instanceof ArrayList)) {
                Dbg.w(TAG, "setup refused: " + a.get("error"));
                return false;
            }
            // Names sent by the server win when present; otherwise the names passed in are kept.
            this.firstName = a.containsKey("firstName") ? (String) a.get("firstName") : firstName;
            this.surname = a.containsKey("surname") ? (String) a.get("surname") : surname;
            this.email = email;
            this.password = password;
            personId = (String) a.get("personId");
            userAppRoles = a.get("userAppRoles") instanceof ArrayList ? (ArrayList<String>) a.get("userAppRoles") : new ArrayList<>();
            profileGroups = (ArrayList<HashMap<String, Object>>) a.get("profileGroups");
            if (a.get("cmAuthTokens") instanceof HashMap)
                cmAuthTokens.putAll((HashMap<String, Object>) a.get("cmAuthTokens"));
            String now = DateHelper.getTimeStamp(System.currentTimeMillis());
            // A group is marked done when the user is not anonymous and its type is AUTHGROUP,
            // SSOGROUP or CMAUTH in any case, or when any of its profiles is the current one. For
            // an anonymous email, a group of any other type is marked only if it holds the current
            // profileId.
            for (HashMap<String, Object> g : profileGroups) {
                boolean done = !DataHelper.isAnonEmail(email) && ((String) g.get("type")).matches("(?i)AUTHGROUP|SSOGROUP|CMAUTH");
                for (HashMap<String, Object> p : profilesOf(g))
                    done |= p.get("profileId").equals(profileId);
                if (done)
                    doneStartup.put((String) g.get("groupId"), now);
            }
            // Saved once, after every field above is set.
            saveState();
            return true;
        } catch (Exception e) {
            Dbg.e(TAG, "doSetup: " + e);
            return false;
        }
    }

    /** Fetches and stores the current profile's startup data, then makes it the app's. */
    public boolean doStartup(Activity activity, boolean showProgress, boolean force) {
        try {
            JSONObject req = new JSONObject().put("orgCode", getOrgCode(this)).put("profileId", profileId).put("personId", personId)
                    .put("password", password).put("deviceToken", deviceToken);
            HashMap<String, Object> a = new ServiceConnect(this, "startup", req).callService();
            // An empty reply, or one with an "error" key, returns false and leaves the stored data
            // and the fields untouched.
            if (a.isEmpty() || a.containsKey("error")) {
                Dbg.w(TAG, "startup refused: " + a.get("error"));
                return false;
            }
            // Reloading from dh after saving makes startupData the stored form, just as onCreate
            // loads it. The menu and language pack are rebuilt from it before the state is saved.
            dh.saveStartupData(profileId, a);
            profileDoneStartup.put(profileId, DateHelper.getTimeStamp(System.currentTimeMillis()));
            startupData = dh.getStartupData(profileId);
            refreshState();
            switchLanguagePack();
            saveState();
            return true;
        } catch (Exception e) {
            Dbg.e(TAG, "doStartup: " + e);
            return false;
        }
    }

    public String getCMAUTHToken(String serviceAccessId) {
        // Null for a null id or for an id with no token.
        return serviceAccessId == null ? null : (String) cmAuthTokens.get(serviceAccessId);
    }

    /** Fetches the menu's grid images (relative ones from the server) into the cache dir. */
    public void doPreSeedImages(Context context, ProgressDialog progress) {
        // Only map entries with a non-null "gridImg" are fetched; other menu entries are skipped.
        ArrayList<String> urls = new ArrayList<>();
        for (Object o : menu)
            if (o instanceof HashMap && ((HashMap<?, ?>) o).get("gridImg") != null)
                urls.add((String) ((HashMap<?, ?>) o).get("gridImg"));
        if (progress != null)
            progress.setMax(urls.size());
        for (int i = 0; i < urls.size(); i++) {
            // The cache name is the URL string's hashCode in hex, so the same string always maps
            // to the same file, and an existing file is not fetched again.
            File f = new File(context.getCacheDir(), "img_" + Integer.toHexString(urls.get(i).hashCode()));
            try {
                // A relative gridImg resolves against serviceUrl; an absolute one is used as it
                // stands.
                URL u = new URL(new URL(serviceUrl), urls.get(i));
                if (!f.exists())
                    try (InputStream in = u.openStream(); OutputStream out = new FileOutputStream(f)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; )
                            out.write(buf, 0, n);
                    }
            } catch (Exception e) {
                // Deleting on failure removes any partial file, which the exists check would
                // otherwise treat as already fetched.
                f.delete();
                Dbg.w(TAG, "image " + urls.get(i) + ": " + e);
            }
            // Progress advances for every URL, whether fetched, skipped or failed, so it always
            // reaches the max set above.
            if (progress != null)
                progress.setProgress(i + 1);
        }
    }

    public static String getOrgCode(cmApp app) {
        // The org code comes from a string resource, not from saved state.
        return app.getString(R.string.org_code);
    }

    public ArrayList<Alert> getAlerts() {
        ArrayList<Alert> alerts = new ArrayList<>();
        // Missing or non-list alerts give an empty list; each entry is read as a map holding code,
        // title and message.
        Object list = startupData == null ? null : startupData.get("alerts");
        if (list instanceof ArrayList)
            for (Object o : (ArrayList<?>) list) {
                HashMap<?, ?> a = (HashMap<?, ?>) o;
                alerts.add(new Alert((String) a.get("code"), (String) a.get("title"), (String) a.get("message")));
            }
        return alerts;
    }
}
