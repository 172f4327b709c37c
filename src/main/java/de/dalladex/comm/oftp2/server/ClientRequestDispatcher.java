package de.dalladex.comm.oftp2.server;

import de.dalladex.comm.oftp2.ha.clientserver.ServerInstanceHAListRequest;
import de.dalladex.comm.oftp2.preferences.PreferencesOFTP2;
import de.dalladex.util.clientserver.ClientServerRequestHandler;
import de.dalladex.util.clientserver.clients.preferences.PreferencesRequest;
import de.dalladex.util.clientserver.clients.preferences.PreferencesResponse;
import de.dalladex.util.clientserver.messages.ClientServerMessage;
import de.dalladex.util.clientserver.messages.ClientServerResponse;
import de.dalladex.util.database.IDBDriverManager;

import org.apache.mina.core.session.IoSession;

/**
 * Processes the requests of the clients on the server: one case per message type
 */
public class ClientRequestDispatcher implements ClientServerRequestHandler {

    private final PreferencesOFTP2 preferences;

    public ClientRequestDispatcher(IDBDriverManager dbDriverManager) {
        this.preferences = new PreferencesOFTP2(dbDriverManager);
    }

    @Override
    public ClientServerResponse handleRequest(IoSession session, ClientServerMessage request) throws Exception {
        if (request instanceof PreferencesRequest) {
            return (this.processPreferencesRequest((PreferencesRequest) request));
        } else if (request instanceof ServerInstanceHAListRequest) {
            ClientServerResponse response = new ClientServerResponse(request);
            response.setException(new Exception("There are no HA instances, the HA plugin is not activated"));
            return (response);
        }
        ClientServerResponse response = new ClientServerResponse(request);
        response.setException(new IllegalArgumentException("Unknown request: " + request));
        return (response);
    }

    private ClientServerResponse processPreferencesRequest(PreferencesRequest request) {
        PreferencesResponse response = new PreferencesResponse(request);
        if (request.getType() == PreferencesRequest.TYPE_GET) {
            response.setValue(this.preferences.get(request.getKey()));
        } else if (request.getType() == PreferencesRequest.TYPE_PUT) {
            this.preferences.put(request.getKey(), request.getValue());
        } else if (request.getType() == PreferencesRequest.TYPE_GET_DEFAULT) {
            response.setValue(this.preferences.getDefaultValue(request.getKey()));
        }
        return (response);
    }

}
