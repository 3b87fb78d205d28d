package ru.quarorel.dpsorder.server.model;

/**
 * The signed-in user. Settings keeps it as JSON, so these field names are also the saved keys.
 */
public class Account {

    public boolean success;
    public int id;
    /**
     * Id of the account's city; null when none is set.
     */
    public Integer city;
    /**
     * With the country prefix, e.g. "+79001234567".
     */
    public String phone;
    public String first_name;
}
