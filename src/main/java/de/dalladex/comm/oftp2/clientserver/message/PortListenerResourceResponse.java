package de.dalladex.comm.oftp2.clientserver.message;

import de.dalladex.comm.oftp2.portlistener.PortListenerResource;
import de.dalladex.util.clientserver.messages.ClientServerResponse;
import de.dalladex.util.security.cert.KeystoreCertificate;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-server communication: the port listeners of the server after the request and the TLS
 * key they use
 */
public class PortListenerResourceResponse extends ClientServerResponse {

    private static final long serialVersionUID = 1L;
    private final List<PortListenerResource> resources = new ArrayList<PortListenerResource>();
    private KeystoreCertificate tlsKey = null;

    public PortListenerResourceResponse(PortListenerResourceRequest request) {
        super(request);
    }

    public List<PortListenerResource> getResources() {
        return (this.resources);
    }

    /**
     * The TLS key of the listeners, null if the server has none
     */
    public KeystoreCertificate getTLSKey() {
        return (this.tlsKey);
    }

    public void setTLSKey(KeystoreCertificate tlsKey) {
        this.tlsKey = tlsKey;
    }

}
