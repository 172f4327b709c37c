package de.dalladex.comm.oftp2.clientserver.message;

import de.dalladex.comm.oftp2.portlistener.PortListenerResource;
import de.dalladex.util.clientserver.messages.ClientServerMessage;

/**
 * Client-server communication: lists (1), adds and starts (2) or stops and deletes (3) an
 * inbound port listener of the server
 */
public class PortListenerResourceRequest extends ClientServerMessage {

    private static final long serialVersionUID = 1L;
    public static final int TYPE_LIST = 1;
    public static final int TYPE_ADD = 2;
    public static final int TYPE_DELETE = 3;
    private final int type;
    private PortListenerResource requestResource = null;
    /**
     * The user of the client, named in the server's event of the change
     */
    private final String userName = System.getProperty("user.name");

    public PortListenerResourceRequest(int type) {
        this.type = type;
    }

    public int getType() {
        return (this.type);
    }

    public PortListenerResource getRequestResource() {
        return (this.requestResource);
    }

    public void setRequestResource(PortListenerResource requestResource) {
        this.requestResource = requestResource;
    }

    public String getUserName() {
        return (this.userName);
    }

    @Override
    public String toString() {
        return ("Port listener request " + this.type);
    }

}
