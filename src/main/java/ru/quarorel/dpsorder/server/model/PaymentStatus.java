package ru.quarorel.dpsorder.server.model;

/**
 * Payment state of an order.
 * The app reads none of its fields, so it declares none; Gson skips whatever the server sends.
 */
public class PaymentStatus {
}
