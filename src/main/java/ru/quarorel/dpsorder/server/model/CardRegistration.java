package ru.quarorel.dpsorder.server.model;

/**
 * State of a loyalty card job (issue or gender/birthday update), asked by its job id.
 * The app reads none of its fields, so it declares none; Gson skips whatever the server sends.
 */
public class CardRegistration {
}
