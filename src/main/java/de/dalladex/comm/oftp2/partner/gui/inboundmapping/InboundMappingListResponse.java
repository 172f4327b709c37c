/*
 * Carries the inbound mapping entries back to the client. The list is created empty and is final,
 * and getList hands out that same list, so the sender fills it in place and a receiver never sees
 * null.
 */
package de.dalladex.comm.oftp2.partner.gui.inboundmapping;

import de.dalladex.comm.oftp2.server.inboundmapping.InboundMappingEntry;
import de.dalladex.util.clientserver.messages.ClientServerResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-server communication: the inbound mappings of all partners
 */
public class InboundMappingListResponse extends ClientServerResponse {

    private static final long serialVersionUID = 1L;
    private final List<InboundMappingEntry> list = new ArrayList<InboundMappingEntry>();

    public InboundMappingListResponse(InboundMappingListRequest request) {
        super(request);
    }

    public List<InboundMappingEntry> getList() {
        return (this.list);
    }

}
