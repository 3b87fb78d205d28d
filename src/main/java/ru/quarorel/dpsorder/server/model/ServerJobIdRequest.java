package ru.quarorel.dpsorder.server.model;

/**
 * Answer to starting a loyalty card job on the server.
 * The app reads none of its fields, so it declares none; Gson skips whatever the server sends.
 */
public class ServerJobIdRequest {
}
