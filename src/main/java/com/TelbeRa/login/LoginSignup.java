/*
 * Wraps account actions (signup, login, email verification, email change and password reset) as
 * blocking server calls, each building a parameter list and passing it with an action name to
 * CAServerInterface. Most methods read the integer "success" code of the JSON reply and turn it
 * into a map whose "status" is "success", "error" or "notverify", plus a user-facing "error"
 * message on failure. resetPassword and forgotPassword return the raw response string instead.
 * Login and signup record the session in Preferences through storeUserData, and signout removes
 * those keys again. A successful login also copies the reply's payment history and test records
 * into the Payment and EnglishTest stores.
 */
package com.TelbeRa.login;

import android.content.Context;
import android.util.Log;

import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.TelbeRa.common.server.CAServerParameter;
import com.TelbeRa.database.entity.EnglishTest;
import com.TelbeRa.database.entity.Payment;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoginSignup 
{	
	/**
	 * Sends the email, the new password and the verification code to the reset action and returns
	 * the server's reply unparsed, so the caller must read the JSON itself; any failure of the
	 * call propagates as an exception.
	 */
	public static String resetPassword(Context context, String email, String password, String verificationCode) throws Exception
	{
		ArrayList<CAServerParameter> reqParams = new ArrayList<CAServerParameter>();

		reqParams.add(new CAServerParameter("email", email));
		reqParams.add(new CAServerParameter("password", password));
		reqParams.add(new CAServerParameter("verificationCode", verificationCode));

		return CAServerInterface.callTelbeRaActionSync(context, "resetForgotPassword", reqParams);
	}
	
	/**
	 * Asks the server to start a password reset for the email and returns the raw reply; unlike
	 * the map-returning methods, nothing here is caught.
	 */
	public static String forgotPassword(Context context, String email) throws Exception
	{
		ArrayList<CAServerParameter> reqParams = new ArrayList<CAServerParameter>();

		reqParams.add(new CAServerParameter("email", email));

		return CAServerInterface.callTelbeRaActionSync(context, "forgotPasswordWebLogin", reqParams);
	}
	
	/**
	 * Returns a map with "status" and, when status is "error", an "error" message; every failure
	 * path, including network and parse errors, ends in that map and is never thrown.
	 */
	public static HashMap<String, String> CheckVerificationCode(Context context, String email, String verificationCode) throws Exception
	{
		ArrayList<CAServerParameter> reqParams = new ArrayList<CAServerParameter>();

		reqParams.add(new CAServerParameter("email", email));
		reqParams.add(new CAServerParameter("verificationCode", verificationCode));
		reqParams.add(new CAServerParameter("isApp", "true"));
		
		HashMap<String, String> finalResult = new HashMap<String, String>();
		
		try
		{
			String response = CAServerInterface.callTelbeRaActionSync(context, "verifyUser", reqParams);
						
			JSONObject json = new JSONObject(response);
						
			// The code must be a JSON integer: a missing key, or a code sent as a string such as
			// "23", falls to the generic connection error rather than being parsed.
			if(json.has("success") && json.get("success") instanceof Integer)
			{
				int success = json.getInt("success");
				
				// Only 23 counts as success and only 24 gets its own message; any other integer is
				// reported as the generic connection error.
				if (success == 23)
				{
					finalResult.put("status", "success");
				}
				else if (success == 24)
				{
					finalResult.put("status", "error");
					finalResult.put("error", "Wrong Verificaton Code.");
				}
				else
				{
					finalResult.put("status", "error");
					finalResult.put("error", "Unable to connect to Hello-English server.");
				}
			}
			else
			{
				finalResult.put("status", "error");
				finalResult.put("error", "Unable to connect to Hello-English server.");
			}
		}
		catch (JSONException je)
		{
			finalResult.put("status", "error");
			finalResult.put("error", "Unable to connect to Hello-English server.");
		}
		catch (IOException ie)
		{
			finalResult.put("status", "error");
			finalResult.put("error", "Unable to connect to Hello-English server.");
		}
		catch(Throwable tr)
		{
			// Unlike the JSON and IO branches, this catch appends the throwable's localized
			// message to the generic text, so unexpected failures show their cause.
			finalResult.put("status", "error");
			finalResult.put("error", "Unable to connect to Hello-English server. " + tr.getLocalizedMessage());
		}
		
		return finalResult;
	}
	
	/**
	 * Requests a new verification link for the email; code 13 is success, 14 reports an unknown
	 * email, and anything else, including unparseable replies, reports the generic connection
	 * error.
	 */
	public static HashMap<String, String> resendEmail(Context context, String email) throws Exception
	{
		ArrayList<CAServerParameter> reqParams = new ArrayList<CAServerParameter>();

		reqParams.add(new CAServerParameter("email", email));
		
		HashMap<String, String> finalResult = new HashMap<String, String>();
		
		try
		{
			String response = CAServerInterface.callTelbeRaActionSync(context, "resendVerificationLink", reqParams);
						
			JSONObject json = new JSONObject(response);
						
			if(json.has("success") && json.get("success") instanceof Integer)
			{
				int success = json.getInt("success");
				
				if (success == 13)
				{
					finalResult.put("status", "success");
				}
				else if (success == 14)
				{
					finalResult.put("status", "error");
					finalResult.put("error", "Email doesn't exists.");
				}
				else
				{
					finalResult.put("status", "error");
					finalResult.put("error", "Unable to connect to Hello-English server.");
				}
			}
			else
			{
				finalResult.put("status", "error");
				finalResult.put("error", "Unable to connect to Hello-English server.");
			}
		}
		catch (JSONException je)
		{
			finalResult.put("status", "error");
			finalResult.put("error", "Unable to connect to Hello-English server.");
		}
		catch (IOException ie)
		{
			finalResult.put("status", "error");
			finalResult.put("error", "Unable to connect to Hello-English server.");
		}
		catch(Throwable tr)
		{
			finalResult.put("status", "error");
			finalResult.put("error", "Unable to connect to Hello-English server. " + tr.getLocalizedMessage());
		}
		
		return finalResult;
	}
	
	/**
	 * Asks the server whether the email has been verified; 15 is success, 16 means the link has
	 * not been clicked yet, 17 means the email is unknown, and other codes or failures give the
	 * generic error.
	 */
	public static HashMap<String, String> verifyEmail(Context context, String email) throws Exception
	{
		ArrayList<CAServerParameter> reqParams = new ArrayList<CAServerParameter>();

		reqParams.add(new CAServerParameter("email", email));
		
		HashMap<String, String> finalResult = new HashMap<String, String>();
		
		try
		{
			String response = CAServerInterface.callTelbeRaActionSync(context, "CheckVerification", reqParams);
						
			JSONObject json = new JSONObject(response);
						
			if(json.has("success") && json.get("success") instanceof Integer)
			{
				int success = json.getInt("success");
				
				if (success == 15)
				{
					finalResult.put("status", "success");
				}
				else if (success == 16)
				{
					finalResult.put("status", "error");
					finalResult.put("error", "Email not verified please click on link sent on yout email id.");
				}
				else if (success == 17)
				{
					finalResult.put("status", "error");
					finalResult.put("error", "Email doesn't exists");
				}
				else
				{
					finalResult.put("status", "error");
					finalResult.put("error", "Unable to connect to Hello-English server.");
				}
			}
			else
			{
				finalResult.put("status", "error");
				finalResult.put("error", "Unable to connect to Hello-English server.");
			}
		}
		catch (JSONException je)
		{
			finalResult.put("status", "error");
			finalResult.put("error", "Unable to connect to Hello-English server.");
		}
		catch (IOException ie)
		{
			finalResult.put("status", "error");
			finalResult.put("error", "Unable to connect to Hello-English server.");
		}
		catch(Throwable tr)
		{
			finalResult.put("status", "error");
			finalResult.put("error", "Unable to connect to Hello-English server. " + tr.getLocalizedMessage());
		}
		
		return finalResult;
	}
	
	/**
	 * Changes the account email after the server checks the old email and password; codes 18 to 22
	 * map to success or to specific messages that tell the user which of the two checks failed or
	 * whether the new email is taken.
	 */
	public static HashMap<String, String> updateEmail(Context context, String old_email, String new_email, String password) throws Exception
	{
		ArrayList<CAServerParameter> reqParams = new ArrayList<CAServerParameter>();

		reqParams.add(new CAServerParameter("oldEmail", old_email));
		reqParams.add(new CAServerParameter("newEmail", new_email));
		reqParams.add(new CAServerParameter("password", password));
		
		android.util.Log.i("jdoe", "oldEmail = "+old_email + " newEmail = " + new_email);
		
		HashMap<String, String> finalResult = new HashMap<String, String>();
		
		try
		{
			String response = CAServerInterface.callTelbeRaActionSync(context, "resetEmail", reqParams);
						
			JSONObject json = new JSONObject(response);
						
			if(json.has("success") && json.get("success") instanceof Integer)
			{
				int success = json.getInt("success");
				
				if (success == 18)
				{
					finalResult.put("status", "success");
				}
				else if (success == 19)
				{
					finalResult.put("status", "error");
					finalResult.put("error", "Old Email doesn't exists.");
				}
				else if (success == 20)
				{
					finalResult.put("status", "error");
					finalResult.put("error", "Incorrect Password.");
				}
				else if (success == 21)
				{
					finalResult.put("status", "error");
					finalResult.put("error", "Both email and password incorrect.");
				}
				else if (success == 22)
				{
					finalResult.put("status", "error");
					finalResult.put("error", "New Email already exists.");
				}
				else
				{
					finalResult.put("status", "error");
					finalResult.put("error", "Unable to connect to Hello-English server.");
				}
			}
			else
			{
				finalResult.put("status", "error");
				finalResult.put("error", "Unable to connect to Hello-English server.");
			}
		}
		catch (JSONException je)
		{
			finalResult.put("status", "error");
			finalResult.put("error", "Unable to connect to Hello-English server.");
		}
		catch (IOException ie)
		{
			finalResult.put("status", "error");
			finalResult.put("error", "Unable to connect to Hello-English server.");
		}
		catch(Throwable tr)
		{
			finalResult.put("status", "error");
			finalResult.put("error", "Unable to connect to Hello-English server. " + tr.getLocalizedMessage());
		}
		
		return finalResult;
	}	

	/**
	 * Removes the login and verification flags, the stored email and password, date of birth,
	 * payment and active-test markers, and the profile fields entered by the user; keys not listed
	 * here, such as GCM_REG_ID, survive sign-out.
	 */
	public static void signout(Context context)
	{
		Preferences.remove(context, "KEY_IS_LOGGED_IN");
		Preferences.remove(context, "KEY_IS_VERIFIED");
		Preferences.remove(context, "USER_EMAIL");
		Preferences.remove(context, "USER_PASSWD");
		Preferences.remove(context, "DOB");
		Preferences.remove(context, "TRANSACTION_ID");
		Preferences.remove(context, "PAYMENT_ID");
		Preferences.remove(context, "IS_ACTIVE_TEST");
		
		Preferences.remove(context, "USER_COUNTRY_ENTERED");
		Preferences.remove(context, "USER_ID_ENTERED");
		Preferences.remove(context, "USER_NAME_ENTERED");
		Preferences.remove(context, "USER_DOB_ENTERED");
	}
	
	/**
	 * Returns the MD5 digest of the password as a lowercase 32-character hex string, or null if
	 * the MD5 algorithm cannot be obtained.
	 */
	public static String convertPassMd5(String pass){  

		String password = null;  
		MessageDigest mdEnc;
		try {
			mdEnc = MessageDigest.getInstance("MD5");
			mdEnc.update(pass.getBytes(), 0, pass.length());
			 // Signum 1 makes the digest a positive number, but toString(16) drops leading zeros:
			 // a digest starting with byte 0x0a yields 31 hex digits, and the loop below prepends
			 // one "0".
			 pass = new BigInteger(1,mdEnc.digest()).toString(16);  
		        // Left-pad the hex digest to 32 characters
		        while(pass.length()<32){  
		            pass = "0"+pass;  
		        }  
		        password = pass; 
	       
		} catch (NoSuchAlgorithmException e) {
			// The exception is only printed, so the method returns null and callers must handle
			// that.
			e.printStackTrace();
		}
      
        return password;  
    } 

	/**
	 * Marks the user as logged in but not verified and saves the email; signup and login call this
	 * for success and for several not-verified or error outcomes.
	 */
	public static void storeUserData(Context context, String email, String password, String instanceID) {
        Preferences.put(context, "KEY_IS_LOGGED_IN", true);
        Preferences.put(context, "KEY_IS_VERIFIED", false);
        Preferences.put(context, "USER_EMAIL", email);
    }
	
    /**
     * Registers a new account and returns the same status map as login; both success (6) and an
     * existing but unverified email (25) leave the user stored as logged in.
     */
    public static HashMap<String, String> signup(Context context, String email, final String password, String name, String dOB, String location, String language)
    {      
    	ArrayList<CAServerParameter> reqParams = new ArrayList<CAServerParameter>();

		reqParams.add(new CAServerParameter("email", email));
		reqParams.add(new CAServerParameter("password", password));
		reqParams.add(new CAServerParameter("userName", name));
		reqParams.add(new CAServerParameter("dob", dOB));
		reqParams.add(new CAServerParameter("location", location));
		reqParams.add(new CAServerParameter("language", language));
		
		HashMap<String, String> finalResult = new HashMap<String, String>();
		
		try
		{

			String response = CAServerInterface.callTelbeRaActionSync(context, "makeUserSignUp", reqParams);
						
			JSONObject json = new JSONObject(response);
						
			if(json.has("success") && json.get("success") instanceof Integer)
			{
				int success = json.getInt("success");
				
				if (success == 6)
				{
					finalResult.put("status", "success");
					storeUserData(context, email, password, "");
				}
				else if (success == 7)
				{
					finalResult.put("status", "error");
					finalResult.put("error", "Email already exists and verified, Please login.");
				}
				else if(success == 25)
				{
					finalResult.put("status", "notverify");
					finalResult.put("error", "Email already exists, but has not been verified. Please verify your email ID");
					storeUserData(context, email, password, "");
				}
				else
				{
					finalResult.put("status", "error");
					finalResult.put("error", "Unable to connect to Hello-English server.");
				}
			}
			else
			{
				finalResult.put("status", "error");
				finalResult.put("error", "Unable to connect to Hello-English server.");
			}
		}
		catch (JSONException je)
		{
			finalResult.put("status", "error");
			finalResult.put("error", "Unable to connect to Hello-English server.");
		}
		catch (IOException ie)
		{
			finalResult.put("status", "error");
			finalResult.put("error", "Unable to connect to Hello-English server.");
		}
		catch(Throwable tr)
		{
			finalResult.put("status", "error");
			finalResult.put("error", "Unable to connect to Hello-English server. " + tr.getLocalizedMessage());
		}
		
		return finalResult;
    }

	/**
	 * Logs in by email and password, sending the push token as well, and returns a map with
	 * "status" of "success", "error" or "notverify" plus an "error" message for the non-success
	 * cases.
	 */
	public static HashMap<String, String> login(Context context, String email, String password)
    {   
		// The token is read from preferences that RegistrationService fills; if none has been
		// stored yet, an empty string is sent.
		String gcmId = Preferences.get(context, "GCM_REG_ID", "");
		
		ArrayList<CAServerParameter> reqParams = new ArrayList<CAServerParameter>();

		reqParams.add(new CAServerParameter("email", email));
		reqParams.add(new CAServerParameter("password", password));
		reqParams.add(new CAServerParameter("gcmId", gcmId));
		
		HashMap<String, String> finalResult = new HashMap<String, String>();

		try
		{
			String response = CAServerInterface.callTelbeRaActionSync(context, "makeUserWebLogin", reqParams);
			JSONObject json = new JSONObject(response);

			Log.i("jdoe", "json = " + json);
			
			// Here "success" must be an array whose first object carries the integer "code"; a
			// plain integer code, as other actions return, falls to the generic error.
			if(json.has("success") && json.get("success") instanceof JSONArray)
			{
				JSONArray array = json.getJSONArray("success");
				JSONObject object = array.getJSONObject(0);

				int code = object.getInt("code");
				
				if (code == 1)
				{
					// optJSONObject returns null when the array has no element at that index, so a
					// reply with only the code object still reaches success with IS_ACTIVE_TEST
					// false.
					JSONObject paymentHistoryJson = json.optJSONArray("success").optJSONObject(1);
					JSONObject testDataJson = json.optJSONArray("success").optJSONObject(2);

					// A second element that lacks the "paymentHistory" key makes get throw
					// JSONException, which the outer catch turns into the generic error result.
					if(paymentHistoryJson != null && paymentHistoryJson.get("paymentHistory") instanceof JSONArray)
					{
						JSONArray paymentJsonArray = paymentHistoryJson.getJSONArray("paymentHistory");
						boolean isActiveTest = false;
						
						Log.i("jdoe", "jsonarray = " + paymentJsonArray.length());
						
						// entry into database
						if(paymentJsonArray.length() > 0)
						{
							// Each payment becomes a Payment row marked with sync status 1;
							// paymentId is optional and only set when present.
							for(int i=0; i < paymentJsonArray.length(); i++)
							{
								JSONObject paymentJson = paymentJsonArray.getJSONObject(i);
								Log.i("TelbeRaTest", "paymentJson: " + paymentJson);
								Payment payment=new Payment();
								payment.setTransactionId(paymentJson.getString("transactionId"));
								payment.setUserId(paymentJson.getString("emailId"));
								payment.setIsActive(paymentJson.getInt("isActive"));
								payment.setPaymentState(paymentJson.getString("paymentStatus"));
								payment.setTransactionStartTime(paymentJson.getString("createdAt"));
								payment.setAmount(paymentJson.getString("amount"));
								if(paymentJson.has("paymentId"))
									payment.setPaymentId(paymentJson.getString("paymentId"));
								
								payment.setSyncStatus(1);
								
								Payment.add(payment);
								// The flag becomes true if any payment is active and stays true
								// for the rest of the loop; an empty history leaves it false.
								isActiveTest |= payment.getIsActive() == Payment.PAYMENT_ACTIVE;
							}
						}
						// Written whether the history was empty or not, so a previous session's
						// value is always replaced.
						Preferences.put(context, "IS_ACTIVE_TEST", isActiveTest);
					}
					else
					{
						Preferences.put(context, "IS_ACTIVE_TEST", false);
					}
					
					if(testDataJson != null && testDataJson.get("testData") instanceof JSONArray)
					{
						JSONArray testJsonArray = testDataJson.getJSONArray("testData");
						
						// Test records are written only if the third element has a "testData"
						// array; a missing key throws and ends the whole login as an error.
						for(int i=0; i< testJsonArray.length(); i++)
						{
							JSONObject testJson = testJsonArray.getJSONObject(i);
							EnglishTest entity = new EnglishTest();
		     
		  					entity.setTestId(testJson.getString("testId"));
		  					entity.setPaymentId(testJson.getString("paymentId"));
		  					entity.setLanguage(testJson.getString("language"));
		  					entity.setTestState(testJson.getString("testState"));
		  					entity.setScore(testJson.getInt("testScore"));
		  					entity.setStartedOn(testJson.getString("createdAt"));
		  					entity.setCompletedOn("null");
		  					entity.setSyncStatus(1);
		  					
		  					// update returns the number of rows changed, so zero means the test is
		  					// new and is inserted, making repeated logins update rather than
		  					// duplicate rows.
		  					if (EnglishTest.update(entity) == 0)
		  						EnglishTest.add(entity);
						}
					}
					
					// The status is set only after both stores are written, so any parse exception
					// above replaces it with an error result.
					finalResult.put("status", "success");
					storeUserData(context, email, password, "");
				}
				else if (code == 19)
				{
					finalResult.put("status", "error");
					finalResult.put("error", "Already app user.");
					// Although reported as an error, code 19 still stores the user as logged in.
					storeUserData(context, email, password, "");
				}
				else if (code == 2 || code == 3)
				{
					finalResult.put("status", "notverify");
					finalResult.put("error", "Please verify your email address.");
					storeUserData(context, email, password, "");
				}
				else if (code == 4)
				{
					finalResult.put("status", "error");
					finalResult.put("error", "Incorrect email.");
				}
				else if (code == 5)
				{
					finalResult.put("status", "error");
					finalResult.put("error", "Incorrect password.");
				}
				else if (code == 6)
				{
					finalResult.put("status", "error");
					finalResult.put("error", "Incorrect email and password.");
				}
				else
				{
					finalResult.put("status", "error");
					finalResult.put("error", "Unable to connect to Hello-English server.");
				}
			}
			else
			{
				finalResult.put("status", "error");
				finalResult.put("error", "Unable to connect to Hello-English server.");
			}
		}
		catch (JSONException je)
		{
			finalResult.put("status", "error");
			finalResult.put("error", "Unable to connect to Hello-English server.");
		}
		catch (IOException ie)
		{
			finalResult.put("status", "error");
			finalResult.put("error", "Unable to connect to Hello-English server.");
		}
		catch(Throwable tr)
		{
			finalResult.put("status", "error");
			finalResult.put("error", "Unable to connect to Hello-English server. " + tr.getLocalizedMessage());
		}
		
		return finalResult;
    }
}
