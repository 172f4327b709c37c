package de.dalladex.comm.oftp2.clientserver.message;

import de.dalladex.util.clientserver.messages.ClientServerMessage;

/**
 * Client-server communication: requests the key stores of the server (storage 1 TLS, 2
 * encryption and signature)
 */
public class KeydataRequest extends ClientServerMessage {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return ("Key data request");
    }

}
