package ru.quarorel.dpsorder.server.model;

/**
 * A banner of the main page.
 * The app reads none of its fields, so it declares none; Gson skips whatever the server sends.
 */
public class Banner {
}
