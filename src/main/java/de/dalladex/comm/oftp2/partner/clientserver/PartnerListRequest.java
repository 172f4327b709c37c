/*
 * Carries the list option of a partner list request from client to server. LIST_ALL is the only
 * option defined here, and the option is fixed once the request is constructed.
 */
package de.dalladex.comm.oftp2.partner.clientserver;

import de.dalladex.util.clientserver.messages.ClientServerMessage;

/**
 * Client-server communication: requests partners with their certificates and events
 */
public class PartnerListRequest extends ClientServerMessage {

    private static final long serialVersionUID = 1L;
    public static final int LIST_ALL = 1;
    private final int listOption;

    public PartnerListRequest(int listOption) {
        this.listOption = listOption;
    }

    public int getListOption() {
        return (this.listOption);
    }

    @Override
    public String toString() {
        // The text is the same for every option, so two requests with different options print
        // alike.
        return ("Partner list request");
    }

}
