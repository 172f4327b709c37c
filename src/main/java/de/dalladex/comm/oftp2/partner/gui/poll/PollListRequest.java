package de.dalladex.comm.oftp2.partner.gui.poll;

import de.dalladex.util.clientserver.messages.ClientServerMessage;

/**
 * Client-server communication: requests the directory polls of all partners
 */
public class PollListRequest extends ClientServerMessage {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return ("Poll list request");
    }

}
