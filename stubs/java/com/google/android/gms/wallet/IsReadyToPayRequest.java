// Stand-in for Google Pay (play-services-wallet), a billing service that is not served here.
// It always answers "not ready to pay"; Google Pay is switched off in this build (GOOGLE_PAY is
// false).
package com.google.android.gms.wallet;

/**
 * The "can this device pay" question, as JSON.
 */
public class IsReadyToPayRequest {

    private final String json;

    private IsReadyToPayRequest(String json) {
        this.json = json;
    }

    public static IsReadyToPayRequest fromJson(String json) {
        return new IsReadyToPayRequest(json);
    }

    public String toJson() {
        return json;
    }
}
