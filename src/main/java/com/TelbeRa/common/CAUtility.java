/*
 * Collects static helpers used across the app: view and text styling, formatting of numbers, dates
 * and durations, bitmap decoding, file and object storage, camera recording, and the calls about
 * the user and the current test. The server helpers read the user's e-mail and test id from
 * Preferences, build parameter lists through testParameters and call CAServerInterface
 * synchronously. Callers therefore run them off the main thread, unless the helper starts its own
 * thread. Calls that cannot reach the server are handed to SyncService through callOrKeepForSync.
 * The only shared state here is the isFetchingHelloCode flag; everything else lives in
 * Preferences, app files or Firebase.
 */
package com.TelbeRa.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.TelbeRa.CAFirestore.CompleteListener;
import com.TelbeRa.CAFirestore.FirebaseAppInstance;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.database.entity.EnglishTest;
import com.TelbeRa.common.server.CAServerInterface;
import com.TelbeRa.common.server.CAServerParameter;
import com.TelbeRa.common.server.SyncService;
import com.TelbeRa.defaults.Defaults;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the screens and services: views, text, files, the stored user and the
 * server calls about the user's test.
 */
public class CAUtility {

	/** Set while a hello code request runs, so that only one is sent at a time. */
	public static volatile boolean isFetchingHelloCode = false;

