/*
 * Message from client to server asking for the transmissions that pass a TransmissionFilter. The
 * server answers with a TransmissionListResponse that JPanelTransmissionOverview places in its
 * table.
 */
package de.dalladex.comm.oftp2.client.transmission;

import de.dalladex.comm.oftp2.server.transmission.TransmissionFilter;
import de.dalladex.util.clientserver.messages.ClientServerMessage;

/**
 * Client-server communication: requests the transmissions that pass the filter
 */
public class TransmissionListRequest extends ClientServerMessage {

    private static final long serialVersionUID = 1L;
    /**
     * JPanelTransmissionOverview passes its one filter instance to each request.
     */
    private final TransmissionFilter filter;

    public TransmissionListRequest(TransmissionFilter filter) {
        this.filter = filter;
    }

    public TransmissionFilter getFilter() {
        return (this.filter);
    }

    @Override
    public String toString() {
        // Fixed text without the filter, so all list requests look the same in output.
        return ("Transmission list request");
    }

}
