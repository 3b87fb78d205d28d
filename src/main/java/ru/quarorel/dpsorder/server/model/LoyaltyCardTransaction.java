package ru.quarorel.dpsorder.server.model;

/**
 * One transaction of the loyalty card.
 * The app reads none of its fields, so it declares none; Gson skips whatever the server sends.
 */
public class LoyaltyCardTransaction {
}
