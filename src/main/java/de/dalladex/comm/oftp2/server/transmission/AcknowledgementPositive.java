/*
 * Holds a transmission together with its EERP command buffer, either one already filled or one
 * rebuilt from stored bytes; both are fixed after construction.
 */
package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.comm.oftp2.server.command.CommandExchangeBuffer;
import de.dalladex.comm.oftp2.server.command.EERP;

/**
 * An EERP for a transmission
 */
public class AcknowledgementPositive {

    private final Transmission transmission;
    private final CommandExchangeBuffer eerp;

    public AcknowledgementPositive(Transmission transmission, CommandExchangeBuffer eerp) {
        this.transmission = transmission;
        this.eerp = eerp;
    }

    /**
     * Rebuilds the EERP from its stored bytes
     */
    public AcknowledgementPositive(Transmission transmission, byte[] eerpBytes) {
        // An empty EERP buffer is created through the main constructor and then filled from the
        // stored bytes.
        this(transmission, new CommandExchangeBuffer(new EERP()));
        this.eerp.setContent(eerpBytes);
    }

    public Transmission getTransmission() {
        return (this.transmission);
    }

    public CommandExchangeBuffer getEERP() {
        return (this.eerp);
    }

}
