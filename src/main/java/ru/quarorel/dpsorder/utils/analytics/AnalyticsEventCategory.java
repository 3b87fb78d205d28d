package ru.quarorel.dpsorder.utils.analytics;

/**
 * Category of an analytics event. The constant's name is what the hit carries as its category.
 */
public enum AnalyticsEventCategory {
    BUTTON_CLICK,
    CARD_PAYMENT_FLOW,
    ORDER_FLOW,
    RESERVATION,
    USER_EXPERIENCE
}
