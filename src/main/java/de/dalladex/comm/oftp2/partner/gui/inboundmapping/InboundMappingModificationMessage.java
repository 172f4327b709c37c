/*
 * Carries an operation code, one of ADD, UPDATE or DELETE, and the entry it applies to. The
 * constructor accepts any int without checking it, and data stays null until setData is called, so
 * the receiver must handle both.
 */
package de.dalladex.comm.oftp2.partner.gui.inboundmapping;

import de.dalladex.comm.oftp2.server.inboundmapping.InboundMappingEntry;
import de.dalladex.util.clientserver.messages.ClientServerMessage;

/**
 * Client-server communication: adds, updates or deletes an inbound mapping, without answer
 */
public class InboundMappingModificationMessage extends ClientServerMessage {

    private static final long serialVersionUID = 1L;
    public static final int ADD = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;
    private final int operation;
    private InboundMappingEntry data = null;

    public InboundMappingModificationMessage(int operation) {
        this.operation = operation;
    }

    public int getOperation() {
        return (this.operation);
    }

    public InboundMappingEntry getData() {
        return (this.data);
    }

    public void setData(InboundMappingEntry data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // The text is the same for all three operations.
        return ("Modify inbound mapping");
    }

}
