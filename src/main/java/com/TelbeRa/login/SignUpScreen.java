/*
 * A sign-up screen that creates an account from a form or signs the user in through the Google
 * Plus API client. The form path runs submitSignUp, then validateInputs, then SignUpTask, which
 * posts seven fields to the server action "makeUserWebSignUp"; handleSignUpResponse then reads the
 * JSON reply and either finishes with RESULT_OK or shows an error toast. The Google path runs from
 * a click, through the GET_ACCOUNTS permission on API 23 and later, to connectGooglePlus. The
 * state it shares with onConnected, onConnectionFailed and onActivityResult (request code 1)
 * decides when loginWithGooglePlus runs. After login, onLoginSuccess routes by loginFrom to a
 * purchase screen, PaidTestStartActivity or back.
 */
package com.TelbeRa.login;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.TaskStackBuilder;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.TelbeRa.analytics.CAAnalyticsUtility;
import com.TelbeRa.app.CAActivity;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own GoogleApiClient callback listener, so connection results land in this
 * activity's fields, where the click handlers read them later.
 */
public class SignUpScreen extends CAActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	public Typeface typefaceBold, typefaceRegular;
	public EditText firstNameField;	
	public EditText lastNameField, mobileNumberField, emailField, passwordField, confirmPasswordField;
	public TextView emailInvalidText, passwordInvalidText, firstNameInvalidText, lastNameInvalidText, confirmPasswordInvalidText, mobileInvalidText;
	public Button loginButton;
	public RelativeLayout contentView, loadingLayout;
	public RelativeLayout headerView;
	public LinearLayout faceBookLayout, googlePlusLayout;
	public SwipeRefreshLayout pullToRefreshLayout;
	/**
	 * Set true only in onConnected. connectGooglePlus reads it to choose between logging in at
	 * once and starting a connection or resolution.
	 */
	public boolean isGoogleConnected = false;
	public GoogleApiClient googleApiClient;
	/**
	 * The value -999 means no unresolvable error is stored. onConnectionFailed replaces it with
	 * the failure's code, and onConnected restores the sentinel.
	 */
	public int errorCode = -999;
	/**
	 * isResolvingError is true while a resolution activity started with request code 1 is open,
	 * which stops onConnectionFailed from starting a second one. isLoginPending records that the
	 * user asked to sign in before the client was ready, so a later connect or resolvable failure
	 * can carry on the login.
	 */
	public boolean hasConnectionError = false, isResolvingError, isLoginPending;
	/**
	 * Holds the most recent connection failure and is null until the first one. resolveSignInError
	 * reads it.
	 */
	public ConnectionResult connectionResult;
	public static final int REQUEST_CODE_ASK_GET_ACCOUNTS_PERMISSIONS = 19881;
	public static final int PAYMENT_REQUEST = 222;
	public SignInButton signInButton;
	public ImageView togglePassword, toggleConfirmPassword;
	public boolean isPasswordVisible = false, isConfirmPasswordVisible = false, isSigningUp;
	/**
	 * Read from the "loginFrom" extra. The values 1 and 2 pick the route in onLoginSuccess, and 2
	 * also turns on the coupon check in loginWithGooglePlus.
	 */
	public int loginFrom = 0;
	public SignUpTask signUpTask;
	/**
	 * "-1" stands for no coupon. It is replaced only when the starting intent carries a
	 * "couponCode" extra.
	 */
	public String couponCode = "-1";




	/**
	 * Submits the form only when the clicked view is loginButton. Clicks on any other view that
	 * shares this listener are ignored.
	 */
	public View.OnClickListener loginClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(v == loginButton) {
				submitSignUp();
			}

		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup_screen);
		contentView = findViewById(R.id.contentView);
		headerView = findViewById(R.id.header);	
		togglePassword = findViewById(R.id.togglePassword);	
		togglePassword.setOnTouchListener(fadeTouchListener);

		toggleConfirmPassword = findViewById(R.id.toggleConfirmPassword);	
		toggleConfirmPassword.setOnTouchListener(fadeTouchListener);

		typefaceRegular = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
		typefaceBold = Typeface.create("sans-serif-condensed", Typeface.BOLD);

		
		// Applies the regular condensed typeface to the text views under contentView before the
		// individual fields are looked up.
		CAUtility.setFontToAllTextView(SignUpScreen.this, contentView, typefaceRegular);
		firstNameField = findViewById(R.id.firstName);
 
		lastNameField = findViewById(R.id.lastName);
		mobileNumberField = findViewById(R.id.mobileNumber);

		emailField = findViewById(R.id.email);
		passwordField = findViewById(R.id.password);
		confirmPasswordField = findViewById(R.id.confirmpassword);

		emailInvalidText = findViewById(R.id.emailInvalidText);
		passwordInvalidText = findViewById(R.id.passwordInvalidText);
		confirmPasswordInvalidText = findViewById(R.id.confirmpasswordInvalidText);
		mobileInvalidText = findViewById(R.id.mobileInvalidText);
		firstNameInvalidText = findViewById(R.id.firstNameInvalidText);
		lastNameInvalidText = findViewById(R.id.lastnameInvalidText);

		loginButton = findViewById(R.id.login_button);
		loginButton.setOnClickListener(loginClickListener);
		faceBookLayout = findViewById(R.id.faceBook);
		googlePlusLayout = findViewById(R.id.googlePlusLogin);
		// Built in code rather than found in the layout. Its click listener is attached in
		// setupListeners.
		signInButton = new SignInButton(this);
		// Requests the Plus API with the login scope. The client connects in onStart and
		// disconnects in onStop, so it is live only while the screen is visible.
		googleApiClient = new GoogleApiClient.Builder(this)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.addApi(Plus.API)
		.addScope(Plus.SCOPE_PLUS_LOGIN)
		.build();

		loadingLayout = findViewById(R.id.loading_layout);

		pullToRefreshLayout = findViewById(R.id.pullToRefreshInLoading);
		// Posted so setRefreshing runs after the view is laid out. The spinner is left running,
		// and its visibility is controlled through loadingLayout.
		pullToRefreshLayout.post(new Runnable() {
			public void run() {
				pullToRefreshLayout.setRefreshing(true);
			}
		});

		// Goes through showLoadingView, so the overlay is hidden after the 500 ms delay, not at
		// once.
		showLoadingView(View.GONE);


		// Missing extras leave the defaults in place: loginFrom stays 0, couponCode stays "-1",
		// and the message view keeps its layout visibility.
		Bundle bundle = getIntent().getExtras();
		if(null != bundle){
			if(bundle.containsKey("signup") && bundle.getBoolean("signup")){
				
				((TextView)findViewById(R.id.message)).setVisibility(View.VISIBLE);
			}
			if(bundle.containsKey("loginFrom")){
				loginFrom = bundle.getInt("loginFrom");
			}
			if(bundle.containsKey("couponCode")){
				couponCode = bundle.getString("couponCode");
			}
		}
		setupListeners();
	}

	/**
	 * Checks first name, last name, email and password without stopping at the first failure, so
	 * every error text is updated in one pass. Returns false if any check fails. The names and
	 * password are trimmed before the empty test, so "  " counts as blank.
	 */
	public final boolean validateInputs() {
		boolean isValid = true;

		if(firstNameField.getText().toString().trim().isEmpty()){
			isValid = false;
			firstNameInvalidText.setText("Enter first name");
			firstNameInvalidText.setVisibility(View.VISIBLE);
		}else{
			firstNameInvalidText.setVisibility(View.GONE);
		}

		if(lastNameField.getText().toString().trim().isEmpty()){
			isValid = false;
			lastNameInvalidText.setText("Enter last name");
			lastNameInvalidText.setVisibility(View.VISIBLE);
		}else{
			lastNameInvalidText.setVisibility(View.GONE);
		}

		// The email is matched as typed, without trimming, so a trailing space makes
		// Patterns.EMAIL_ADDRESS fail.
		if (!Patterns.EMAIL_ADDRESS.matcher(emailField.getText())
				.matches()) {
			isValid = false;
			emailInvalidText.setText(getResources().getString(R.string.test_app_invalid_email));
			emailInvalidText.setVisibility(View.VISIBLE);
		}else{
			emailInvalidText.setVisibility(View.GONE);
		}
		if(passwordField.getText().toString().trim().isEmpty()){
			isValid = false;
			passwordInvalidText.setText(getResources().getString(R.string.test_app_blank_password));
			passwordInvalidText.setVisibility(View.VISIBLE);
		}else{
			passwordInvalidText.setVisibility(View.GONE);
		}

		// Writes to passwordInvalidText, the same view the blank check above uses, so this branch
		// sets that view's final text and visibility.
		if(!passwordField.getText().toString().equals(confirmPasswordField.getText().toString())){
			isValid = false;
			passwordInvalidText.setText(getResources().getString(R.string.test_app_invalid_password));
			passwordInvalidText.setVisibility(View.VISIBLE);
		}
		else{
			passwordInvalidText.setVisibility(View.GONE);
		}

		return isValid;

	}


	public final void setupListeners() {

		// Each tap flips the state. A visible password is masked again and its icon dimmed to 0.3;
		// a masked one is shown in plain text at full alpha. The cursor is then moved back to the
		// end of the text.
		togglePassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isPasswordVisible){
					togglePassword.setAlpha(0.3f);
					passwordField.setTransformationMethod(new PasswordTransformationMethod());
				}else{
					togglePassword.setAlpha(1.0f);
					passwordField.setTransformationMethod(null);
				}
				isPasswordVisible = !isPasswordVisible;
				passwordField.setSelection(passwordField.length());
				
			}
		});

		toggleConfirmPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isConfirmPasswordVisible){
					toggleConfirmPassword.setAlpha(0.3f);
					confirmPasswordField.setTransformationMethod(new PasswordTransformationMethod());
				}else{
					toggleConfirmPassword.setAlpha(1.0f);
					confirmPasswordField.setTransformationMethod(null);
				}
				isConfirmPasswordVisible = !isConfirmPasswordVisible;
				confirmPasswordField.setSelection(confirmPasswordField.length());
				
			}
		});

		// The empty listener makes the overlay clickable, so taps on it are consumed and do not
		// reach the form underneath while loading.
		loadingLayout.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
			}
		});


		headerView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				onBackPressed();
			}
		});

		// On API 23 and later all work goes through requestAccountsPermission. Below that no
		// runtime permission exists, so the same network and error checks run here. When
		// hasConnectionError is set, the error dialog is shown and connectGooglePlus is still
		// called.
		googlePlusLayout.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// DO NOT ASK PERMISSION IF DEVICE IS < 23
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestAccountsPermission();
				} else{
					if(CAUtility.isConnectedToInternet(getApplicationContext())){
						if(hasConnectionError){
							try {
								GooglePlayServicesUtil.getErrorDialog(errorCode, SignUpScreen.this, 0).show();
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}

						connectGooglePlus();
					}else{
						String message = getString(R.string.network_error_1);
						Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
						Typeface typeface = Defaults.getSpecialLanguageTypeface(getApplicationContext());
						if(null != typeface) {
							CAUtility.setFontToAllTextView(SignUpScreen.this, toast.getView(), typeface);
						}
						toast.show();
					}
				}


			}
		});


		// Dims the row to 0.8 while it is pressed or dragged and restores it on any other action.
		// Returning false lets the click listener still fire.
		googlePlusLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE)){
					googlePlusLayout.setAlpha(0.8f);	
				}else{
					googlePlusLayout.setAlpha(1.0f);
				}
				return false;
			}
		});

		// Needs a network connection. It logs an analytics event before starting the Google
		// connection.
		signInButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(!CAUtility.isConnectedToInternet(getApplicationContext())){
					Toast toast = Toast.makeText(getApplicationContext(), "internet not connected", Toast.LENGTH_SHORT);
					Typeface typeface = Defaults.getSpecialLanguageTypeface(getApplicationContext());
					if(null != typeface) {
						CAUtility.setFontToAllTextView(SignUpScreen.this, toast.getView(), typeface);
					}
					toast.show();
				}else{
					CAAnalyticsUtility.sendEvent("Signup Or Signin", "Google Plus signup button clicked", "");
					connectGooglePlus();
				}

			}
		});
		faceBookLayout.setOnTouchListener(		new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE)){
					faceBookLayout.setAlpha(0.8f);	
				}else{
					faceBookLayout.setAlpha(1.0f);
				}
				return false;
			}
		});
	}

	@Override
	public void onDestroy() {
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
	 * Does nothing below API 23. When the permission is not yet granted, the flow continues in
	 * onRequestPermissionsResult with REQUEST_CODE_ASK_GET_ACCOUNTS_PERMISSIONS; when it is
	 * granted, it runs the same network check and connect as the pre-23 click path.
	 */
	public final void requestAccountsPermission() {
		// Right now we only need this permission on Marshmallow
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int permissionCheck = checkSelfPermission(Manifest.permission.GET_ACCOUNTS);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},
						REQUEST_CODE_ASK_GET_ACCOUNTS_PERMISSIONS);
			} else {
				if(CAUtility.isConnectedToInternet(getApplicationContext())){
					if(hasConnectionError){
						try {
							GooglePlayServicesUtil.getErrorDialog(errorCode, SignUpScreen.this, 0).show();
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}

					connectGooglePlus();
				}else{
					String message = getString(R.string.network_error_1);
					Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
					Typeface typeface = Defaults.getSpecialLanguageTypeface(getApplicationContext());
					if(null != typeface) {
						CAUtility.setFontToAllTextView(SignUpScreen.this, toast.getView(), typeface);
					}
					toast.show();
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_ASK_GET_ACCOUNTS_PERMISSIONS: {
			// If request is cancelled, the result arrays are empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if(CAUtility.isConnectedToInternet(getApplicationContext())){
					if(hasConnectionError){
						try {
							GooglePlayServicesUtil.getErrorDialog(errorCode, SignUpScreen.this, 0).show();
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}

					connectGooglePlus();
				}else{
					String message = getString(R.string.network_error_1);
					Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
					Typeface typeface = Defaults.getSpecialLanguageTypeface(getApplicationContext());
					if(null != typeface) {
						CAUtility.setFontToAllTextView(SignUpScreen.this, toast.getView(), typeface);
					}
					toast.show();
				}
			} else if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
				showPermissionRationaleDialog(R.string.perm_contacts_why_we_need_message);
			} else {
				showPermissionSettingsDialog(R.string.perm_contacts_go_to_settings_message);
			}
			return;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Marked for LOLLIPOP because of the Material dialog theme. It is reached only from
	 * onRequestPermissionsResult, which needs API 23. The dialog cannot be cancelled, and its one
	 * button only dismisses it. It is shown only if the activity is not destroyed.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public final void showPermissionSettingsDialog(int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
		builder.setCancelable(false);
		builder.setMessage(messageId);
		builder.setPositiveButton(R.string.unlock_confirm_accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		if(!CAUtility.isActivityDestroyed(SignUpScreen.this)) {
			alert.show();
		}
	}

	/**
	 * Built the same way as the settings dialog, with its own message. Accepting it only closes
	 * the dialog; it does not ask for the permission again.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public final void showPermissionRationaleDialog(int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
		builder.setCancelable(false);
		builder.setMessage(messageId);
		builder.setPositiveButton(R.string.unlock_confirm_accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		if(!CAUtility.isActivityDestroyed(SignUpScreen.this)) {
			alert.show();
		}
	}

	// GOOGLE PLUS CONNECT START
	@Override
	public void onStart() {
		// Connects every time the screen becomes visible. The outcome arrives in onConnected or
		// onConnectionFailed.
		super.onStart();
		googleApiClient.connect();
	}

	@Override
	public void onStop() {
		// Disconnects only an already connected client.
		super.onStop();
		if (googleApiClient.isConnected()) {
			googleApiClient.disconnect();
		}
	}

	@Override
	public void onConnected(@Nullable Bundle connectionHint) {
		// Clears any stored failure, so the next click no longer shows the Play services error
		// dialog.
		hasConnectionError = false;
		errorCode = -999;
		isGoogleConnected = true;

		Log.d("DevGP", "connected");
		// Continues a login only if the user asked for one and no Google email is stored in
		// preferences.
		if(isLoginPending && Preferences.get(this, "USER_GOOGLEPLUS_EMAIL", "").isEmpty()){
			loginWithGooglePlus();
		}

		// Cleared on every connect, so a later reconnect, such as after a suspension, does not log
		// in by itself.
		isLoginPending = false;
	}

	@Override
	public void onConnectionSuspended(int error) {
		// Reconnects at once after a suspension, using whatever cause code is passed.
		googleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult result) {

		this.connectionResult = result;
		if (!result.hasResolution()) {
			hasConnectionError = true;
			errorCode = result.getErrorCode();
			return;
		}

		if (!isResolvingError) {
			this.connectionResult = result;
			if(isLoginPending) resolveSignInError();
		}
	}

	public final void hideKeyboard() {
		// Uses confirmPasswordField's window token; any view in the same window would hide the
		// same keyboard.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(confirmPasswordField.getApplicationWindowToken(), 0);
	}

	/**
	 * Applies the change 500 ms later on the UI thread, so it can be called from a worker thread.
	 * Calls made close together run in the order they were posted, so VISIBLE followed quickly by
	 * GONE ends hidden.
	 */
	public final void showLoadingView(final int visibility){
		contentView.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadingLayout.setVisibility(visibility);
			}
		}, 500);
	}

	/**
	 * The Handler binds to the calling thread, here the UI thread, so the worker thread below can
	 * post UI work back to it. LoginSignupUtility.googlePlusLoginCompleted decides from the
	 * current person whether to go on; on false the overlay is hidden and the Google row shown
	 * again.
	 */
	public final void loginWithGooglePlus(){
		showLoadingView(View.VISIBLE);
		Log.i("SignUpScreen", "loginWithGooglePlus");
		final Handler handler = new Handler();
		final Person person = Plus.PeopleApi.getCurrentPerson(googleApiClient);
		Log.i("SignUpScreen", "loginWithGooglePlus currentPerson = "+person);

		if(LoginSignupUtility.googlePlusLoginCompleted(SignUpScreen.this, person, handler, googleApiClient, 3600, true)) {
			
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Example: with loginFrom 2 and a coupon that CAUtility.doCouponValidation
						// rejects, the screen says login succeeded and closes without sending user
						// details. In every other case, details are sent from this worker thread.
						if(2 == loginFrom && !"-1".equalsIgnoreCase(couponCode) && !CAUtility.doCouponValidation(getApplicationContext(), couponCode)){
							setLoadingVisibility(SignUpScreen.this, View.GONE);
							handler.post(new Runnable() {

								@Override
								public void run() {

									googlePlusLayout.setVisibility(View.VISIBLE);

									Toast.makeText(getApplicationContext(), "Successfully login", Toast.LENGTH_SHORT).show();
									SignUpScreen.this.finish();
									overridePendingTransition(R.anim.left_in, R.anim.right_out);
								}
							});
						}else{
							
							
							// Only a true result goes on to onLoginSuccess, on the UI thread. A
							// false one only removes the overlay, and the user stays on this
							// screen.
							if(CAUtility.sendUserDetails(getApplicationContext())){
								SignUpScreen.this.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										onLoginSuccessFromTask(SignUpScreen.this);


									}
								});
							}else{
								setLoadingVisibility(SignUpScreen.this, View.GONE);

							}
						}


					}
				}).start();
			
			
		}else{
			showLoadingView(View.GONE);
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					googlePlusLayout.setVisibility(View.VISIBLE);
				}
			});
		}

	}

	/**
	 * When already connected, it logs in only if no Google email is stored, and otherwise does
	 * nothing. When not connected and not connecting, it marks the login as pending and tries to
	 * resolve the last failure. If none is stored, nothing starts here, and onConnected continues
	 * the login once the connection comes up.
	 */
	public final void connectGooglePlus(){
		if(isGoogleConnected){
			if(Preferences.get(this, "USER_GOOGLEPLUS_EMAIL", "").isEmpty()) {
				loginWithGooglePlus();
			}
		}else {
			if (!googleApiClient.isConnecting()) {
				isLoginPending = true;
					resolveSignInError();
			}
		}
		
	}

	/**
	 * Acts only on a stored failure that has a resolution. The resolution opens with request code
	 * 1, which onActivityResult handles. If the intent cannot be sent, the flag is cleared and the
	 * client reconnects, which leads back to the connection callbacks.
	 */
	public final void resolveSignInError() {
		Log.d("GoogleLogin", "resolveSignInError");
		if (connectionResult!=null) {

			if(connectionResult.hasResolution()){
			try  {
				Log.d("GoogleLogin", "resolveSignInError2");
				isResolvingError = true;
				
				connectionResult.startResolutionForResult(this,1);
				showLoadingView(View.VISIBLE);

			} catch (IntentSender.SendIntentException e) {
				Log.d("GoogleLogin", "resolveSignInError3");
				isResolvingError = false;
				googleApiClient.connect();
			}
			
			}
		}
	}



	// GOOGLE PLUS END

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A completed payment opens PaidTestStartActivity with its parent stack and closes this
		// screen. Any other payment result leaves the user here.
		if(requestCode == PAYMENT_REQUEST){
			if(resultCode == RESULT_OK){
				Intent i = new Intent(this, PaidTestStartActivity.class);
				TaskStackBuilder builder = TaskStackBuilder.create(this);
				builder.addNextIntentWithParentStack(i);
				builder.startActivities();
				finish();
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		}
		else if (requestCode == 1) {
			// A cancelled resolution drops the pending login, so the reconnect below does not log
			// in by itself, and hides the loading view shown when the resolution started.
			// isResolvingError is cleared either way so a later failure can be resolved again.
			if (resultCode != RESULT_OK) {
				isLoginPending = false;
				showLoadingView(View.GONE);
			}
			isResolvingError = false;
			if(!googleApiClient.isConnecting()){
				googleApiClient.connect();
			}
		} else {
			if (resultCode == RESULT_OK) {
				Log.i("SignUpScreen", "onactivityresult for facebook");
			}
		}
	}

	/**
	 * Dims the pressed view to 0.3 and restores full opacity on other events. Returning false lets
	 * the click listener still run.
	 */
	public View.OnTouchListener fadeTouchListener = new View.OnTouchListener(){ 
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_DOWN)
				v.setAlpha(0.3f);
			else
				v.setAlpha(1);
			return false; 
		} 
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}




