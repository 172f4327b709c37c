package de.dalladex.comm.oftp2.server;

import de.dalladex.comm.oftp2.client.transmission.TransmissionListRequest;
import de.dalladex.comm.oftp2.client.transmission.TransmissionListResponse;
import de.dalladex.comm.oftp2.client.transmission.log.TransmissionLogRequest;
import de.dalladex.comm.oftp2.client.transmission.log.TransmissionLogResponse;
import de.dalladex.comm.oftp2.ha.clientserver.ServerInstanceHAListRequest;
import de.dalladex.comm.oftp2.preferences.PreferencesOFTP2;
import de.dalladex.comm.oftp2.server.transmission.TransmissionAccessDB;
import de.dalladex.comm.oftp2.server.transmission.TransmissionLogAccessDB;
import de.dalladex.util.clientserver.ClientServerRequestHandler;
import de.dalladex.util.clientserver.clients.preferences.PreferencesRequest;
import de.dalladex.util.clientserver.clients.preferences.PreferencesResponse;
import de.dalladex.util.clientserver.messages.ClientServerMessage;
import de.dalladex.util.clientserver.messages.ClientServerResponse;
import de.dalladex.util.database.IDBDriverManager;

import java.sql.Connection;

import org.apache.mina.core.session.IoSession;

/**
 * Processes the requests of the clients on the server: one case per message type
 */
public class ClientRequestDispatcher implements ClientServerRequestHandler {

    private final PreferencesOFTP2 preferences;
    private final IDBDriverManager dbDriverManager;
    private final TransmissionAccessDB transmissionAccess;
    private final TransmissionLogAccessDB transmissionLogAccess;

    public ClientRequestDispatcher(IDBDriverManager dbDriverManager) {
        this.preferences = new PreferencesOFTP2(dbDriverManager);
        this.dbDriverManager = dbDriverManager;
        this.transmissionAccess = new TransmissionAccessDB(dbDriverManager);
        this.transmissionLogAccess = new TransmissionLogAccessDB(dbDriverManager);
    }

    @Override
    public ClientServerResponse handleRequest(IoSession session, ClientServerMessage request) throws Exception {
        if (request instanceof PreferencesRequest) {
            return (this.processPreferencesRequest((PreferencesRequest) request));
        } else if (request instanceof ServerInstanceHAListRequest) {
            ClientServerResponse response = new ClientServerResponse(request);
            response.setException(new Exception("There are no HA instances, the HA plugin is not activated"));
            return (response);
        } else if (request instanceof TransmissionListRequest) {
            return (this.processTransmissionListRequest((TransmissionListRequest) request));
        } else if (request instanceof TransmissionLogRequest) {
            TransmissionLogResponse response = new TransmissionLogResponse((TransmissionLogRequest) request);
            response.getList().addAll(this.transmissionLogAccess.get(((TransmissionLogRequest) request).getTransmission()));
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

    private ClientServerResponse processTransmissionListRequest(TransmissionListRequest request) throws Exception {
        TransmissionListResponse response = new TransmissionListResponse(request);
        try (Connection runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(2)) {
            runtimeConnectionNoAutoCommit.setAutoCommit(false);
            response.getList().addAll(this.transmissionAccess.getTransmissionsAsTransaction(request.getFilter(), runtimeConnectionNoAutoCommit));
        }
        return (response);
    }

}
