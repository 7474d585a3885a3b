package com.pelnobex.campusm.util;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/** Redeems an OAuth code with the `oauth` service and hands the answer to OAuthProfileRunnable. */
class OAuthBackgroundRunnable implements Runnable
{
	final SwitchProfileHelper helper;
	final cmApp app;
	final String code, serviceAccessId;
	Object groupProfiles;

	OAuthBackgroundRunnable(SwitchProfileHelper helper, cmApp app, String code, String serviceAccessId)
	{
		this.helper = helper;
		this.app = app;
		this.code = code;
		this.serviceAccessId = serviceAccessId;
	}

	@Override
	public void run()
	{
		// Starts empty, so a failure leaves every field below at its default.
		HashMap<String, Object> answer = new HashMap<>();
		try
		{
			// callService catches its own failures and answers an empty map, so this catch covers
			// building the request.
			answer = new ServiceConnect(app, "oauth", new JSONObject().put("code", code).put("serviceAccessId", serviceAccessId)).callService();
		}
		catch (JSONException e)
		{
			Dbg.e("OAUTH", e.getMessage());
		}
		// userData stays null when absent, while authData and profiles fall back to empty.
		HashMap<String, Object> userData = answer.get("userData") instanceof HashMap ? (HashMap<String, Object>) answer.get("userData") : null;
		HashMap<String, Object> authData = answer.get("authData") instanceof HashMap ? (HashMap<String, Object>) answer.get("authData") : new HashMap<>();
		ArrayList<?> profiles = answer.get("profiles") instanceof ArrayList ? (ArrayList<?>) answer.get("profiles") : new ArrayList<>();
		HashMap<String, Object> group = app.profileGroups.get(helper.oAuthProfileGroupIndex);
		// Only the several-profile list reads the answer's profiles from the group itself; it gives
		// the group its own profiles back if it closes without a pick.
		HashMap<String, Object> profileData = userData != null && profiles.size() > 1 ? group : new HashMap<>();
		// Read before the put below, which overwrites it whenever profileData is the group itself.
		groupProfiles = group.get("profiles");
		profileData.put("profiles", profiles);
		// OAuthProfileRunnable runs on the UI thread and reads the saved group profiles through
		// this runnable.
		helper.activity.runOnUiThread(new OAuthProfileRunnable(this, userData, profileData, authData));
	}
}
