/*
 * Holds a transmission together with its NERP command buffer, either one already filled or one
 * rebuilt from stored bytes; both are fixed after construction.
 */
package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.comm.oftp2.server.command.CommandExchangeBuffer;
import de.dalladex.comm.oftp2.server.command.NERP;

/**
 * A NERP for a transmission
 */
public class AcknowledgementNegative {

    private final Transmission transmission;
    private final CommandExchangeBuffer nerp;

    public AcknowledgementNegative(Transmission transmission, CommandExchangeBuffer nerp) {
        this.transmission = transmission;
        this.nerp = nerp;
    }

    /**
     * Rebuilds the NERP from its stored bytes
     */
    public AcknowledgementNegative(Transmission transmission, byte[] nerpBytes) {
        // An empty NERP buffer is created through the main constructor and then filled from the
        // stored bytes.
        this(transmission, new CommandExchangeBuffer(new NERP()));
        this.nerp.setContent(nerpBytes);
    }

    public Transmission getTransmission() {
        return (this.transmission);
    }

    public CommandExchangeBuffer getNERP() {
        return (this.nerp);
    }

}
