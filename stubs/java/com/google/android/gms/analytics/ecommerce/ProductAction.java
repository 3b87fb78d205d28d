// Stand-in for Google Analytics (play-services-analytics), whose implementation is not served
// here: what was done with the products of a hit, kept as measurement protocol fields.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The action on a hit's products (click, detail, add, remove, purchase) and, for a purchase, the
 * transaction.
 */
public class ProductAction {

    public static final String ACTION_ADD = "add";
    public static final String ACTION_CLICK = "click";
    public static final String ACTION_DETAIL = "detail";
    public static final String ACTION_PURCHASE = "purchase";
    public static final String ACTION_REMOVE = "remove";

    private final Map<String, String> fields = new LinkedHashMap<>();

    public ProductAction(String action) {
        put("&pa", action);
    }

    private ProductAction put(String key, String value) {
        if (value == null)
            fields.remove(key);
        else
            fields.put(key, value);
        return this;
    }

    /**
     * The list the products were acted on in.
     */
    public ProductAction setProductActionList(String productActionList) {
        return put("&pal", productActionList);
    }

    public ProductAction setTransactionId(String transactionId) {
        return put("&ti", transactionId);
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        return put("&ta", affiliation);
    }

    public ProductAction setTransactionRevenue(double revenue) {
        return put("&tr", Double.toString(revenue));
    }

    public ProductAction setTransactionShipping(double shipping) {
        return put("&ts", Double.toString(shipping));
    }

    public ProductAction setTransactionCouponCode(String couponCode) {
        return put("&tcc", couponCode);
    }

    public Map<String, String> build() {
        return new HashMap<>(fields);
    }

    @Override
    public String toString() {
        return "ProductAction" + fields;
    }
}
