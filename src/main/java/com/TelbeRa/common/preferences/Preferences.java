package com.TelbeRa.common.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/**
 * This class handles the preferences to store data across application launches.
 */
public final class Preferences {

	// Shared Preferences.
	public static SharedPreferences sharedPreferences = null;

	// Preferences name
	public static final String PREFS_NAME = "SyleNexUserPref";
	/**
	 * Kept in a static field because SharedPreferences holds registered listeners only weakly;
	 * without this reference the listener could be garbage collected.
	 */
	public static PreferencesChangeListener changeListener;

	// Keys used to access preference values.
	public static final String KEY_USER_FIRST_NAME = "USER_FIRST_NAME";
	public static final String KEY_USER_LAST_NAME = "USER_LAST_NAME";
	public static final String KEY_USER_EMAIL = "USER_EMAIL";
	public static final String KEY_USER_PASSWORD = "USER_PASSWD";
	public static final String KEY_USER_PHOTO_PATH = "USER_PHOTO_PATH";
	public static final String KEY_USER_DOB = "DOB";

	public static final String KEY_FRIEND_REFERRAL_CODE = "FRIEND_REFERRAL_CODE";

	public static final String KEY_IS_LOGGED_IN = "KEY_IS_LOGGED_IN";
	public static final String KEY_IS_USER_GCM_SYNCED = "IS_USER_GCM_SYNCED";
	public static final String KEY_IS_USER_DETAILS_SYNCED = "IS_USER_DETAILS_SYNCED";
	public static final String KEY_IS_TEST_DATA_UPLOADED = "IS_TEST_DATA_UPLOADED";
	public static final String KEY_IS_PREPAID_TEST = "IS_PREPAID_TEST";
	public static final String KEY_IS_SAMPLE_TEST_ENABLE = "IS_SAMPLE_TEST_ENABLE";
	public static final String KEY_IS_DEFAULT_EMAIL_LOGIN = "IS_DEFAULT_EMAIL_LOGIN";
	public static final String KEY_IS_PHOTO_ID_UPLOADED = "IS_PHOTO_ID_UPLOADED";

	public static final String KEY_TEST_TIME = "TEST_TIME";
	public static final String KEY_TEST_TYPE = "TEST_TYPE";
	public static final String KEY_TEST_ID = "TEST_ID";
	public static final String KEY_TEST_SECTION_INSTRUCTION = "SECTION_INSTRUCTION";
	public static final String KEY_CERTIFIED_TEST_SECTION_INSTRUCTION = "CERTIFIED_TEST_SECTION_INSTRUCTION";
	public static final String KEY_IS_ACTIVE_TEST = "IS_ACTIVE_TEST";
	public static final String KEY_IS_INTERRUPT_ALLOW = "IS_INTERRUPT_ALLOW";
    public static final String KEY_PAYMENT_ID="PAYMENT_ID";
	public static final String KEY_PAYMENT_PUBLIC_KEY="PAYMENT_PUBLIC_KEY";
	public static final String KEY_TEST_ENTERPRISE = "TEST_ENTERPRISE";
	public static final String KEY_TEST_PROCTORING = "TEST_PROCTORING";

	public static final String KEY_GOOGLEPLUS_ID = "GOOGLEPLUS_ID";
	public static final String KEY_GOOGLEPLUS_PICTURE_LINK = "GOOGLEPLUS_PICTURE_LINK";

	public static final String KEY_FB_ID = "FB_ID";
	public static final String KEY_FB_PICTURE_LINK = "FB_PICTURE_LINK";

	public static final String KEY_IS_VERIFIED = "KEY_IS_VERIFIED";
	public static final String KEY_IS_SCORE_REPORT_VISIBLE = "IS_SCORE_REPORT_VISIBLE";
	public static final String KEY_TRANSACTION_ID = "TRANSACTION_ID";
	public static final String KEY_IS_PAYTM_ENABLE = "IS_PAYTM_ENABLE";
	public static final String KEY_IS_LOGIN_WITH_COUPON_TEST_ENABLE = "IS_LOGIN_WITH_COUPON_TEST_ENABLE";
	public static final String KEY_IS_SIGNUP_TEST_ENABLE = "IS_SIGNUP_TEST_ENABLE";
	public static final String KEY_PAYMENT_UNIQUE_ID = "PAYMENT_UNIQUE_ID";

