/*
 * Resets a forgotten password in two steps on one screen. The send-code button checks the e-mail
 * address and starts ForgotPasswordTask. On success the e-mail layout gives way to the code and
 * new-password layout, whose button starts ResetPasswordTask with the address kept in userEmail.
 * Both tasks call LoginSignup off the UI thread, turn the JSON answer into a status map with
 * readAnswer and pass it to the matching result method, which either moves on or shows the error
 * text. setLoading disables both buttons and blocks back while a task runs.
 */
package com.TelbeRa.login;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.TelbeRa.app.CAActivity;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.defaults.Defaults;
import com.telbera.test.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Password reset in two steps: the e-mail address gets a code (LoginSignup.forgotPassword), then
 * the code and a new password reset the password (LoginSignup.resetPassword). Both answers are
 * JSON {"success": code}: 8 code sent, 9 no such e-mail; 10 password reset, 11 wrong code, 12 no
 * such e-mail. Anything else is shown as a server error.
 */
public class ForgotPassword extends CAActivity {

	/**
	 * True while a task runs; onBackPressed ignores back during that time.
	 */
	public boolean isLoading;

	public EditText emailBox, codeBox, newPasswordBox;
	public Button sendCodeButton, resetButton;
	public LinearLayout emailLayout, resetLayout;
	public TextView errorText;
	public ProgressBar loadingView;
	/**
	 * Address accepted by the first step; the reset step sends it, since the e-mail box is hidden
	 * by then.
	 */
	public String userEmail;

