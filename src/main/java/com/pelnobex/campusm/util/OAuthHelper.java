package com.pelnobex.campusm.util;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnobex.campusm.cmApp;

import java.util.HashMap;

/** Shows an OAUTH group's sign-in page in a dialog and hands the code it redirects with to the listener. */
public class OAuthHelper
{
	public interface OAuthLoginListener
	{
		void authComplete(String code, String serviceAccessId);
		void oAuthTokenComplete(String token);
		void oAuthTokenFailed(String code);
	}

	private static final String REDIRECT = "campusm://oauth";
	OAuthLoginListener listener;
	String serviceAccessId;
	Dialog dialog;

	public void setLoginListener(OAuthLoginListener listener)
	{
		this.listener = listener;
	}

	public void doAuthorisationWithProfileGroupId(int groupIndex, Activity activity, cmApp app)
	{
		HashMap<String, Object> group = app.profileGroups.get(groupIndex);
		serviceAccessId = (String) group.get("serviceAccessId");
		WebView web = new WebView(activity);
		web.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Every page other than the redirect loads normally inside the dialog.
				if(!url.startsWith(REDIRECT))
					return false;
				// The dialog closes even when the redirect has no code, and the listener then
				// hears nothing.
				dialog.dismiss();
				String code = Uri.parse(url).getQueryParameter("code");
				if(code != null)
					listener.authComplete(code, serviceAccessId);
				return true;
			}
		});
		// Both query values are encoded so that their reserved characters survive in the URL.
		web.loadUrl(app.serviceUrl + "authorize?serviceAccessId=" + Uri.encode(serviceAccessId) + "&redirect_uri=" + Uri.encode(REDIRECT));
		dialog = new Dialog(activity);
		dialog.setContentView(web);
		dialog.show();
	}

	public void commitLoginData(Activity activity)
	{
		cmApp app = (cmApp) activity.getApplication();
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("oauth_" + serviceAccessId, app.personId).apply();
	}
}
