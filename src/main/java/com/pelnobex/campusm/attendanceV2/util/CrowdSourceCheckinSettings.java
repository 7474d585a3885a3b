/*
 * Adds two crowd-source flags and four Bluetooth notification texts to the GPS settings it
 * extends, reading them from the same map with the same rules.
 */
package com.pelnobex.campusm.attendanceV2.util;

import android.content.ContentValues;

import com.pelnobex.campusm.cmApp;

/** The profile's crowd-source (Bluetooth) check-in settings, from the startup data's "attendance" map. */
public class CrowdSourceCheckinSettings extends GPSCheckinSettings {
    public CrowdSourceCheckinSettings(cmApp app) {
        super(app);
    }

    /**
     * As with the GPS flags, these are true only for a value whose text is "true" in any case.
     */
    public boolean getCrowdSourceValidate() { return flag("crowdSourceValidate"); }
    public boolean getCrowdSourceCapture() { return flag("crowdSourceCapture"); }

    public ContentValues getBluetoothNotificationSettings() {
        return texts("bluetoothMessageTitle", "bluetoothMessage", "bluetoothMessageSettingsLabel", "bluetoothMessageCancelLabel");
    }
}
