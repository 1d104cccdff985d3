/*
 * Drives CourseLandingPage through the intents MainActivity and deep links send, against a fresh
 * local server per test. The WebView never really loads under Robolectric, so open() calls
 * onPageFinished by hand; that is what starts the page's server calls. waitFor then idles the main
 * looper until their results are shown. Coupons, paid units and refresh broadcasts change what the
 * call-to-action button shows and launches, and the JavaScript bridge's calls are checked through
 * the activities they start and the result they return.
 */
package com.TelbeRa.hepsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.TelbeRa.Certification.MainActivity;
import com.TelbeRa.Certification.NewDeeplinkUtility;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.telbera.test.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class CourseLandingPageTest {

    Application app;
    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    ServerStandIn server = new ServerStandIn();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CAServerInterface.setServerUrl(app, server.start());
        // The page reads the first name, e-mail and hello code from these preferences to build its
        // URL.
        Preferences.put(app, "USER_FIRST_NAME", "Asha");
        Preferences.put(app, "USER_EMAIL", "asha@example.com");
        Preferences.put(app, "USER_HELLO_CODE", "HC42");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 200 times, 50 ms apart, about 10 seconds, idling the main looper each time so
     * results posted from background threads run. It returns without failing when time runs out,
     * so every caller follows it with its own assertion.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the page with the intent MainActivity sends and lets its web page finish loading. */
    CourseLandingPage open() throws Exception {
        // openCourseLandingPage only starts an intent, so that intent is taken and used to build
        // the page.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openCourseLandingPage();
        CourseLandingPage page = Robolectric.buildActivity(CourseLandingPage.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Reports the last loaded URL as finished, since Robolectric's WebView does not load pages
        // itself.
        shadowOf(page.myWebView).getWebViewClient().onPageFinished(page.myWebView, shadowOf(page.myWebView).getLastLoadedUrl());
        return page;
    }

    static String cta(Activity page) {
        return ((TextView) page.findViewById(R.id.ctaButton)).getText().toString();
    }

    void enterCoupon(CourseLandingPage page, String code) throws Exception {
        // Before a coupon is applied, the call-to-action button opens the coupon dialog.
        page.findViewById(R.id.ctaButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.queryDialogPhoneNumber)).setText(code);
        dialog.findViewById(R.id.querySubmitButtonDialog).performClick();
        // The progress bar hides once the server's coupon reply has been handled, so the button
        // and toast can be read after this.
        waitFor(() -> page.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    @Test
    public void coursePageLoadsForTheUserAndACouponUnlocksTheRealTest() throws Exception {
        // The coupon grants two units of product "he_test".
        ServerStandIn.Coupon coupon = server.addCoupon("HES2");
        coupon.productId = "he_test";
        coupon.quantity = 2;

        CourseLandingPage page = open();
        // The loaded URL is the course page with the user's name, e-mail and hello code, the
        // source and the app version appended.
        assertEquals("https://courses.app.example/score?hidePayButton=true&isApp&name=Asha&email=asha@example.com"
                        + "&hellocode=HC42&source=androidTest&appversion=" + CAUtility.getAppVersionName(app),
                shadowOf(page.myWebView).getLastLoadedUrl());
        // The footer appears only after the server's purchase reply arrives.
        waitFor(() -> page.findViewById(R.id.footerRL).getVisibility() == View.VISIBLE);
        assertEquals("TAKE A REAL TEST", cta(page));
        assertEquals(View.VISIBLE, page.findViewById(R.id.applyCouponCode).getVisibility());

        // A wrong code shows a toast and leaves the button as it was.
        enterCoupon(page, "WRONG");
        assertEquals("Invalid coupon code", ShadowToast.getTextOfLatestToast());
        assertEquals("TAKE A REAL TEST", cta(page));

        enterCoupon(page, "HES2");
        // A valid code credits both units on the server, the button shows their count, and the
        // coupon link hides.
        assertEquals("Start test(2 active)", cta(page));
        assertEquals(View.GONE, page.findViewById(R.id.applyCouponCode).getVisibility());
        assertEquals(2, server.availableQuantity("asha@example.com", "he_test"));

        page.findViewById(R.id.ctaButton).performClick();
        Intent real = shadowOf(page).getNextStartedActivity();
        assertEquals(StartEnglishTest.class.getName(), real.getComponent().getClassName());
        // getBooleanExtra is given the default true, so this passes only when the intent carries
        // isDemo set to false.
        assertFalse(real.getBooleanExtra("isDemo", true));
        page.findViewById(R.id.demoButton).performClick();
        assertTrue(shadowOf(page).getNextStartedActivity().getBooleanExtra("isDemo", false));

        // A test started elsewhere asks the page to check the purchase again.
        server.addPaidProduct("asha@example.com", "he_test", 1);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(CourseLandingPage.REFRESH_REQUEST));
        waitFor(() -> cta(page).contains("3"));
        assertEquals("Start test(3 active)", cta(page));
    }

    @Test
    public void aPageOpenedWithAUrlButNoDataLoadsTheUrl() throws Exception {
        // With a "url" extra and no other data, the page loads that URL with the user's details
        // appended.
        Intent intent = new Intent(app, CourseLandingPage.class).putExtra("url", "https://courses.app.example/score?isApp");
        CourseLandingPage page = Robolectric.buildActivity(CourseLandingPage.class, intent).setup().get();
        assertTrue(shadowOf(page.myWebView).getLastLoadedUrl().startsWith("https://courses.app.example/score?isApp&name=Asha&"));
    }

    @Test
    public void pageBridgeSetsTheAgentOpensLinksAndReturnsThePayment() throws Exception {
        CourseLandingPage page = open();
        // The page registers its bridge under the JavaScript name "Android".
        CourseLandingPage.WebBrowserJSInterface bridge =
                (CourseLandingPage.WebBrowserJSInterface) shadowOf(page.myWebView).getJavascriptInterface("Android");
        bridge.setUserAgent("PageAgent/1");
        assertEquals("PageAgent/1", page.myWebView.getSettings().getUserAgentString());

        // Links from the page go through NewDeeplinkUtility with the URL passed in the "url"
        // extra.
        bridge.openURL("https://langapp.example/TelbeRaTest/demo");
        Intent link = shadowOf(page).getNextStartedActivity();
        assertEquals(NewDeeplinkUtility.class.getName(), link.getComponent().getClassName());
        assertEquals("https://langapp.example/TelbeRaTest/demo", link.getStringExtra("url"));

        // The speak button's webinar link goes on to the browser.
        bridge.speakButtonClicked();
        // NewDeeplinkUtility handles the link asynchronously and finishes once it has started the
        // browser's view intent.
        NewDeeplinkUtility deeplink = Robolectric.buildActivity(NewDeeplinkUtility.class, shadowOf(page).getNextStartedActivity()).setup().get();
        waitFor(() -> deeplink.isFinishing());
        Intent view = shadowOf(deeplink).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https", view.getData().getScheme());
        assertEquals("app.example", view.getData().getHost());

        // updateApp opens the store page for this app's own package name.
        bridge.updateApp();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(page).getNextStartedActivity().getDataString());

        // The payment response goes back unchanged as the "response" extra with RESULT_OK, and the
        // page finishes.
        bridge.goBackToPaymentPage("{\"paid\":true}");
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("{\"paid\":true}", shadowOf(page).getResultIntent().getStringExtra("response"));
    }
}
