/*
 * Robolectric tests of the purchase screen as opened from CouponActivity, run against a local
 * ServerStandIn with a verified account whose email is stored in Preferences. setUp clicks the
 * coupon screen's purchase button, builds CADefaultPurchaseActivity from the intent that started,
 * and keeps that intent in purchaseRequest. Each test can then hand results back to the coupon
 * screen with receiveResult. Card payments open Razorpay's CheckoutActivity, whose answer is fed
 * to the purchase screen as an activity result. Coupon payments go through applyButton. Outcomes
 * are read from Preferences, the Payment entity and the server's transactions, coupons, mails and
 * user tests.
 */
package com.TelbeRa.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.TelbeRa.Certification.CouponActivity;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.TelbeRa.database.entity.Payment;
import com.TelbeRa.test.PaidTestStartActivity;
import com.TelbeRa.test.TestLoadingScreen;
import com.razorpay.Checkout;
import com.telbera.test.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.ServerStandIn;

/** Buying the certified test from CouponActivity, through Razorpay Checkout. */
@RunWith(RobolectricTestRunner.class)
public class CADefaultPurchaseActivityTest {

    static final String EMAIL = "ravi@example.com";

    final ServerStandIn server = new ServerStandIn();
    /**
     * The JVM-wide default time zone is saved here and restored in tearDown, since setUp replaces
     * it for every test.
     */
    final TimeZone timeZone = TimeZone.getDefault();
    Application app;
    Activity coupon;
    Intent purchaseRequest;
    Activity purchase;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CAServerInterface.setServerUrl(app, server.start());
        server.addAccount(EMAIL, "secret1", true);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Preferences.put(app, "DEFAULT_EMAIL", EMAIL);
        Preferences.put(app, "KEY_IS_LOGGED_IN", true);
        Preferences.put(app, "KEY_IS_VERIFIED", true);

