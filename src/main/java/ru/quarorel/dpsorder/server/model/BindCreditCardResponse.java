package ru.quarorel.dpsorder.server.model;

/**
 * Answer to starting the binding of a bank card.
 * The app reads none of its fields, so it declares none; Gson skips whatever the server sends.
 */
public class BindCreditCardResponse {
}
