package de.dalladex.util.clientserver.messages;

/**
 * Answer of the server to a request. It carries the id of the request and the exception that
 * occurred while the server processed it, null if it was processed without problems.
 */
public class ClientServerResponse extends ClientServerMessage {

    private static final long serialVersionUID = 1L;
    private final long referenceId;
    private Throwable exception = null;

    public ClientServerResponse(ClientServerMessage request) {
        this.referenceId = request.getId();
    }

    /**
     * The id of the request this response answers
     */
    public long getReferenceId() {
        return (this.referenceId);
    }

    public Throwable getException() {
        return (this.exception);
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

}
