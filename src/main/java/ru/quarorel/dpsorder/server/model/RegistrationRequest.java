package ru.quarorel.dpsorder.server.model;

/**
 * What the user entered to register; RequestManager sends it as form fields.
 */
public class RegistrationRequest {

    public String phone;
    public String name;
    public String email;
    public String password;
    /**
     * Code of the waiter who invited the user; null when none was entered.
     */
    public String waiterCode;
}
