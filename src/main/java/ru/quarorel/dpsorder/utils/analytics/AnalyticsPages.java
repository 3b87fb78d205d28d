package ru.quarorel.dpsorder.utils.analytics;

/**
 * Screens reported as page views. The constant's name is sent as the screen name.
 */
public enum AnalyticsPages {
    ABOUT_APP,
    ACTION_PAGE_DROP_DOWN,
    ADD_ADDRESS_PAGE,
    CART_PAGE,
    CHECK_ORDER_PAGE,
    DELIVERY_INFO_PAGE,
    DIALOG_PRODUCT_INFO,
    FEEDBACK_PAGE,
    MENU_PAGE,
    RESERVATION_PAGE,
    RESTAURANT_CHOOSE_LIST,
    RESTAURANT_LIST,
    SETTINGS_PAGE
}
