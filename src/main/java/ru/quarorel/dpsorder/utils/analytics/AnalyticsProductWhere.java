package ru.quarorel.dpsorder.utils.analytics;

/**
 * The list a product was seen or acted on in. The constant's name is sent as the product list.
 */
public enum AnalyticsProductWhere {
    CART_MENU,
    GLOBAL_MENU,
    TRY_ALSO_MENU
}
