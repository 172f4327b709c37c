package de.dalladex.util.clientserver.messages;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of all messages between the client and the server. Each message gets an id that is
 * unique in the process that created it; a response carries the id of the request it answers.
 */
public class ClientServerMessage implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final AtomicLong ID_COUNTER = new AtomicLong();
    private final long id;

    public ClientServerMessage() {
        this.id = ID_COUNTER.incrementAndGet();
    }

    public long getId() {
        return (this.id);
    }

    @Override
    public String toString() {
        return (this.getClass().getSimpleName() + " " + this.id);
    }

}
