/*
 * Takes a snapshot of a MINA session's addresses, direction and TLS state when the object is
 * built. Later changes, such as a finished TLS handshake, show only in a newly built instance.
 */
package de.dalladex.comm.oftp2.server.session;

import javax.net.ssl.SSLSession;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.ssl.SslFilter;

/**
 * Addresses, direction and TLS state of the connection of a session
 */
public class SessionConnectionInformation {

    private final String remoteAddressStr;
    private final String localAddressStr;
    private final SSLSession tlsSession;
    /**
     * 1 = inbound (accepted by a port listener), 2 = outbound
     */
    private final int connectionDirection;

    public SessionConnectionInformation(IoSession ioSession) {
        // String.valueOf turns a missing address into the text "null" instead of failing.
        this.remoteAddressStr = String.valueOf(ioSession.getRemoteAddress());
        this.localAddressStr = String.valueOf(ioSession.getLocalAddress());
        // The SSL filter's secured attribute holds the SSLSession once TLS is established; while
        // it is absent, the TLS getters report "--".
        this.tlsSession = (SSLSession) ioSession.getAttribute(SslFilter.SSL_SECURED);
        // Sessions created by an acceptor are inbound (1); all others are outbound (2).
        this.connectionDirection = ioSession.getService() instanceof IoAcceptor ? 1 : 2;
    }

    public String getRemoteAddressStr() {
        return (this.remoteAddressStr);
    }

    public String getLocalAddressStr() {
        return (this.localAddressStr);
    }

    public boolean usesTLS() {
        return (this.tlsSession != null);
    }

    public String getTLSProtocol() {
        return (this.tlsSession == null ? "--" : this.tlsSession.getProtocol());
    }

    public String getCipher() {
        return (this.tlsSession == null ? "--" : this.tlsSession.getCipherSuite());
    }

    public int getConnectionDirection() {
        return (this.connectionDirection);
    }
}
