/*
 * Moves the running cmApp between profiles read from its profileGroups maps, where each group
 * carries a type string. switchProfile(String, ...) optionally asks for confirmation, finds the
 * owning group with getProfileGroup and tries switchToStartedProfile. Otherwise it calls
 * sortProfileFromProfileGroup, which by group type selects a profile, opens a credentials,
 * local-information or available-profiles screen, or starts OAuth that resumes in authComplete.
 * selectProfile and switchProfile(HashMap, HashMap) set profileId, startup data and language pack,
 * then open home or run setupAndStartup on a background thread, which reverts to previousProfileId
 * if setup fails. Background threads post this class's Runnables through runOnUiThread, and
 * progressDialog is shared with OAuthProfileRunnable.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.login.LoginFromAnonUser;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.recent.RecentProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Registered as OAuthHelper's login listener in sortProfileFromProfileGroup; of the three
 * callbacks only authComplete does any work.
 */
public class SwitchProfileHelper implements OAuthHelper.OAuthLoginListener
{
	Activity activity;
	Context context;
	/**
	 * These values are compared, ignoring case, against a group's "type" entry; ANON, COUNCIL,
	 * ANONREG and ADDRESS are compared as literals elsewhere in this class.
	 */
	public static final String CMAUTH_GROUP_TYPE = "CMAUTH";
	public static final String AUTH_GROUP_TYPE = "AUTHGROUP";
	public static final String SSO_AUTH_GROUP_TYPE = "SSOGROUP";
	public static final String GUEST_GROUP_TYPE = "GROUP";
	public static final String OAUTH_AUTHGROUP_TYPE = "OAUTH";
	/**
	 * Static, so a dialog opened by one helper is seen by the next; switchProfile dismisses a
	 * showing one and returns instead of switching.
	 */
	private static AlertDialog switchConfirmDialog = null;
	private static AlertDialog errorDialog = null;
	cmApp app;
	/**
	 * The profile that was active before the last switch, read by setupAndStartup to go back when
	 * setup fails.
	 */
	private String previousProfileId;
	/**
	 * Set from switchProfile's arguments, then used by showErrorDialog and passed to the
	 * university credentials screen.
	 */
	private String errorMessage;
	private String showError;
	/**
	 * Package-private so the static helpers and OAuthProfileRunnable can reach it; code that
	 * closes it dismisses inside a try and then sets it to null so later null checks skip it.
	 */
	ProgressDialog progressDialog;

	OAuthHelper oAuthHelper;
	/**
	 * Position of the OAuth group in app.profileGroups, set just before authorisation begins.
	 */
	int oAuthProfileGroupIndex;

	public SwitchProfileHelper(Activity activity)
	{
		this.context = activity;
		this.activity = activity;
		app = (cmApp) activity.getApplication();
	}

