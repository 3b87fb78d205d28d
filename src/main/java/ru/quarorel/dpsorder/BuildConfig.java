package ru.quarorel.dpsorder;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.quarorel.dpsorder.pizzaclub";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodServerPizzaclub";
  public static final String FLAVOR_brand = "pizzaclub";
  public static final String FLAVOR_server = "prodServer";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0";
  public static final long TIMESTAMP = 1588240663687L;
  public static final String ANALYTICS_ID = "YOUR_ANALYTICS_ID";
  public static final String HOST = "https://orders.example";
  public static final String GOOGLE_PAY_GATEWAY = "";
  public static final String GOOGLE_PAY_MERCHANT_ID = "";
  public static final Boolean CARDS_COURIER_PAYMENTS = Boolean.parseBoolean("true");
  public static final Boolean CASH_PAYMENTS = Boolean.parseBoolean("true");
  public static final Boolean DELIVERY = Boolean.parseBoolean("true");
  public static final Boolean FEEDBACK = Boolean.parseBoolean("true");
  public static final Boolean HISTORY = Boolean.parseBoolean("true");
  public static final Boolean NEW_ACTIONS = Boolean.parseBoolean("true");
  public static final Boolean REGISTRATION = Boolean.parseBoolean("true");
  public static final Boolean SELF_CARE_SUPPORT = Boolean.parseBoolean("true");
  public static final Boolean USER_AGREEMENT = Boolean.parseBoolean("true");
  public static final Boolean BIND_CREDIT_CARD = Boolean.parseBoolean("false");
  public static final Boolean BIND_EXISTING_CARD = Boolean.parseBoolean("false");
  public static final Boolean BONUS_PAYMENTS = Boolean.parseBoolean("false");
  public static final Boolean BRAND_OLD_DESIGN = Boolean.parseBoolean("false");
  public static final Boolean BRAND_PROMOTIONS = Boolean.parseBoolean("false");
  public static final Boolean BRAND_SEARCH_HEADER = Boolean.parseBoolean("true");
  public static final Boolean CARDS_PAYMENTS = Boolean.parseBoolean("false");
  public static final Boolean CARDS_PAYMENTS_BANK_INFO = Boolean.parseBoolean("true");
  public static final Boolean FLAT_IS_MANDATORY = Boolean.parseBoolean("true");
  public static final Boolean GOOGLE_PAY = Boolean.parseBoolean("false");
  public static final Boolean GUEST_CARD = Boolean.parseBoolean("false");
  public static final Boolean HIDE_CARD_TRANSACTION = Boolean.parseBoolean("false");
  public static final Boolean HIDE_QR_CODE = Boolean.parseBoolean("false");
  public static final Boolean IS_STORE = Boolean.parseBoolean("false");
  public static final Boolean LOYALTY_CARD = Boolean.parseBoolean("false");
  public static final Boolean MULTIBRAND = Boolean.parseBoolean("false");
  public static final Boolean MULTIKITCHEN = Boolean.parseBoolean("false");
  public static final Boolean NEAR_RESTORANT_NOTIFICATION = Boolean.parseBoolean("false");
  public static final Boolean ONLY_BIND_EXISTING_CARD = Boolean.parseBoolean("false");
  public static final Boolean OPERATOR = Boolean.parseBoolean("true");
  public static final Boolean PIR_RED_TEXT = Boolean.parseBoolean("false");
  public static final Boolean PIZZA_CHECK = Boolean.parseBoolean("false");
  public static final Boolean PROMOCODE_DELIVERY = Boolean.parseBoolean("false");
  public static final Boolean REFERRAL_PROGRAM = Boolean.parseBoolean("false");
  public static final Boolean RESERVATION_TABLE = Boolean.parseBoolean("false");
  public static final Boolean SMS_REGISTRATION = Boolean.parseBoolean("false");
  public static final Boolean VERY_OLD_ACTIONS = Boolean.parseBoolean("false");
}