	public ForgotPasswordTask forgotPasswordTask;
	public ResetPasswordTask resetPasswordTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);

		emailLayout = findViewById(R.id.emailLayout);
		resetLayout = findViewById(R.id.resetLayout);
		emailBox = findViewById(R.id.emailBox);
		codeBox = findViewById(R.id.codeBox);
		newPasswordBox = findViewById(R.id.newPasswordBox);
		sendCodeButton = findViewById(R.id.sendCodeButton);
		resetButton = findViewById(R.id.resetButton);
		errorText = findViewById(R.id.errorText);
		loadingView = findViewById(R.id.loadingView);

		// The address last used on this device, if any
		String email = Preferences.get(this, "DEFAULT_EMAIL", "");
		// A stored value is filled in only when it passes isEmailValid.
		if (CAUtility.isEmailValid(email)) {
			emailBox.setText(email);
		}

		setupListeners();
	}

	public final void setupListeners() {
		sendCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = emailBox.getText().toString().trim();
				// A blank address is checked before the pattern so each case gets its own message.
				if (email.isEmpty()) {
					showError(getString(R.string.test_app_blank_email));
					return;
				} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					showError(getString(R.string.test_app_invalid_email));
					return;
				}
				// Clears an earlier error before the request starts.
				hideError();
				userEmail = email;
				startForgotPasswordTask();
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (codeBox.getText().toString().trim().isEmpty()) {
					showError(getString(R.string.forgot_password_blank_code));
					return;
				} else if (newPasswordBox.getText().toString().isEmpty()) {
					showError(getString(R.string.forgot_password_blank_password));
					return;
				}
				hideError();
				startResetPasswordTask();
			}
		});
	}

	public final void showError(String message) {
		errorText.setText(message);
		errorText.setVisibility(View.VISIBLE);
	}

	public final void hideError() {
		errorText.setVisibility(View.GONE);
	}

	/**
	 * Both buttons are disabled together, so a click cannot start a second request while one runs.
	 */
	public final void setLoading(boolean loading) {
		isLoading = loading;
		loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
		sendCodeButton.setEnabled(!loading);
		resetButton.setEnabled(!loading);
	}

	public final void startForgotPasswordTask() {
		// Without a connection only a toast is shown and no task starts.
		if (!CAUtility.isConnectedToInternet(this)) {
			showToast(getString(R.string.network_error_1));
			return;
		}
		String[] params = { userEmail };
		// A task still running is cancelled; a cancelled AsyncTask does not call onPostExecute, so
		// its late result does not follow the new one.
		if (forgotPasswordTask != null) {
			forgotPasswordTask.cancel(true);
		}
		forgotPasswordTask = new ForgotPasswordTask();
		forgotPasswordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	public final void startResetPasswordTask() {
		if (!CAUtility.isConnectedToInternet(this)) {
			showToast(getString(R.string.network_error_1));
			return;
		}
		// The order matches ResetPasswordTask's call: address, new password, code.
		String[] params = { userEmail, newPasswordBox.getText().toString(), codeBox.getText().toString().trim() };
		if (resetPasswordTask != null) {
			resetPasswordTask.cancel(true);
		}
		resetPasswordTask = new ResetPasswordTask();
		resetPasswordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	/**
	 * Reads the {"success": code} answer into a status map as LoginSignup does: status
	 * "success" for successCode, else "error" with the message for the code.
	 */
	public final HashMap<String, String> readAnswer(String response, int successCode, HashMap<Integer, Integer> errorMessages) {
		// Starts as the generic server error, so a null response, bad JSON, a non-integer success
		// value or an unknown code all keep this message. For example, {"success": 9} with errors
		// {9: no e-mail} gives status "error" and that message; {"success": 8} with successCode 8
		// gives "success".
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("status", "error");
		result.put("error", getString(R.string.forgot_password_server_error));
		if (response == null) {
			return result;
		}
		try {
			JSONObject json = new JSONObject(response);
			// A success value sent as a string, such as "8", is not an Integer and ends as the
			// server error.
			if (json.has("success") && json.get("success") instanceof Integer) {
				int code = json.getInt("success");
				if (code == successCode) {
					result.put("status", "success");
					// Removed so a success map holds no error entry.
					result.remove("error");
				} else if (errorMessages.containsKey(code)) {
					result.put("error", getString(errorMessages.get(code)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public final void onForgotPasswordResult(HashMap<String, String> response) {
		setLoading(false);
		Log.i("ForgotPassword", "response = " + response);
		// Every map from readAnswer holds a status, so this equals call always has a value to work
		// on.
		if (response.get("status").equals("success")) {
			emailLayout.setVisibility(View.GONE);
			resetLayout.setVisibility(View.VISIBLE);
			showToast(getString(R.string.forgot_password_code_sent));
		} else {
			showError(response.get("error"));
		}
	}

	public final void onResetPasswordResult(HashMap<String, String> response) {
		setLoading(false);
		Log.i("ForgotPassword", "response = " + response);
		if (response.get("status").equals("success")) {
			// Remembered so onCreate fills the address in next time.
			Preferences.put(this, "DEFAULT_EMAIL", userEmail);
			showToast(getString(R.string.forgot_password_reset_done));
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		} else {
			showError(response.get("error"));
		}
	}

	public final void showToast(String message) {
		Toast toast = Toast.makeText(ForgotPassword.this, message, Toast.LENGTH_LONG);
		// For languages with a special typeface, the toast's text views are set to it.
		Typeface specialFont = Defaults.getSpecialLanguageTypeface(ForgotPassword.this);
		if (specialFont != null) {
			CAUtility.setFontToAllTextView(ForgotPassword.this, toast.getView(), specialFont);
		}
		toast.show();
	}

	@Override
	public void onBackPressed() {
		// Back does nothing while a request runs.
		if (!isLoading) {
			super.onBackPressed();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling keeps late results from reaching the destroyed activity; onPostExecute also
		// checks isActivityDestroyed.
		if (forgotPasswordTask != null) {
			forgotPasswordTask.cancel(true);
		}
		if (resetPasswordTask != null) {
			resetPasswordTask.cancel(true);
		}
	}

	public class ForgotPasswordTask extends AsyncTask<String, Void, HashMap<String, String>> {

		@Override
		public void onPreExecute() {
			setLoading(true);
		}

		@Override
		public HashMap<String, String> doInBackground(String... params) {
			String response = null;
			try {
				// A network or server failure leaves response null, which readAnswer turns into
				// the server error.
				response = LoginSignup.forgotPassword(ForgotPassword.this, params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HashMap<Integer, Integer> errors = new HashMap<Integer, Integer>();
			errors.put(9, R.string.forgot_password_no_email);
			// The status map is built here, off the UI thread; onPostExecute only passes it on.
			return readAnswer(response, 8, errors);
		}

		@Override
		public void onPostExecute(HashMap<String, String> response) {
			// The result is dropped when the activity is already gone, since its views can no
			// longer be used.
			if (CAUtility.isActivityDestroyed(ForgotPassword.this)) return;
			onForgotPasswordResult(response);
		}
	}

	public class ResetPasswordTask extends AsyncTask<String, Void, HashMap<String, String>> {

		@Override
		public void onPreExecute() {
			setLoading(true);
		}

		@Override
		public HashMap<String, String> doInBackground(String... params) {
			String response = null;
			try {
				response = LoginSignup.resetPassword(ForgotPassword.this, params[0], params[1], params[2]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HashMap<Integer, Integer> errors = new HashMap<Integer, Integer>();
			errors.put(11, R.string.forgot_password_wrong_code);
			errors.put(12, R.string.forgot_password_no_email);
			return readAnswer(response, 10, errors);
		}

		@Override
		public void onPostExecute(HashMap<String, String> response) {
			if (CAUtility.isActivityDestroyed(ForgotPassword.this)) return;
			onResetPasswordResult(response);
		}
	}
}
