/*
 * Runs a two-page login and signup screen whose pages sit in a ViewFlipper, with child 0 as login
 * and the next child as signup. Email login runs LoginTask on the thread pool: onPreExecute locks
 * the form, the background step signs in, syncs user details and checks any coupon, and
 * onPostExecute passes the map to handleLoginResult, which calls navigateAfterLogin on success.
 * Signup posts the form through SignupTask, and handleSignupResult reads the JSON reply. Google
 * sign-in uses a GoogleApiClient that connects in onStart and disconnects in onStop, and the
 * connectRequested flag carries the user's request across the asynchronous connection callbacks.
 * The loginSource and couponCode values taken from the intent extras decide where the user is sent
 * after login.
 */
package com.TelbeRa.login;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.TaskStackBuilder;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.TelbeRa.analytics.CAAnalyticsUtility;
import com.TelbeRa.app.CAActivity;
import com.TelbeRa.common.CATextWatcher;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.TelbeRa.common.server.CAServerParameter;
import com.TelbeRa.defaults.Defaults;
import com.TelbeRa.purchase.CADefaultPurchaseActivity;
import com.TelbeRa.test.PaidTestStartActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.telbera.test.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own connection and failure listener, so the client built in onCreate reports
 * back here through onConnected, onConnectionSuspended and onConnectionFailed.
 */
