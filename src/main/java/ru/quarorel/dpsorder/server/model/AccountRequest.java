package ru.quarorel.dpsorder.server.model;

/**
 * Sign-in by e-mail and password; RequestManager sends both as form fields.
 */
public class AccountRequest {

    public String password;
    public String e_mail;
}
