package ru.quarorel.dpsorder.utils;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quarorel.dpsorder.BuildConfig;

/**
 * Google Pay request bodies (API version 2) for card payments tokenised by the payment gateway
 * named in BuildConfig. Google Pay is switched off in this build (GOOGLE_PAY is false), so the
 * calls to these in ActivityCheck are never reached.
 */
public class GooglePayUtils {

    private GooglePayUtils() {
    }

    private static JSONObject getBaseRequest() throws JSONException {
        return new JSONObject()
                .put("apiVersion", 2)
                .put("apiVersionMinor", 0);
    }

    private static JSONObject getCardPaymentMethod() throws JSONException {
        JSONObject parameters = new JSONObject()
                .put("allowedAuthMethods", new JSONArray().put("PAN_ONLY").put("CRYPTOGRAM_3DS"))
                .put("allowedCardNetworks", new JSONArray().put("MASTERCARD").put("VISA"));

        JSONObject tokenization = new JSONObject()
                .put("type", "PAYMENT_GATEWAY")
                .put("parameters", new JSONObject()
                        .put("gateway", BuildConfig.GOOGLE_PAY_GATEWAY)
                        .put("gatewayMerchantId", BuildConfig.GOOGLE_PAY_MERCHANT_ID));

        return new JSONObject()
                .put("type", "CARD")
                .put("parameters", parameters)
                .put("tokenizationSpecification", tokenization);
    }

    /**
     * The "is ready to pay" request, or null if it cannot be built.
     */
    @Nullable
    public static JSONObject getIsReadyToPayRequest() {
        try {
            return getBaseRequest()
                    .put("allowedPaymentMethods", new JSONArray().put(getCardPaymentMethod()));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The payment request for a final total in roubles, e.g. "1234.5", or null if it cannot be
     * built.
     */
    @Nullable
    public static JSONObject getPaymentDataRequest(String price) {
        try {
            JSONObject transactionInfo = new JSONObject()
                    .put("totalPrice", price)
                    .put("totalPriceStatus", "FINAL")
                    .put("currencyCode", "RUB");

            return getBaseRequest()
                    .put("allowedPaymentMethods", new JSONArray().put(getCardPaymentMethod()))
                    .put("transactionInfo", transactionInfo)
                    .put("merchantInfo", new JSONObject().put("merchantId", BuildConfig.GOOGLE_PAY_MERCHANT_ID));
        } catch (JSONException e) {
            return null;
        }
    }
}
