package ru.quarorel.dpsorder.server.model;

/**
 * Answer to signing in, by e-mail and password or anonymously.
 * The app reads only the API key; Gson skips whatever else the server sends.
 */
public class AccountResponse {

    private String api_key;

    public String getApiKey() {
        return api_key;
    }
}
