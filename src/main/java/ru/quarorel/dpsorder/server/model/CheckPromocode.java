package ru.quarorel.dpsorder.server.model;

/**
 * Answer to a promo code check (and to the e-mail/phone check). Without success, reason holds the
 * server's reason code, e.g. "WRONG_PROMO_CODE" or "PROMO_CODE_USED_ALREADY".
 */
public class CheckPromocode {

    public boolean success;
    public String reason;
}
