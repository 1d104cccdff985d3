/*
 * Lets the user enter a coupon code, check it with the server and route them to a paid test, a
 * purchase flow, the login screen or a separate demo flow. submitCoupon first asks
 * callCouponStatus whether a login is needed. If it isn't, the activity makes sure an email is
 * stored in preferences, using the credential hint picker, then the account picker and then a
 * permission dialog, before running CouponValidationTask. That task posts the coupon and stores
 * the returned test settings in preferences, and its result decides the next screen. Preferences
 * such as KEY_IS_LOGGED_IN, KEY_IS_VERIFIED, IS_ACTIVE_TEST and DEFAULT_EMAIL are the state shared
 * by all these steps. Network calls run on plain threads, and UI changes go back through
 * runOnUiThread or delayed view posts.
 */
package com.TelbeRa.Certification;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.TaskStackBuilder;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.TelbeRa.analytics.CAAnalyticsUtility;
import com.TelbeRa.b2b.hepsc.CameraRecorder;
import com.TelbeRa.b2b.hepsc.HEPSC_Intro;
import com.TelbeRa.b2b.hepsc.SignUp_HEPSC;
import com.TelbeRa.common.CAApplication;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.TelbeRa.common.server.CAServerParameter;
import com.TelbeRa.database.entity.Payment;
import com.TelbeRa.database.entity.TestResponse;
import com.TelbeRa.defaults.Defaults;
import com.TelbeRa.events.Events;
import com.TelbeRa.login.LoginScreen;
import com.TelbeRa.purchase.CADefaultPurchaseActivity;
import com.TelbeRa.test.PaidTestStartActivity;
import com.TelbeRa.test.RequirementsActivity;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.credentials.IdentityProviders;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponActivity extends Activity {

	/**
	 * Request code for the hint flow. A RESULT_OK result for it restarts requestEmailHint, and any
	 * other result shows the permission dialog.
	 */
	public static int emailHintRequestCode = 9005;
	/**
	 * Request code for the account picker, which is opened when the credential hint picker
	 * (request 10001) fails or returns no data.
	 */
	public static int accountPickerRequestCode = 9001;
	public boolean isResumed;

	public Button purchaseButton;
	public EditText couponEditText;
	public ImageView submitButton;
	public TextView emailUsText, sampleTestText;
	public RelativeLayout backIconView, loadingLayout;
	public SwipeRefreshLayout refreshLayout;

	/**
	 * Holds the latest validation task. Each starter cancels the previous one first, so at most
	 * one is meant to be live, and onDestroy cancels it.
	 */
	public CouponValidationTask validationTask;

	/**
	 * Dims a view to half opacity while pressed or dragged and restores it on any other action. It
	 * returns false so the view's normal click handling still runs.
	 */
	public View.OnTouchListener touchAlphaListener = new View.OnTouchListener() {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
				v.setAlpha(0.5f);
			} else {
				v.setAlpha(1f);
			}
			return false;
		}
	};

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
								 final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Request 12345 is the purchase screen started from purchaseButton. On success the payment
		// row is written on a background thread so the database call stays off the UI thread.
		if (requestCode == 12345 && resultCode == RESULT_OK) {
			// save the details in db

			(new Thread(new Runnable() {

				@Override
				public void run() {

					Payment payment = new Payment();
					payment.setIsActive(1);
					payment.setPaymentId(Preferences.get(getApplicationContext(), "PAYMENT_ID", "NA"));
					payment.setTransactionId(Preferences.get(getApplicationContext(), "PAYMENT_ID", "NA"));
					// The amount matches the price of 199 put into the purchase bundle in the
					// purchaseButton listener.
					payment.setAmount("199");
					payment.setIsActive(1);
					payment.setPaymentState("1");
					payment.setTransactionStartTime(new Timestamp(System
							.currentTimeMillis()).toString());
					payment.setSyncStatus(0);
					Payment.update(payment);

				}
			})).start();

			// Replays the purchase button so its login, verified and active-test checks run again
			// and choose the next screen. The call used depends on the SDK level.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				purchaseButton.callOnClick();
			} else {
				purchaseButton.performClick();
			}
		} else if (requestCode == 10001 && resultCode == RESULT_OK && intent != null) {
			// Request 10001 is the credential hint picker started in requestEmailHint. The chosen
			// credential's id is used as the email.
			Credential cred = intent.getParcelableExtra(Credential.EXTRA_KEY);
			String email = cred.getId();
			String firstName = cred.getName();

			// The display name is kept only when it is present and differs from the email, since a
			// picker may return the email as the name.
			if (!TextUtils.isEmpty(firstName) && !firstName.equals(email)) {
				Preferences.put(this, "USER_FIRST_NAME", firstName);
			}

			// Once an email is stored, validation runs on the UI thread with the current coupon
			// text, replacing any task already running.
			if (email != null && !email.isEmpty()) {

				CAUtility.md5(email);
				Preferences.put(this, "DEFAULT_EMAIL", email);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (validationTask != null) {
							validationTask.cancel(true);
						}
						validationTask = new CouponValidationTask();
						validationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, couponEditText.getText().toString());

					}
				});


			}
		} else if ((requestCode == 10001 && resultCode != RESULT_OK)
				|| (requestCode == 10001 && resultCode == RESULT_OK && intent == null)) {
			// The hint picker was cancelled or returned nothing, so the user falls back to the
			// system account chooser limited to Google accounts.
			Intent intentopen = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
			intentopen.putExtra("overrideTheme", 1);
			intentopen.putExtra("overrideCustomTheme", 0);
			startActivityForResult(intentopen, accountPickerRequestCode);
		} else if (requestCode == accountPickerRequestCode && resultCode == RESULT_OK) {

			// Reads the chosen account name as the email. An empty or missing name leaves the flow
			// stopped with no message.
			String email = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

			if (email != null && !email.isEmpty()) {
				CAUtility.md5(email);
				Preferences.put(this, "DEFAULT_EMAIL", email);

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (validationTask != null) {
							validationTask.cancel(true);
						}
						validationTask = new CouponValidationTask();
						validationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, couponEditText.getText().toString());

					}
				});

			}
		} else if (requestCode == emailHintRequestCode && resultCode == RESULT_OK) {
			// Both request codes fall through here on a non-OK result, so a cancelled picker
			// always leads to the explanatory dialog.
			requestEmailHint();
		} else if (requestCode == accountPickerRequestCode || requestCode == emailHintRequestCode) {
			showEmailPermissionDialog();
		}

	}

	@Override
	public void onBackPressed() {
		if (Preferences.get(getApplicationContext(), "IS_SIGNUP_TEST_ENABLE", false)) {
			super.onBackPressed();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		}
	}

	/**
	 * Binds views and sets up listeners. If the launching intent carries a usable testId, that
	 * value is prefilled and submitted automatically after 500 ms.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon);
		backIconView = findViewById(R.id.backIcon);
		couponEditText = findViewById(R.id.couponCode);
		submitButton = findViewById(R.id.submitCode);
		emailUsText = findViewById(R.id.emailUs);
		sampleTestText = findViewById(R.id.sampleTest);
		purchaseButton = findViewById(R.id.purchase_button);
		loadingLayout = findViewById(R.id.loading_layout);
		refreshLayout = findViewById(R.id.pullToRefreshInLoading);
		// Posted so the refresh spinner starts after layout. setRefreshing is not called directly
		// here.
		refreshLayout.post(new Runnable() {

			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
			}
		});
		// The submit button starts disabled at 30% opacity and is enabled by the text watcher once
		// the field holds at least one character.
		submitButton.setAlpha(0.3f);
		submitButton.setEnabled(false);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null && bundle.containsKey("testId")) {
			String testId = bundle.getString("testId");
			if (CAUtility.isValidString(testId)) {
				couponEditText.setText(testId);
				couponEditText.setSelection(testId.length());
				submitButton.setAlpha(1.0f);
				submitButton.setEnabled(true);
				// Submits the prefilled code after a delay instead of at once. The hide request
				// from setLoadingVisibility below, delayed by the same 500 ms, therefore runs
				// after this submit's show request is queued and does not cancel it.
				submitButton.postDelayed(new Runnable() {

					@Override
					public void run() {
						submitCoupon();
					}
				}, 500);
			}
		}

		setLoadingVisibility(View.GONE);
		couponEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Enables submit only for non-empty text. Whitespace still counts, and
				// submitCoupon trims the text later.
				if (s.length() > 0) {
					submitButton.setAlpha(1.0f);
					submitButton.setEnabled(true);
				} else {
					submitButton.setAlpha(0.3f);
					submitButton.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// swallow clicks while loading
		loadingLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		submitButton.setOnTouchListener(touchAlphaListener);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			public void onClick(View v) {
				submitCoupon();
			}
		});

		// The keyboard Done action hides the soft keyboard and submits, the same as tapping the
		// submit icon. Other editor actions are left unhandled.
		couponEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									couponEditText.getWindowToken(), 0);
							submitCoupon();
							handled = true;
						}
						return handled;
					}
				}

		);

		// Underlines the whole existing label text so it reads as a link. The same span object is
		// reused for the sample test label below.
		SpannableString content = new SpannableString(emailUsText.getText().toString());
		UnderlineSpan underline = new UnderlineSpan();
		content.setSpan(underline, 0, content.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		emailUsText.setText(content);
		emailUsText.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				sendFeedbackEmail();
			}
		});

		emailUsText.setOnTouchListener(touchAlphaListener);

		SpannableString sampleTestContent = new SpannableString(sampleTestText.getText().toString());
		sampleTestContent.setSpan(underline, 0, sampleTestContent.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		sampleTestText.setText(sampleTestContent);
		sampleTestText.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d("SampleTest", "1: ");

				Intent i = new Intent(CouponActivity.this, RequirementsActivity.class);
				startActivity(i);
			}
		});

		sampleTestText.setOnTouchListener(touchAlphaListener);

		// Routes by stored flags. Not logged in or not verified goes to login. Logged in with an
		// active test goes to the test start screen with this activity's extras. Otherwise the
		// purchase screen opens with request 12345.
		purchaseButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (Preferences.get(getApplicationContext(), "KEY_IS_LOGGED_IN", false)) {
					if (Preferences.get(getApplicationContext(), "KEY_IS_VERIFIED", false)) {
						if (Preferences.get(getApplicationContext(), "IS_ACTIVE_TEST", false)) {
							Intent intent = new Intent(getBaseContext(), PaidTestStartActivity.class);
							startActivity(intent.putExtras(getIntent()));
							overridePendingTransition(R.anim.right_in, R.anim.left_out);
						} else {

							Bundle bundle = new Bundle();
							Intent intent = new Intent(CouponActivity.this, CADefaultPurchaseActivity.class);
							bundle.putFloat("price", 199);
							bundle.putFloat("mrp", 300);
							bundle.putString("title", "Certified test");
							bundle.putString("productName", "certified_test");
							bundle.putString("currency", "Rs.");
							bundle.putString("paymentPackage", "paymentpackage");
							intent.putExtras(bundle);
							// Started for a result so that a successful purchase comes back
							// through onActivityResult and records the payment.
							startActivityForResult(intent, 12345);
							overridePendingTransition(R.anim.right_in, R.anim.left_out);
						}

					} else {
						startActivity(new Intent(
								CouponActivity.this,
								LoginScreen.class)
								.putExtra(LoginScreen.LOGIN_EXTRA, LoginScreen.LOGIN_FROM_PURCHASE)
						);
						overridePendingTransition(R.anim.right_in, R.anim.left_out);
					}

				} else {

					startActivity(new Intent(
							CouponActivity.this,
							LoginScreen.class)
							.putExtra(LoginScreen.LOGIN_EXTRA, LoginScreen.LOGIN_FROM_PURCHASE)
					);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}
		});
		backIconView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Same press-dimming effect as touchAlphaListener, written inline for the back icon.
		backIconView.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN
						|| event.getAction() == MotionEvent.ACTION_MOVE) {
					backIconView.setAlpha(0.5f);
				} else {
					backIconView.setAlpha(1f);
				}
				return false;
			}
		});
		// Old test files and stored responses are wiped each time this screen is created.
		clearTestCache();

		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.logEvent("CouponActivity_Seen", null);

	}

	/**
	 * Cancels the running validation so its onPostExecute doesn't start activities or show toasts
	 * for a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (validationTask != null) {
			validationTask.cancel(true);
			validationTask = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isResumed = false;
		// Relabels the purchase button only when all three flags are true. The label is never set
		// back here.
		if (Preferences.get(getApplicationContext(), "KEY_IS_LOGGED_IN", false)
				&& Preferences.get(getApplicationContext(), "KEY_IS_VERIFIED", false)
				&& Preferences.get(getApplicationContext(), "IS_ACTIVE_TEST", false)) {
			purchaseButton.setText("Take a certified test");
		}

	}

	/**
	 * Deletes the three test cache folders under the app's files directory and all TestResponse
	 * rows on a background thread. Any failure is ignored, so a partly cleared cache is possible.
	 */
	public final void clearTestCache() {
		(new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String cacheDirectory = CouponActivity.this.getFilesDir()
							+ "/ListenTest/";
					CAUtility.deleteFileRecursive(CouponActivity.this, new File(
							cacheDirectory));
					cacheDirectory = CouponActivity.this.getFilesDir()
							+ "/testData/";
					CAUtility.deleteFileRecursive(CouponActivity.this, new File(
							cacheDirectory));
					cacheDirectory = CouponActivity.this.getFilesDir()
							+ "/AudioTest/";
					CAUtility.deleteFileRecursive(CouponActivity.this, new File(
							cacheDirectory));


					TestResponse.deleteAll();
				} catch (Exception e) {
				}
			}
		})).start();

	}

	/**
	 * Handles a submitted code. The code "jpsc" (any case) enters the demo flow, which works only
	 * from locally stored data. Any other non-empty code is checked with the server on a worker
	 * thread.
	 */
	public final void submitCoupon() {
		try {
			couponEditText.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(couponEditText.getWindowToken(), 0);
		} catch (Exception e) {
		}

		Bundle mBundle = new Bundle();
		// The trimmed code is logged to analytics before any branch runs, so empty and invalid
		// codes are logged too.
		mBundle.putString("couponCode", couponEditText.getText().toString().trim());

		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.logEvent("CouponActivity", mBundle);
		if (couponEditText.getText().toString().trim().equalsIgnoreCase("jpsc")) {
			try {
				// The stored JSON maps student id keys to objects with "name", "test" and an
				// optional "uploaded" flag. A missing entry defaults to "{}", which has no keys.
				JSONObject demoTakenData = new JSONObject(Preferences.get(getApplicationContext(), "HE_COMPETITION_DEMO_TAKEN_DATA", "{}"));
				System.out.println("devuser demoTakenData:" + demoTakenData.toString() + "");
				Iterator<String> studentIdItr = demoTakenData.keys();
				boolean isDemoStudentAvailable = false;
				// The first pass opens the intro screen for the first student whose "test" flag is
				// false, then finishes this activity and stops. For example,
				// {"3":{"test":true},"7":{"test":false}} launches for student 7.
				while (studentIdItr.hasNext()) {
					String studentId = studentIdItr.next();
					System.out.println("devuser studentId:" + studentId + "");
					Intent intent = new Intent(getApplicationContext(), HEPSC_Intro.class);
					Bundle bundle = new Bundle();
					bundle.putInt("studentId", Integer.parseInt(studentId));
					bundle.putString("name", demoTakenData.getJSONObject(studentId).getString("name"));

					if (demoTakenData.getJSONObject(studentId).getBoolean("test")) {
						continue;
					} else {
						intent.putExtras(bundle);
					}

					startActivity(intent);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
					finish();
					// These keys are added after the bundle was put on the intent and feed the
					// ChooseTestType analytics event.
					bundle.putString("introPage", "true");
					bundle.putString("testType", "JPSC");
					mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
					mFirebaseAnalytics.logEvent("ChooseTestType", bundle);
					isDemoStudentAvailable = true;
					break;
				}

				if (isDemoStudentAvailable) {
					return;
				}

				// No untested student was found, so the second pass handles only the first key,
				// because the loop always breaks after one launch.
				studentIdItr = demoTakenData.keys();
				boolean isDemoGiven = false;
				while (studentIdItr.hasNext()) {
					String studentId = studentIdItr.next();
					System.out.println("devuser studentId:" + studentId + "");
					Intent intent = new Intent(getApplicationContext(), HEPSC_Intro.class);
					Bundle bundle = new Bundle();
					bundle.putString("introPage", "true");
					bundle.putInt("studentId", Integer.parseInt(studentId));
					bundle.putString("name", demoTakenData.getJSONObject(studentId).getString("name"));

					// An uploaded student goes to the recorder with resultPage. A tested but not
					// uploaded student goes there with upload. Anyone else gets the intro screen
					// with introPage.
					if (demoTakenData.getJSONObject(studentId).has("uploaded") && demoTakenData.getJSONObject(studentId).getBoolean("uploaded")) {
						intent = new Intent(getApplicationContext(), CameraRecorder.class);
						bundle.putString("resultPage", "true");
						bundle.remove("introPage");
					} else {
						if (demoTakenData.getJSONObject(studentId).getBoolean("test") && demoTakenData.getJSONObject(studentId).has("uploaded") && !demoTakenData.getJSONObject(studentId).getBoolean("uploaded")) {
							intent = new Intent(getApplicationContext(), CameraRecorder.class);
							bundle.putString("upload", "true");
							bundle.remove("introPage");
						}
					}
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
					finish();
					mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
					mFirebaseAnalytics.logEvent("CouponActivity", bundle);
					isDemoGiven = true;
					break;
				}


				// No stored students at all, so the user goes to the sign-up screen.
				if (!isDemoGiven) {
					startActivity(new Intent(this, SignUp_HEPSC.class));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// This compares the untrimmed text, so only a truly empty field gets the toast.
			if (("").equalsIgnoreCase(couponEditText.getText().toString())) {
				Toast.makeText(this, "Invalid coupon code", Toast.LENGTH_SHORT).show();
			} else {
				// The loading overlay is shown before the server call. Every result path except
				// loginFalse hides it again, and on that path CouponValidationTask's onPostExecute
				// hides it.
				if (CAUtility.isConnectedToInternet(getApplicationContext())) {
					setLoadingVisibility(View.VISIBLE);

					(new Thread(new Runnable() {

						@Override
						public void run() {

							// Blocking network call, which is why it runs on this worker thread
							// and not on the UI thread.
							final String res = callCouponStatus(CouponActivity.this.couponEditText.getText().toString());
							System.out.println("devuser res:" + res + "");
							// loginFalse means no login screen is needed, so an email must be
							// ensured before validation. On Marshmallow and above the hint picker
							// is used; below it the email is taken from the device accounts.
							if ("loginFalse".equalsIgnoreCase(res)) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

									requestEmailHint();

								} else {
									CAUtility.fetchEmailFromAccounts(getApplicationContext());
									runOnUiThread(new Runnable() {

										@Override
										public void run() {

											if (validationTask != null) {
												validationTask.cancel(true);
											}
											validationTask = new CouponValidationTask();
											validationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, couponEditText.getText().toString());


										}
									});


								}
							} else if ("loginTrue".equalsIgnoreCase(res)) {

								// loginTrue means the coupon needs a logged-in, verified user who
								// is missing. The login screen gets the coupon code so it can
								// continue after login.
								setLoadingVisibility(View.GONE);
								startActivity(new Intent(
										CouponActivity.this,
										LoginScreen.class)
										.putExtra(LoginScreen.LOGIN_EXTRA, LoginScreen.LOGIN_FROM_TESTID)
										.putExtra("couponCode", couponEditText.getText().toString())
								);
								overridePendingTransition(R.anim.right_in, R.anim.left_out);
							} else {
								// "error" is callCouponStatus's generic failure value. Any other
								// string is the server's own error text, shown as it is.
								if ("error".equalsIgnoreCase(res)) {

									setLoadingVisibility(View.GONE);
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(getApplicationContext(), "Unable to connect to Brightway server.",
													Toast.LENGTH_SHORT).show();
										}
									});
								} else {

									setLoadingVisibility(View.GONE);
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(getApplicationContext(), res, Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						}
					})).start();

				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.network_error_1), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Posts the trimmed coupon to getCouponDetails and returns "loginFalse", "loginTrue", the
	 * server's error text or "error". It also stores the sample test, score report and test type
	 * preferences when a testPreference object arrives.
	 */
	public final String callCouponStatus(String code) {

		try {

			ArrayList<CAServerParameter> nameValuePairs = new ArrayList<CAServerParameter>();

			nameValuePairs.add(new CAServerParameter("enterpriseDashboard", "true"));
			nameValuePairs.add(new CAServerParameter("coupon", code.trim()));
			JSONObject mainJsonObj = null;
			try {

				String result = CAServerInterface.callPHPActionSync(this, "getCouponDetails", nameValuePairs);
				mainJsonObj = new JSONObject(result);

				// Only success.testPreference leads to a login decision. A success reply without
				// that nested object falls through to "error".
				if (mainJsonObj.has("success")) {
					mainJsonObj = mainJsonObj.optJSONObject("success");
					if (mainJsonObj != null) {
						mainJsonObj = mainJsonObj.optJSONObject("testPreference");
						if (mainJsonObj != null) {
							if ("true".equalsIgnoreCase(mainJsonObj.optString("sample_test"))) {
								Preferences.put(getApplicationContext(), "IS_SAMPLE_TEST_ENABLE", true);
							} else {
								Preferences.put(getApplicationContext(), "IS_SAMPLE_TEST_ENABLE", false);
							}
							if ("true".equalsIgnoreCase(mainJsonObj.optString("score_report"))) {
								Preferences.put(getApplicationContext(), "IS_SCORE_REPORT_VISIBLE", true);
							} else {
								Preferences.put(getApplicationContext(), "IS_SCORE_REPORT_VISIBLE", false);
							}
							// Test type defaults to speaking when the server leaves it out.
							Preferences.put(getApplicationContext(), "TEST_TYPE", mainJsonObj.optString("testType", "speaking"));
							// If the server says isLogin is false, no login is needed. Otherwise a
							// login is needed only when the local user is not both logged in and
							// verified. For example, isLogin "true" with KEY_IS_VERIFIED false
							// gives "loginTrue".
							if ("false".equalsIgnoreCase(mainJsonObj.optString("isLogin"))) {
								return "loginFalse";
							} else {
								if (!Preferences.get(getApplicationContext(), "KEY_IS_LOGGED_IN", false)
										|| !Preferences.get(getApplicationContext(), "KEY_IS_VERIFIED", false)) {
									return "loginTrue";
								} else {
									return "loginFalse";
								}
							}
						}
					}

				} else if (mainJsonObj.has("error")) {
					// The server's error message is returned as it is, and submitCoupon shows it
					// in a toast.
					return mainJsonObj.optString("error");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
		}

		// Reached on IO or JSON failure, on any other exception, or when the reply has neither
		// success nor error.
		return "error";
	}

	/**
	 * Applies the visibility 500 ms later through the view's queue, so it can be called from
	 * worker threads. Because every call has the same delay, changes take effect in the order they
	 * were requested.
	 */
	public final void setLoadingVisibility(final int visibility) {
		loadingLayout.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadingLayout.setVisibility(visibility);
			}
		}, 500);
	}

	/**
	 * Sends the user details and then validates the coupon. It returns a map from server status to
	 * message, or null on any failure.
	 */
	public class CouponValidationTask extends AsyncTask<String, Void, HashMap<Integer, String>> {

		@Override
		public HashMap<Integer, String> doInBackground(String... params) {

			// Stops early if cancelled before starting. A task cancelled later still runs its
			// network calls.
			if (isCancelled()) {
				return null;
			}

			String couponCode = params[0];

			HashMap<Integer, String> hashMap = new HashMap<Integer, String>();
			// User details must be sent first. If that fails, the coupon is not posted and
			// onPostExecute shows the generic error.
			boolean success = CAUtility.sendUserDetails(getApplicationContext());
			if (!success) {
				return null;
			}

			// A test is already active, so no coupon is spent. Status 1 with "already active"
			// takes the success path, and the message tells the user the coupon is unused.
			if (Preferences.get(getApplicationContext(), "IS_ACTIVE_TEST", false)) {
				hashMap.put(1, "already active");
				Preferences.put(getApplicationContext(), "KEY_IS_LOGGED_IN", true);
				Preferences.put(getApplicationContext(), "KEY_IS_VERIFIED", true);
			} else {
				try {

					ArrayList<CAServerParameter> nameValuePairs = new ArrayList<CAServerParameter>();

					// Uses the email stored by the picker flow, or an empty id if none was stored.
					nameValuePairs.add(new CAServerParameter("user_id", Preferences.get(CAApplication.getApplication(), "DEFAULT_EMAIL", "")));
					nameValuePairs.add(new CAServerParameter("enterpriseDashboard", "true"));
					nameValuePairs.add(new CAServerParameter("coupon_code", couponCode.trim()));
					nameValuePairs.add(new CAServerParameter("app_version", CAUtility.getAppVersionName(CouponActivity.this.getApplicationContext())));

					JSONObject mailObject = null;
					try {

						String result = CAServerInterface.callPHPActionSync(CouponActivity.this, "doCouponValidationForTestApp", nameValuePairs);
						JSONObject responseObject = new JSONObject(result);

						if (responseObject.has("success")) {
							mailObject = responseObject.optJSONObject("success");

							if (mailObject != null && mailObject.has("status")) {
								int status = mailObject.optInt("status");
								// Status 1 means the coupon was accepted. testId, testType and
								// sectionInstruction are read from the top-level response, while
								// testPreference and company are read from the nested success
								// object.
								if (status == 1) {
									if (responseObject.has("testId")) {
										String testId = responseObject.optString("testId");
										Preferences.put(CouponActivity.this.getApplicationContext(), "TEST_ID", testId);
									}
									if (responseObject.has("testType")) {
										Preferences.put(CouponActivity.this.getApplicationContext(), "TEST_TYPE", responseObject.optString("testType", "speaking"));
									}
									if (responseObject.has("sectionInstruction")) {
										String instruction = responseObject.getString("sectionInstruction");
										Preferences.put(CouponActivity.this.getApplicationContext(), "CERTIFIED_TEST_SECTION_INSTRUCTION", instruction);
									}


									JSONObject mainJsonObj = mailObject.optJSONObject("testPreference");
									if (mainJsonObj != null) {
										if ("true".equalsIgnoreCase(mainJsonObj.optString("sample_test"))) {
											Preferences.put(CouponActivity.this.getApplicationContext(), "IS_SAMPLE_TEST_ENABLE", true);
										} else {
											Preferences.put(CouponActivity.this.getApplicationContext(), "IS_SAMPLE_TEST_ENABLE", false);
										}
										if ("true".equalsIgnoreCase(mainJsonObj.optString("score_report"))) {
											Preferences.put(CouponActivity.this.getApplicationContext(), "IS_SCORE_REPORT_VISIBLE", true);
										} else {
											Preferences.put(CouponActivity.this.getApplicationContext(), "IS_SCORE_REPORT_VISIBLE", false);
										}
										// The user is marked logged in and verified only when a
										// testPreference object is present.
										Preferences.put(CouponActivity.this.getApplicationContext(), "KEY_IS_LOGGED_IN", true);
										Preferences.put(CouponActivity.this.getApplicationContext(), "KEY_IS_VERIFIED", true);
									}


									//B2BAuth
									String companyName = mailObject
											.optString("company");
									Log.i("B2BAuth", "companyName = " + companyName);

									// A non-empty company name tags the analytics user with
									// company and coupon and sets the user id to the stored email.
									// Analytics failures are ignored.
									if (CAUtility.isValidString(companyName)) {
										try {
											FirebaseAnalytics mFirebaseAnalytics = Events
													.getFirebaseAnalyticsInstance();
											mFirebaseAnalytics.setUserProperty("EnterpriseName", companyName + " : " + couponCode.trim());
											mFirebaseAnalytics.setUserId(Preferences.get(CAApplication.getApplication(),
													"DEFAULT_EMAIL", ""));
										} catch (Exception e) {

										}
									}
									//B2BAuth
								}
								// The message is stored under the numeric status. With no message
								// the map stays empty, so onPostExecute finds no entry.
								if (mailObject.has("message")) {
									hashMap.put(status, mailObject.optString("message"));
								}
							}
						} else {
							// A reply without success counts as a failure, the same as a network
							// or parse error.
							return null;
						}
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					} catch (JSONException e) {
						e.printStackTrace();
						return null;
					}
				} catch (Exception e) {
					return null;
				}
			}

			return hashMap;

		}

		@Override
		public void onPostExecute(HashMap<Integer, String> result) {
			setLoadingVisibility(View.GONE);
			String message;

			if (result != null) {
				// Key 1 means success. Otherwise the message comes from key 0, or from key -1 if
				// key 0 is absent.
				message = result.get(1);
				if (message != null) {
					// Marks the test active before navigating, so a later visit to this screen or
					// the purchase button goes straight to the test start.
					Preferences.put(getApplicationContext(), "IS_ACTIVE_TEST", true);
					if (Preferences.get(getApplicationContext(), "KEY_IS_LOGGED_IN", false)) {
						if (Preferences.get(getApplicationContext(), "KEY_IS_VERIFIED", false)) {
							Intent intent = new Intent(getBaseContext(), PaidTestStartActivity.class);
							// The launching intent's extras, such as a prefilled testId, are
							// passed on to the test start screen.
							if (CouponActivity.this.getIntent() != null && CouponActivity.this.getIntent().getExtras() != null) {
								intent.putExtras(CouponActivity.this.getIntent().getExtras());
							}
							if ("already active".equalsIgnoreCase(message)) {
								intent.putExtra("message", "You already have an active test, applied coupon code " + couponEditText.getText().toString() + " is still unused");
							} else {
								// A newly applied coupon clears the stored photo id upload flag.
								// An already-active test keeps it.
								Preferences.remove(getApplicationContext(), "IS_PHOTO_ID_UPLOADED");
							}
							// Starts the test screen along with its declared parent activities, so
							// back navigation has a parent screen after this one finishes.
							TaskStackBuilder stackBuilder = TaskStackBuilder.create(CouponActivity.this);
							stackBuilder.addNextIntentWithParentStack(intent);
							stackBuilder.startActivities();
							message = "Welcome to Brightway Assessments";
						} else {
							startActivity(new Intent(
									CouponActivity.this,
									LoginScreen.class)
							);
						}

					} else {
						Intent intent = new Intent(CouponActivity.this,
								LoginScreen.class);

						startActivity(intent);
					}
					// This activity always finishes on success, whichever screen was opened.
					finish();
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
					CAAnalyticsUtility.sendEvent("Authentication", "TestAuthenticationDone", Preferences.get(CouponActivity.this.getApplicationContext(), "TEST_ID", "NOT_SET"));
				} else {
					message = result.get(0);
					if (message == null) {
						message = result.get(-1);
					}
					CAAnalyticsUtility.sendEvent("Authentication", "TestAuthenticationInvalid", "NOT_SET");
				}

				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			} else {
				// A null result covers cancellation, a failed user details upload, a missing
				// success reply and any exception.
				CAAnalyticsUtility.sendEvent("Authentication", "TestAuthenticationFailed", "NOT_SET");
				Toast.makeText(getApplicationContext(), "Error, Please try again.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Opens a chooser for an email app with a fixed recipient and subject. If no app handles it, a
	 * toast is shown in the special language typeface when one exists.
	 */
	public final void sendFeedbackEmail() {

		Intent email = new Intent(Intent.ACTION_SEND);
		email.putExtra(Intent.EXTRA_EMAIL,
				new String[]{"assessments@brightway.example"});
		email.putExtra(Intent.EXTRA_SUBJECT, "Feedback/Suggestion On Brightway App!");
		email.setType("message/rfc822");

		try {
			startActivity(Intent.createChooser(email,
					"Choose email client"));
		} catch (ActivityNotFoundException ex) {
			Toast toast = Toast.makeText(this,
					("no mail client installed"), Toast.LENGTH_SHORT);
			Typeface typeFace = Defaults
					.getSpecialLanguageTypeface(this);
			if (typeFace != null) {
				CAUtility.setFontToAllTextView(this,
						toast.getView(), typeFace);
			}
			toast.show();
		}
	}

	/**
	 * Explains why an email is needed. The dialog can't be dismissed and has only an accept
	 * button, which restarts requestEmailHint, so the user stays in the email flow.
	 */
	public final void showEmailPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				CouponActivity.this,
				android.R.style.Theme_Material_Light_Dialog);
		builder.setCancelable(false);
		builder.setMessage(R.string.select_email_why_we_need_message);
		builder.setPositiveButton(R.string.unlock_confirm_accept,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						dialog.dismiss();

						Log.d("GDPRComply", "sign in callled 2 ");
						requestEmailHint();

					}
				});

		builder.create();
		// Showing a dialog on a destroyed activity would fail, so the dialog is skipped in that
		// case.
		if (!CAUtility.isActivityDestroyed(this)) {
			builder.show();
		}

	}

	/**
	 * With no stored email, this opens the Google credential hint picker for request 10001.
	 * Otherwise it starts validation at once on the UI thread with the current coupon text.
	 */
	public final void requestEmailHint() {
		if (TextUtils.isEmpty(
				Preferences.get(this, "DEFAULT_EMAIL", ""))) {

			HintRequest hintRequest = new HintRequest.Builder()
					.setHintPickerConfig(
							new CredentialPickerConfig.Builder()
									.setPrompt(2)
									.setShowCancelButton(true).build())
					.setAccountTypes(IdentityProviders.GOOGLE).build();
			try {

				GoogleApiClient mCredentialsApiClient = new GoogleApiClient.Builder(getApplicationContext())
						.addApi(Auth.CREDENTIALS_API)
						.build();
				PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(mCredentialsApiClient, hintRequest);
				try {
					// The picker's result returns through onActivityResult under code 10001. A
					// failure to send is ignored, which leaves the user with no picker.
					startIntentSenderForResult(intent.getIntentSender(), 10001, null, 0, 0, 0);

				} catch (IntentSender.SendIntentException e) {
				}
			} catch (ActivityNotFoundException e2) {
				e2.printStackTrace();
			}
		} else {
			// Posted to the UI thread because this method may be called from the worker thread in
			// submitCoupon.
			CouponActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (validationTask != null) {
						validationTask.cancel(true);
					}
					validationTask = new CouponValidationTask();
					validationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, couponEditText.getText().toString());


				}
			});


		}
	}

}