	public static boolean isConnectedToInternet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both count as offline.
		if (manager == null) {
			return false;
		}
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Sets typeface on view and, for a ViewGroup, on every TextView inside it.
	 */
	public static void setFontToAllTextView(Context context, View view, Typeface typeface) {
		// Recurses depth-first into nested groups, so TextViews at any depth are reached.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setFontToAllTextView(context, group.getChildAt(i), typeface);
			}
		} else if (view instanceof TextView) {
			((TextView) view).setTypeface(typeface);
		}
	}

	/**
	 * Scales the text of every TextView in view by Defaults.tabletFontSizeScaleFactor.
	 */
	public static void setFontSizeToAllTextView(Context context, View view) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setFontSizeToAllTextView(context, group.getChildAt(i));
			}
		} else if (view instanceof TextView) {
			TextView textView = (TextView) view;
			// Scales the current pixel size, so applying this twice to the same view multiplies
			// twice; for example, a factor of 1.5 turns 20px into 45px.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * Defaults.tabletFontSizeScaleFactor);
		}
	}

	public static boolean isTablet(Context context) {
		// Large and extra-large layouts both count, since the masked size is compared with >=.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isValidString(String str) {
		// Whitespace-only text counts as empty.
		return str != null && str.trim().length() > 0;
	}

	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Shows a short toast through the application context, from any thread.
	 */
	public static void showToast(final String message) {
		final Context context = CAApplication.getApplication();
		// Nothing is shown while the application object is not available.
		if (context == null) {
			return;
		}
		// Posting to the main looper lets background threads call this, and the toast appears
		// after the caller returns.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * A null activity counts as destroyed, and so does one that is finishing.
	 */
	public static boolean isActivityDestroyed(Activity activity) {
		return activity == null || activity.isFinishing() || activity.isDestroyed();
	}

	public static int dpToPx(int dp, Context context) {
		// Rounds to the nearest pixel: 10dp at density 2.625 is 26.25, giving 26.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * The height text takes in textView's paint when wrapped to width pixels.
	 */
	public static int getHeightOfMultiLineText(String text, TextView textView, int width) {
		// Uses the view's paint, line spacing and font padding, so the result matches what the
		// view would lay out. A negative width is treated as 0.
		StaticLayout layout = new StaticLayout(text, textView.getPaint(), Math.max(width, 0), Layout.Alignment.ALIGN_NORMAL,
				textView.getLineSpacingMultiplier(), textView.getLineSpacingExtra(), textView.getIncludeFontPadding());
		return layout.getHeight();
	}

	/**
	 * Reads text as HTML. Callers mark line breaks with " $*$ ", which becomes a line break.
	 */
	public static Spanned htmlToText(String text) {
		// Only the exact sequence with its surrounding spaces is replaced; a bare $*$ stays as
		// text.
		return Html.fromHtml(text.replace(" $*$ ", "<br>"));
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static NotificationChannel notificationChannel(String id, String name, String description) {
		// The constructor needs API 26. The annotation does not check the version, so callers
		// must.
		NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
		channel.setDescription(description);
		return channel;
	}

	/**
	 * The MD5 of text as 32 lower-case hex digits.
	 */
	public static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Signum 1 reads the 16 digest bytes as a positive number, and toString(16) drops
			// leading zeros, which the loop restores. For example, a digest starting with byte
			// 0x0a yields 31 digits before padding.
			String hex = new BigInteger(1, digest.digest(text.getBytes("UTF-8"))).toString(16);
			while (hex.length() < 32) {
				hex = "0" + hex;
			}
			return hex;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * A count for display: 950 stays "950", 1500 becomes "1.5K", 2000000 "2M".
	 */
	public static String getNumberString(long number) {
		if (number < 1000) {
			return String.valueOf(number);
		}
		String[] units = {"K", "M", "B"};
		double value = number;
		int unit = -1;
		// Divides by 1000 until below 1000 or the last unit is reached. For example, 1234567890
		// goes to 1234567.89, then 1234.56789, then 1.23456789, printed as 1.2B. Larger counts
		// stay in B, so 5000000000000 gives 5000B.
		while (value >= 1000 && unit < units.length - 1) {
			value /= 1000;
			unit++;
		}
		String text = String.format(Locale.US, "%.1f", value);
		// A whole value loses its .0, so 3000 shows as 3K, not 3.0K.
		if (text.endsWith(".0")) {
			text = text.substring(0, text.length() - 2);
		}
		return text + units[unit];
	}

	/**
	 * A stored date ("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or milliseconds) as day and month, e.g.
	 * "05 Mar". Anything else is returned as given.
	 */
	public static String getFormattedDateMonth(String date) {
		SimpleDateFormat output = new SimpleDateFormat("dd MMM", Locale.US);
		try {
			// All-digit text is taken as epoch milliseconds before any pattern is tried.
			if (date.matches("\\d+")) {
				return output.format(new Date(Long.parseLong(date)));
			}
			// More than 10 characters means a time part follows the date.
			String pattern = date.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
			return output.format(new SimpleDateFormat(pattern, Locale.US).parse(date));
		} catch (Exception e) {
			// Any failure, including null input, returns the input unchanged.
			return date;
		}
	}

	/**
	 * Milliseconds as "mm:ss".
	 */
	public static String timeFormatMinSec(long millis) {
		// Negative input clamps to 0. 90500 ms is 90 whole seconds, shown as 01:30; minutes are
		// not capped at 59, so two hours show as 120:00.
		long seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	public static String getFormattedDate_YYYY_MM_DD_HH_MM_SS(long millis) {
		// Formats in the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
	}

	/**
	 * The parameters of a query string ("a=1&b=2"), decoded. A name without "=" maps to "".
	 */
	public static HashMap<String, String> getQueryMap(String query) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			// Empty pairs, as from && or a trailing &, are skipped.
			if (pair.length() == 0) {
				continue;
			}
			// Limit 2 keeps any later = in the value, so c=x=y maps c to x=y.
			String[] parts = pair.split("=", 2);
			try {
				map.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
			} catch (Exception e) {
				// If decoding fails, for example on a stray %, the raw text is stored instead.
				map.put(parts[0], parts.length > 1 ? parts[1] : "");
			}
		}
		return map;
	}

	/**
	 * The English name of the country of timeZone, e.g. "India" for Asia/Kolkata; "" when the zone
	 * has no country.
	 */
	public static String getCountry(TimeZone timeZone) {
		try {
			// ICU gives the zone's region code. Catching Throwable also covers unknown IDs and
			// devices without android.icu, both returning "".
			String region = android.icu.util.TimeZone.getRegion(timeZone.getID());
			return new Locale("", region).getDisplayCountry(Locale.ENGLISH);
		} catch (Throwable t) {
			return "";
		}
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static void printStackTrace(Throwable t) {
		if (t != null) {
			t.printStackTrace();
		}
	}

	/**
	 * Decodes a drawable resource, subsampled to about reqWidth x reqHeight.
	 */
	public static Bitmap getBitmap(Resources resources, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image size into options without allocating pixels; the
		// second pass decodes at the chosen sample size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resId, options);
		options.inSampleSize = getSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(resources, resId, options);
	}

	/**
	 * Decodes an image file, subsampled to about reqWidth x reqHeight. options may be null.
	 */
	public static Bitmap getBitmap(String path, BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// A caller's options object is changed in place: its bounds fields and inSampleSize are
		// overwritten.
		if (options == null) {
			options = new BitmapFactory.Options();
		}
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = getSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The largest power of two that keeps the decoded image at least reqWidth x reqHeight.
	 */
	public static int getSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int sampleSize = 1;
		// Without a real target size, the image is decoded in full.
		if (reqWidth <= 0 || reqHeight <= 0) {
			return sampleSize;
		}
		// Doubles while both halved sides still reach the request. A 4000x3000 image asked at
		// 1000x700 accepts 2 (2000x1500) and 4 (1000x750), then stops before 8 (500x375),
		// returning 4.
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	public static Bitmap roundedCornerBitmap(Bitmap bitmap, float cornerRadius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The rounded rectangle is drawn first as a mask. SRC_IN then keeps the bitmap's pixels
		// only inside it, leaving transparent corners in an output of the same size.
		canvas.drawRoundRect(new RectF(rect), cornerRadius, cornerRadius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static String readFile(String path) throws IOException {
		return readStream(new FileInputStream(path));
	}

	/** Reads the stream to its end as UTF-8 text and closes it. */
	public static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// read returns -1 at the end of the stream, which ends the loop.
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		// Bytes are gathered first and decoded once, so multi-byte characters split across buffer
		// reads stay intact.
		return bytes.toString("UTF-8");
	}

	/**
	 * Deletes file, and for a folder everything in it.
	 */
	public static void deleteFileRecursive(Context context, File file) {
		// listFiles is null for a plain file or an unreadable folder, which skips the recursion.
		// Children go first because a folder must be empty before it can be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFileRecursive(context, child);
			}
		}
		file.delete();
	}

	/**
	 * Stores a Serializable object under key in the app's files, replacing any earlier one.
	 */
	public static void saveObject(Context context, Object object, String key) {
		try {
			// The file is named by key inside the app's files folder. An object that is not
			// Serializable fails with an IOException, which is only printed.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), key)));
			out.writeObject(object);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The object saved under key, or null when there is none.
	 */
	public static Object getObject(Context context, String key) {
		File file = new File(context.getFilesDir(), key);
		if (!file.exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			Object object = in.readObject();
			in.close();
			return object;
		} catch (Exception e) {
			// Any read or class error is treated as no object.
			return null;
		}
	}

	public static void deleteObject(Context context, String key) {
		new File(context.getFilesDir(), key).delete();
	}

	/**
	 * A copy of array without the element at index.
	 */
	public static JSONArray removeObjectAtIndex(int index, JSONArray array) {
		JSONArray result = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			// An index outside the array removes nothing and returns a full copy; the input array
			// is never changed.
			if (i != index) {
				result.put(array.opt(i));
			}
		}
		return result;
	}

	/**
	 * The signed-in user's e-mail, or "USER_ID" when none is stored.
	 */
	public static String getUserId(Context context) {
		String email = Preferences.get(context, Preferences.KEY_USER_EMAIL, "");
		// Reads KEY_USER_EMAIL, whereas the server calls below use KEY_USER_EMAIL_DEFAULT.
		return isValidString(email) ? email : "USER_ID";
	}

	/**
	 * The user's stored hello code. When there is none yet it is asked from the server in the
	 * background and "" is returned, so this never blocks the calling thread.
	 */
	public static String getUserHelloCode(Context context) {
		final Context appContext = context.getApplicationContext();
		String helloCode = Preferences.get(appContext, Preferences.KEY_USER_HELLO_CODE, "");
		final String email = Preferences.get(appContext, Preferences.KEY_USER_EMAIL_DEFAULT, "");
		// A request starts only when no code is stored, an e-mail is known and no request is
		// running. The flag is cleared in finally, so the next call can retry after a failed
		// request.
		if (!isValidString(helloCode) && isValidString(email) && !isFetchingHelloCode) {
			isFetchingHelloCode = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						ArrayList<CAServerParameter> params = new ArrayList<CAServerParameter>();
						params.add(new CAServerParameter("test", "true"));
						params.add(new CAServerParameter("email", email));
						JSONObject response = new JSONObject(CAServerInterface.callPHPActionSync(appContext, "getUserHelloCode", params));
						String code = response.getJSONObject("success").optString("helloCode");
						// An empty code from the server is not stored, so the next call asks
						// again.
						if (isValidString(code)) {
							Preferences.put(appContext, Preferences.KEY_USER_HELLO_CODE, code);
						}
					} catch (Exception e) {
					} finally {
						isFetchingHelloCode = false;
					}
				}
			}).start();
		}
		return helloCode;
	}

	/**
	 * Logs out: every stored preference and the user's tests go, and the Firebase user is signed out.
	 */
	public static void clearPref(Context context) {
		// Preferences go first, then the stored tests. A failure to sign out of Firebase is
		// ignored, so the local logout still completes.
		Preferences.clear(context);
		EnglishTest.deleteTestData();
		try {
			FirebaseAuth.getInstance(FirebaseAppInstance.getAppInstance(context)).signOut();
		} catch (Throwable t) {
		}
	}

	/**
	 * Tells the server in the background that the user's test has been used. When the server
	 * cannot be reached the call is kept for SyncService.
	 */
	public static void usedTest(Context context) {
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<CAServerParameter> params = testParameters(appContext);
				// paymentId is added after the shared test parameters.
				params.add(new CAServerParameter("paymentId", Preferences.get(appContext, Preferences.KEY_PAYMENT_ID, "")));
				callOrKeepForSync(appContext, "usedTest", params);
			}
		}).start();
	}

	/**
	 * Stores the e-mail of the device's first Google account as DEFAULT_EMAIL.
	 */
	public static void fetchEmailFromAccounts(Context context) {
		try {
			// Only the first Google account is used. Any failure, such as a missing permission,
			// leaves the stored value unchanged.
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
			if (accounts.length > 0) {
				Preferences.put(context, Preferences.KEY_USER_EMAIL_DEFAULT, accounts[0].name);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the state of the current test (TEST_ID) on the server. Returns 1 on success, else 0.
	 * Blocks, so it is called off the main thread.
	 */
	public static int setTestStatus(Context context, String status) {
		try {
			ArrayList<CAServerParameter> params = testParameters(context);
			params.add(new CAServerParameter("status", status));
			JSONObject response = new JSONObject(CAServerInterface.callPHPActionSync(context, "setTestStatus", params));
			// Only a numeric success of 1 counts; a missing key reads as 0.
			return response.optInt("success") == 1 ? 1 : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Sends the stored user's details to the server. Returns true when the server accepted them.
	 */
	public static boolean sendUserDetails(Context context) {
		String email = Preferences.get(context, Preferences.KEY_USER_EMAIL_DEFAULT, "");
		// Without an e-mail nothing is sent, and the result is false.
		if (!isValidString(email)) {
			return false;
		}
		try {
			ArrayList<CAServerParameter> params = new ArrayList<CAServerParameter>();
			params.add(new CAServerParameter("test", "true"));
			params.add(new CAServerParameter("email", email));
			params.add(new CAServerParameter("firstName", Preferences.get(context, Preferences.KEY_USER_FIRST_NAME, "")));
			params.add(new CAServerParameter("lastName", Preferences.get(context, Preferences.KEY_USER_LAST_NAME, "")));
			params.add(new CAServerParameter("app_version", getAppVersionName(context)));
			JSONObject response = new JSONObject(CAServerInterface.callPHPActionSync(context, "sendUserDetails", params));
			// Any success key counts, whatever its value.
			return response.has("success");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Validates a test coupon for the stored user, as CouponActivity does, and stores the test it
	 * opens. Returns true only when the server answers status 1.
	 */
	public static boolean doCouponValidation(Context context, String couponCode) {
		try {
			ArrayList<CAServerParameter> params = new ArrayList<CAServerParameter>();
			params.add(new CAServerParameter("user_id", Preferences.get(context, Preferences.KEY_USER_EMAIL_DEFAULT, "")));
			params.add(new CAServerParameter("enterpriseDashboard", "true"));
			params.add(new CAServerParameter("coupon_code", couponCode.trim()));
			params.add(new CAServerParameter("app_version", getAppVersionName(context)));
			JSONObject response = new JSONObject(CAServerInterface.callPHPActionSync(context, "doCouponValidationForTestApp", params));
			JSONObject success = response.optJSONObject("success");
			// A missing success object or any other status counts as a refusal, and nothing is
			// stored.
			if (success == null || success.optInt("status") != 1) {
				return false;
			}
			if (response.has("testId")) {
				Preferences.put(context, Preferences.KEY_TEST_ID, response.optString("testId"));
			}
			if (response.has("testType")) {
				Preferences.put(context, Preferences.KEY_TEST_TYPE, response.optString("testType", "speaking"));
			}
			if (response.has("sectionInstruction")) {
				Preferences.put(context, Preferences.KEY_CERTIFIED_TEST_SECTION_INSTRUCTION, response.optString("sectionInstruction"));
			}
			JSONObject testPreference = success.optJSONObject("testPreference");
			if (testPreference != null) {
				// Only the text "true", in any case, enables a flag. A JSON true reads the same
				// way; anything else stores false.
				Preferences.put(context, Preferences.KEY_IS_SAMPLE_TEST_ENABLE, "true".equalsIgnoreCase(testPreference.optString("sample_test")));
				Preferences.put(context, Preferences.KEY_IS_SCORE_REPORT_VISIBLE, "true".equalsIgnoreCase(testPreference.optString("score_report")));
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Asks the server to e-mail the user that the current test is complete. Blocks; when the
	 * server cannot be reached the call is kept for SyncService.
	 */
	public static void sendEmailForTestCompletion(Context context) {
		callOrKeepForSync(context, "sendEmailForTestCompletion", testParameters(context));
	}

	/**
	 * test, email and testId, the parameters of every call about the current test.
	 */
	public static ArrayList<CAServerParameter> testParameters(Context context) {
		ArrayList<CAServerParameter> params = new ArrayList<CAServerParameter>();
		params.add(new CAServerParameter("test", "true"));
		params.add(new CAServerParameter("email", Preferences.get(context, Preferences.KEY_USER_EMAIL_DEFAULT, "")));
		params.add(new CAServerParameter("testId", Preferences.get(context, Preferences.KEY_TEST_ID, "")));
		return params;
	}

	/**
	 * Calls action; if the server cannot be reached, stores the call in UNSYNCED_URLS, where
	 * SyncService sends it again once the network is back.
	 */
	public static void callOrKeepForSync(Context context, String action, ArrayList<CAServerParameter> params) {
		try {
			// Only an IOException causes the call to be kept. Whatever the server answers is
			// ignored.
			CAServerInterface.callPHPActionSync(context, action, params);
		} catch (IOException e) {
			try {
				SyncService.updateUnsyncedUrls(context, CAServerInterface.getServerUrl(context), action, params, false);
			} catch (JSONException je) {
			}
		}
	}

	/**
	 * Signs in to Firebase (the "secondary" app) with the stored Google ID token. The listener is
	 * called on activity's thread with the user's uid, or with the error; a token that fails is
	 * forgotten, so the next sign-in asks for an account again.
	 */
	public static void firebaseAuthentication(final Activity activity, final CompleteListener listener) {
		String idToken = Preferences.get(activity, Preferences.KEY_ACCOUNT_TOKEN_ID, "");
		FirebaseAuth auth = FirebaseAuth.getInstance(FirebaseAppInstance.getAppInstance(activity));
		// The null second argument passes no access token, only the ID token. Because the listener
		// is tied to activity, it is dropped if the activity stops first, and listener is then
		// never called.
		auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null))
				.addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(Task<AuthResult> task) {
						if (task.isSuccessful()) {
							listener.success(task.getResult().getUser().getUid());
						} else {
							Preferences.remove(activity, Preferences.KEY_ACCOUNT_TOKEN_ID);
							listener.error(task.getException() != null ? task.getException().getMessage() : "");
						}
					}
				});
	}

	/**
	 * The Firebase uid of the signed-in user, or "" when nobody is signed in.
	 */
	public static String getFirebaseAuthId() {
		try {
			FirebaseUser user = FirebaseAuth.getInstance(FirebaseAppInstance.getAppInstance(CAApplication.getApplication())).getCurrentUser();
			return user != null ? user.getUid() : "";
		} catch (Throwable t) {
			return "";
		}
	}

	/**
	 * Hands message and the stack trace of t to CrashLoggerService.
	 */
	public static void logCrashReport(Context context, Throwable t, String message) {
		try {
			Intent intent = new Intent();
			// Message and stack trace are joined by a newline into one extra. Any failure to queue
			// is swallowed, so this method does not throw.
			intent.putExtra(CrashLoggerService.EXTRA_LOG_CRASH_MESSAGE, message + "\n" + Log.getStackTraceString(t));
			CrashLoggerService.enqueueWork(context, intent);
		} catch (Throwable e) {
		}
	}

	/**
	 * The id of the device's front camera, or -1 when it has none.
	 */
	public static int getFrontCameraId() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// The first front-facing camera found is returned.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Starts recording the camera's video and the microphone into path (MPEG-4: H.264 640x480, AAC);
	 * preview, when given, shows while recording. If it fails, the recorder is freed and the camera
	 * given back to the app before the exception is thrown on.
	 */
	public static MediaRecorder startVideoRecorder(Camera camera, String path, Surface preview) throws Exception {
		MediaRecorder recorder = new MediaRecorder();
		try {
			// unlock lets MediaRecorder use the camera this app opened, and releaseRecorder locks
			// it again.
			camera.unlock();
			recorder.setCamera(camera);
			// The calls follow the order MediaRecorder requires: sources, then output format, then
			// encoders, size and file, then prepare and start.
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setVideoSize(640, 480);
			// 1,000,000 bits per second is about 7.5 MB of video per minute.
			recorder.setVideoEncodingBitRate(1000000);
			// Marks the file to play rotated by 270 degrees.
			recorder.setOrientationHint(270);
			recorder.setOutputFile(path);
			if (preview != null) {
				recorder.setPreviewDisplay(preview);
			}
			recorder.prepare();
			recorder.start();
			return recorder;
		} catch (Exception e) {
			// isRecording is false because start never completed, so stop is not attempted.
			releaseRecorder(recorder, false, camera);
			throw e;
		}
	}

	/**
	 * Stops recorder when it is recording (stop throws when nothing was recorded), frees it and gives
	 * the camera back to the app. Either may be null.
	 */
	public static void releaseRecorder(MediaRecorder recorder, boolean isRecording, Camera camera) {
		if (recorder != null) {
			if (isRecording) {
				try {
					recorder.stop();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			try {
				// reset followed by release frees the recorder from any state, and errors here are
				// ignored.
				recorder.reset();
				recorder.release();
			} catch (Throwable e) {
			}
		}
		if (camera != null) {
			try {
				// lock takes the camera back from the recorder for this process.
				camera.lock();
			} catch (Throwable e) {
			}
		}
	}

	public static void releaseCamera(Camera camera) {
		if (camera != null) {
			try {
				// The preview stops before release. A failure is only printed, and the caller
				// still clears its reference.
				camera.stopPreview();
				camera.release();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
