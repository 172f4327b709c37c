/*
 * Carries a setting key and an operation code to the server. The value is set only for a write, as
 * PreferencesClient.put does, and stays null for reads.
 */
package de.dalladex.util.clientserver.clients.preferences;

import de.dalladex.util.clientserver.messages.ClientServerMessage;

/**
 * Client-server communication: reads or writes a server setting
 */
public class PreferencesRequest extends ClientServerMessage {

    private static final long serialVersionUID = 1L;
    /**
     * The three codes tell the server to read a setting, write it or read its default.
     */
    public static final int TYPE_GET = 1;
    public static final int TYPE_PUT = 2;
    public static final int TYPE_GET_DEFAULT = 3;
    private final int type;
    private final String key;
    private String value = null;

    public PreferencesRequest(int type, String key) {
        this.type = type;
        this.key = key;
    }

    @Override
    public String toString() {
        // Shows the type as its number and leaves out the value.
        return ("Preferences request " + this.type + " " + this.key);
    }

    public int getType() {
        return (this.type);
    }

    public String getKey() {
        return (this.key);
    }

    public String getValue() {
        return (this.value);
    }

    public void setValue(String value) {
        this.value = value;
    }

}