public class LoginScreen extends CAActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	/**
	 * onCreate reads this extra key into loginSource, and navigateAfterLogin branches on the three
	 * values below.
	 */
	public static final String LOGIN_EXTRA = "loginFrom";
	public static final int LOGIN_FROM_MAIN = 0;
	public static final int LOGIN_FROM_PURCHASE = 1;
	public static final int LOGIN_FROM_TESTID = 2;
	/**
	 * PAYMENT_REQUEST is the request code for the purchase screen started in navigateAfterLogin.
	 * onActivityResult checks for RESULT_OK under either code here.
	 */
	public static final int PAYMENT_REQUEST = 222;
	public static final int SIGNUP_REQUEST = 111;

	/**
	 * onBackPressed treats displayed child 0 as the login page, and the signup link moves forward
	 * to the next child.
	 */
	private ViewFlipper viewFlipper;

	// Signup Inputs
	private EditText firstNameInput;
	private EditText lastNameInput;
	private EditText mobileNumberInput;
	private EditText emailInput;
	private EditText passwordInput;
	private EditText confirmPasswordInput;

	private TextView emailInvalidLabel;
	private TextView passwordInvalidLabel;
	private TextView confirmPasswordInvalidLabel;
	private TextView mobileInvalidLabel;
	private TextView firstNameInvalidLabel;
	private TextView lastNameInvalidLabel;
	private Button signupButton;
	private ImageView togglePasswordIcon;
	private ImageView toggleConfirmPasswordIcon;
	/**
	 * SignupTask.onPreExecute sets this and handleSignupResult clears it. While it is true,
	 * attemptSignup returns without starting a second request.
	 */
	private boolean signupInProgress;
	/**
	 * Each field holds the most recently started task. A new instance is needed for every attempt,
	 * because an AsyncTask can run only once.
	 */
	private LoginTask loginTask;
	private SignupTask signupTask;

	private Typeface condensedFont;

	private Typeface condensedBoldFont;

	private RelativeLayout contentView;
	private RelativeLayout header;

	// Login Inputs
	private EditText loginEmailInput;
	private EditText loginPasswordInput;
	private Button loginButton;
	private TextView forgotPasswordButton;
	private SwipeRefreshLayout pullToRefreshLayout;
	private RelativeLayout loadingLayout;
	private TextView signupLinkText;
	private LinearLayout faceBookButton;
	private LinearLayout googlePlusButton;
	private SignInButton googlePlusSignInButton;

	private GoogleApiClient apiClient;
	/**
	 * Records that the user asked for Google sign-in before the client finished connecting.
	 * onConnected uses it and then clears it, so an automatic reconnect does not log the user in.
	 */
	private boolean connectRequested;
	/**
	 * Holds the last failure from onConnectionFailed. While it is null, resolveSignInError does
	 * nothing.
	 */
	private ConnectionResult connectionResult;
	/**
	 * Stays true while the resolution screen started with request code 1 is open, so
	 * onConnectionFailed does not launch a second one.
	 */
	private boolean resolvingError;
	/**
	 * The request code for the GET_ACCOUNTS permission prompt, matched in
	 * onRequestPermissionsResult.
	 */
	public static final int REQUEST_CODE_ASK_GET_ACCOUNTS_PERMISSIONS = 19881;

	/**
	 * beginLoginRequest sets this and handleLoginResult clears it. attemptLogin checks it to block
	 * overlapping LoginTasks.
	 */
	private boolean loginInProgress;
	private ImageView loginTogglePasswordIcon;

	/**
	 * Stays -999 until a failure without a resolution stores its error code. The next sign-in
	 * attempt then shows a Play services error dialog for that code, and onConnected puts the
	 * value back to -999.
	 */
	private int connectionErrorCode = -999;
	private boolean connectionFailed = false;
	/**
	 * onConnected sets this. startGoogleSignIn then logs in directly instead of going through
	 * connection resolution.
	 */
	private boolean googleConnected = false;

	private boolean loginPasswordVisible = false;
	/**
	 * Stays LOGIN_FROM_MAIN unless the intent supplies loginFrom. LoginTask can also reset it to
	 * LOGIN_FROM_MAIN when a coupon fails validation.
	 */
	private int loginSource = LOGIN_FROM_MAIN;

	/**
	 * "-1" means no coupon. Both login paths skip coupon validation when the value equals it,
	 * compared without regard to case.
	 */
	private String couponCode = "-1";

	private boolean passwordVisible = false;
	private boolean confirmPasswordVisible = false;

	/**
	 * Set on the background login paths when a test is already active and the login came from a
	 * test id. navigateAfterLogin then tells the user the coupon is still unused.
	 */
	private boolean hasActiveTest = false;

	/**
	 * The login, forgot-password and signup buttons share this listener, which picks the action by
	 * comparing view identity.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == loginButton) {
				attemptLogin();
			} else if (v == forgotPasswordButton) {
				openForgotPassword();
			}
			if (v == signupButton) {
				attemptSignup();

			}
		}
	};

	/**
	 * On API 23 and above, asks for GET_ACCOUNTS if it has not been granted; the answer arrives in
	 * onRequestPermissionsResult, which repeats the branch below. When the permission is already
	 * held, it checks the network, shows a Play services error dialog if the last connection
	 * failed, and then starts sign-in. Below API 23 the method does nothing, and its only caller
	 * takes another path there.
	 */
	private void requestAccountsPermissionAndConnect() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.GET_ACCOUNTS },
						REQUEST_CODE_ASK_GET_ACCOUNTS_PERMISSIONS);
			} else {

				if (CAUtility.isConnectedToInternet(getApplicationContext())) {
					// The error dialog appears before the new attempt rather than instead of it.
					// Any Throwable from building or showing the dialog is printed, and sign-in
					// still goes ahead.
					if (connectionFailed) {
						try {
							GooglePlayServicesUtil.getErrorDialog(connectionErrorCode,
									LoginScreen.this, 0).show();
						} catch (Throwable e) {
							e.printStackTrace();
						}

					}
					startGoogleSignIn();
				} else {
					String error = getString(R.string.network_error_1);
					Toast toast = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT);
					Typeface typeface = Defaults.getSpecialLanguageTypeface(getApplicationContext());
					if (typeface != null) {
						View vi = toast.getView();
						CAUtility.setFontToAllTextView(LoginScreen.this, vi, typeface);
					}
					toast.show();
				}
			}
		}
	}

	/**
	 * Shown after a denial when shouldShowRequestPermissionRationale returns true. The dialog
	 * cannot be cancelled, and its only button just dismisses it.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void showPermissionRationaleDialog(int msg) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(LoginScreen.this,
				android.R.style.Theme_Material_Light_Dialog);
		dialog.setCancelable(false);
		dialog.setMessage(msg);
		dialog.setPositiveButton(R.string.unlock_confirm_accept,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.create();

		// Showing a dialog on a destroyed activity throws, so the dialog is shown only while the
		// activity is alive.
		if (!CAUtility.isActivityDestroyed(LoginScreen.this)) {
			dialog.show();
		}
	}

	/**
	 * The same non-cancellable dialog with a different message. onRequestPermissionsResult chooses
	 * it when shouldShowRequestPermissionRationale returns false.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void showPermissionSettingsDialog(int msg) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(LoginScreen.this,
				android.R.style.Theme_Material_Light_Dialog);
		dialog.setCancelable(false);
		dialog.setMessage(msg);
		dialog.setPositiveButton(R.string.unlock_confirm_accept,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.create();

		if (!CAUtility.isActivityDestroyed(LoginScreen.this)) {
			dialog.show();
		}
	}

	/**
	 * Any view's window token identifies this activity's window, so borrowing the login password
	 * field's token also hides the keyboard on the signup page.
	 */
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

		inputManager.hideSoftInputFromWindow(loginPasswordInput.getApplicationWindowToken(), 0);
	}

	/**
	 * The arguments are fromX, toX, fromY and toY as fractions of the parent's width and height. A
	 * value of 1.0 is one full width, so this animation slides from one width to the right to rest
	 * in 400 ms. Moving forward pairs it with slideOutToLeft.
	 */
	private Animation slideInFromRight() {
		Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);

		inFromRight.setDuration(400);
		inFromRight.setInterpolator(new AccelerateInterpolator());

		return inFromRight;
	}

	/**
	 * Slides from one parent width to the left into place. onBackPressed pairs it with
	 * slideOutToRight when returning to the login page.
	 */
	private Animation slideInFromLeft() {
		Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);

		inFromLeft.setDuration(400);
		inFromLeft.setInterpolator(new AccelerateInterpolator());

		return inFromLeft;
	}

	/**
	 * Moves the current page from rest to one parent width to the left, the outgoing half of the
	 * forward flip.
	 */
	private Animation slideOutToLeft() {
		Animation outToLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);

		outToLeft.setDuration(400);
		outToLeft.setInterpolator(new AccelerateInterpolator());

		return outToLeft;
	}

	/**
	 * Moves the current page one parent width to the right, the outgoing half of the backward
	 * flip.
	 */
	private Animation slideOutToRight() {
		Animation outToRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);

		outToRight.setDuration(400);
		outToRight.setInterpolator(new AccelerateInterpolator());

		return outToRight;
	}

	/**
	 * Runs every check without stopping at the first failure, so all invalid labels are updated in
	 * one pass. It returns false if any check failed. The mobile number field is not checked here.
	 */
	private boolean validateSignupForm() {
		boolean isValid = true;

		// Trimming means that a name made only of spaces, such as "   ", counts as empty.
		if (firstNameInput.getText().toString().trim().isEmpty()) {
			firstNameInvalidLabel.setText("Enter first name");
			firstNameInvalidLabel.setVisibility(View.VISIBLE);
			isValid = false;
		} else {
			firstNameInvalidLabel.setVisibility(View.GONE);
		}

		if (lastNameInput.getText().toString().trim().isEmpty()) {
			lastNameInvalidLabel.setText("Enter last name");
			lastNameInvalidLabel.setVisibility(View.VISIBLE);
			isValid = false;
		} else {
			lastNameInvalidLabel.setVisibility(View.GONE);
		}

		if (!Patterns.EMAIL_ADDRESS.matcher(emailInput.getText()).matches()) {
			emailInvalidLabel.setText(getResources().getString(R.string.test_app_invalid_email));
			emailInvalidLabel.setVisibility(View.VISIBLE);
			isValid = false;
		} else {
			emailInvalidLabel.setVisibility(View.GONE);
		}

		if (passwordInput.getText().toString().trim().isEmpty()) {
			passwordInvalidLabel.setText(getResources().getString(R.string.test_app_blank_password));
			passwordInvalidLabel.setVisibility(View.VISIBLE);
			isValid = false;
		} else {
			passwordInvalidLabel.setVisibility(View.GONE);
		}

		// The two fields are compared exactly, without trimming, and a mismatch is reported on the
		// password label.
		if (!passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
			passwordInvalidLabel
					.setText(getResources().getString(R.string.test_app_invalid_password));
			passwordInvalidLabel.setVisibility(View.VISIBLE);
			isValid = false;
		} else {
			passwordInvalidLabel.setVisibility(View.GONE);
		}

		return isValid;
	}

	/**
	 * Evaluates left to right and short-circuits: it checks for empty email, then email format,
	 * then an empty password. Any failure returns false, which attemptLogin turns into an "Invalid
	 * Input" toast.
	 */
	private boolean isLoginFormValid() {
		if (loginEmailInput.getText().toString().trim().isEmpty()
				|| !Patterns.EMAIL_ADDRESS.matcher(loginEmailInput.getText()).matches()
				|| loginPasswordInput.getText().toString().trim().isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Posts the change to run 500 ms later. Posts from one thread run in the order they were made,
	 * so a GONE posted after a VISIBLE ends with the view hidden. Because View.postDelayed can be
	 * called from any thread, the worker thread in loginWithGooglePlus uses this too.
	 */
	private void setLoadingVisibility(final int visibility) {
		loadingLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadingLayout.setVisibility(visibility);
			}
		}, 500);
	}

	/**
	 * Reads the signed-in Google person and passes it to
	 * LoginSignupUtility.googlePlusLoginCompleted. If that returns true, a worker thread syncs
	 * user details and handles any coupon, then navigates on the UI thread. On any failure the
	 * Google button is shown again and the loading view is hidden.
	 */
	public void loginWithGooglePlus() {
		setLoadingVisibility(View.VISIBLE);
		Log.i("LoginScreen", "loginWithGooglePlus");

		// Bound to the calling thread's looper. The worker thread below posts its view changes
		// through it instead of touching views directly.
		final Handler handler = new Handler();
		Person person = Plus.PeopleApi.getCurrentPerson(apiClient);
		Log.i("LoginScreen", "loginWithGooglePlus currentPerson = " + person);
		if (LoginSignupUtility.googlePlusLoginCompleted(LoginScreen.this, person, handler, apiClient,
				60 * 60, true)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// A blocking network call, which is why it runs on this worker thread. When it
					// fails, the stored login is wiped with clearPref and the Google button
					// returns.
					if (CAUtility.sendUserDetails(getApplicationContext())) {
						// A coupon is validated only when no test is already active, the login
						// came from a test id and a coupon was given. If validation fails, the
						// screen closes without logging in; if it passes, IS_ACTIVE_TEST is stored
						// before navigating.
						if (!Preferences.get(getApplicationContext(), "IS_ACTIVE_TEST",
								false)) {

							if (LOGIN_FROM_TESTID == loginSource
									&& !"-1".equalsIgnoreCase(couponCode)) {
								boolean isValidCode = CAUtility.doCouponValidation(
										getApplicationContext(), couponCode);
								if (!isValidCode) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											googlePlusButton.setVisibility(View.VISIBLE);
											finish();
											overridePendingTransition(R.anim.left_in, R.anim.right_out);
										}
									});
									setLoadingVisibility(View.GONE);
									return;
								}
								Preferences.put(getApplicationContext(), "IS_ACTIVE_TEST",
										true);
							}
						} else {
							// There is already an active test, so the coupon is not spent, and
							// hasActiveTest makes navigateAfterLogin tell the user so.
							if (loginSource == LOGIN_FROM_TESTID) {
								hasActiveTest = true;
							}
						}
						// navigateAfterLogin starts activities and shows toasts, so it is switched
						// back to the main thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								navigateAfterLogin();
							}
						});
					} else {
						setLoadingVisibility(View.GONE);
						handler.post(new Runnable() {
							@Override
							public void run() {
								googlePlusButton.setVisibility(View.VISIBLE);
							}
						});

						CAUtility.clearPref(getApplicationContext());
					}
				}
			}).start();
		} else {
			setLoadingVisibility(View.GONE);
			Log.i("LoginScreen", "loginWithGooglePlus failed");
			handler.post(new Runnable() {
				@Override
				public void run() {
					googlePlusButton.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Opens the separate forgot-password screen and leaves this one on the back stack.
	 */
	private void openForgotPassword() {
		startActivity(new Intent(getLoginScreen(), ForgotPassword.class));
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	/**
	 * Checks the form, then the network, then the in-progress flag. The task starts on the thread
	 * pool, and executeOnExecutor runs onPreExecute on this thread before returning, so
	 * loginInProgress is already true if the button is tapped again.
	 */
	private void attemptLogin() {
		if (isLoginFormValid()) {
			if (CAUtility.isConnectedToInternet(getLoginScreen())) {
				String[] param = new String[] { loginEmailInput.getText().toString(),
						loginPasswordInput.getText().toString() };
				if (loginInProgress) {
					return;
				}
				loginTask = new LoginTask();
				loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
			} else {
				Toast toast = Toast.makeText(LoginScreen.this, R.string.network_error_1,
						Toast.LENGTH_SHORT);
				Typeface typeface = Defaults.getSpecialLanguageTypeface(LoginScreen.this);
				if (typeface != null) {
					View vi = toast.getView();
					CAUtility.setFontToAllTextView(LoginScreen.this, vi, typeface);
				}
				toast.show();
			}
		} else {
			// A form that fails isLoginFormValid gets this generic message, and no field label is
			// updated.
			Toast toast = Toast.makeText(LoginScreen.this, "Invalid Input", Toast.LENGTH_SHORT);
			Typeface typeface = Defaults.getSpecialLanguageTypeface(LoginScreen.this);
			if (typeface != null) {
				View vi = toast.getView();
				CAUtility.setFontToAllTextView(LoginScreen.this, vi, typeface);
			}
			toast.show();
		}
	}

	/**
	 * Runs on the main thread, from onPostExecute or runOnUiThread. It hides loading, asks
	 * RegistrationService to sync if needed, and then sends the user on according to loginSource.
	 */
	private void navigateAfterLogin() {
		setLoadingVisibility(View.GONE);
		Toast.makeText(getApplicationContext(), "Successfully login", Toast.LENGTH_LONG).show();

		// The single | evaluates both negations, so the result matches ||. For example, with the
		// GCM flag synced and the details flag not synced, the right-hand side is true and work is
		// enqueued as long as the user is logged in.
		if (Preferences.get(getApplicationContext(), "KEY_IS_LOGGED_IN", false)
				&& (!Preferences.get(getApplicationContext(), "IS_USER_GCM_SYNCED", false)
				| !Preferences.get(getApplicationContext(), "IS_USER_DETAILS_SYNCED", false))) {
			RegistrationService.enqueueWork(LoginScreen.this, new Intent());
		}

		// A user coming from a purchase with no active test is sent to the purchase screen with a
		// fixed product bundle. This screen stays open until onActivityResult gets PAYMENT_REQUEST
		// with RESULT_OK.
		if (LOGIN_FROM_PURCHASE == loginSource) {
			if (!Preferences.get(LoginScreen.this, "IS_ACTIVE_TEST", false)) {
				Bundle bundle = new Bundle();
				Intent intent = new Intent(LoginScreen.this, CADefaultPurchaseActivity.class);
				bundle.putFloat("price", 199.0f);
				bundle.putFloat("mrp", 300.0f);
				bundle.putString("title", "Certified test");
				bundle.putString("productName", "certified_test");
				bundle.putString("currency", "Rs.");
				bundle.putString("paymentPackage", "paymentpackage");

				intent.putExtras(bundle);
				startActivityForResult(intent, PAYMENT_REQUEST);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			} else {
				// With a test already active, the stored photo-id flag is cleared and the test
				// start screen opens on top of its declared parent stack. This screen then
				// finishes.
				Preferences.remove(getApplicationContext(), "IS_PHOTO_ID_UPLOADED");
				Intent intent = new Intent(LoginScreen.this, PaidTestStartActivity.class);
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(LoginScreen.this);
				stackBuilder.addNextIntentWithParentStack(intent);
				stackBuilder.startActivities();
				finish();
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		} else if (LOGIN_FROM_TESTID == loginSource) {
			Intent intent = new Intent(LoginScreen.this, PaidTestStartActivity.class);
			if (hasActiveTest) {
				intent.putExtra("message",
						"You already have an active test, applied coupon code " + couponCode
								+ " is still unused");
			} else {
				Preferences.remove(getApplicationContext(), "IS_PHOTO_ID_UPLOADED");
			}
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(LoginScreen.this);
			stackBuilder.addNextIntentWithParentStack(intent);
			stackBuilder.startActivities();
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		} else {
			// A plain login just closes the screen and uses the backward slide transition.
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		}
	}

	/**
	 * Opens the verification screen on top of this one, so the back button returns to login.
	 */
	void onAccountNotVerified() {
		startActivity(new Intent(getLoginScreen(), VerifyScreen.class));
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	/**
	 * Runs on the main thread after every LoginTask. It unlocks the form and branches on status.
	 * On "success" it stores the trimmed email and the verified flag, and shows the server's
	 * message if one exists. On "notverify" it opens verification. On "error" it shows
	 * map.get("error"). A null map, or any other status, gets a generic message.
	 */
	private void handleLoginResult(HashMap<String, String> map) {
		loginInProgress = false;
		loginButton.setEnabled(true);
		loadingLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadingLayout.setVisibility(View.GONE);
			}
		}, 500);
		Toast toast = null;
		// map is tested for null before each status check, so a task that returned null falls
		// through to the generic message.
		if (map != null && map.get("status").equals("success")) {

			String infoText = "Login successful";
			if (map.containsKey("message")) {
				infoText = map.get("message");
			}

			toast = Toast.makeText(getLoginScreen(), infoText, Toast.LENGTH_LONG);

			Preferences.put(getLoginScreen(), "DEFAULT_EMAIL", loginEmailInput.getText().toString().trim());
			Preferences.put(getLoginScreen(), "KEY_IS_VERIFIED", true);

			navigateAfterLogin();
		} else if (map != null && map.get("status").equals("notverify")) {
			toast = Toast.makeText(getLoginScreen(), map.get("error"), Toast.LENGTH_LONG);
			onAccountNotVerified();
		} else if (map != null && map.get("status").equals("error")) {
			toast = Toast.makeText(getLoginScreen(), map.get("error"), Toast.LENGTH_LONG);
		} else {
			toast = Toast.makeText(getLoginScreen(), "Something went wrong.", Toast.LENGTH_LONG);
		}
		Typeface typeface = Defaults.getSpecialLanguageTypeface(getLoginScreen());
		if (typeface != null) {
			View vi = toast.getView();
			CAUtility.setFontToAllTextView(getLoginScreen(), vi, typeface);
		}
		toast.show();
	}

	/**
	 * Called as LoginTask.onPreExecute on the main thread. It sets the in-progress flag at once,
	 * but the loading view appears only after the 500 ms post delay.
	 */
	private void beginLoginRequest() {
		loginInProgress = true;
		loginButton.setEnabled(false);
		loadingLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadingLayout.setVisibility(View.VISIBLE);
			}
		}, 500);

		hideKeyboard();
	}

	/**
	 * Delegates to onBackPressed, which on the signup page flips back to the login page.
	 */
	private void goBack(boolean refresh) {

		onBackPressed();

	}

	/**
	 * Packs the request positionally. SignupTask reads index 4 as language, 5 as courseId and 6 as
	 * signedUpFrom, so these three literals are sent as those fields. The loading view is posted
	 * before the task starts, and signupInProgress is set in its onPreExecute.
	 */
	private void attemptSignup() {
		if (validateSignupForm()) {
			if (CAUtility.isConnectedToInternet(getLoginScreen())) {

				String[] param = new String[] { emailInput.getText().toString(),
						passwordInput.getText().toString(), firstNameInput.getText().toString(),
						lastNameInput.getText().toString(), "hindi",
						"19",
						"11" };

				if (signupInProgress) {
					return;
				}

				setLoadingVisibility(View.VISIBLE);

				signupTask = new SignupTask();
				signupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);

			} else {
				Toast toast = Toast.makeText(LoginScreen.this, R.string.network_error_1,
						Toast.LENGTH_SHORT);
				Typeface typeface = Defaults.getSpecialLanguageTypeface(LoginScreen.this);
				if (typeface != null) {
					View vi = toast.getView();
					CAUtility.setFontToAllTextView(LoginScreen.this, vi, typeface);
				}
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(LoginScreen.this, "Invalid Input", Toast.LENGTH_SHORT);
			Typeface typeface = Defaults.getSpecialLanguageTypeface(LoginScreen.this);
			if (typeface != null) {
				View vi = toast.getView();
				CAUtility.setFontToAllTextView(LoginScreen.this, vi, typeface);
			}
			toast.show();
		}
	}

	/**
	 * Expects a reply shaped like {"success":{"status":bool,"code":int}}. For example,
	 * {"success":{"status":false,"code":17}} flips back to login and shows "Already signup user".
	 * A true status flips back and asks the user to verify their email. A null result, which comes
	 * from an IO or JSON failure in the task, or any other shape keeps the generic message.
	 */
	private void handleSignupResult(JSONObject result) {
		signupInProgress = false;
		signupButton.setEnabled(true);

		String infoText = "Something went wrong.";
		boolean status = false;
		if (result != null && result.has("success")) {

			JSONObject successJson = result.optJSONObject("success");
			if (successJson != null && successJson.has("status")) {
				status = successJson.optBoolean("status");
				if (status) {
					goBack(status);
					infoText = "Signup successful. Please verify your email address.";
				} else {
					if (successJson.optInt("code") == 17) {
						goBack(status);
						infoText = "Already signup user";
					}
				}
			}
		}

		Toast toast = Toast.makeText(getLoginScreen(), infoText, Toast.LENGTH_LONG);
		setLoadingVisibility(View.GONE);
		Typeface typeface = Defaults.getSpecialLanguageTypeface(getLoginScreen());
		if (typeface != null) {
			View vi = toast.getView();
			CAUtility.setFontToAllTextView(getLoginScreen(), vi, typeface);
		}
		toast.show();
	}

	/**
	 * Gives the anonymous listeners and inner tasks an explicit reference to the outer activity.
	 */
	public LoginScreen getLoginScreen() {
		return LoginScreen.this;
	}

	/**
	 * Runs the login request, then the user-details sync, then the coupon logic, all on a pool
	 * thread. onPostExecute hands the map back to the main thread.
	 */
	class LoginTask extends AsyncTask<String, Void, HashMap<String, String>> {

		@Override
		protected HashMap<String, String> doInBackground(String... params) {
			String email = params[0];
			String password = params[1];

			HashMap<String, String> result = LoginSignup.login(LoginScreen.this, email, password);
			// Stored untrimmed whatever the outcome. handleLoginResult overwrites it with the
			// trimmed value on success.
			Preferences.put(getApplicationContext(), "DEFAULT_EMAIL", email);
			// A failed login stops here: no details are sent and no coupon is spent.
			if (!"success".equals(result.get("status"))) {
				return result;
			}

			// Rewriting the status sends handleLoginResult into its error branch, and clearPref
			// removes what the login just stored.
			if (!CAUtility.sendUserDetails(getApplicationContext())) {
				result.put("status", "error");
				CAUtility.clearPref(getApplicationContext());
			} else {
				if (!Preferences.get(getApplicationContext(), "IS_ACTIVE_TEST", false)) {
					if (LOGIN_FROM_TESTID == loginSource
							&& !"-1".equalsIgnoreCase(couponCode)) {
						boolean isValidCode = CAUtility.doCouponValidation(
								getApplicationContext(), couponCode);
						// An invalid coupon still counts as a successful login. Switching
						// loginSource to LOGIN_FROM_MAIN makes navigateAfterLogin simply close the
						// screen instead of opening the test start.
						if (!isValidCode) {
							loginSource = LOGIN_FROM_MAIN;
							return result;
						}
						Preferences.put(getApplicationContext(), "IS_ACTIVE_TEST", true);
					}
				} else {
					if (loginSource == LOGIN_FROM_TESTID) {
						hasActiveTest = true;
					}
				}
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			beginLoginRequest();
		}

		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			handleLoginResult(result);
		}
	}

	/**
	 * Sends the seven sign-up fields to the "makeUserWebSignUp" action synchronously and parses
	 * the reply as JSON. An IOException or JSONException returns null, which handleSignupResult
	 * reports as a generic failure.
	 */
	class SignupTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			String email = params[0];
			String password = params[1];
			String name = params[2];
			String lastName = params[3];
			String language = params[4];
			String courseId = params[5];
			String signedUpFrom = params[6];
			try {
				ArrayList<CAServerParameter> parameterList = new ArrayList<CAServerParameter>();
				parameterList.add(new CAServerParameter("password", password));
				parameterList.add(new CAServerParameter("email", email));
				parameterList.add(new CAServerParameter("firstName", name));
				parameterList.add(new CAServerParameter("lastName", lastName));
				parameterList.add(new CAServerParameter("language", language));
				parameterList.add(new CAServerParameter("courseId", courseId));
				parameterList.add(new CAServerParameter("signedUpFrom", signedUpFrom));

				String resultString = CAServerInterface.callTelbeRaActionSync(
						LoginScreen.this, "makeUserWebSignUp", parameterList);
				return new JSONObject(resultString);

			} catch (IOException e) {
				return null;
			} catch (JSONException e) {
				return null;
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the request, so the button is disabled before any
			// reply can arrive.
			signupInProgress = true;
			signupButton.setEnabled(false);
			hideKeyboard();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			handleSignupResult(result);
		}
	}

	/**
	 * Dereferences the view fields, so it must run after onCreate has bound them, which is why it
	 * comes last there.
	 */
	private void setupListeners() {
		loginTogglePasswordIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When visible, the text is masked again and the icon is dimmed to 0.3. When
				// hidden, removing the transformation shows plain text and the icon goes to full
				// opacity. The flag is flipped afterwards, and the cursor is moved to the end of
				// the text.
				if (loginPasswordVisible) {
					loginTogglePasswordIcon.setAlpha(0.3f);
					loginPasswordInput.setTransformationMethod(new PasswordTransformationMethod());
				} else {
					loginTogglePasswordIcon.setAlpha(1.0f);
					loginPasswordInput.setTransformationMethod(null);
				}
				loginPasswordVisible = !loginPasswordVisible;
				loginPasswordInput.setSelection(loginPasswordInput.length());
			}
		});

		// The same toggle for the signup password field, with its own flag.
		togglePasswordIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (passwordVisible) {
					togglePasswordIcon.setAlpha(0.3f);
					passwordInput.setTransformationMethod(new PasswordTransformationMethod());
				} else {
					togglePasswordIcon.setAlpha(1.0f);
					passwordInput.setTransformationMethod(null);
				}
				passwordVisible = !passwordVisible;
				passwordInput.setSelection(passwordInput.length());
			}
		});

		// The same toggle for the confirm-password field, with its own flag.
		toggleConfirmPasswordIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (confirmPasswordVisible) {
					toggleConfirmPasswordIcon.setAlpha(0.3f);
					confirmPasswordInput.setTransformationMethod(new PasswordTransformationMethod());
				} else {
					toggleConfirmPasswordIcon.setAlpha(1.0f);
					confirmPasswordInput.setTransformationMethod(null);
				}
				confirmPasswordVisible = !confirmPasswordVisible;
				confirmPasswordInput.setSelection(confirmPasswordInput.length());
			}
		});

		// On API 23 and above, the click goes through the permission check. Below that, the same
		// network check, error dialog and sign-in start run inline.
		googlePlusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestAccountsPermissionAndConnect();
				} else {
					if (CAUtility.isConnectedToInternet(getApplicationContext())) {
						if (connectionFailed) {
							try {
								GooglePlayServicesUtil.getErrorDialog(connectionErrorCode,
										LoginScreen.this, 0).show();
							} catch (Throwable e) {
								e.printStackTrace();
							}

						}
						startGoogleSignIn();
					} else {
						String error = getString(R.string.network_error_1);
						Toast toast = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT);
						Typeface typeface = Defaults.getSpecialLanguageTypeface(getApplicationContext());
						if (typeface != null) {
							View vi = toast.getView();
							CAUtility.setFontToAllTextView(LoginScreen.this, vi, typeface);
						}
						toast.show();
					}
				}
			}
		});

		// Dims the button while pressed. Returning false lets the click listener still receive the
		// tap.
		googlePlusButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN
						|| event.getAction() == MotionEvent.ACTION_MOVE) {
					googlePlusButton.setAlpha(0.8f);
				} else {
					googlePlusButton.setAlpha(1.0f);
				}
				return false;
			}
		});

		// This button is created in code rather than taken from the layout. Its click sends an
		// analytics event before starting sign-in.
		googlePlusSignInButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!CAUtility.isConnectedToInternet(getApplicationContext())) {
					String error = "internet not connected";
					Toast toast = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT);
					Typeface typeface = Defaults.getSpecialLanguageTypeface(getApplicationContext());
					if (typeface != null) {
						View vi = toast.getView();
						CAUtility.setFontToAllTextView(LoginScreen.this, vi, typeface);
					}
					toast.show();
					return;
				}
				CAAnalyticsUtility.sendEvent("Signup Or Signin",
						"Google Plus signup button clicked", "");
				startGoogleSignIn();

			}
		});

		faceBookButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN
						|| event.getAction() == MotionEvent.ACTION_MOVE) {
					faceBookButton.setAlpha(0.8f);
				} else {
					faceBookButton.setAlpha(1.0f);
				}
				return false;
			}
		});

		// The single | evaluates both comparisons but gives the same result as ||.
		signupLinkText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN
						| event.getAction() == MotionEvent.ACTION_MOVE) {
					signupLinkText.setAlpha(0.3f);
				} else {
					signupLinkText.setAlpha(1.0f);
				}
				return false;
			}
		});

		// Moves forward to the signup page with the forward slide pair and renames the header.
		signupLinkText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewFlipper.setInAnimation(slideInFromRight());
				viewFlipper.setOutAnimation(slideOutToLeft());
				viewFlipper.showNext();
				TextView title = findViewById(R.id.headerTitle);
				title.setText(getString(R.string.test_app_create_account));

			}
		});

		// A tap on the header behaves like the back button, so it flips back from signup or leaves
		// from login.
		header.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Together with the password watcher below, this keeps the login button enabled only while
		// both fields are non-empty, without trimming. For example, email "a" with an empty
		// password disables the button and dims it to 0.2.
		loginEmailInput.addTextChangedListener(new CATextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0 && loginPasswordInput.getText().length() > 0) {
					loginButton.setEnabled(true);
					loginButton.setAlpha(1.0f);
				} else {
					loginButton.setEnabled(false);
					loginButton.setAlpha(0.2f);
				}
			}
		});

		loginPasswordInput.addTextChangedListener(new CATextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0 && loginEmailInput.getText().length() > 0) {
					loginButton.setEnabled(true);
					loginButton.setAlpha(1.0f);
				} else {
					loginButton.setEnabled(false);
					loginButton.setAlpha(0.2f);
				}
			}
		});
	}

	/**
	 * Binds every view, builds the Google client, reads the launch extras and finally attaches
	 * listeners. The client is not connected here; that happens in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_screen);

		viewFlipper = findViewById(R.id.flipper);
		contentView = findViewById(R.id.contentView);
		header = findViewById(R.id.header);

		// Start Signup Screen
		loginTogglePasswordIcon = findViewById(R.id.loginTogglePassword);
		// touchListener is declared at the end of the class, but field initialisers run before
		// onCreate, so it is already set here.
		loginTogglePasswordIcon.setOnTouchListener(touchListener);

		togglePasswordIcon = findViewById(R.id.togglePassword);
		togglePasswordIcon.setOnTouchListener(touchListener);

		toggleConfirmPasswordIcon = findViewById(R.id.toggleConfirmPassword);
		toggleConfirmPasswordIcon.setOnTouchListener(touchListener);

		firstNameInput = findViewById(R.id.firstName);
		lastNameInput = findViewById(R.id.lastName);
		mobileNumberInput = findViewById(R.id.mobileNumber);
		emailInput = findViewById(R.id.email);
		passwordInput = findViewById(R.id.password);
		confirmPasswordInput = findViewById(R.id.confirmpassword);

		emailInvalidLabel = findViewById(R.id.emailInvalidText);
		passwordInvalidLabel = findViewById(R.id.passwordInvalidText);
		confirmPasswordInvalidLabel = findViewById(R.id.confirmpasswordInvalidText);
		mobileInvalidLabel = findViewById(R.id.mobileInvalidText);
		firstNameInvalidLabel = findViewById(R.id.firstNameInvalidText);
		lastNameInvalidLabel = findViewById(R.id.lastnameInvalidText);

		signupButton = findViewById(R.id.signupButton);
		signupButton.setOnClickListener(clickListener);

		condensedFont = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
		condensedBoldFont = Typeface.create("sans-serif-condensed", Typeface.BOLD);
		// Applies the condensed font to every text view under contentView.
		CAUtility.setFontToAllTextView(this, contentView, condensedFont);

		// End Signup Screen

		// Start Login Screen
		loginEmailInput = findViewById(R.id.loginEmail);
		loginPasswordInput = findViewById(R.id.loginPassword);
		loginButton = findViewById(R.id.login_button);
		loginButton.setOnClickListener(clickListener);

		// The button starts disabled because both fields start empty. The text watchers enable it
		// once both have input.
		loginButton.setEnabled(false);
		loginButton.setAlpha(0.2f);

		forgotPasswordButton = findViewById(R.id.forgotpassword_button);
		forgotPasswordButton.setOnClickListener(clickListener);
		forgotPasswordButton.setOnTouchListener(touchListener);

		signupLinkText = findViewById(R.id.signup_button);
		// Underlines the whole link text by spanning from 0 to its length.
		SpannableString content = new SpannableString(signupLinkText.getText().toString());
		content.setSpan(new UnderlineSpan(), 0, content.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		signupLinkText.setText(content);

		faceBookButton = findViewById(R.id.faceBook);
		googlePlusButton = findViewById(R.id.googlePlusLogin);
		googlePlusSignInButton = new SignInButton(LoginScreen.this);

		// Requests the Plus API with the login scope and registers this activity for the
		// connection callbacks.
		apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(LoginScreen.this)
				.addOnConnectionFailedListener(this).addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN).build();

		loadingLayout = findViewById(R.id.loading_layout);
		pullToRefreshLayout = findViewById(R.id.pullToRefreshInLoading);
		// Posted so that it runs after layout, which leaves the spinner animating whenever the
		// loading view becomes visible.
		pullToRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				pullToRefreshLayout.setRefreshing(true);
			}
		});
		// Swallows clicks so the views underneath stay inactive while loading
		loadingLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		// Hides the loading view 500 ms after creation.
		loadingLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadingLayout.setVisibility(View.GONE);
			}
		}, 500);

		// "signup" set to true shows the message view. loginFrom and couponCode override the
		// defaults, and keys that are missing leave them unchanged.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("signup")) {
				if (extras.getBoolean("signup")) {
					((TextView) findViewById(R.id.message)).setVisibility(View.VISIBLE);
				}
			}
			if (extras.containsKey(LOGIN_EXTRA)) {
				loginSource = extras.getInt(LOGIN_EXTRA);
			}

			if(extras.containsKey("couponCode")) {
				couponCode = extras.getString("couponCode");
			}

		}

		// Sets the forward slide pair as the default for the flipper.
		viewFlipper.setInAnimation(slideInFromRight());
		viewFlipper.setOutAnimation(slideOutToLeft());

		// End Login Screen

		setupListeners();
	}

	/**
	 * When already connected, it logs in only if no Google email is stored yet. Otherwise it
	 * records the request and tries to resolve the last failure. If no failure has been seen yet,
	 * nothing more happens here, and onConnected logs in once the connection started in onStart
	 * succeeds.
	 */
	private void startGoogleSignIn() {
		if (googleConnected) {
			if (Preferences.get(this, "USER_GOOGLEPLUS_EMAIL", "").isEmpty()) {
				loginWithGooglePlus();
			}
		} else {
			if (!apiClient.isConnecting()) {
				connectRequested = true;
				resolveSignInError();
			}
		}
	}

	/**
	 * Starts the failure's resolution activity with request code 1 and shows loading, which
	 * onActivityResult later handles. If the intent cannot be sent, it clears resolvingError and
	 * connects again.
	 */
	private void resolveSignInError() {
		Log.d("GoogleLogin", "resolveSignInError");
		if (connectionResult != null) {
			if (connectionResult.hasResolution()) {
				try {
					Log.d("GoogleLogin", "resolveSignInError2");
					resolvingError = true;
					connectionResult.startResolutionForResult(this, 1);
					setLoadingVisibility(View.VISIBLE);
				} catch (IntentSender.SendIntentException e) {
					Log.d("GoogleLogin", "resolveSignInError3");
					resolvingError = false;
					apiClient.connect();
				}
			}
		}
	}

	/**
	 * Routes results by request code: the purchase result, the signup result, code 1 for Google
	 * resolution, and any other code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		super.onActivityResult(requestCode, responseCode, data);
		Log.d("GoogleLogin", "onActivityResult");
		// A successful payment opens the test start screen over its parent stack and closes this
		// one. Any other result leaves the user here.
		if (requestCode == PAYMENT_REQUEST) {
			if (responseCode == RESULT_OK) {
				Intent intent = new Intent(LoginScreen.this, PaidTestStartActivity.class);
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(LoginScreen.this);
				stackBuilder.addNextIntentWithParentStack(intent);
				stackBuilder.startActivities();
				finish();
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		} else if (requestCode == SIGNUP_REQUEST) {
			if (responseCode == RESULT_OK) {
				((TextView) findViewById(R.id.message)).setVisibility(View.VISIBLE);
			}
		} else if (requestCode == 1) {
			Log.d("GoogleLogin", "onActivityResult2");
			// A cancelled or failed resolution drops the user's request and hides the loading view
			// shown when it started. The reconnect below still happens, but onConnected will not
			// log in.
			if (responseCode != RESULT_OK) {
				Log.d("GoogleLogin", "onActivityResult3");
				connectRequested = false;
				setLoadingVisibility(View.GONE);
			}
			Log.d("GoogleLogin", "onActivityResult4");
			// resolvingError is cleared on every return so a later failure can be resolved again.
			// If the reconnect succeeds and connectRequested is still true, onConnected logs in.
			resolvingError = false;
			if (!apiClient.isConnecting()) {
				apiClient.connect();
			}
		} else {
			if (responseCode == RESULT_OK) {
				Log.i("LoginScreen", "onactivityresult for facebook");
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Connects every time the activity becomes visible. onStop disconnects, so the connection
	 * lasts only while the screen is shown.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		apiClient.connect();

	}

	@Override
	protected void onStop() {
		super.onStop();
		if (apiClient.isConnected()) {
			apiClient.disconnect();
		}
	}

	/**
	 * On the login page, it performs the normal back action with the backward transition. On the
	 * signup page it flips back with the reverse slide pair and restores the sign-in title.
	 */
	@Override
	public void onBackPressed() {

		if (viewFlipper.getDisplayedChild() == 0) {
			super.onBackPressed();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		} else {
			viewFlipper.setInAnimation(slideInFromLeft());
			viewFlipper.setOutAnimation(slideOutToRight());

			viewFlipper.showPrevious();
			TextView title = findViewById(R.id.headerTitle);
			title.setText(getString(R.string.test_app_sign_in));
		}
	}

	/**
	 * Clears the stored failure, marks the client connected, and logs in only when the user asked
	 * for it and no Google email is stored. connectRequested is cleared in both cases.
	 */
	@Override
	public void onConnected(@Nullable Bundle bundle) {
		connectionFailed = false;
		connectionErrorCode = -999;
		Log.d("GoogleLogin", "connected");
		googleConnected = true;
		if (connectRequested && Preferences.get(this, "USER_GOOGLEPLUS_EMAIL", "").isEmpty()) {
			loginWithGooglePlus();
		}
		connectRequested = false;
	}

	/**
	 * Keeps the result. Without a resolution, it records the error code for the dialog on the next
	 * attempt, hides loading and shows a toast. With one, it resolves right away only if the user
	 * asked and no resolution is open; otherwise the result waits for startGoogleSignIn.
	 */
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult result) {
		Log.d("GoogleLogin", "failed result = " + result);
		connectionResult = result;
		if (!result.hasResolution()) {
			connectionFailed = true;
			connectionErrorCode = result.getErrorCode();
			setLoadingVisibility(View.GONE);
			Toast.makeText(getApplicationContext(), "Error ,Please try again.", Toast.LENGTH_SHORT).show();
		} else {
			if (!resolvingError) {
				connectionResult = result;
				if (connectRequested) {
					resolveSignInError();
				}
			}
		}
	}

	/**
	 * Reconnects immediately after a suspension.
	 */
	@Override
	public void onConnectionSuspended(int i) {
		Log.d("GoogleLogin", "suspended");
		apiClient.connect();
	}

	/**
	 * A grant repeats the network check, error dialog and sign-in sequence. An empty grantResults
	 * array is treated as a denial, which shows the rationale dialog or the settings dialog. Other
	 * request codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_ASK_GET_ACCOUNTS_PERMISSIONS:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (CAUtility.isConnectedToInternet(getApplicationContext())) {
						if (connectionFailed) {
							try {
								GooglePlayServicesUtil.getErrorDialog(connectionErrorCode,
										LoginScreen.this, 0).show();
							} catch (Throwable e) {
								e.printStackTrace();
							}

						}
						startGoogleSignIn();
					} else {
						String error = getString(R.string.network_error_1);
						Toast toast = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT);
						Typeface typeface = Defaults.getSpecialLanguageTypeface(getApplicationContext());
						if (typeface != null) {
							View vi = toast.getView();
							CAUtility.setFontToAllTextView(LoginScreen.this, vi, typeface);
						}
						toast.show();
					}
				} else {
					if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
						showPermissionRationaleDialog(R.string.perm_contacts_why_we_need_message);
					} else {
						showPermissionSettingsDialog(R.string.perm_contacts_go_to_settings_message);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Shared by the password icons and the forgot-password link. It dims the view to 0.3 on
	 * ACTION_DOWN and restores full opacity on every other action. Returning false lets click
	 * listeners still fire.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN
					|| event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setAlpha(0.3f);
			} else {
				v.setAlpha(1.0f);
			}
			return false;
		}
	};

}