    public static final String KEY_ACCOUNT_TOKEN_ID = "ACCOUNT_TOKEN_ID";

	public static final String KEY_HE_COMPETITION_PAGE_DETAILS = "HE_COMPETITION_PAGE_DETAILS";
	public static final String KEY_HE_COMPETITION_DEMO_TAKEN_DATA = "HE_COMPETITION_DEMO_TAKEN_DATA";

    public static final String KEY_OLD_GCM_REG_ID = "OLD_GCM_REG_ID";

    /**
     * Holds a JSON array of request URLs as one string; SyncService reads and rewrites it.
     */
    public static final String KEY_UNSYNCED_URLS = "UNSYNCED_URLS";

	public static final String KEY_USER_EMAIL_DEFAULT = "DEFAULT_EMAIL";

	public static final String KEY_USER_NAME = "USER_NAME";
	public static final String KEY_USER_LOGIN_METHOD = "USER_LOGIN_METHOD";
	public static final String KEY_USER_HELLO_CODE = "USER_HELLO_CODE";

	public static final String KEY_IS_GOOGLE_WALLET_ENABLE = "IS_GOOGLE_WALLET_ENABLE";

	public static final String KEY_GCM_REG_ID = "GCM_REG_ID";

	public static final String KEY_USER_REFERRAL_REQUESTS = "USER_REFERRAL_REQUESTS";

    public static final String KEY_GET_ACCOUNTS_PERM_GRANTED = "GET_ACCOUNTS_PERM_GRANTED";
    public static final String KEY_USER_GOOGLEPLUS_EMAIL = "USER_GOOGLEPLUS_EMAIL";
    public static final String KEY_USER_FACEBOOK_EMAIL = "FACEBOOK_EMAIL";

	public static final String KEY_INSTALLED_FROM_REFERRAL_ID = "INSTALLED_FROM_REFERRAL_ID";
	public static final String KEY_USER_COUNTRY_ENTERED = "USER_COUNTRY_ENTERED";

	public static final String KEY_O_AUTH_VAL = "KEY_O_AUTH_VAL";
	public static final String KEY_USER_NAME_ENTERED = "USER_NAME_ENTERED";
	public static final String KEY_USER_DOB_ENTERED = "USER_DOB_ENTERED";
	public static final String KEY_USER_ID_ENTERED = "USER_ID_ENTERED";

	/**
	 * Returns the shared Preferences.
	 * 
	 * @param context
	 *            Activity context object used for creating the shared preference
	 * @return SharedPreferences
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		// Created once per process on the first call; later calls reuse it whichever context they
		// pass.
		if (sharedPreferences == null) {
			// Uses the application context so the cached static instance never holds on to an
			// activity.
			sharedPreferences = context.getApplicationContext()
					.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

			// Set a Shared Preference change listener.
			changeListener = new PreferencesChangeListener(context);

			// Registered only when the instance is created, so the listener is added once.
			sharedPreferences.registerOnSharedPreferenceChangeListener(changeListener);
		}

		return sharedPreferences;
	}

	/**
	 * Allows to delete the shared preference.
	 * 
	 * @param context
	 *            Context object
	 * @return Returns true if the preference deleted successfully.
	 */
	public static boolean clear(Context context) {
		// Removes every key at once, including login and sync state; commit() writes synchronously
		// and returns whether the write succeeded.
		return getSharedPreferences(context).edit().clear().commit();
	}

	/**
	 * Let to get all the values from the Preference.
	 * 
	 * @param context
	 *            Context object
	 * @return Returns all values inside the shared preference.
	 */
	public static Map<String, ?> getAll(Context context) {
		return getSharedPreferences(context).getAll();
	}

	/**
	 * Puts an integer value into the preferences.
	 * 
	 * @param key
	 *            The name of the preference to modify
	 * @param value
	 *            The new value for the preference
	 */
	public static void put(Context context, String key, int value) {
		// Each put commits on its own and blocks the calling thread until written; the result is
		// discarded, and separate puts are not applied together.
		getSharedPreferences(context).edit().putInt(key, value).commit();
	}

