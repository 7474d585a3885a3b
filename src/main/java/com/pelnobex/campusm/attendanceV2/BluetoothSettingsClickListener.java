/*
 * On a click the dialog is dismissed first, and then the system Bluetooth settings screen is
 * started from the dialog's own context.
 */
package com.pelnobex.campusm.attendanceV2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/** The Bluetooth dialog's settings button: opens the system Bluetooth settings. */
public class BluetoothSettingsClickListener implements DialogInterface.OnClickListener {
    public BluetoothSettingsClickListener(Object successListener) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The DialogInterface must be a Dialog, as an AlertDialog is, for its context to be read.
        dialog.dismiss();
        ((Dialog) dialog).getContext().startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }
}