/**
 * Proceeds only when validation passes and the device is online. The isSigningUp check sits after
 * the data is built, so a second tap while a task runs only rebuilds the array and then returns.
 * The flag itself is set in onPreExecute through onSignUpStarted.
 */
public final void submitSignUp(){
	if(validateInputs()){
		if(CAUtility.isConnectedToInternet(getSignUpScreen())) {

			String email = emailField.getText().toString();
			String password =passwordField.getText().toString();
			String firstName = firstNameField.getText().toString();
			String lastName =lastNameField.getText().toString();
			String language = "hindi";
			String courseId = "19";
			String signedUpFrom = "11";
			// The order must match the indices 0 to 6 that doInBackground reads. Language, course
			// id and sign-up source are fixed literals.
			String[] data = {email, password, firstName, lastName, language, courseId, signedUpFrom};
			if(isSigningUp) return;
			showLoadingView(View.VISIBLE);
			signUpTask = new SignUpTask();
			// The thread-pool executor lets this task run alongside other AsyncTasks instead of
			// waiting in the serial queue.
			signUpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data );
		}else{
			Toast toast = Toast.makeText(this, R.string.network_error_1, Toast.LENGTH_SHORT);
			Typeface typeface = Defaults.getSpecialLanguageTypeface(this);
			if(null != typeface) {
				CAUtility.setFontToAllTextView(this, toast.getView(), typeface);
			}
			toast.show();
		}
	}
}

