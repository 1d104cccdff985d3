/*
 * Exercises CAUtility's helpers and CAAsyncImageLoader's sizing, checking each result directly or
 * by reading it back through the matching CAUtility getter. The class runs with a bare
 * Application, so CAApplication's start-up never runs. Preferences and saved objects live only in
 * the context that setUp takes from Robolectric for each test.
 */
package com.TelbeRa.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;


import com.TelbeRa.common.preferences.Preferences;
import com.telbera.test.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CAUtilityTest {

	private Context context;

	@Before
	public void setUp() {
		// Robolectric gives each test a new application, so preferences stored by one test are not
		// seen by the next.
		context = RuntimeEnvironment.getApplication();
	}

	/** Instructions, deep links, sign-up e-mails and the purchase screen's country. */
	@Test
	public void readsInstructionsLinksEmailsAndCountry() {
		// The tags are stripped and the "$*$" marker, with the spaces around it, becomes a single
		// newline, so the two sentences end up on two lines.
		assertEquals("Read the text.\nAnswer in 30 s.",
				CAUtility.htmlToText("Read the <b>text</b>. $*$ Answer in 30 s.").toString());

		// Pairs are split on "&" and "=" and values are URL-decoded: "%20" becomes a space, and a
		// key without "=", like "empty", maps to an empty string rather than being dropped or
		// mapped to null.
		HashMap<String, String> params = CAUtility.getQueryMap("orientation=landscape&title=My%20test&empty");
		assertEquals("landscape", params.get("orientation"));
		assertEquals("My test", params.get("title"));
		assertEquals("", params.get("empty"));

		assertTrue(CAUtility.isEmailValid("student@school.example"));
		assertFalse(CAUtility.isEmailValid("student@"));

		// The country is derived from the time zone passed in, not from the device locale, so the
		// result does not depend on the machine running the test.
		assertEquals("India", CAUtility.getCountry(TimeZone.getTimeZone("Asia/Kolkata")));
	}

	/** The stored user, the pending audio list kept across restarts, and dropping a synced URL. */
	@Test
	public void keepsUserAndPendingWork() throws Exception {
		// With no e-mail stored, getUserId falls back to the literal "USER_ID"; once USER_EMAIL is
		// set, the same call returns that e-mail.
		assertEquals("USER_ID", CAUtility.getUserId(context));
		Preferences.put(context, "USER_EMAIL", "student@school.example");
		assertEquals("student@school.example", CAUtility.getUserId(context));

		// saveObject and getObject round-trip a list under a name, and after deleteObject the same
		// name reads back as null, not as an empty list.
		CAUtility.saveObject(context, new ArrayList<>(Arrays.asList("q1", "q2")), "testAudioFiles");
		assertEquals(Arrays.asList("q1", "q2"), CAUtility.getObject(context, "testAudioFiles"));
		CAUtility.deleteObject(context, "testAudioFiles");
		assertNull(CAUtility.getObject(context, "testAudioFiles"));

		// Removing index 1 from [a, b, c] leaves [a, c] with the remaining order kept.
		JSONArray urls = CAUtility.removeObjectAtIndex(1, new JSONArray(Arrays.asList("a", "b", "c")));
		assertEquals("[\"a\",\"c\"]", urls.toString());
	}

	/** An image for a match-parent view takes the view's laid-out size. */
	@Test
	public void imageLoaderSizesMatchParentViewsByTheirLayout() throws Exception {
		// The view fills the activity, and idling the main looper lets layout run, so the view has
		// a real width and height before the loader reads them.
		Activity activity = Robolectric.setupActivity(Activity.class);
		ImageView view = new ImageView(activity);
		activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		shadowOf(Looper.getMainLooper()).idle();

		// get() blocks until the background work ends; the following idle then runs the steps
		// posted to the main thread, which set the drawable on the view.
		new CAAsyncImageLoader().execute(view, R.drawable.ic_launcher, -1, activity, -1).get();
		shadowOf(Looper.getMainLooper()).idle();

		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// The bitmap is decoded at the view's laid-out size in both dimensions, not at the
		// drawable's own size.
		assertEquals(view.getWidth(), bitmap.getWidth());
		assertEquals(view.getHeight(), bitmap.getHeight());
	}
}
