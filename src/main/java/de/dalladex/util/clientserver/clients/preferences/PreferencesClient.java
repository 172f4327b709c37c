/*
 * Reads and writes server settings as text. Each public method builds a PreferencesRequest, and
 * send passes it through sendSync and unwraps the value. The typed getters and putters convert
 * that text to and from boolean and int.
 */
package de.dalladex.util.clientserver.clients.preferences;

import de.dalladex.util.clientserver.BaseClient;
import de.dalladex.util.clientserver.messages.ClientServerResponse;

/**
 * Reads and writes the settings of the server: each call is a request to the server
 */
public class PreferencesClient {

    private final BaseClient baseClient;

    public PreferencesClient(BaseClient baseClient) {
        this.baseClient = baseClient;
    }

    /**
     * Sends the request, returns the value of the response or throws the exception of the server
     */
    private String send(PreferencesRequest request) {
        // Waits up to BaseClient.DEFAULT_TIMEOUT; a timeout or a lost connection comes out of
        // sendSync as a runtime exception.
        ClientServerResponse response = this.baseClient.sendSync(request);
        if (response.getException() != null) {
            throw new RuntimeException(response.getException().getMessage(), response.getException());
        }
        // The cast expects the server to answer a preferences request with a PreferencesResponse.
        return (((PreferencesResponse) response).getValue());
    }

    private void put(String key, String value) {
        PreferencesRequest request = new PreferencesRequest(PreferencesRequest.TYPE_PUT, key);
        request.setValue(value);
        this.send(request);
    }

    public boolean getBoolean(String key) {
        // Boolean.valueOf is true only for "true" in any case, so null or any other text reads as
        // false.
        return (Boolean.valueOf(this.send(new PreferencesRequest(PreferencesRequest.TYPE_GET, key))));
    }

    public int getInt(String key) {
        // Integer.valueOf throws a NumberFormatException on null or non-numeric text.
        return (Integer.valueOf(this.send(new PreferencesRequest(PreferencesRequest.TYPE_GET, key))));
    }

    public void putBoolean(String key, boolean value) {
        // Written as "TRUE" or "FALSE", which getBoolean reads back because it ignores case.
        this.put(key, value ? "TRUE" : "FALSE");
    }

    public void putInt(String key, int value) {
        this.put(key, String.valueOf(value));
    }

    public String getDefaultValue(String key) {
        return (this.send(new PreferencesRequest(PreferencesRequest.TYPE_GET_DEFAULT, key)));
    }

}
