/*
 * Reads the payment public key from preferences, with a fixed fallback when none is stored.
 */
package com.TelbeRa.purchase;

import android.content.Context;

import com.TelbeRa.common.preferences.Preferences;

/**
 * Payment settings.
 */
public class CAPurchases {

    /**
     * The Razorpay key the checkout opens with: the PAYMENT_PUBLIC_KEY preference, else the
     * placeholder to be replaced with the merchant's key.
     */
    public static String getPublicKey(Context context) {
        return Preferences.get(context, "PAYMENT_PUBLIC_KEY", "YOUR_RAZORPAY_KEY_ID");
    }
}
