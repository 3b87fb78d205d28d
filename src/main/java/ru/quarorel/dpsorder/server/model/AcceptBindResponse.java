package ru.quarorel.dpsorder.server.model;

/**
 * Answer to accepting an account binding (api/v1/account/bind/accept).
 * The app reads none of its fields, so it declares none; Gson skips whatever the server sends.
 */
public class AcceptBindResponse {
}
