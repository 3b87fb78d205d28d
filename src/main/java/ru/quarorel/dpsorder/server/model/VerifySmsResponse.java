package ru.quarorel.dpsorder.server.model;

/**
 * Answer to checking the SMS code.
 * The app reads none of its fields, so it declares none; Gson skips whatever the server sends.
 */
public class VerifySmsResponse {
}