/**
 * Gives the inner task and listener classes the activity itself, where "this" would mean the inner
 * object.
 */
public final SignUpScreen getSignUpScreen(){
	return this;
}

/**
 * A non-static inner class, so it holds the activity, whose methods it calls in onPreExecute and
 * onPostExecute.
 */
public class SignUpTask extends AsyncTask<String, Void, JSONObject> {
	

	public SignUpTask() {
	}

	@Override
	public void onPreExecute() {
		onSignUpStarted();
	}

	@Override
	public JSONObject doInBackground(String... params) {
	
		String email = params[0];
		String password = params[1];
		String firstName = params[2];
		String lastName = params[3];
		String language = params[4];
		String courseId = params[5];
		String signedUpFrom = params[6];

		String response;
		
		try {
			ArrayList<CAServerParameter> list = new ArrayList<CAServerParameter>();
			list.add(new CAServerParameter("password", password));
			list.add(new CAServerParameter("email", email));
			list.add(new CAServerParameter("firstName", firstName));
			list.add(new CAServerParameter("lastName", lastName));
			list.add(new CAServerParameter("language", language));
			list.add(new CAServerParameter("courseId", courseId));
			list.add(new CAServerParameter("signedUpFrom", signedUpFrom));

			response = CAServerInterface.callTelbeRaActionSync(getSignUpScreen(),  "makeUserWebSignUp", list);
			return new JSONObject(response);
			
		} catch (IOException e) {
		} catch (JSONException e) {
		}
		return null;
	}



