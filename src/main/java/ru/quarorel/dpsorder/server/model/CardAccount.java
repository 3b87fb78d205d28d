package ru.quarorel.dpsorder.server.model;

/**
 * The loyalty card of the account as the server reports it.
 */
public class CardAccount {

    public boolean success;
    /**
     * Bonus balance in hundredths: 15050 is 150.5 points. Null when the server sends none.
     */
    public Integer balance;
}
