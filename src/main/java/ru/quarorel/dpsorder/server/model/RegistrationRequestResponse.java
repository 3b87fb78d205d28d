package ru.quarorel.dpsorder.server.model;

/**
 * Answer to a registration request.
 * The app reads only the API key of the account; Gson skips whatever else the server sends.
 */
public class RegistrationRequestResponse {

    /**
     * API key of the registered account; null or empty when the server refused.
     */
    private String api_key;

    public String getApiKey() {
        return api_key;
    }
}
