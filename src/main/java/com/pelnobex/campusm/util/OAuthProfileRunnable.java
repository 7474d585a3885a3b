/*
 * Finishes an OAuth profile switch using the user, profile and auth maps handed over by an
 * OAuthBackgroundRunnable, and branches on how many profiles the profile map lists. With no
 * profiles it closes the helper's progress dialog and shows the auth failure message. With one it
 * moves the shared cmApp onto that profile, then either logs in through ProfileLoginTask or, when
 * offline, hands the previous identity back to SwitchProfileHelper.applyProfileStartup. With
 * several it opens the AvailableProfile screen. It shares the helper's progressDialog field with
 * SwitchProfileHelper, and every branch except the one-profile path closes it here.
 */
package com.pelnobex.campusm.util;

import android.app.AlertDialog;
import android.content.Intent;

import com.pelnobex.campusm.activity.profile.AvailableProfile;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.recent.RecentProfile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

class OAuthProfileRunnable implements Runnable
{

	final OAuthBackgroundRunnable backgroundRunnable;
	final HashMap userData;
	final HashMap profileData;
	final HashMap authData;

	OAuthProfileRunnable(
			OAuthBackgroundRunnable backgroundRunnable, HashMap userData, HashMap profileData, HashMap authData)
	{
		this.backgroundRunnable = backgroundRunnable;
		this.userData = userData;
		this.profileData = profileData;
		this.authData = authData;
	}

	@Override
	public void run()
	{
		// A null user map means the lookup returned no user, so only the progress dialog is closed
		// and nothing about the app changes.
		if(userData == null)
		{
			//No user data returned
			if(backgroundRunnable.helper.progressDialog != null)
			{
				try
				{
					backgroundRunnable.helper.progressDialog.dismiss();
					backgroundRunnable.helper.progressDialog = null;
				} 
				catch (Exception ig) {}
			}
			
			return;
		}
		
		// profileData must hold a non-null list under "profiles"; the copy below gives a typed
		// list that can be counted and indexed.
		ArrayList profiles = (ArrayList) profileData.get("profiles");
		
		ArrayList<HashMap<String, String>> clonedProfiles = new ArrayList<>(profiles);

		if(clonedProfiles.size() < 1)
		{
			if(backgroundRunnable.helper.progressDialog != null)
			{
				try
				{
					backgroundRunnable.helper.progressDialog.dismiss();
					backgroundRunnable.helper.progressDialog = null;
				} 
				catch (Exception ig) {}
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(backgroundRunnable.helper.context);
			builder.setMessage((CharSequence) authData.get("authFailureMessage"))
			.setPositiveButton(DataHelper.getDatabaseString(backgroundRunnable.helper.context.getString(R.string.lp_OK)), null).show();
		}
		else if (clonedProfiles.size() == 1)
		{
			cmApp app = backgroundRunnable.app;
			// The previous profile, person and password are kept so that the login task and the
			// offline path both receive the identity that was active before the switch.
			String oldProfile = app.profileId;
			String oldPerson = app.personId;
			String oldPassword = app.password;

			HashMap<String, String> hashMap = clonedProfiles.get(0);

			app.profileId = hashMap.get("profileId");
			
			RecentProfile newRecent = new RecentProfile();
			newRecent.setProfile(app.profileId);
			newRecent.setDesc(app.getProfileDescriptionByProfileID(app.profileId));

			app.getRecentManager().insertRecentProfile(newRecent);
			
			app.hasUsedOAuthProfile = true;

			// Setup the language APIs
			app.switchLanguagePack();
			app.availableFeeds = null;
			app.availableFeedsLUD = 0L;
			app.personId = (String) userData.get("personId");
			app.password = (String) userData.get("password");
			app.startupData = app.dh.getStartupData(app.profileId);
			
			SwitchProfileHelper.addChangeProfileHit(backgroundRunnable.helper);

			// When offline, applyProfileStartup deletes the recent entry just added, restores the
			// three saved values and posts the offline notice, so the switch is undone.
			if(NetworkHelper.isNetworkConnected(backgroundRunnable.helper.activity))
			{
				ProfileLoginTask login = new ProfileLoginTask(this, oldProfile, oldPerson, oldPassword);
				login.execute();
			}
			else
			{
				SwitchProfileHelper.applyProfileStartup(backgroundRunnable.helper, backgroundRunnable.app,oldProfile,oldPerson,oldPassword);
			}
		}
		else
		{
			if(backgroundRunnable.helper.progressDialog != null)
			{
				try
				{
					backgroundRunnable.helper.progressDialog.dismiss();
					backgroundRunnable.helper.progressDialog = null;
				} 
				catch (Exception ig) {}
			}
			//We are using the same profile group so we can launch the existing select profile view
			Intent intent = new Intent(backgroundRunnable.helper.activity, AvailableProfile.class);
			// indexOf compares maps by equality, so this is -1 unless profileData equals an entry
			// in app.profileGroups.
			intent.putExtra("profileGroupIndex", backgroundRunnable.app.profileGroups.indexOf(profileData));
			intent.putExtra("groupProfiles", (Serializable) backgroundRunnable.groupProfiles);
			intent.putExtra("email", (String) userData.get("emailAddress"));
			intent.putExtra("firstname", (String) userData.get("firstName"));
			intent.putExtra("lastname", (String) userData.get("surname"));
			intent.putExtra("password", (String) userData.get("password"));
			intent.putExtra("personId", (String) userData.get("personId"));
			// The helper's OAuthHelper is stored on the app before the AvailableProfile screen
			// starts.
			backgroundRunnable.app.oaHelper = backgroundRunnable.helper.oAuthHelper; 
			backgroundRunnable.helper.context.startActivity(intent);
		}
	}
}
