package ru.quarorel.dpsorder.server.model;

/**
 * Answer to a table reservation. Without success, reason holds the server's reason code.
 */
public class BookingResponse {

    public boolean success;
    public String reason;
}
