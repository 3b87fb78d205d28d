package ru.quarorel.dpsorder.server.model;

/**
 * An old-style promotion from api/v1/actions.
 * The app reads none of its fields, so it declares none; Gson skips whatever the server sends.
 */
public class Action {
}
