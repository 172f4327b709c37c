package de.dalladex.comm.oftp2.clientserver.message;

import de.dalladex.util.clientserver.messages.ClientServerMessage;

/**
 * Sent by the client after it has stored changes of the partner configuration
 */
public class PartnerConfigurationChanged extends ClientServerMessage {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return ("Partner configuration changed");
    }

}
