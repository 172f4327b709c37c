package de.dalladex.comm.oftp2.partner.clientserver;

import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.util.clientserver.messages.ClientServerResponse;

/**
 * Client-server communication: the modified partner, an added one with its new DB id
 */
public class PartnerModificationResponse extends ClientServerResponse {

    private static final long serialVersionUID = 1L;
    private Partner partner = null;

    public PartnerModificationResponse(PartnerModificationRequest request) {
        super(request);
    }

    public Partner getPartner() {
        return (this.partner);
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

}