	/**
	 * Puts a boolean value into the preferences.
	 * 
	 * @param key
	 *            The name of the preference to modify
	 * @param value
	 *            The new value for the preference
	 */
	public static void put(Context context, String key, boolean value) {
		getSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * Puts a float value into the preferences.
	 * 
	 * @param key
	 *            The name of the preference to modify
	 * @param value
	 *            The new value for the preference
	 */
	public static void put(Context context, String key, float value) {
		getSharedPreferences(context).edit().putFloat(key, value).commit();
	}

	/**
	 * Puts a long value into the preferences.
	 * 
	 * @param key
	 *            The name of the preference to modify
	 * @param value
	 *            The new value for the preference
	 */
	public static void put(Context context, String key, long value) {
		getSharedPreferences(context).edit().putLong(key, value).commit();
	}

	/**
	 * Puts a string value into the preferences.
	 * 
	 * @param key
	 *            The name of the preference to modify
	 * @param value
	 *            The new value for the preference
	 */
	public static void put(Context context, String key, String value) {
		// A null value removes the key, as putString with null does in SharedPreferences.Editor.
		getSharedPreferences(context).edit().putString(key, value).commit();
	}

	/**
	 * Puts a set of string values into the preferences
	 * 
	 * @param key
	 *            The name of the preference to modify
	 * @param value
	 *            The new value for the preference
	 */
	public static void put(Context context, String key, Set<String> value) {
		getSharedPreferences(context).edit().putStringSet(key, value).commit();
	}

	/**
	 * Removes a value from the preferences
	 * 
	 * @param key
	 *            The name of the preference to remove
	 */
	public static void remove(Context context, String key) {
		getSharedPreferences(context).edit().remove(key).commit();
	}

	/**
	 * Retrieve an integer value from the preferences
	 * 
	 * @param key
	 *            The name of preference
	 * @param defValue
	 *            Value to return if this preference does not exist
	 */
	public static int get(Context context, String key, int defValue) {
		// Throws ClassCastException if the key holds another type, for example a value written
		// with the long overload.
		return getSharedPreferences(context).getInt(key, defValue);
	}

	/**
	 * Retrieve an boolean value from the preferences
	 * 
	 * @param key
	 *            The name of preference
	 * @param defValue
	 *            Value to return if this preference does not exist
	 */
	public static boolean get(Context context, String key, boolean defValue) {
		return getSharedPreferences(context).getBoolean(key, defValue);
	}

	/**
	 * Retrieve an float value from the preferences
	 * 
	 * @param key
	 *            The name of preference
	 * @param defValue
	 *            Value to return if this preference does not exist
	 */
	public static float get(Context context, String key, float defValue) {
		return getSharedPreferences(context).getFloat(key, defValue);
	}

	/**
	 * Retrieve an long value from the preferences
	 * 
	 * @param key
	 *            The name of preference
	 * @param defValue
	 *            Value to return if this preference does not exist
	 */
	public static long get(Context context, String key, long defValue) {
		// An int stored under the key is not widened to long; it also throws ClassCastException.
		return getSharedPreferences(context).getLong(key, defValue);
	}

	/**
	 * Retrieve an string value from the preferences
	 * 
	 * @param key
	 *            The name of preference
	 * @param defValue
	 *            Value to return if this preference does not exist
	 */
	public static String get(Context context, String key, String defValue) {
		// Returns defValue only when the key is absent; a stored null cannot occur because
		// putString with null removes the key.
		return getSharedPreferences(context).getString(key, defValue);
	}

	/**
	 * Retrieve a set of string values from the preferences
	 * 
	 * @param key
	 *            The name of preference
	 * @param defValue
	 *            Value to return if this preference does not exist
	 */
	public static Set<String> get(Context context, String key,
                                  Set<String> defValue) {
		// The returned set is shared with the preferences cache and must not be modified; copy it,
		// change the copy and store that.
		return getSharedPreferences(context).getStringSet(key, defValue);
	}
}
