/*
 * execute runs app.doSetup with the OAuth user's names, email and password on a thread named
 * "profileLogin". It then returns to the UI thread. On success it commits the login and configures
 * the app through SwitchProfileHelper. On failure it reapplies the profile, person and password
 * saved before the switch.
 */
package com.pelnobex.campusm.util;

import com.pelnobex.campusm.cmApp;

import java.util.HashMap;

/** Signs the OAuth user in to the profile just chosen, off the UI thread; rolls back on failure. */
class ProfileLoginTask
{
	final OAuthProfileRunnable runnable;
	/**
	 * The profile, person and password from before the switch, used only on failure.
	 */
	final String oldProfile, oldPerson, oldPassword;

	ProfileLoginTask(OAuthProfileRunnable runnable, String oldProfile, String oldPerson, String oldPassword)
	{
		this.runnable = runnable;
		this.oldProfile = oldProfile;
		this.oldPerson = oldPerson;
		this.oldPassword = oldPassword;
	}

	void execute()
	{
		final SwitchProfileHelper sph = runnable.backgroundRunnable.helper;
		final cmApp app = runnable.backgroundRunnable.app;
		final HashMap<?, ?> user = runnable.userData;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final boolean ok = app.doSetup(sph.activity, (String) user.get("firstName"), (String) user.get("surname"), (String) user.get("emailAddress"), (String) user.get("password"), true, false);
				sph.activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Both branches touch SwitchProfileHelper on the UI thread.
						if(ok)
							SwitchProfileHelper.commitLoginAndConfigure(sph, app);
						else
							SwitchProfileHelper.applyProfileStartup(sph, app, oldProfile, oldPerson, oldPassword);
					}
				});
			}
		}, "profileLogin").start();
	}
}
