package ru.quarorel.dpsorder.server.model;

/**
 * The bank cards bound to the account.
 * The app reads none of its fields, so it declares none; Gson skips whatever the server sends.
 */
public class CreditCardResponse {
}
