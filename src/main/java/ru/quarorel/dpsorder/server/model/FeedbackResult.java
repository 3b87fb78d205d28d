package ru.quarorel.dpsorder.server.model;

/**
 * The e-mail address that feedback goes to, in "result".
 */
public class FeedbackResult {

    public String result;
}
