package ru.quarorel.dpsorder.server.model;

/**
 * An answer that only says whether the request went through.
 */
public class DefaultResponse {

    public boolean success;
}
