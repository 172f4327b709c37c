/*
 * The scan and the disposal of connectors both run on one single-threaded scheduled executor, so
 * they never overlap. Each scan opens one database connection with auto-commit off, reads all
 * partners, skips the ineligible ones, and checks waiting acknowledgements and transmissions for
 * the rest. Each partner that qualifies gets its own NIO connector, with optional TLS and the
 * command codec. A ServerSessionHandlerInitiator serves both as the I/O handler and as the
 * listener of the connect future.
 */
package de.dalladex.comm.oftp2.server;

import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.partner.PartnerAccessDB;
import de.dalladex.comm.oftp2.portlistener.PortListenerHandler;
import de.dalladex.comm.oftp2.server.codec.CommandCodecFactory;
import de.dalladex.comm.oftp2.server.session.ConnectionAttemptControl;
import de.dalladex.comm.oftp2.server.transmission.AcknowledgementAccessDB;
import de.dalladex.comm.oftp2.server.transmission.TransmissionAccessDB;
import de.dalladex.util.NamedThreadFactory;
import de.dalladex.util.clientserver.ClientServer;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.security.cert.CertificateManager;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * Connects every few seconds to each partner that has a pre-processed outbound transmission or a
 * waiting EERP/NERP and no running session. Partners with connection mode 3 are never called;
 * a partner is called again only after the connection attempt control allows it.
 */
public class OutboundConnectionScheduler implements Runnable {

    /**
     * Used both as the first delay and as the pause between the end of one scan and the start of
     * the next, so a slow scan never overlaps the next one.
     */
    private static final long INTERVAL_IN_S = 5;
    /**
     * Because there is only one thread, a disposal handed in here waits until any scan that is
     * running has finished.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("outbound-connection"));
    private final Logger logger;
    private final IDBDriverManager dbDriverManager;
    private final ClientServer clientServer;
    private final CertificateManager certificateManagerEncSign;
    private final CertificateManager certificateManagerTLS;
    private final PortListenerHandler portListenerHandler;

    public OutboundConnectionScheduler(Logger logger, IDBDriverManager dbDriverManager, ClientServer clientServer,
            CertificateManager certificateManagerEncSign, CertificateManager certificateManagerTLS,
            PortListenerHandler portListenerHandler) {
        this.logger = logger;
        this.dbDriverManager = dbDriverManager;
        this.clientServer = clientServer;
        this.certificateManagerEncSign = certificateManagerEncSign;
        this.certificateManagerTLS = certificateManagerTLS;
        this.portListenerHandler = portListenerHandler;
    }

    public void start() {
        this.executor.scheduleWithFixedDelay(this, INTERVAL_IN_S, INTERVAL_IN_S, TimeUnit.SECONDS);
    }

    @Override
    public void run() {
        // Try-with-resources closes the connection after every scan. Only the outbound
        // transmission check uses it; the other accessors get the driver manager.
        try (Connection runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(2)) {
            runtimeConnectionNoAutoCommit.setAutoCommit(false);
            TransmissionAccessDB transmissionAccess = new TransmissionAccessDB(this.dbDriverManager);
            AcknowledgementAccessDB acknowledgementAccess = new AcknowledgementAccessDB(this.dbDriverManager);
            List<Partner> partnerList = new PartnerAccessDB(this.dbDriverManager).getAllPartner();
            for (Partner partner : partnerList) {
                // Local partners, partners reached through a gateway, partners in connection mode
                // 3 and partners that already have a session are skipped before any
                // acknowledgement or transmission query is made.
                if (partner.isLocal() || partner.usesGateway() || partner.getConnectionMode() == 3
                        || OFTP2Server.getSessionControl().getProcessingByPartner(partner) != null) {
                    continue;
                }
                // Acknowledgements are checked first; because the OR short-circuits, the NERP
                // query is skipped once an EERP is waiting.
                boolean waiting = acknowledgementAccess.isEERPWaitingFor(partner) || acknowledgementAccess.isNERPWaitingFor(partner);
                //transmissions to the partner itself or routed through it
                for (Partner receiver : partnerList) {
                    // Example: partner P has SSIDCODE O1, receiver A has gateway O1 and receiver B
                    // has gateway O2. The transmission check runs for P itself and for A, but not
                    // for B. Once waiting is true, the short-circuit skips every later query.
                    waiting = waiting || ((receiver == partner || partner.getSSIDCODE().equals(receiver.getGatewayOdetteId()))
                            && transmissionAccess.isOutboundTransmissionWaitingFor(partner, receiver, runtimeConnectionNoAutoCommit));
                }
                // The attempt control is consulted last, and only for partners with pending work.
                if (waiting && ConnectionAttemptControl.instance(this.dbDriverManager).connectionAttemptIsPossibleWithAdd(partner)) {
                    this.connect(partner);
                }
            }
        } catch (Throwable e) {
            // Any throwable, including one from a single partner's connect, ends the whole scan,
            // and the remaining partners wait for the next run. Because nothing escapes run, the
            // fixed-delay schedule keeps running; an escaping exception would stop it.
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 1000);
        }
    }

    /**
     * Opens a connection to the partner, with TLS if the partner uses it; the key store of the
     * TLS listeners gives key and trust material. Each connection has its own connector, which is
     * disposed when the connection ends.
     */
    private void connect(Partner partner) throws Exception {
        NioSocketConnector connector = new NioSocketConnector();
        // If a partner does not answer within 30 seconds, the future completes unconnected and the
        // listener below disposes the connector.
        connector.setConnectTimeoutMillis(TimeUnit.SECONDS.toMillis(30));
        if (partner.useSSL()) {
            // The TLS filter is added first in the chain, so the protocol codec added last sees
            // plaintext.
            SslFilter tlsFilter = new SslFilter(this.portListenerHandler.createSSLContext());
            tlsFilter.setEnabledProtocols(OFTP2Server.SSL_PROTOCOL_LIST);
            connector.getFilterChain().addFirst("tls", tlsFilter);
        }
        connector.getFilterChain().addLast("protocol", new ProtocolCodecFilter(new CommandCodecFactory(this.dbDriverManager)));
        ServerSessionHandlerInitiator handler = new ServerSessionHandlerInitiator(this.logger, this.certificateManagerEncSign,
                this.certificateManagerTLS, this.clientServer, partner, this.dbDriverManager);
        connector.setHandler(handler);
        // The connect is asynchronous: it returns at once and the scan continues with the next
        // partner while the handler learns the outcome.
        ConnectFuture future = connector.connect(new InetSocketAddress(partner.getHost(), partner.getPort()), handler);
        future.addListener(handler);
        //the connector may not be disposed from its own I/O thread
        future.addListener((IoFutureListener<ConnectFuture>) connectFuture -> {
            if (connectFuture.isConnected()) {
                // The disposal is queued on the executor rather than run inside the close
                // listener, which is called on an I/O thread.
                connectFuture.getSession().getCloseFuture().addListener(closeFuture -> this.executor.execute(() -> connector.dispose(true)));
            } else {
                this.executor.execute(() -> connector.dispose(true));
            }
        });
    }
}
