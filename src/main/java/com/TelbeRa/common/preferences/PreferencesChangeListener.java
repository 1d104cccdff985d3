/*
 * Receives change callbacks from the preferences that Preferences.getSharedPreferences registers
 * it on; it keeps only the application context and reacts to no key.
 */
package com.TelbeRa.common.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesChangeListener implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	public Context context;

	public PreferencesChangeListener(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}
}
