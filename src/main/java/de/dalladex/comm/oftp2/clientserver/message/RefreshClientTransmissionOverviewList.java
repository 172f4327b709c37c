package de.dalladex.comm.oftp2.clientserver.message;

import de.dalladex.util.clientserver.messages.ClientServerMessage;

/**
 * Sent by the server to all clients when a transmission has changed: the clients reload their
 * transmission overview
 */
public class RefreshClientTransmissionOverviewList extends ClientServerMessage {

    private static final long serialVersionUID = 1L;

}