	@Override
	public void onPostExecute(JSONObject result) {

		onSignUpResult(SignUpScreen.this, result);

	}





}

/**
 * Expects a reply of the form {"success": {"status": ..., "code": ...}}. Status true finishes with
 * the verification message. Status false with code 17 also finishes, with the "Already signup
 * user" message. Any other reply, including null, keeps the screen open with the generic message
 * and the button enabled again.
 */
public final void handleSignUpResponse(JSONObject result) {
	isSigningUp = false;
	loginButton.setEnabled(true);
	String message = "Something went wrong.";
	if(null != result && result.has("success")){
		JSONObject response = result.optJSONObject("success");
		if(null != response && response.has("status")){
			boolean status = response.optBoolean("status");
			if(status){
				finishWithResult(status);
				message = "Signup successful. Please verify your email address.";
			}else{
				int code = response.optInt("code");
				// Already signup user
				if(code == 17){
					finishWithResult(status);
					message = "Already signup user";
				}
			}
		}
	}
	Toast toast = Toast.makeText(getSignUpScreen(), message, Toast.LENGTH_LONG);
	showLoadingView(View.GONE);
	Typeface typeface = Defaults.getSpecialLanguageTypeface(getSignUpScreen());
	if(null != typeface) {
		CAUtility.setFontToAllTextView(getSignUpScreen(), toast.getView(), typeface);
	}
	toast.show();
}

