// Stand-in for Google Pay (play-services-wallet), a billing service that is not served here.
// It always answers "not ready to pay"; Google Pay is switched off in this build (GOOGLE_PAY is
// false).
package com.google.android.gms.wallet;

/**
 * A payment request, as JSON.
 */
public class PaymentDataRequest {

    private final String json;

    private PaymentDataRequest(String json) {
        this.json = json;
    }

    public static PaymentDataRequest fromJson(String json) {
        return new PaymentDataRequest(json);
    }

    public String toJson() {
        return json;
    }
}
