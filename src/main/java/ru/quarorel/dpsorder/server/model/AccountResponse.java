package ru.quarorel.dpsorder.server.model;

/**
 * Answer to signing in, by e-mail and password or anonymously.
 * The app reads none of its fields, so it declares none; Gson skips whatever the server sends.
 */
public class AccountResponse {
}
