package ru.quarorel.dpsorder.server.model;

/**
 * A social network link of the restaurant chain.
 * The app reads none of its fields, so it declares none; Gson skips whatever the server sends.
 */
public class SocialItemModel {
}
