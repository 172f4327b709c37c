package de.dalladex.comm.oftp2.partner.gui.inboundmapping;

import de.dalladex.util.clientserver.messages.ClientServerMessage;

/**
 * Client-server communication: requests the inbound mappings of all partners
 */
public class InboundMappingListRequest extends ClientServerMessage {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return ("Inbound mapping list request");
    }

}
