package ru.quarorel.dpsorder.server.model;

/**
 * Answer to the request for a password.
 * The app reads none of its fields, so it declares none; Gson skips whatever the server sends.
 */
public class PasswordResponse {
}