        // The purchase button of the coupon screen opens the purchase screen for a result.
        coupon = Robolectric.buildActivity(CouponActivity.class).setup().get();
        coupon.findViewById(R.id.purchase_button).performClick();
        // The purchase intent is taken off Robolectric's queue and kept, so tests can return the
        // purchase result to the coupon screen for that very request.
        purchaseRequest = shadowOf(app).getNextStartedActivity();
        purchase = Robolectric.buildActivity(CADefaultPurchaseActivity.class, purchaseRequest).setup().get();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(timeZone);
        server.stop();
    }

    /**
     * Checks the condition before each step, so a condition that already holds returns at once.
     * Each of at most 200 steps advances the looper 50 ms and sleeps 50 ms of real time, about 10
     * s in all. It returns false instead of failing, so callers wrap it in assertTrue.
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return false;
    }

    /** Picks the card option; returns the Razorpay checkout screen the Checkout fragment starts. */
    Intent payByCard() throws InterruptedException {
        ListView options = purchase.findViewById(R.id.list_payment);
        // The payment list has four options; position 1 is the card option that starts Razorpay's
        // checkout.
        assertEquals(4, options.getAdapter().getCount());
        options.performItemClick(null, 1, 0);
        // A one-element array lets the lambda store the started intent for use after the wait.
        final Intent[] checkout = new Intent[1];
        assertTrue(waitFor(() -> (checkout[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals("com.razorpay.CheckoutActivity", checkout[0].getComponent().getClassName());
        // Before the checkout screen appears, the server already holds an initiated RazorPay
        // transaction, the first it recorded.
        ServerStandIn.Transaction transaction = server.transactions().get(0);
        assertEquals("RazorPay", transaction.channel);
        assertEquals("initiated", transaction.status);
        return checkout[0];
    }

    @Test
    public void razorpaySuccessStoresThePaymentAndOpensTheTest() throws Exception {
        Intent checkout = payByCard();

        // Razorpay's checkout screen answers as the SDK does on a payment (result code 1, PAYMENT_SUCCESS).
        shadowOf(purchase).receiveResult(checkout, 1,
                new Intent().putExtra("RESULT", "{\"razorpay_payment_id\":\"pay_T1\"}"));
        // Idling runs the work the result posted before the stored payment id and active-test flag
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pay_T1", Preferences.get(app, "PAYMENT_ID", ""));
        assertTrue(Preferences.get(app, "IS_ACTIVE_TEST", false));
        assertTrue(purchase.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());

        // The purchase screen's own result intent is forwarded to the coupon screen, which saves
        // the payment and opens the paid test start screen.
        shadowOf(coupon).receiveResult(purchaseRequest, Activity.RESULT_OK, shadowOf(purchase).getResultIntent());
        assertTrue(waitFor(() -> Payment.get("pay_T1") != null));
        assertEquals("1", Payment.get("pay_T1").getPaymentState());
        assertEquals(PaidTestStartActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // No test id is stored: the server picks the test, once Razorpay's notice of the payment reached it.
        server.addTest("T-1", "{\"Grammar\":{\"question\":[]}}");
        TestLoadingScreen loading = Robolectric.buildActivity(TestLoadingScreen.class).setup().get();
        // The loading screen offers try again while the server has not matched a test to the
        // payment.
        assertTrue(waitFor(() -> loading.tryAgainButton.getVisibility() == View.VISIBLE));
        // Completing the server transaction with the Razorpay payment id lets the retried request
        // assign the added test to this user.
        server.completePayment(server.transactions().get(0).id, "pay_T1");
        loading.tryAgainButton.performClick();
        assertTrue(waitFor(() -> "Your test is ready.".equals(loading.statusText.getText().toString())));
        assertEquals("pay_T1", server.userTestOf(EMAIL, "T-1").paymentId);

        // Later calls about the test name it "-1" too, and reach the test the server picked.
        loading.startTestButton.performClick();
        // Starting the test marks the server's user test used and started.
        assertTrue(waitFor(() -> server.userTestOf(EMAIL, "T-1").used));
        assertEquals("started", server.userTestOf(EMAIL, "T-1").state);
    }

    @Test
    public void cancelledPaymentLeavesTheTestLocked() throws Exception {
        Intent checkout = payByCard();

        // A cancelled checkout result leaves the purchase screen open, and the coupon screen then
        // gets RESULT_CANCELED after back is pressed.
        shadowOf(purchase).receiveResult(checkout, Checkout.PAYMENT_CANCELED,
                new Intent().putExtra("RESULT", "Payment cancelled by user"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(purchase.isFinishing());
        purchase.onBackPressed();
        shadowOf(coupon).receiveResult(purchaseRequest, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Preferences.get(app, "IS_ACTIVE_TEST", false));
        assertEquals("", Preferences.get(app, "PAYMENT_ID", ""));
        // Nothing was stored, no dialog was shown and no further activity was started.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void discountCouponIsAppliedAndRemovedAndAFullOneUnlocksTheTest() throws Exception {
        ServerStandIn.Coupon half = server.addCoupon("HALF");
        // A 50 percent coupon on the 199 price leaves 99.5 in the title, and removing it brings
        // back 199.0 and frees the coupon.
        half.discountPercent = 50;
        server.addCoupon("FREE").discountPercent = 100;
        TextView title = purchase.findViewById(R.id.title);
        EditText code = purchase.findViewById(R.id.couponCode);

        code.setText("HALF");
        purchase.findViewById(R.id.applyButton).performClick();
        assertTrue(waitFor(() -> title.getText().toString().endsWith(" 99.5")));
        // The server tracks coupon use per email, so applying adds the user and removing takes it
        // off again.
        assertTrue(half.usedBy.contains(EMAIL));
        purchase.findViewById(R.id.removeCoupon).performClick();
        assertTrue(waitFor(() -> title.getText().toString().endsWith(" 199.0")));
        assertTrue(half.usedBy.isEmpty());

        code.setText("FREE");
        purchase.findViewById(R.id.applyButton).performClick();
        // A 100 percent coupon needs no checkout: the screen finishes with RESULT_OK, stores the
        // payment id as coupon and sets the active-test flag.
        assertTrue(waitFor(purchase::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        assertEquals("coupon", Preferences.get(app, "PAYMENT_ID", ""));
        assertTrue(Preferences.get(app, "IS_ACTIVE_TEST", false));
        // The server records a coupon mail naming the email and the code.
        assertTrue(server.mails().contains("coupon " + EMAIL + " FREE"));
    }

    @Test
    public void fullCouponWhoseMailFailsStillUnlocksTheTest() throws Exception {
        server.addCoupon("FREE").discountPercent = 100;
        // An e-mail without an account on the server: the coupon applies, its mail fails.
        Preferences.put(app, "DEFAULT_EMAIL", "guest@example.com");

        ((EditText) purchase.findViewById(R.id.couponCode)).setText("FREE");
        purchase.findViewById(R.id.applyButton).performClick();
        assertTrue(waitFor(purchase::isFinishing));
        assertEquals("coupon", Preferences.get(app, "PAYMENT_ID", ""));
        // Even though the coupon mail failed, the payment id and the active-test flag are stored
        // as for a normal full coupon.
        assertTrue(Preferences.get(app, "IS_ACTIVE_TEST", false));
    }
}
