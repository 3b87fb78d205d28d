package ru.quarorel.dpsorder.server.model;

/**
 * Answer to sending a rating; any body counts as sent.
 * The app reads none of its fields, so it declares none; Gson skips whatever the server sends.
 */
public class RatingResponse {
}
