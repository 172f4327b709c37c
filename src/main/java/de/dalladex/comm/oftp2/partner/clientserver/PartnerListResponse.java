/*
 * Answers a PartnerListRequest: the constructor hands the request to ClientServerResponse, and the
 * server side fills the partners in through getList, which returns the held list itself rather
 * than a copy.
 */
package de.dalladex.comm.oftp2.partner.clientserver;

import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.util.clientserver.messages.ClientServerResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-server communication: the requested partners
 */
public class PartnerListResponse extends ClientServerResponse {

    private static final long serialVersionUID = 1L;
    private final List<Partner> list = new ArrayList<Partner>();

    public PartnerListResponse(PartnerListRequest request) {
        super(request);
    }

    public List<Partner> getList() {
        return (this.list);
    }

}
