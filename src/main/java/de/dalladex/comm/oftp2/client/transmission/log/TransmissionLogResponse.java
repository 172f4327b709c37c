/*
 * Server answer to a TransmissionLogRequest, carrying the log entries of the requested
 * transmission.
 */
package de.dalladex.comm.oftp2.client.transmission.log;

import de.dalladex.comm.oftp2.server.transmission.TransmissionLogEntry;
import de.dalladex.util.clientserver.messages.ClientServerResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-server communication: the log entries of a transmission
 */
public class TransmissionLogResponse extends ClientServerResponse {

    private static final long serialVersionUID = 1L;
    /**
     * Starts empty and has no setter; the entries are added through the list from getList.
     */
    private final List<TransmissionLogEntry> list = new ArrayList<TransmissionLogEntry>();

    /**
     * The request is passed on to the superclass.
     */
    public TransmissionLogResponse(TransmissionLogRequest request) {
        super(request);
    }

    public List<TransmissionLogEntry> getList() {
        return (this.list);
    }

}
