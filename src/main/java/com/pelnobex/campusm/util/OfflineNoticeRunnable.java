/*
 * Shows an alert with only an OK button, saying the user must be online to switch to a profile not
 * used before. It builds a dialog, so it must run on the UI thread.
 */
package com.pelnobex.campusm.util;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;

class OfflineNoticeRunnable implements Runnable
{
	final SwitchProfileHelper sph;

	OfflineNoticeRunnable(SwitchProfileHelper sph)
	{
		this.sph = sph;
	}

	@Override
	public void run()
	{
		new AlertDialog.Builder(sph.activity).setMessage(DataHelper.getDatabaseString(sph.context.getString(R.string.lp_must_be_online_to_switch_profile_not_used_before)))
		.setPositiveButton(DataHelper.getDatabaseString(sph.context.getString(R.string.lp_OK)), null).show();
	}
}
