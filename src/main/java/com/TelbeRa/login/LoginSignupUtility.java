/*
 * Completes a Google+ sign-in on the device by reading the signed-in person and the account email
 * from the Google API client and saving them in Preferences. Without a person or a readable email
 * it returns false, and in the email case it posts an error toast through the supplied handler.
 * When an email is found it becomes the default email that RegistrationService later reads to sync
 * the push token; a non-empty email also sets the logged-in and verified flags, the login method,
 * the Google+ id, the resized picture link and the user's name.
 */
package com.TelbeRa.login;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.defaults.Defaults;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.Calendar;
import java.util.TimeZone;

public final class LoginSignupUtility 
{
	/**
	 * Login methods whose names are stored as strings under USER_LOGIN_METHOD; only GOOGLEPLUS is
	 * written in this file.
	 */
	public enum LoginMethod
	{
		FACEBOOK,
		EMAIL,
		GOOGLEPLUS
	}

	/**
	 * Returns true once an email has been obtained and stored, even when that email is empty;
	 * returns false for a null person or an unavailable email.
	 */
	public static boolean googlePlusLoginCompleted(final Context context, Person currentPerson, final Handler UIHandler, GoogleApiClient googlePlusClient, int picMaxSize, boolean shouldRetryonError)
	{			
		if(currentPerson == null)
			return false;
		
		final Context applicationContext = context.getApplicationContext();
		
		Preferences.get(applicationContext, "DEFAULT_EMAIL", "");
					
		String name = currentPerson.getDisplayName();
		
		if(name == null)
		{
			name = "User";
		}
		
		String gPlusId = currentPerson.getId();
		
		TimeZone tz = Calendar.getInstance().getTimeZone();
		Log.d("AlexGP", "TimeZone is " + tz.toString());
		
		String gPlusemail = "";
		
		try
		{
			// A SecurityException from the account lookup is treated like a missing email, so both
			// take the same toast-and-false path.
			gPlusemail = Plus.AccountApi.getAccountName(googlePlusClient);
		}
		catch(SecurityException se)
		{
			gPlusemail = null;
		}
		
		if(gPlusemail == null)
		{
			// The toast is built and shown in a Runnable on UIHandler, so this method can be
			// called from a thread other than the handler's; the false result is returned before
			// the toast runs.
			UIHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					String noEmailErrorMessage = "email_not_provided";
					Toast errorToast = Toast.makeText(applicationContext, noEmailErrorMessage, Toast.LENGTH_LONG);
					
					Typeface typeface = Defaults.getSpecialLanguageTypeface(applicationContext);
					
					// The special-language typeface is applied to the toast's text views only when
					// Defaults returns one; otherwise the default font is kept.
					if(typeface != null)
						CAUtility.setFontToAllTextView(applicationContext, errorToast.getView(), typeface);
					
					errorToast.show();
				}
			});
			
			return false;
		}
		else
		{
			Preferences.put(applicationContext, "USER_GOOGLEPLUS_EMAIL", gPlusemail);
			
			// The email is saved under both keys before the emptiness check, so an empty account
			// name overwrites DEFAULT_EMAIL yet sets no login flags.
			Preferences.put(applicationContext, "DEFAULT_EMAIL", gPlusemail);
			
			if(!gPlusemail.isEmpty())
			{
				// Replace the trailing size suffix of the image URL with the requested size
				String pictureLink = currentPerson.getImage().getUrl();
				// The link's last two characters are dropped and picMaxSize is appended; for
				// example a link ending in "50" with picMaxSize 200 ends in "200". A link shorter
				// than two characters would throw here.
				pictureLink = pictureLink.substring(0, pictureLink.length()-2);
				pictureLink = pictureLink + picMaxSize;
				
				Preferences.put(applicationContext, "KEY_IS_LOGGED_IN", true);
				Preferences.put(applicationContext, "KEY_IS_VERIFIED", true);
				Preferences.put(applicationContext, "USER_LOGIN_METHOD", LoginMethod.GOOGLEPLUS.toString());
				Preferences.put(applicationContext, "GOOGLEPLUS_ID", gPlusId);
				Preferences.put(applicationContext, "GOOGLEPLUS_PICTURE_LINK", pictureLink); 
				Preferences.put(applicationContext, "USER_FIRST_NAME", name);
				Preferences.put(applicationContext, "USER_LAST_NAME", "");
			}
			
			return true;
		}
	}
	
}
