/*
 * Runs app.doStartup for SwitchProfileHelper's activity. On success it seeds data with doPreSeed.
 * On failure it closes the helper's progress dialog on the UI thread.
 */
package com.pelnobex.campusm.util;

import com.pelnobex.campusm.cmApp;

class ConfigureAppRunnable implements Runnable
{
	final SwitchProfileHelper sph;
	final cmApp app;

	ConfigureAppRunnable(SwitchProfileHelper sph, cmApp app)
	{
		this.sph = sph;
		this.app = app;
	}

	@Override
	public void run()
	{
		if(app.doStartup(sph.activity, true, true))
			sph.doPreSeed();
		else
			sph.activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(sph.progressDialog != null)
					{
						sph.progressDialog.dismiss();
						// Clearing the field keeps the dialog from being dismissed a second time.
						sph.progressDialog = null;
					}
				}
			});
	}
}
