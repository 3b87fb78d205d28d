package ru.quarorel.dpsorder.server.model;

/**
 * Answer to restoring the account by a token.
 * The app reads none of its fields, so it declares none; Gson skips whatever the server sends.
 */
public class RestoreResponse {
}
