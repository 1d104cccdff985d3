/*
 * Extends Razorpay's Checkout and reports the payment outcome to its hosting activity through
 * PaymentResultReceiver.
 */
package com.TelbeRa.purchase;

import android.app.Activity;
import android.util.Log;

import com.TelbeRa.common.preferences.Preferences;
import com.razorpay.Checkout;

/**
 * Razorpay's Checkout, which passes the payment result on to the activity that opened it. That
 * activity must implement PaymentResultReceiver. On success the Razorpay payment id is stored as
 * PAYMENT_ID before the receiver hears of it.
 */
public class CACheckoutFragment extends Checkout {

    public CACheckoutFragment() {
        super();
    }

    @Override
    public void onSuccess(String paymentId) {
        Log.i("CACheckoutFragment", "onSuccess paymentId = " + paymentId);
        Activity activity = getActivity();
        // Without an activity there is nowhere to store the id or report to, so the success is
        // only logged.
        if (activity == null) {
            return;
        }
        Preferences.put(activity.getApplicationContext(), "PAYMENT_ID", paymentId);
        // An activity that does not implement the interface is not told, but the id is still
        // stored.
        if (activity instanceof PaymentResultReceiver) {
            ((PaymentResultReceiver) activity).onSuccess();
        }
    }

    @Override
    public void onError(int code, String response) {
        Log.i("CACheckoutFragment", "onError code = " + code + " response = " + response);
        Activity activity = getActivity();
        // instanceof is false for a null activity, so this path needs no separate null check.
        if (activity instanceof PaymentResultReceiver) {
            ((PaymentResultReceiver) activity).onError();
        }
    }

    /**
     * Implemented by the activities that open the checkout.
     */
    public interface PaymentResultReceiver {
        void onSuccess();

        void onError();
    }
}