/**
 * Must run before the request starts, since the flag and the disabled button together stop a
 * second submission.
 */
public final void onSignUpStarted() {
	isSigningUp = true;
	loginButton.setEnabled(false);
	showLoadingView(View.VISIBLE);
	hideKeyboard();
}


/**
 * The argument is ignored. Both callers in handleSignUpResponse end with RESULT_OK, whatever the
 * status.
 */
public final void finishWithResult(boolean result){
	setResult(RESULT_OK);
	finish();
	overridePendingTransition(R.anim.right_in, R.anim.left_out);
}


/**
 * The static helpers below take the screen as an argument and read or change its fields, or call
 * its instance methods, for code that holds only a reference to the screen.
 */
public static Button getLoginButton(SignUpScreen screen) {
	return screen.loginButton;
}

public static void startSignUp(SignUpScreen screen) {
	screen.submitSignUp();
}

public static void onSignUpResult(SignUpScreen screen, JSONObject result) {
	screen.handleSignUpResponse(result);
}

public static void onSignUpStartedFromTask(SignUpScreen screen) {
	screen.onSignUpStarted();
}

public static RelativeLayout getLoadingLayout(SignUpScreen screen) {
	return screen.loadingLayout;
}

public static int getLoginFrom(SignUpScreen screen) {
	return screen.loginFrom;
}


