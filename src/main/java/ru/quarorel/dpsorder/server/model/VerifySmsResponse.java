package ru.quarorel.dpsorder.server.model;

/**
 * Answer to checking the SMS code.
 * The app reads only the API key of the account; Gson skips whatever else the server sends.
 */
public class VerifySmsResponse {

    /**
     * API key of the account of the confirmed phone; null or empty when the code is wrong.
     */
    private String api_key;

    public String getApiKey() {
        return api_key;
    }
}