	/**
	 * Posted from worker threads; the cast requires the activity to be an AppCompatActivity.
	 */
	private Runnable hideActionBarRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			((AppCompatActivity) activity).getSupportActionBar().hide();
		}
	};
	
	/**
	 * Posted when startup fails, or when setup fails and the previous profile has been restored.
	 */
	private Runnable dismissProgressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if(progressDialog != null)
			{
				try
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				catch(Exception ig){}
			}
		}
	};

	/**
	 * Replaces the loading dialog with the horizontal progress dialog here on the UI thread (a
	 * dialog needs a looper), so doPreSeed finds it. Image pre-seeding then runs off the UI thread.
	 */
	private Runnable preSeedRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if(progressDialog != null)
			{
				try
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				catch(Exception ig){}
			}
			showConfiguringDialog();
			
			//Preseed on thread so we'll do it here using runnable
			Runnable preSeedThread = new Runnable()
			{

				@Override
				public void run()
				{
					doPreSeed();		
				}
				
			};
			
			new Thread(null, preSeedThread,"preSeedImages").start();
		}
	};
	
	/**
	 * Last step of a successful switch: it closes the dialog, clears the app's history list and
	 * restarts FragmentHolder with NEW_TASK and CLEAR_TOP before finishing this activity.
	 */
	private Runnable openHomeRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if(progressDialog != null)
			{
				try
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				catch(Exception ig){}
			}
			
			app.clearHistoryList();
			Intent intent = new Intent(context,FragmentHolder.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			activity.finish();
		}
	};

	/**
	 * Only a FragmentHolder can be brought to its home screen; any other activity is left as it
	 * is.
	 */
	static void bringHomeScreenToTop(SwitchProfileHelper sp)
	{
		if(sp.activity instanceof FragmentHolder)
		{
			((FragmentHolder) sp.activity).forceHomeScreenOnTop();
		}
	}
	
	static void addChangeProfileHit(SwitchProfileHelper sph)
	{
		cmApp currentApp = (cmApp) sph.activity.getApplication();
		// Logs a page hit whose label is the localized change-profile string.
		currentApp.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, DataHelper.getDatabaseString(sph.context.getString(R.string.lp_change_profile)));
	}
	
	/**
	 * showConfiguringDialog is called directly rather than posted, so this must run on a thread
	 * that can show a dialog, unlike the worker threads that post hideActionBarRunnable.
	 */
	static void commitLoginAndConfigure(SwitchProfileHelper sph, cmApp currentApp)
	{
		// Only an OAuth switch sets oAuthHelper, and its login data is committed before
		// configuration starts.
		if (sph.oAuthHelper != null) {
			sph.oAuthHelper.commitLoginData(sph.activity);
		}

		if (sph.progressDialog != null) {
			try {
				sph.progressDialog.dismiss();
				sph.progressDialog = null;
			}
			catch (Exception ig) {
			}
		}
		sph.activity.runOnUiThread(sph.hideActionBarRunnable);

		//Show a progress bar while the app is configured
		sph.showConfiguringDialog();

		//Load on thread so we'll do it here using runnable
		Runnable configureRunnable = new ConfigureAppRunnable(sph, currentApp);

		new Thread(configureRunnable).start();
	}
	
	/**
	 * Undoes a switch: the profile, person and password passed in are the ones saved before the
	 * switch, and they replace the current values.
	 */
	static void applyProfileStartup(SwitchProfileHelper sph, cmApp currentApp, String oldProfile, String oldPerson, String oldPassword)
	{
		//We've changed user we need to clear existing recent profile
		currentApp.recentManager.deleteRecentProfileAndMenuItem(currentApp.profileId);

		currentApp.profileId = oldProfile;
		currentApp.personId = oldPerson;
		currentApp.password = oldPassword;

		// Startup data and the language pack are reloaded for the restored profile so they match
		// profileId again.
		currentApp.startupData = currentApp.dh.getStartupData(oldProfile);

		// Setup the language APIs
		currentApp.switchLanguagePack();

		// The offline notice is posted only when the network is down; the restore itself happens
		// either way.
		if(!NetworkHelper.isNetworkConnected(sph.activity))
			sph.activity.runOnUiThread(new OfflineNoticeRunnable(sph));

		if(sph.progressDialog != null)
		{
			try
			{
				sph.progressDialog.dismiss();
				sph.progressDialog = null;
			} 
			catch (Exception ig) {}
		}
	}
	
	/**
	 * Called from the worker threads started in this class. The network is checked first, so
	 * doSetup is not attempted offline, and the else branch handles both being offline and a
	 * failed setup.
	 */
	static void setupAndStartup(SwitchProfileHelper sph, String firstName, String surname, String email, String password, boolean forceSetup)
	{
		if (NetworkHelper.isNetworkConnected(sph.context) && sph.app.doSetup(sph.activity, firstName, surname, email, password, forceSetup, false))
		{
			//Setup Succeeded
			sph.activity.runOnUiThread(sph.hideActionBarRunnable);
						
			// When startup fails only the spinner is closed; the revert below belongs to the
			// setup-failure branch, so profileId stays on the new profile.
			if (sph.app.doStartup(sph.activity, true, true))
			{
				//Startup Succeeded
				sph.activity.runOnUiThread(sph.preSeedRunnable);
			}
			else
			{
				sph.activity.runOnUiThread(sph.dismissProgressRunnable);
			
			}
		}
		else
		{
			//Offline or setup failed, go back to the previous profile
			if(!NetworkHelper.isNetworkConnected(sph.context))
				sph.activity.runOnUiThread(new OfflineNoticeRunnable(sph));
			
			// The failed profile's recent entry is removed while profileId still names it; startup
			// data and language pack then follow the restored profile.
			sph.app.recentManager.deleteRecentProfileAndMenuItem(sph.app.profileId);
			sph.app.profileId = sph.previousProfileId;
			sph.app.startupData = sph.app.dh.getStartupData(sph.previousProfileId);
			sph.app.switchLanguagePack();
			sph.activity.runOnUiThread(sph.dismissProgressRunnable);
		}
	}


	//Switches to the given profile, opening it directly if it has already done its startup
	private void selectProfile(String profileId, boolean forceSetup)
	{
		// Saved for setupAndStartup, which goes back to this profile if setup fails.
		previousProfileId = app.profileId;
		app.profileId = profileId;
		RecentProfile newRecent = new RecentProfile();
		newRecent.setProfile(app.profileId);
		newRecent.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
		// The recent entry is added before setup, and the setup-failure path deletes it again.
		app.getRecentManager().insertRecentProfile(newRecent);
		app.startupData = app.dh.getStartupData(app.profileId);
		
		// Setup the language APIs
		app.switchLanguagePack();
		// Feed data held for the previous profile is dropped.
		app.availableFeeds = null;
		app.availableFeedsLUD = 0L;

		// A null profileDoneStartup map counts as not started.
		boolean started = app.profileDoneStartup != null && app.profileDoneStartup.containsKey(app.profileId);

		// doPreSeed runs synchronously here and always ends by posting openHomeRunnable, so it runs
		// only for a started profile; setupAndStartup pre-seeds once setup and startup succeed.
		if(started && !forceSetup)
			doPreSeed();
		
		app.addHitToInsight(cmApp.INSIGHT_HIT_SESSION, cmApp.INSIGHT_HIT_SESSION);

		// Closed later by openHomeRunnable, preSeedRunnable or dismissProgressRunnable, depending
		// on which path follows.
		progressDialog = ProgressDialog.show(context,DataHelper.getDatabaseString(context.getString(R.string.lp_pleaseWait)),
				DataHelper.getDatabaseString(context.getString(R.string.lp_loading)),true);
		
		// State is refreshed and saved for any started profile, including one that forceSetup
		// sends through setup again.
		if(started)
		{
			app.refreshState();
			app.saveState();
		}
		
		// forceSetup sends even a started profile through setup and startup on the worker thread.
		if(started && !forceSetup)
		{
			//We have information from this profile already, no need to do the setup anymore, just start the app
			activity.runOnUiThread(openHomeRunnable);
		} 
		else
		{
			//Load on thread so we'll do it here using runnable
			Runnable setupRunnable = new Runnable()
			{
	
				@Override
				public void run()
				{
					// The user fields are read when the thread runs, not when the Runnable is
					// created.
					setupAndStartup(SwitchProfileHelper.this, app.firstName,app.surname, app.email, app.password, forceSetup);
				}
			};
			new Thread(null, setupRunnable,"setupStartupBackground").start();
		}
	}

	/**
	 * Shows nothing unless showError equals Y, ignoring case. A null or empty message is replaced
	 * by the default, which is also kept in errorMessage for later calls.
	 */
	private void showErrorDialog()
	{
		if(showError != null &&  showError.equalsIgnoreCase("Y"))
		{
			if(errorMessage == null || errorMessage.isEmpty())
				errorMessage = "Cannot switch profile";
			
			// Kept in the static field so the next switchProfile call closes it instead of
			// switching.
			errorDialog = new AlertDialog.Builder(activity)
			.setTitle(DataHelper.getDatabaseString(context.getString(R.string.lp_Error)))
			.setPositiveButton(DataHelper.getDatabaseString(context.getString(R.string.lp_OK)),null)
		    .setMessage(errorMessage)
		     .create();
		    
			errorDialog.show();
		}
	}

	/**
	 * Switches straight to a profile that has already done startup. It returns false, changing
	 * nothing, when it has not. profileGroup may be null (no group offers the profile now); a
	 * group needs a String "type".
	 */
	private boolean switchToStartedProfile(String profileId,HashMap<String,Object> profileGroup)
	{
		if(app.profileDoneStartup != null && app.profileDoneStartup.containsKey(profileId))
		{
			//Set up local profile
			previousProfileId = app.profileId;
			app.profileId = profileId;
			app.startupData = app.dh.getStartupData(profileId);
			// The LDAP flag is set only for AUTHGROUP groups; SSO and CMAUTH groups, or no group,
			// leave it false.
			app.hasUsedLDAPProfile = profileGroup != null && (((String) profileGroup.get("type")).equalsIgnoreCase(SwitchProfileHelper.AUTH_GROUP_TYPE));
								
			app.refreshState();
			app.saveState();
							
			// Opens FragmentHolder with the _switchedProfiles flag and finishes this activity, so
			// the switch happens without setup, a spinner or a new recent entry.
			Intent intent = new Intent(activity,FragmentHolder.class);
			intent.putExtra("_switchedProfiles", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.finish();
			app.clearHistoryList();
			return true;
		} else
			return false;
	}

	/**
	 * Entry point for a switch by id. confirm and showErrorInd take effect when they equal or
	 * contain Y, and confirmMessage may be null to use the default question.
	 */
	public void switchProfile(String profileId,String confirm,String confirmMessage,String showErrorInd,String errorMessage)
	{
		//Hide the dialog if it's visible			
		
		if(switchConfirmDialog != null && switchConfirmDialog.isShowing())
		{
			// A call made while either static dialog is showing only closes that dialog and
			// returns, so the request is dropped.
			switchConfirmDialog.dismiss();
			return;
		} 
		
		if(errorDialog != null && errorDialog.isShowing())
		{
			errorDialog.dismiss();
			return;
		} 
		
		// Stored before any branch so that showErrorDialog and the credentials screen see this
		// call's values.
		this.errorMessage = errorMessage;
		this.showError = showErrorInd;
		
		//Need to do the confirmation dialog, so that the user can say no!
		if(confirm != null &&  confirm.equalsIgnoreCase("Y"))
		{
			switchConfirmDialog = new AlertDialog.Builder(activity)
			.setTitle(DataHelper.getDatabaseString(context.getString(R.string.lp_confirm)))
			.setMessage((confirmMessage == null ? "Are you sure you want to switch profile?" : confirmMessage))
			.setPositiveButton(DataHelper.getDatabaseString(context.getString(R.string.lp_YES)), 
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Choosing the profile that is already active only brings the home screen
					// forward.
					if(app.profileId != null && app.profileId.equals(profileId))
					{
						bringHomeScreenToTop(SwitchProfileHelper.this);
						return;
					}

					HashMap<String, Object> profileGroup = getProfileGroup(profileId);
					
					// Returns false and changes nothing when the profile has not done startup; the
					// group may be null here.
					boolean profileSwitched = switchToStartedProfile(profileId,profileGroup);
					
					if(profileGroup != null && !profileGroup.isEmpty() && !profileSwitched)
					{
						if(!profileGroup.isEmpty())
						{
							sortProfileFromProfileGroup(profileId,profileGroup);
						}
						else if(showErrorInd.contains("Y"))
						{
							showErrorDialog();
						}
					}
					else if(showErrorInd != null && showErrorInd.contains("Y") && !profileSwitched)
					{
						// contains is case-sensitive, and showErrorDialog then needs showError to
						// equal Y ignoring case. With showErrorInd "YES" this test passes but no
						// dialog appears.
						showErrorDialog();
					}
				}
			})
			.setNegativeButton(DataHelper.getDatabaseString(context.getString(R.string.lp_NO)), null).create();
			switchConfirmDialog.show();
		}
		else
		{
			// Without confirmation, the same steps as the dialog's Yes handler run at once.
			if(app.profileId != null && app.profileId.equals(profileId))
			{
				if(activity  instanceof FragmentHolder)
				{
					((FragmentHolder) activity).forceHomeScreenOnTop();
				}
				return;
			}
			
			HashMap<String, Object> profileGroup = getProfileGroup(profileId);
			
			boolean profileSwitched = switchToStartedProfile(profileId,profileGroup);
			
			if(profileGroup != null && !profileGroup.isEmpty() && !profileSwitched)
			{
				sortProfileFromProfileGroup(profileId,profileGroup);
			}
			else if(showErrorInd != null && showErrorInd.contains("Y") && !profileSwitched)
			{
				showErrorDialog();
			}
		}
	}

	/**
	 * Returns the first group in app.profileGroups judged to offer pid, or null. Every group needs
	 * a String type and profiles given as a map (its values are used) or a list. Started
	 * AUTHGROUP, SSOGROUP and CMAUTH groups are filtered by the user's roles first. Other matches
	 * vary by type and several use substring tests, so pid "12" also matches profileId "112".
	 */
	public HashMap<String, Object> getProfileGroup(String pid)
	{
		boolean found = false;
		ArrayList<HashMap<String, Object>> singleProfile = new ArrayList<HashMap<String, Object>>();
		
		for (int i = 0; i < app.profileGroups.size(); i++)
		{
			HashMap<String, Object> profileGroup = app.profileGroups.get(i);
			
			ArrayList<HashMap<String, Object>> profiles = null;
			
			if(profileGroup.get("profiles") instanceof HashMap<?, ?>)
			{
				profiles = new ArrayList<>();
				HashMap<?, ?> map = (HashMap<?,?>)profileGroup.get("profiles");
				profiles.addAll((Collection<? extends HashMap<String, Object>>) map.values());
			}
			else if(profileGroup.get("profiles") instanceof ArrayList<?>)
				profiles = (ArrayList<HashMap<String, Object>>) profileGroup.get("profiles");
			
			if(((String) profileGroup.get("type")).equalsIgnoreCase(AUTH_GROUP_TYPE) || ((String) profileGroup.get("type")).equalsIgnoreCase(SSO_AUTH_GROUP_TYPE) || ((String) profileGroup.get("type")).equalsIgnoreCase(CMAUTH_GROUP_TYPE))
			{
				// doneStartup is keyed by the group's groupId.
				if(app.doneStartup.containsKey(profileGroup.get("groupId")))
				{
					ArrayList<HashMap<String, Object>> matchedRoles = new ArrayList<>();
					ArrayList<String> matchingRoles;
					
					for (int k = 0; k < profiles.size(); k++)
					{
						HashMap<String, Object> p = profiles.get(k);
						matchingRoles = new ArrayList<String>();

						// matchingRoles may be a list of role names, a map with one roleName, or
						// absent; any other form leaves the list empty.
						if(p.containsKey("matchingRoles"))
						{
							if(p.get("matchingRoles") instanceof ArrayList)
								matchingRoles = (ArrayList<String>) p.get("matchingRoles");
							else
							{
								matchingRoles = new ArrayList<String>();
								
								if(p.get("matchingRoles") instanceof HashMap<?, ?>)
									matchingRoles.add((String) ((HashMap<?, ?>) p.get("matchingRoles")).get("roleName"));
							}
						}

						// A profile without roles is offered to every user. One with roles needs
						// at least one of app.userAppRoles to equal one of them, and the breaks
						// add it only once.
						if(matchingRoles.size() > 0)
						{
							boolean matched = false;

							for (int s = 0; s < app.userAppRoles.size(); s++)
							{
								String userRole = app.userAppRoles.get(s);

								for (String role : matchingRoles)
								{
									if(userRole.equals(role))
									{
										matchedRoles.add(p);
										matched = true;
										break;
									}
								}

								if(matched)
									break;
							}
						} else
							matchedRoles.add(p);
					}
					
					// A single role-matched profile returns the group only when its id equals pid
					// exactly. Otherwise, as with several matches, a substring match on any
					// matched id is enough.
					if(matchedRoles.size() == 1)
					{
						if(matchedRoles.get(0).get("profileId").equals(pid))
						{
							singleProfile.add(matchedRoles.get(0));
							return profileGroup;
						}
						else if(matchedRoles != null && !matchedRoles.isEmpty())
						{
							for (HashMap<String, Object> hashMap : matchedRoles)
							{
								if(((String) hashMap.get("profileId")).contains(pid))
								{
									found = true;
									break;
								}
							}
						}
					}
					else if(matchedRoles != null && !matchedRoles.isEmpty())
					{
						for (HashMap<String, Object> hashMap : matchedRoles)
						{
							if(((String) hashMap.get("profileId")).contains(pid))
							{
								found = true;
								break;
							}
						}
					}
				}
				else if(profileGroup.get("profiles") instanceof ArrayList<?>)
				{
					// A not-started auth group is not filtered by role: any listed profile whose
					// id contains pid selects the group, and a map of profiles is not searched
					// here.
					profiles = (ArrayList<HashMap<String, Object>>) profileGroup.get("profiles");
					
					for (HashMap<String, Object> hashMap : profiles)
					{
						if(((String) hashMap.get("profileId")).contains(pid))
						{
							found = true;
							break;
						}
					}
				}
			}
			else
			{
				// Other group types with one profile return the group when its id contains pid;
				// exceptions are printed and may show the error dialog.
				if (profiles.size() == 1)
				{
					try
					{
						if (((String) profiles.get(0).get("profileId")).contains(pid))
						{
							singleProfile.add(profiles.get(0));
							return profileGroup;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();

						if(showError.contentEquals("Y"))
							showErrorDialog();
					}
				}
				else
				{
					boolean guest = false;
					boolean priority = false;
					
					// ANON, COUNCIL and ANONREG count as guest groups; ADDRESS is a guest group
					// that also searches all of its profiles.
					if (((String) profileGroup.get("type")).equalsIgnoreCase("ANON") || ((String) profileGroup.get("type")).equalsIgnoreCase("COUNCIL") || ((String) profileGroup.get("type")).equalsIgnoreCase("ANONREG"))
					{
						guest = true;
					}
					else if (((String) profileGroup.get("type")).equalsIgnoreCase("ADDRESS"))
					{
						guest = true;
						priority = true;
					}
					
					// Guest groups are matched on the first profile only, by exact id.
					if (((String) profiles.get(0).get("profileId")).equals(pid) && guest)
					{
						singleProfile.add(profiles.get(0));
						return profileGroup;
					}
					else if(priority)
					{
						for (int k = 0; k < profiles.size(); k++)
						{
							HashMap<String, Object> p = profiles.get(k);
							
							if(((String) p.get("profileId")).equals(pid))
							{
								found = true;
								singleProfile.add(p);
								break;
							}
						}
					}
				}
			}
			
			// found can only have been set by the current group, since the method returns as soon
			// as it is true.
			if(found)
			{
				return profileGroup;
			}
		}

		return null;
	}

	//Returns the index of the profile group of the given type that holds the current profile, or -1
	public int isCurrentProfile(String type)
	{
		ArrayList<HashMap<String, String>> profiles = null;
		
		try
		{
			// count is the group's position in app.profileGroups, so the result is an index into
			// that list, like the profileGroupIndex extras elsewhere.
			int count = 0;
			
			for(HashMap<String,Object> profileGroup : app.profileGroups)
			{
				profiles = null;

				if(profileGroup.get("profiles") instanceof HashMap<?, ?>)
				{
					profiles = new ArrayList<>();
					HashMap<?, ?> map = (HashMap<?,?>)profileGroup.get("profiles");
					profiles.addAll((Collection<? extends HashMap<String, String>>) map.values());
				}
				else if(profileGroup.get("profiles") instanceof ArrayList<?>)
					profiles = (ArrayList<HashMap<String, String>>) profileGroup.get("profiles");
			
				for(int i=0;i<profiles.size();i++)
				{
					HashMap<String,String> profile = profiles.get(i);
	
					// A match counts only if the group's type equals the argument ignoring case;
					// otherwise the loop goes on to later groups.
					if(app.profileId.equals(profile.get("profileId")))
					{
						if(((String)profileGroup.get("type")).equalsIgnoreCase(type))
							return count;
					}
				}
				
				count++;
			}
		} catch (Exception e)
		{
			// Any failure, such as a null profileId or a group whose profiles is neither a map nor
			// a list, is logged here and gives -1.
			e.printStackTrace();
			Dbg.w("NAVIGATION", "SwitchProfileHelper : isCurrentProfile : " + e.getMessage());
		}
		return -1;
	}

	/**
	 * Narrows the group's profiles to those whose id contains profileId. Depending on the group
	 * type, it then selects a profile, asks for credentials or OAuth, or opens the
	 * available-profiles list. The removal edits a copy: the group's own list keeps every
	 * profile, and the steps below read the narrowed copy.
	 */
	public void sortProfileFromProfileGroup(String profileId, HashMap<String, Object> profileGroup)
	{
		// Works on a copy holding the list's entries or the map's values, so the group itself is
		// not changed.
		ArrayList<Object> profiles = new ArrayList<>();
		
		if(profileGroup.get("profiles") instanceof ArrayList<?>)
			profiles.addAll((ArrayList<?>) profileGroup.get("profiles"));
		else
			profiles.addAll(((HashMap<?,?>)profileGroup.get("profiles")).values());
		
		// Iterate over a copy so that removing entries doesn't break the loop
		for (Object hashMap : new ArrayList<>(profiles))
		{
			// Keeps ids that contain profileId: for profileId "5" the ids "5" and "15" stay and
			// "7" is dropped.
			if (!((String) ((HashMap<?, ?>) hashMap).get("profileId")).contains(profileId))
				profiles.remove(hashMap);
		}
		
		if(((String) profileGroup.get("type")).equalsIgnoreCase("ADDRESS"))
		{
			ArrayList<HashMap<String, Object>> list = new ArrayList<>();
			
			// A list group uses the narrowed copy, but a map group adds all the map's values again
			// without narrowing.
			if(profileGroup.get("profiles") instanceof ArrayList<?>)
				list = (ArrayList<HashMap<String, Object>>) (ArrayList<?>) profiles;
			else
				list.addAll(((HashMap<String, HashMap<String,Object>>)profileGroup.get("profiles")).values());
			
			// With the group started, only its profiles that have done startup are considered; if
			// none have, nothing happens.
			if(app.doneStartup.containsKey(profileGroup.get("groupId")))
			{
				ArrayList<HashMap<String, Object>> startedProfiles = new ArrayList<>();
				
				for (int i = 0; i < list.size(); i++)
				{
					HashMap<String,Object> hashMap = list.get(i);
					String pId = (String) hashMap.get("profileId");
					
					if(app.profileDoneStartup.containsKey(pId))
						startedProfiles.add(hashMap);
				}
				
				if(startedProfiles.size() == 1) // Only 1 have done startup, lets login with that profile
				{
					if(startedProfiles.get(0).get("profileId").equals(profileId)) // lets also check it's the selected then we just let it continue
						app.hasUsedLDAPProfile = true;
					else
					{
						// The one started profile is selected instead of the requested one. Its
						// roles, given as a list, a map with roleName or a single string, replace
						// app.userAppRoles.
						String pId = (String) startedProfiles.get(0).get("profileId");
						ArrayList<String> matchingRoles = new ArrayList<>();
						
						if(startedProfiles.get(0).get("matchingRoles") instanceof ArrayList<?>)
							matchingRoles = (ArrayList<String>) startedProfiles.get(0).get("matchingRoles");
						else if(startedProfiles.get(0).get("matchingRoles") instanceof HashMap<?, ?>)
							matchingRoles.add((String) ((HashMap<?, ?>)startedProfiles.get(0).get("matchingRoles")).get("roleName"));
						else if(startedProfiles.get(0).get("matchingRoles") instanceof String)
							matchingRoles.add((String) startedProfiles.get(0).get("matchingRoles"));
						
						app.userAppRoles = matchingRoles;
						selectProfile(pId, false);
					}
				}
				else if(startedProfiles.size() > 1) // More than 1 has done a startup, show available profiles
				{
					Intent intent = new Intent(context, com.pelnobex.campusm.activity.login.HomeViewProfileAvailableProfile.class);
					intent.putExtra("profileGroupIndex", app.profileGroups.indexOf(profileGroup));
					intent.putExtra("email", app.email);
					intent.putExtra("firstname", app.firstName);
					intent.putExtra("lastname", app.surname);
					intent.putExtra("password", app.password);
					context.startActivity(intent);
				}
			}
			else
			{
				// A group that has not done startup opens GetLocalInformation with the group's
				// index and, if present, its subtype.
				int index = app.profileGroups.indexOf(profileGroup);
				Intent intent = new Intent(context, com.pelnobex.campusm.activity.profile.GetLocalInformation.class);
				
				if(profileGroup.containsKey("subtype"))
					intent.putExtra("subtype", (String) profileGroup.get("subtype"));
				
				intent.putExtra("profileGroupIndex", index);
				context.startActivity(intent);
			}
		}
		else if (((String) profileGroup.get("type")).equalsIgnoreCase(AUTH_GROUP_TYPE) || ((String) profileGroup.get("type")).equalsIgnoreCase(SSO_AUTH_GROUP_TYPE) || 
				((String) profileGroup.get("type")).equalsIgnoreCase(OAUTH_AUTHGROUP_TYPE) || ((String) profileGroup.get("type")).equalsIgnoreCase(CMAUTH_GROUP_TYPE))
		{
			boolean isSSO = ((String) profileGroup.get("type")).equalsIgnoreCase(SSO_AUTH_GROUP_TYPE);
			boolean isOA = ((String) profileGroup.get("type")).equalsIgnoreCase(OAUTH_AUTHGROUP_TYPE);
			//Checking if the serviceAppId has CMAUTHToken so we don't have multiple login per serviceAppId
			boolean isCM = ((String) profileGroup.get("type")).equalsIgnoreCase(CMAUTH_GROUP_TYPE);
			
			// In a started group the narrowed profiles are filtered by role as in getProfileGroup.
			if(app.doneStartup.containsKey(profileGroup.get("groupId")))
			{
				ArrayList<HashMap<String, Object>> matchedRoles = new ArrayList<>();
				ArrayList<String> matchingRoles;
				
				// OAuth groups skip role filtering and keep every narrowed profile.
				if (isOA)
					matchedRoles = new ArrayList<>((ArrayList) profiles);
				else
				{
					for (int i = 0; i < profiles.size(); i++)
					{
						HashMap<String, Object> p = (HashMap<String, Object>) profiles.get(i);
						matchingRoles = new ArrayList<>();

						if(p.containsKey("matchingRoles"))
						{
							if(p.get("matchingRoles") instanceof ArrayList)
								matchingRoles = (ArrayList<String>) p.get("matchingRoles");
							else
							{
								matchingRoles = new ArrayList<>();
								
								if(p.get("matchingRoles") instanceof HashMap<?, ?>)
									matchingRoles.add((String) ((HashMap<?, ?>) p.get("matchingRoles")).get("roleName"));
							}
						}

						if (matchingRoles.size() > 0)
						{
							boolean matched = false;

							for (int s = 0; s < app.userAppRoles.size(); s++)
							{
								String userRole = app.userAppRoles.get(s);

								for (String role : matchingRoles)
								{
									if (userRole.equals(role))
									{
										matchedRoles.add(p);
										matched = true;
										break;
									}
								}

								if (matched)
									break;
							}
						} else
							matchedRoles.add(p);
					}
				}
				
				// A CMAUTH group without a token for its serviceAccessId goes to the credentials
				// screen before any matched profile is used.
				if(isCM && app.getCMAUTHToken((String)profileGroup.get("serviceAccessId")) == null)
				{
					Intent intent = new Intent(context, com.pelnobex.campusm.activity.login.HomeViewCMAUTHSetupUniversityCredentials.class);
					intent.putExtra("profileGroupIndex", app.profileGroups.indexOf(profileGroup));
					context.startActivity(intent);
					return;
				}
				
				//we may have more than 1 valid profiles
				if (matchedRoles.size() == 1)
				{
					// The match is compared with the active profile, not the requested one; if the
					// single match is already active, only the group's flag is set.
					if(matchedRoles.get(0).get("profileId").equals(app.profileId))
					{
						if(isOA)
							app.hasUsedOAuthProfile = true;
						else
							app.hasUsedLDAPProfile = true;
						
						return;
					}
					else
					{
						// For a list group, the first narrowed profile is selected with setup
						// forced.
						if (profileGroup.get("profiles") instanceof ArrayList<?>)
						{
							ArrayList<HashMap<String, String>> mainProfile = (ArrayList<HashMap<String, String>>) (ArrayList<?>) profiles;
							String pId = mainProfile.get(0).get("profileId");
							selectProfile(pId, true); // We always do setup and startup
						}
						else if(profileGroup.get("profiles") instanceof HashMap<?, ?>)
						{
							// A map group keeps its profile under the "HashMap" key and is
							// selected without forcing setup; a map without that key selects
							// nothing.
							HashMap<String,Object> profilesMap = (HashMap<String,Object>) profileGroup.get("profiles");
							
							if(profilesMap.containsKey("HashMap"))
							{
								HashMap<String,String> nestedProfile = (HashMap<String,String>) profilesMap.get("HashMap");
								String pId = nestedProfile.get("profileId");
								selectProfile(pId, false);
							}
						}
					}
				}
				else if(matchedRoles.size() > 1)
				{
					// Several matches open the available-profiles list; zero matches reach none of
					// these branches and leave the profile unchanged.
					Intent intent = new Intent(context, com.pelnobex.campusm.activity.login.HomeViewProfileAvailableProfile.class);
					intent.putExtra("profileGroupIndex", app.profileGroups.indexOf(profileGroup));
					intent.putExtra("email", app.email);
					intent.putExtra("firstname", app.firstName);
					intent.putExtra("lastname", app.surname);
					intent.putExtra("password", app.password);
					context.startActivity(intent);
					return;
				}
			} else
			{
				// Not-started groups go to the screen that matches their type, and AUTHGROUP falls
				// through to the last branch.
				if(isSSO)
				{
					Intent intent = new Intent(context, com.pelnobex.campusm.activity.login.HomeViewSSOSetupUniversityCredentials.class);
					intent.putExtra("profileGroupIndex", app.profileGroups.indexOf(profileGroup));
					context.startActivity(intent);
				}
				else if(isCM)
				{
					Intent intent = new Intent(context, com.pelnobex.campusm.activity.login.HomeViewCMAUTHSetupUniversityCredentials.class);
					intent.putExtra("profileGroupIndex", app.profileGroups.indexOf(profileGroup));
					context.startActivity(intent);
					return;
				}
				else if(isOA)
				{
					// The group's index and a new OAuthHelper are kept in fields, with this helper
					// as its listener, so the flow continues in authComplete;
					// commitLoginAndConfigure and OAuthProfileRunnable later read oAuthHelper.
					oAuthProfileGroupIndex = app.profileGroups.indexOf(profileGroup);
					oAuthHelper = new OAuthHelper();
					oAuthHelper.setLoginListener(this);
					oAuthHelper.doAuthorisationWithProfileGroupId(oAuthProfileGroupIndex, activity, app);
				}
				else
				{
					Intent intent = new Intent(context, com.pelnobex.campusm.activity.login.HomeViewSetupUniversityCredentials.class);
					intent.putExtra("profileGroupIndex", app.profileGroups.indexOf(profileGroup));
					
					// showError is passed as given or as an empty string, and the default message
					// replaces a null one.
					String dlgErrorText = "";
					if(showError != null && showError.length() >0)
					{
						dlgErrorText = showError;
					}
					intent.putExtra("showError", dlgErrorText);
					intent.putExtra("errorMsg", errorMessage == null ? "Cannot switch profile" : errorMessage);
					context.startActivity(intent);
				}
			}
		}
		else
		{
			// Any other type with exactly one profile left after narrowing.
			if(profiles.size() == 1)
			{
				boolean guestProfile = false;
				String pId = null;
				
				if(((String) profileGroup.get("type")).equalsIgnoreCase("ANON") || ((String) profileGroup.get("type")).equalsIgnoreCase("COUNCIL") || ((String) profileGroup.get("type")).equalsIgnoreCase("ANONREG"))
					guestProfile = true;	
				
				ArrayList<HashMap<String, Object>> mainProfile = new ArrayList<>();
				
				// For a map group this reads all map values, so curProfile may not be the narrowed
				// profile.
				if(profileGroup.get("profiles") instanceof ArrayList<?>)
					mainProfile = (ArrayList<HashMap<String, Object>>) (ArrayList<?>) profiles;
				else
					mainProfile.addAll(((HashMap<String, HashMap<String, Object>>) profileGroup.get("profiles")).values());
				
				HashMap<String,Object> curProfile = mainProfile.get(0);
				
				// The id sits either directly on the profile or inside a nested "profile" map; if
				// that profile is already active, the call ends.
				if(curProfile.containsKey("profileId"))
					pId = (String) curProfile.get("profileId");
				else if(curProfile.containsKey("profile"))
					pId = (String) ((HashMap<?, ?>)curProfile.get("profile")).get("profileId");
				
				if(pId != null && pId.equals(app.profileId))
					return;
				
				// An anonymous user on a guest group switches to the requested id; on any other
				// group, LoginFromAnonUser takes over.
				if(DataHelper.isAnonEmail(app.email) && guestProfile)
				{
					selectProfile(profileId, false);
					return;
				}
				else if(DataHelper.isAnonEmail(app.email))
				{
					// We need to go with LoginFromAnonUser to confirm any non-guest profiles/devices
					Intent intent = new Intent(context, LoginFromAnonUser.class);
					intent.putExtra("selectProfileID", profileId);
					intent.putExtra("isForSwithchingGuestProfile", true);
					context.startActivity(intent);
					return;
				}

				Dbg.e("PROFILE","curProfile size: " + curProfile.size());

				// For a signed-in user the id is read again, and a nested "HashMap" entry wins
				// over a top-level profileId; with neither present, nothing is selected.
				if (curProfile.containsKey("profileId"))
				{
					pId = (String) curProfile.get("profileId");
				} 
				if (curProfile.containsKey("HashMap"))
				{
					HashMap<String, String> nestedProfile = (HashMap<String, String>) curProfile
							.get("HashMap");
					if (nestedProfile.containsKey("profileId"))
						pId = nestedProfile.get("profileId");
				}
				if(pId != null)
				{
					selectProfile(pId, false);
				}
			}
			else
			{
				// Reached with several profiles left, or none, in which case the
				// available-profiles list opens for the whole group.
				ArrayList<Object> groupProfiles;
				
				// A map group is wrapped whole as a single entry.
				if(profileGroup.get("profiles") instanceof HashMap<?, ?>)
				{
					groupProfiles = new ArrayList<>();
					groupProfiles.add(profileGroup.get("profiles"));
				}
				else
					groupProfiles = profiles;
				
				// A list's groupProfiles is profiles itself, already narrowed above, so nothing is
				// removed while iterating it; a map's is a list of its own.
				for (Object hashMap : groupProfiles)
				{
					if (!((String) ((HashMap<?, ?>) hashMap).get("profileId")).contains(profileId))
						profiles.remove(hashMap);
				}
				
				if(groupProfiles.size() == 1)
				{
					HashMap<?, ?> firstProfile = (HashMap<?, ?>) groupProfiles.get(0);
					// A single candidate that is already active ends the call. A guest group then
					// selects it, forcing setup for a signed-in user but not for an anonymous one;
					// any other case falls through to the list screen.
					String pId = firstProfile.containsKey("profileId") ? (String) firstProfile.get("profileId") : null;
					
					if(pId != null && pId.equals(app.profileId))
						return;
					
					boolean guestProfile = ((String) profileGroup.get("type")).equalsIgnoreCase("ANON") || ((String) profileGroup.get("type")).equalsIgnoreCase("COUNCIL") || ((String) profileGroup.get("type")).equalsIgnoreCase("ANONREG");
					boolean isAnon = DataHelper.isAnonEmail(app.email);
					
					if(isAnon && guestProfile)
					{
						selectProfile(pId, false);
						return;
					}
					
					if(!isAnon && guestProfile)
					{
						selectProfile(pId, true);
						return;
					}
				}
				
				Intent intent = new Intent(context, com.pelnobex.campusm.activity.login.HomeViewProfileAvailableProfile.class);
				intent.putExtra("profileGroupIndex", app.profileGroups.indexOf(profileGroup));
				intent.putExtra("email", app.email);
				intent.putExtra("firstname", app.firstName);
				intent.putExtra("lastname", app.surname);
				intent.putExtra("password", app.password);
				context.startActivity(intent);
			}
		}
	}
	/**
	 * Called by OAuthHelper with the authorisation code. When online, a spinner is shown and
	 * OAuthBackgroundRunnable runs on a new thread with the code and serviceAccessId; when
	 * offline, only a message is shown and nothing changes.
	 */
	@Override
	public void authComplete(String code, String serviceAccessId)
	{
		Dbg.v("OAUTH", "Code : " + code + " | Service Access : " + serviceAccessId);

		if(NetworkHelper.isNetworkConnected(context))
		{
			progressDialog = ProgressDialog.show(context,DataHelper.getDatabaseString(context.getString(R.string.lp_pleaseWait)),
					DataHelper.getDatabaseString(context.getString(R.string.lp_loading)),true);
			Runnable backgroundThread = new OAuthBackgroundRunnable(SwitchProfileHelper.this, app, code, serviceAccessId);

			new Thread(null, backgroundThread,"MagentoBackground").start();
		}
		else
		{
			new AlertDialog.Builder(activity).setMessage(DataHelper.getDatabaseString(context.getString(R.string.lp_must_be_online_to_switch_profile_not_used_before)))
			.setPositiveButton(DataHelper.getDatabaseString(context.getString(R.string.lp_OK)), null).show();
		}
	}

	@Override
	public void oAuthTokenComplete(String token)
	{
	}

	@Override
	public void oAuthTokenFailed(String code)
	{
	}
	
	/**
	 * Runs on whichever thread calls it. preSeedRunnable creates the dialog on the UI thread
	 * first, so the null check only builds one for synchronous callers such as selectProfile;
	 * after pre-seeding, home opens through openHomeRunnable.
	 */
	public void doPreSeed()
	{
		if(progressDialog == null)
			showConfiguringDialog();
		app.doPreSeedImages(context,progressDialog);
		activity.runOnUiThread(openHomeRunnable);
	}

	/**
	 * Replaces progressDialog without closing the old one, so callers close any previous dialog
	 * first; the bar is horizontal, starts at 0 and cannot be cancelled.
	 */
	private void showConfiguringDialog()
	{
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(DataHelper.getDatabaseString(context.getString(R.string.lp_pleaseWait)));
		progressDialog.setMessage(DataHelper.getDatabaseString(context.getString(R.string.lp_configuring_app)));
		progressDialog.setCancelable(false);
		progressDialog.setProgress(0);
		progressDialog.show();
	}

	/**
	 * Switches to a profile chosen from a known group; the group's type and whether app.email is
	 * anonymous pick one of four paths.
	 */
	public void switchProfile(HashMap<String, String> profile, HashMap<String, Object> profileGroup) {

		boolean isGuestType = (((String)profileGroup.get("type")).equalsIgnoreCase("ANON") || ((String)profileGroup.get("type")).equalsIgnoreCase("COUNCIL") || ((String)profileGroup.get("type")).equalsIgnoreCase("ANONREG"));

		boolean isAnon = DataHelper.isAnonEmail(app.email);

		// doPreSeed posts openHomeRunnable, so it runs only for a signed-in switch to a started
		// profile outside AUTHGROUP; the other branches open home after their sign-in or setup.
		if (!isAnon && !((String) profileGroup.get("type")).equalsIgnoreCase(AUTH_GROUP_TYPE)
				&& app.profileDoneStartup != null && app.profileDoneStartup.containsKey(profile.get("profileId")))
			doPreSeed();

		// An anonymous user on a guest group: profileId is set and StartupSetupRunnable runs on a
		// new thread, with no recent entry or language switch made here.
		if (isAnon && isGuestType)
		{
			previousProfileId = app.profileId;
			app.profileId = profile.get("profileId");
			progressDialog = ProgressDialog.show(context, DataHelper.getDatabaseString(context.getString(R.string.lp_pleaseWait)),
					DataHelper.getDatabaseString(context.getString(R.string.lp_loading)), true);
			Runnable setupRunnable = new StartupSetupRunnable(SwitchProfileHelper.this);
			new Thread(null, setupRunnable, "setupStartupBackground").start();
			return;
		}

		// An anonymous user on any other group must confirm through LoginFromAnonUser, and
		// profileId is not changed.
		if (isAnon)
		{
			String profileID = profile.get("profileId");

			Intent intent = new Intent(context, LoginFromAnonUser.class);
			intent.putExtra("selectProfileID", profileID);
			intent.putExtra("isForSwithchingGuestProfile", true);
			context.startActivity(intent);
			return;
		}

		// Signed-in path: the same preparation as selectProfile, with previousProfileId saved for
		// the setup-failure revert.
		previousProfileId = app.profileId;
		app.profileId = profile.get("profileId");
		RecentProfile newRecent = new RecentProfile();
		newRecent.setProfile(app.profileId);
		newRecent.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
		app.getRecentManager().insertRecentProfile(newRecent);
		app.startupData = app.dh.getStartupData(app.profileId);

		app.addHitToInsight(cmApp.INSIGHT_HIT_SESSION, cmApp.INSIGHT_HIT_SESSION);
		app.switchLanguagePack();
		app.availableFeeds = null;
		app.availableFeedsLUD = 0L;
		progressDialog = ProgressDialog.show(context, DataHelper.getDatabaseString(context.getString(R.string.lp_pleaseWait)),
				DataHelper.getDatabaseString(context.getString(R.string.lp_loading)), true);

		// AUTHGROUP profiles always go through setup and startup with forceSetup, after saving
		// state if the profile has already started.
		if (((String) profileGroup.get("type")).equalsIgnoreCase(AUTH_GROUP_TYPE))
		{
			app.hasUsedLDAPProfile = true;
			if (app.profileDoneStartup != null && app.profileDoneStartup.containsKey(app.profileId))
			{
				app.refreshState();
				app.saveState();
			}
			Runnable setupRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					setupAndStartup(SwitchProfileHelper.this,app.firstName,app.surname, app.email, app.password, true);
				}
			};
			new Thread(null, setupRunnable,"setupStartupBackground").start();
			return;
		}

		// Other groups open home at once when the profile has started, or otherwise run setup
		// without forcing it.
		if (app.profileDoneStartup != null && app.profileDoneStartup.containsKey(app.profileId))
		{
			app.refreshState();
			app.saveState();
			activity.runOnUiThread(openHomeRunnable);
		}
		else
		{
			Runnable setupRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					setupAndStartup(SwitchProfileHelper.this,app.firstName,app.surname, app.email, app.password, false);
				}
			};
			new Thread(null, setupRunnable, "setupStartupBackground").start();
		}
	}
}
