/*
 * Calls SwitchProfileHelper.setupAndStartup on whichever thread runs it, passing the helper's
 * app's stored names, email and password.
 */
package com.pelnobex.campusm.util;

class StartupSetupRunnable implements Runnable
{
	final SwitchProfileHelper sph;

	StartupSetupRunnable(SwitchProfileHelper sph)
	{
		this.sph = sph;
	}

	@Override
	public void run()
	{
		SwitchProfileHelper.setupAndStartup(sph, sph.app.firstName, sph.app.surname, sph.app.email, sph.app.password, false);
	}
}
