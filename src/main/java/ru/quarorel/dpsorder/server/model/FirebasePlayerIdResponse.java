package ru.quarorel.dpsorder.server.model;

/**
 * Answer to storing or removing the push token of this device.
 * The app reads none of its fields, so it declares none; Gson skips whatever the server sends.
 */
public class FirebasePlayerIdResponse {
}
