/*
 * Carries the value of a setting back to the client. It takes the request's id as its reference
 * id, so BaseClient can pass it to the waiting sendSync call.
 */
package de.dalladex.util.clientserver.clients.preferences;

import de.dalladex.util.clientserver.messages.ClientServerResponse;

/**
 * Client-server communication: the value of a server setting
 */
public class PreferencesResponse extends ClientServerResponse {

    private static final long serialVersionUID = 1L;
    /**
     * Stays null unless the server sets it.
     */
    private String value = null;

    public PreferencesResponse(PreferencesRequest request) {
        super(request);
    }

    public String getValue() {
        return (this.value);
    }

    public void setValue(String value) {
        this.value = value;
    }

}
