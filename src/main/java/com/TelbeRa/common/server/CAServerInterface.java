package com.TelbeRa.common.server;

import android.content.Context;

/**
 * The one way to the app's server.
 */
public class CAServerInterface {

	/** The server address, a setting that can be changed while the app runs. */
	public static final String SETTINGS_NAME = "ServerSetting";
	public static final String KEY_SERVER_URL = "SERVER_URL";
	public static final String DEFAULT_SERVER_URL = "https://mail.learning-app.example/english-app/home.php";

	public static String getServerUrl(Context context) {
		return context.getApplicationContext().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE)
				.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
	}

	public static void setServerUrl(Context context, String url) {
		context.getApplicationContext().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE)
				.edit().putString(KEY_SERVER_URL, url).commit();
	}
}
