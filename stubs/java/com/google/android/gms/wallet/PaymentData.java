// Stand-in for Google Pay (play-services-wallet), a billing service that is not served here.
// It always answers "not ready to pay"; Google Pay is switched off in this build (GOOGLE_PAY is
// false).
package com.google.android.gms.wallet;

import android.content.Intent;

/**
 * The outcome of a payment, as JSON, carried back to the activity in the result intent.
 */
public class PaymentData {

    static final String EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PaymentData";

    private final String json;

    PaymentData(String json) {
        this.json = json;
    }

    /**
     * The payment data in a result intent, or null when it carries none (always, here).
     */
    public static PaymentData getFromIntent(Intent data) {
        if (data == null)
            return null;

        String json = data.getStringExtra(EXTRA_PAYMENT_DATA);
        return json == null ? null : new PaymentData(json);
    }

    public String toJson() {
        return json;
    }
}
