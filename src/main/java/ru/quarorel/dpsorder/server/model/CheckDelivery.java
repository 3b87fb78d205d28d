package ru.quarorel.dpsorder.server.model;

/**
 * Answer to whether delivery is possible in the city.
 * The app reads none of its fields, so it declares none; Gson skips whatever the server sends.
 */
public class CheckDelivery {
}