public static SwipeRefreshLayout getPullToRefreshLayout(SignUpScreen screen) {
	return screen.pullToRefreshLayout;
}

public static boolean getPasswordVisible(SignUpScreen screen) {
	return screen.isPasswordVisible;
}

/**
 * Returns the value just assigned.
 */
public static boolean setPasswordVisible(SignUpScreen screen, boolean visible) {
	return screen.isPasswordVisible = visible;
}

public static ImageView getPasswordToggle(SignUpScreen screen) {
	return screen.togglePassword;
}

public static EditText getPasswordField(SignUpScreen screen) {
	return screen.passwordField;
}

public static boolean getConfirmPasswordVisible(SignUpScreen screen) {
	return screen.isConfirmPasswordVisible;
}

public static boolean setConfirmPasswordVisible(SignUpScreen screen, boolean visible) {
	return screen.isConfirmPasswordVisible = visible;
}

public static ImageView getConfirmPasswordToggle(SignUpScreen screen) {
	return screen.toggleConfirmPassword;
}

public static EditText getConfirmPasswordField(SignUpScreen screen) {
	return screen.confirmPasswordField;
}

public static String getCouponCode(SignUpScreen screen) {
	return screen.couponCode;
}


/**
 * Passes through showLoadingView, so the 500 ms delay applies. The Google login worker thread
 * calls this directly.
 */
