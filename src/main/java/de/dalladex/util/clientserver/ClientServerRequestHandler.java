package de.dalladex.util.clientserver;

import de.dalladex.util.clientserver.messages.ClientServerMessage;
import de.dalladex.util.clientserver.messages.ClientServerResponse;

import org.apache.mina.core.session.IoSession;

/**
 * Processes the messages the clients send to the server
 */
public interface ClientServerRequestHandler {

    /**
     * Processes a message of the client of the passed session. Returns the response that is sent
     * back to the client, or null if the message needs no response.
     */
    public ClientServerResponse handleRequest(IoSession session, ClientServerMessage request) throws Exception;

}
