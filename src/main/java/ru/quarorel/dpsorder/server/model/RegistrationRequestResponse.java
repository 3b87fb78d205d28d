package ru.quarorel.dpsorder.server.model;

/**
 * Answer to a registration request.
 * The app reads none of its fields, so it declares none; Gson skips whatever the server sends.
 */
public class RegistrationRequestResponse {
}
