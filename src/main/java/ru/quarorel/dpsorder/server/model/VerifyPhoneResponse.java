package ru.quarorel.dpsorder.server.model;

/**
 * Answer to sending the confirmation SMS.
 * The app reads none of its fields, so it declares none; Gson skips whatever the server sends.
 */
public class VerifyPhoneResponse {
}
