/*
 * Asks the server to apply one operation, ADD, UPDATE or DELETE, to a partner. The operation is
 * fixed in the constructor, while the partner is set afterwards through setData and is null until
 * then.
 */
package de.dalladex.comm.oftp2.partner.clientserver;

import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.util.clientserver.messages.ClientServerMessage;

/**
 * Client-server communication: adds, updates or deletes a partner with its certificates and
 * events
 */
public class PartnerModificationRequest extends ClientServerMessage {

    private static final long serialVersionUID = 1L;
    public static final int ADD = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;
    private final int operation;
    private Partner data = null;

    public PartnerModificationRequest(int operation) {
        this.operation = operation;
    }

    public int getOperation() {
        return (this.operation);
    }

    public Partner getData() {
        return (this.data);
    }

    public void setData(Partner data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Neither the operation nor the partner appears in this text.
        return ("Modify partner");
    }

}
