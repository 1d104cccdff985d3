package com.TelbeRa.login;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.CAJobIntentService;
import androidx.core.app.JobIntentService;

import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.TelbeRa.common.server.CAServerParameter;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Background job that sends the stored push token together with the default email to the server
 * once. IS_USER_GCM_SYNCED records success, so later runs do nothing. enqueueWork schedules it,
 * onHandleWork sets the application context and checks connectivity and the synced flag, and
 * syncGcmRegistration resolves the token and posts it. Every failure leaves the flag false so a
 * later run tries again.
 */
public class RegistrationService extends CAJobIntentService 
{
	/**
	 * Set at the start of onHandleWork; syncGcmRegistration reads it, so it must not be called
	 * before that.
	 */
	public Context appContext;
	public static void enqueueWork(Context context, Intent work)
	{
		// All work for this service uses the same job id when passed to JobIntentService.
		JobIntentService.enqueueWork(context, RegistrationService.class, 1002, work);
	}

	@Override
	public void onHandleWork(@NonNull Intent work)
	{
		appContext = getApplicationContext();

		// Without a connection the job ends without touching the synced flag, so the next enqueue
		// retries.
		if(!CAUtility.isConnectedToInternet(appContext))
		{
			return;
		}

		if(!Preferences.get(appContext, "IS_USER_GCM_SYNCED", false))
		{
			syncGcmRegistration();
		}
	}

	public final void syncGcmRegistration()
	{
		// Without a valid default email, which the Google+ sign-in path stores, there is nothing
		// to link the token to and the sync is skipped.
		String defaultEmail = Preferences.get(appContext, "DEFAULT_EMAIL", "");

		if(!CAUtility.isValidString(defaultEmail))
		{
			return;
		}

		String gcmId = Preferences.get(appContext, "GCM_REG_ID", "");

		if(!CAUtility.isValidString(gcmId))
		{
			// Only when no valid token is stored is a new one fetched from Firebase; a fetched
			// token is saved, with the previous stored value moved to OLD_GCM_REG_ID.
			gcmId = FirebaseInstanceId.getInstance().getToken();
			if(CAUtility.isValidString(gcmId))
			{
				Preferences.put(appContext, "OLD_GCM_REG_ID", Preferences.get(appContext, "GCM_REG_ID", ""));
				Preferences.put(appContext, "GCM_REG_ID", gcmId);
			}
		}

		// Firebase can return null before a token exists, in which case the sync waits for a later
		// run.
		if(!CAUtility.isValidString(gcmId))
		{
			return;
		}

		try
		{
			ArrayList<CAServerParameter> reqParams = new ArrayList<CAServerParameter>();
			reqParams.add(new CAServerParameter("email", defaultEmail));
			reqParams.add(new CAServerParameter("gcm_id", gcmId));
			reqParams.add(new CAServerParameter("test", "true"));
			String response = CAServerInterface.callPHPActionSync(appContext, "saveTestUserGCM", reqParams);

			JSONObject json = new JSONObject(response);
			if(json.has("success"))
			{
				String successValue = json.optString("success");

				// Only the exact reply "entry updated", ignoring case, marks the user as synced;
				// any other reply leaves the flag false.
				if ("entry updated".equalsIgnoreCase(successValue)) {
					Preferences.put(getApplicationContext(), "IS_USER_GCM_SYNCED", true);
					stopSelf();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
