/*
 * Server answer to a TransmissionListRequest, holding the list of transmissions that
 * JPanelTransmissionOverview copies into its table model.
 */
package de.dalladex.comm.oftp2.client.transmission;

import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.util.clientserver.messages.ClientServerResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-server communication: the transmissions that pass the filter, oldest first
 */
public class TransmissionListResponse extends ClientServerResponse {

    private static final long serialVersionUID = 1L;
    /**
     * Starts empty and has no setter; whoever builds the response fills it by adding to the list
     * from getList.
     */
    private final List<Transmission> list = new ArrayList<Transmission>();

    public TransmissionListResponse(TransmissionListRequest request) {
        super(request);
    }

    public List<Transmission> getList() {
        // Returns the list itself, so changes through it change the response.
        return (this.list);
    }

}