public static void setLoadingVisibility(SignUpScreen screen, int visible) {
	 screen.showLoadingView(visible);
}


public static boolean getConnectionErrorFlag(SignUpScreen screen) {
	return screen.hasConnectionError;
}


public static int getErrorCode(SignUpScreen screen) {
	return screen.errorCode;
}


public static void startGoogleLogin(SignUpScreen screen) {
	screen.connectGooglePlus();
}


public static LinearLayout getGooglePlusLayout(SignUpScreen screen) {
	return screen.googlePlusLayout;
}


public static LinearLayout getFaceBookLayout(SignUpScreen screen) {
	return screen.faceBookLayout;
}

/**
 * On devices below API 23, requestAccountsPermission does nothing, so this helper has no effect
 * there.
 */
public static void onGooglePlusClicked(SignUpScreen screen) {
	screen.requestAccountsPermission();
}






/**
 * Called from the worker thread's runOnUiThread block, so onLoginSuccess runs on the UI thread.
 */
public static void onLoginSuccessFromTask(SignUpScreen screen) {
	screen.onLoginSuccess();
}

/**
 * Hides the overlay and confirms the login. It queues RegistrationService when the user is logged
 * in and either the GCM or user-details sync flag is false; the non-short-circuit "|" reads both
 * flags but gives the same result as "||". It then routes by loginFrom.
 */
