/*
 * Finds the profile's "attendance" settings map once, at construction. It answers boolean flags
 * and groups of text settings from that map through two shared helpers that subclasses also use.
 */
package com.pelnobex.campusm.attendanceV2.util;

import android.content.ContentValues;

import com.pelnobex.campusm.cmApp;

import java.util.HashMap;
import java.util.Map;

/** The profile's GPS check-in settings, from the startup data's "attendance" map. */
public class GPSCheckinSettings {
    final Map<?, ?> settings;

    public GPSCheckinSettings(cmApp app) {
        Object a = app.startupData == null ? null : app.startupData.get("attendance");
        // Missing startup data, or an "attendance" value that is not a map, gives an empty map,
        // which makes every flag false and every text null.
        settings = a instanceof Map ? (Map<?, ?>) a : new HashMap<>();
    }

    boolean flag(String key) {
        // String.valueOf turns a missing key into "null", so only Boolean true or a "true" string
        // in any case counts.
        return "true".equalsIgnoreCase(String.valueOf(settings.get(key)));
    }

    ContentValues texts(String... keys) {
        ContentValues v = new ContentValues();
        for (String k : keys) v.put(k, (String) settings.get(k));
        return v;
    }

    public boolean getGeolocationValidate() { return flag("geolocationValidate"); }
    public boolean getGeolocationCapture() { return flag("geolocationCapture"); }

    public ContentValues getGeoNotificationSettings() {
        return texts("geoMessageTitle", "geoMessage", "geoMessageSettingsLabel", "geoMessageCancelLabel");
    }
}
