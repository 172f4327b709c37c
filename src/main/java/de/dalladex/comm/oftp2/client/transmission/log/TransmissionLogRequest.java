/*
 * Message from client to server asking for the log of one transmission. The server answers with a
 * TransmissionLogResponse holding its log entries.
 */
package de.dalladex.comm.oftp2.client.transmission.log;

import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.util.clientserver.messages.ClientServerMessage;

/**
 * Client-server communication: requests the log of a transmission
 */
public class TransmissionLogRequest extends ClientServerMessage {

    private static final long serialVersionUID = 1L;
    /**
     * The transmission is fixed when the request is built, and the same object is returned by
     * getTransmission.
     */
    private final Transmission transmission;

    public TransmissionLogRequest(Transmission transmission) {
        this.transmission = transmission;
    }

    public Transmission getTransmission() {
        return (this.transmission);
    }

    @Override
    public String toString() {
        // Calls getInfoDisplayFile on the transmission, so building the text needs a non-null
        // transmission.
        return ("Transmission log request " + this.transmission.getInfoDisplayFile());
    }

}