public final void onLoginSuccess() {
	showLoadingView(View.GONE);
	Toast.makeText(getApplicationContext(), "Successfully login", Toast.LENGTH_LONG).show();
	if(Preferences.get(getApplicationContext(), "KEY_IS_LOGGED_IN", false) && (!Preferences.get(getApplicationContext(), "IS_USER_GCM_SYNCED", false)|!Preferences.get(getApplicationContext(), "IS_USER_DETAILS_SYNCED", false))){
		RegistrationService.enqueueWork(SignUpScreen.this, new Intent());
	}
	if(1 == loginFrom){
		
		
		// Without an active test, it opens the purchase screen for a result and stays open, so the
		// PAYMENT_REQUEST branch of onActivityResult can forward a completed payment. Price, MRP
		// and product details are fixed literals.
		if(!Preferences.get(SignUpScreen.this, "IS_ACTIVE_TEST", false)) {
			Bundle b = new Bundle();
			Intent i = new Intent(this, CADefaultPurchaseActivity.class);
			b.putFloat("price", 199);
			b.putFloat("mrp", 300);
			b.putString("title", "Certified test");
			b.putString("productName", "certified_test");
			b.putString("currency", "Rs.");
			b.putString("paymentPackage", "paymentpackage");
			i.putExtras(b);
			startActivityForResult(i, PAYMENT_REQUEST);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}else{
			Intent i = new Intent(this, PaidTestStartActivity.class);
			TaskStackBuilder builder = TaskStackBuilder.create(this);
			builder.addNextIntentWithParentStack(i);
			builder.startActivities();
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
	} else if(2 == loginFrom){
		Intent i = new Intent(this, PaidTestStartActivity.class);
		TaskStackBuilder builder = TaskStackBuilder.create(this);
		builder.addNextIntentWithParentStack(i);
		builder.startActivities();
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}else{
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
}
}
