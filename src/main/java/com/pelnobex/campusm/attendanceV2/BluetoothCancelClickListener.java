package com.pelnobex.campusm.attendanceV2;

import android.content.DialogInterface;

/** The Bluetooth dialog's cancel button: only closes it. */
public class BluetoothCancelClickListener implements DialogInterface.OnClickListener {
    public BluetoothCancelClickListener(Object successListener) {
    }

    /**
     * Any button and any dialog are handled the same way; which is not checked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
