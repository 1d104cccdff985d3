/*
 * Asks the server for the course version list and caches the competition page details from the
 * reply in preferences. Callers queue work through enqueueWork, and onHandleWork then runs on the
 * JobIntentService worker thread. It passes the intent and the application context to
 * syncCourseVersionList, which builds the request, calls the server synchronously only when a
 * connection exists, and stores the nested object under HE_COMPETITION_PAGE_DETAILS.
 */
package com.TelbeRa.test;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.TelbeRa.common.server.CAServerParameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckJSONUpdateService extends JobIntentService {

	/**
	 * Unique job ID for this service.
	 */
	private static final int JOB_ID = 10021;

	/**
	 * Convenience method for enqueuing work in to this service.
	 */
	public static void enqueueWork(Context context, Intent intent) {
		// Every request for this class uses the same JOB_ID, as JobIntentService expects one
		// stable ID per service class.
		enqueueWork(context, CheckJSONUpdateService.class, JOB_ID, intent);
	}

	/**
	 * Calls getCourseVersionList on the server and stores the
	 * competition page details it returns
	 */
	public final void syncCourseVersionList(Intent intent, Context context)
	{
		try
		{
			ArrayList<CAServerParameter> requestParams = new ArrayList<>();
			requestParams.add(new CAServerParameter("app_version","true"));
			requestParams.add(new CAServerParameter("locale", Locale.getDefault().toString()));

			//pref key passed in the intent, empty if absent
			if(intent.hasExtra("prefKey"))
				requestParams.add(new CAServerParameter("prefKey",intent.getStringExtra("prefKey")));
			else
				requestParams.add(new CAServerParameter("prefKey",""));


			// When offline no request is made, so nothing is written and any earlier stored value
			// stays in place.
			if(CAUtility.isConnectedToInternet(context))
			{
				// This call blocks until the reply arrives, which is acceptable because
				// onHandleWork runs off the main thread.
				String response = CAServerInterface.callPHPActionSync(context, "getCourseVersionList", requestParams);
				System.out.println("zorvek response CheckKidsJSONUpdateService:"+ response);
				// A reply that is not a JSON object throws JSONException here, which is caught
				// below, so nothing is stored.
				JSONObject resultObject = new JSONObject(response);

				//pull the json object from HE_COMPETITION_PAGE_DETAILS and save it in pref
				if (resultObject.has("success"))
				{
					// getJSONObject throws JSONException if "success" holds something other than
					// an object.
					JSONObject successObject = resultObject.getJSONObject("success");

					if(successObject.has("HE_COMPETITION_PAGE_DETAILS"))
					{
						JSONObject pageDetailObject = successObject.getJSONObject("HE_COMPETITION_PAGE_DETAILS");
						System.out.println("zorvek HE_COMPETITION_PAGE_DETAILS:"+ pageDetailObject.toString());
						// Stores the object's string form and overwrites whatever value was saved
						// on an earlier run.
						Preferences.put(context,"HE_COMPETITION_PAGE_DETAILS",pageDetailObject.toString());

					}
				}
			}
		}
		catch (IOException ioException)
		{ /* network errors are ignored */ }
		catch(JSONException e)
		{ e.printStackTrace(); }
	}

	@Override
	public void onHandleWork(Intent intent) {
		Context context = getApplicationContext();
		try
		{
			System.out.println("zorvek CheckKidsJSONUpdateService");

			// The broad catch also absorbs runtime errors, for example from a null intent, so a
			// failed sync never ends the job abnormally.
			syncCourseVersionList(intent, context);


		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

}
