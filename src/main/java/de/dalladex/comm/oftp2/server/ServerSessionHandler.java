/*
 * Base Apache MINA handler for OFTP2 connections. Each callback wraps the IoSession in a new
 * OFTP2Session and routes the event to the ServerProcessing that OFTP2Server's session control
 * holds for it. sessionCreated gives the session the local station, default constants, certificate
 * managers and database driver, then calls sessionIsCreated. sessionOpened sets the read buffer
 * and idle timer, then calls sessionIsOpen, so each subclass decides in one of these hooks when
 * its processing is registered. Received buffers go to that processing, as do data buffers once
 * sent. Close, idle and exception events are logged, tied to an active transmission when there is
 * one.
 */
package de.dalladex.comm.oftp2.server;

import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.partner.PartnerAccessDB;
import de.dalladex.comm.oftp2.server.command.CommandExchangeBuffer;
import de.dalladex.comm.oftp2.server.dataexchange.DataExchangeBuffer;
import de.dalladex.comm.oftp2.server.session.OFTP2Session;
import de.dalladex.comm.oftp2.server.session.SessionConnectionInformation;
import de.dalladex.comm.oftp2.server.session.SessionConst;
import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.clientserver.ClientServer;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.security.cert.CertificateManager;
import de.dalladex.util.systemevents.SystemEvent;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.net.ssl.SSLException;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteToClosedSessionException;
import org.apache.mina.filter.FilterEvent;
import org.apache.mina.filter.ssl.SslEvent;

public abstract class ServerSessionHandler extends IoHandlerAdapter {

    /**
     * Not used by this class itself; sessionCreated hands it to every new session for encryption
     * and signing work.
     */
    private final CertificateManager certificateManagerEncSign;
    /**
     * Handed to every new session in sessionCreated, alongside the encryption and signing manager.
     */
    private final CertificateManager certificateManagerSSL;
    /**
     * Used here to read the local station on each new connection, and also handed to the session.
     */
    private final IDBDriverManager dbDriverManager;
    private final MecResourceBundle rb;

    /**
     * Loads this handler's resource bundle. A missing bundle becomes a RuntimeException, so no
     * handler is built without its messages.
     */
    public ServerSessionHandler(ClientServer clientServer,
            CertificateManager certificateManagerEncSign,
            CertificateManager certificateManagerSSL,
            IDBDriverManager dbDriverManager) {
        try {
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundleServerSessionHandler.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle "
                    + e.getClassName() + " not found.");
        }
        this.dbDriverManager = dbDriverManager;
        this.certificateManagerEncSign = certificateManagerEncSign;
        this.certificateManagerSSL = certificateManagerSSL;
    }
    /**
     * Runs at the end of sessionOpened, after the idle timer is enabled.
     */
    public abstract void sessionIsOpen(OFTP2Session session);

    /**
     * Runs at the end of sessionCreated, once the local partner, constants, certificate managers
     * and driver are set on the session, so an override can read those constants.
     */
    public abstract void sessionIsCreated(OFTP2Session session);

    /**
     * This must run before sessionIsCreated: the initiator's hook reads Cap-restart, Max-buf-size
     * and Cap-compression from these constants.
     */
    private void initializeSessionWithConstants(OFTP2Session session) {
        SessionConst sessionConst = new SessionConst();
        sessionConst.initializeWithDefaults();
        session.setConstants(sessionConst);
    }

    @Override
    public void sessionCreated(final IoSession ioSession) throws Exception {
        OFTP2Session session = new OFTP2Session(ioSession);
        // Builds a partner access object and queries the local station for every new connection,
        // so a change to the local station applies to later connections.
        PartnerAccessDB partnerAccess = new PartnerAccessDB(this.dbDriverManager);
        Partner localStation = partnerAccess.getLocalStation();
        session.setLocalPartner(localStation);
        initializeSessionWithConstants(session);
        session.setCertificateManagerEncSign(this.certificateManagerEncSign);
        session.setCertificateManagerSSL(this.certificateManagerSSL);
        session.setDBDriverManager(this.dbDriverManager);
        this.sessionIsCreated(session);
    }

    @Override
    public void sessionOpened(final IoSession ioSession) {
        // Each read from the socket takes at most 1024 bytes at a time.
        ioSession.getConfig().setReadBufferSize(1024);
        OFTP2Session session = new OFTP2Session(ioSession);
        // When the session goes idle, sessionIdle below logs a timeout and closes it.
        session.enableIdleTimer();
        this.sessionIsOpen(session);
    }

    @Override
    public void messageSent(final IoSession ioSession, final Object message) throws Exception {
        // Only data buffers are reported back as sent. Command buffers and other written objects
        // cause no call here.
        if (message instanceof DataExchangeBuffer) {
            OFTP2Session session = new OFTP2Session(ioSession);
            // The result is used without a null check, so a processing must already be registered
            // for the session.
            ServerProcessing processing = OFTP2Server.getSessionControl().getProcessing(session);
            processing.dataExchangeBufferSent((DataExchangeBuffer) message);
        }
    }

    /**
     * This is the main message processing method
     */
    @Override
    public void messageReceived(final IoSession ioSession, final Object message) {
        // The lookup result is used without a null check. Messages that are neither data nor
        // command buffers fall through and are ignored.
        OFTP2Session session = new OFTP2Session(ioSession);
        ServerProcessing processing = OFTP2Server.getSessionControl().getProcessing(session);
        if (message instanceof DataExchangeBuffer) {
            processing.dataExchangeBufferReceived((DataExchangeBuffer) message);
        } else if (message instanceof CommandExchangeBuffer) {
            CommandExchangeBuffer commandExchangeBuffer = (CommandExchangeBuffer) message;
            processing.commandExchangeBufferReceived(commandExchangeBuffer);
        }
    }

    @Override
    public void sessionClosed(final IoSession ioSession) throws Exception {
        OFTP2Session session = new OFTP2Session(ioSession);
        // Unregisters the processing and returns it, or returns null if none was registered. In
        // that case the addresses stay "--" and the generic close message is used.
        ServerProcessing serverProcessing = OFTP2Server.getSessionControl().removeProcessing(session);
        if (serverProcessing != null) {
            // A null argument cancels any inbound and outbound transfer still open when the
            // connection drops.
            serverProcessing.cancelDataTransmissionInbound(null);
            serverProcessing.cancelDataTransmissionOutbound(null);
        }
        NumberFormat formatter = new DecimalFormat("0.0");
        // Lifetime in seconds. For example, a session created 12345 ms ago gives 12.345, which the
        // "0.0" formatter prints as 12.3.
        float secondsAlive = (System.currentTimeMillis() - ioSession.getCreationTime()) / 1000.0f;
        // Counts both directions. For example, 2048 bytes read and 512 written log as 2560.
        long bytesTransferred = ioSession.getReadBytes() + ioSession.getWrittenBytes();
        String localSessionPartnerName = "--";
        String remoteSessionPartnerName = "--";
        // The session partner is preferred. Otherwise the partner the initiator expected is used,
        // and "--" if neither is set.
        if (session.getSessionPartner() != null) {
            remoteSessionPartnerName = session.getSessionPartner().getName();
        } else if (session.getExpectedSessionPartner() != null) {
            remoteSessionPartnerName = session.getExpectedSessionPartner().getName();
        }
        if (session.getLocalPartner() != null) {
            localSessionPartnerName = session.getLocalPartner().getName();
        }
        String localAddressStr = "--";
        String remoteAddressStr = "--";
        if (serverProcessing != null) {
            remoteAddressStr = serverProcessing.getSession().getSessionConnectionInformation().getRemoteAddressStr();
            localAddressStr = serverProcessing.getSession().getSessionConnectionInformation().getLocalAddressStr();
        }
        // The raw-connection text is the default. It is replaced only when a processing exists and
        // its connection uses TLS.
        String sessionConnectionSecurityStr = rb.getResourceString("raw.connection");
        if (serverProcessing != null) {
            SessionConnectionInformation sessionSecurity = serverProcessing.getSession().getSessionConnectionInformation();
            if (sessionSecurity.usesTLS()) {
                sessionConnectionSecurityStr = rb.getResourceString("secure.connection", sessionSecurity.
                        getTLSProtocol());
            }
        }
        if (serverProcessing != null) {
            // A value of 1 picks the inbound message key and any other value picks outbound. All
            // three close messages take the same seven arguments in the same order.
            int direction = serverProcessing.getSession().getSessionConnectionInformation().getConnectionDirection();
            //1 = inbound
            if (direction == 1) {
                session.log(Level.INFO, rb.getResourceString("connection.closed.inbound",
                        new Object[]{
                            localSessionPartnerName,
                            remoteSessionPartnerName,
                            remoteAddressStr,
                            formatter.format(secondsAlive),
                            String.valueOf(bytesTransferred),
                            sessionConnectionSecurityStr,
                            localAddressStr
                        }));
            } else { //outbound
                session.log(Level.INFO, rb.getResourceString("connection.closed.outbound",
                        new Object[]{
                            localSessionPartnerName,
                            remoteSessionPartnerName,
                            remoteAddressStr,
                            formatter.format(secondsAlive),
                            String.valueOf(bytesTransferred),
                            sessionConnectionSecurityStr,
                            localAddressStr
                        }));
            }
        } else {
            // Without a processing, the remote and local addresses are "--" and the security text
            // stays the raw-connection one.
            session.log(Level.INFO, rb.getResourceString("connection.closed",
                    new Object[]{
                        localSessionPartnerName,
                        remoteSessionPartnerName,
                        remoteAddressStr,
                        formatter.format(secondsAlive),
                        String.valueOf(bytesTransferred),
                        sessionConnectionSecurityStr,
                        localAddressStr
                    }));
        }
    }

    @Override
    public void sessionIdle(final IoSession ioSession, final IdleStatus status) {
        OFTP2Session session = new OFTP2Session(ioSession);
        String localPartner = "--";
        String remotePartner = "--";
        if (session.getLocalPartner() != null) {
            localPartner = session.getLocalPartner().getName();
        }
        if (session.getSessionPartner() != null) {
            remotePartner = session.getSessionPartner().getName();
        }
        Transmission transmission = null;
        // Can be null, for example on a responder session whose processing was never added. The
        // warning is then logged without a transmission.
        ServerProcessing serverProcessing = OFTP2Server.getSessionControl().getProcessing(session);
        if (serverProcessing != null) {
            //find any transmission and associate the event with it
            if (serverProcessing.getDataTransmissionInbound() != null) {
                // An inbound transmission wins over an outbound one when both exist.
                transmission = serverProcessing.getDataTransmissionInbound().getTransmission();
            } else if (serverProcessing.getDataTransmissionOutbound() != null) {
                transmission = serverProcessing.getDataTransmissionOutbound().getTransmission();
            }
        }
        if (transmission != null) {
            session.log(Level.WARNING, rb.getResourceString("session.timeout",
                    new Object[]{
                        localPartner,
                        remotePartner
                    }), transmission);
        } else {
            session.log(Level.WARNING, rb.getResourceString("session.timeout",
                    new Object[]{
                        localPartner,
                        remotePartner
                    }));
        }
        session.close(true);
    }

    @Override
    public void exceptionCaught(final IoSession ioSession, final Throwable cause) {
        // Default event type for exceptions other than SSL failures.
        int eventType = 100000;
        StringBuilder hint = new StringBuilder();
        // Writes to an already closed session produce no event and no log entry.
        if (cause instanceof WriteToClosedSessionException) {
            return;
        }
        // SSL failures get event type 200 and a localized hint. Every other exception gets a fixed
        // hint naming this handler.
        if (cause instanceof SSLException) {
            eventType = 200;
            hint.append(this.rb.getResourceString("inbound.connection.ssl.problem"));
        } else {
            hint.append("[Exception caught in ServerSessionHandler]");
        }
        StringBuilder eventBody = new StringBuilder();
        // For example, an SSLException with message "bad cert" gives "[SSLException]: bad cert",
        // followed by three line breaks and the hint.
        eventBody.append("[").append(cause.getClass().getSimpleName()).append("]: ").
                append(cause.getMessage());
        if (hint.length() > 0) {
            eventBody.append("\n\n\n").append(hint);
        }
        SystemEventManagerImplOFTP2.instance().newEvent(SystemEvent.SEVERITY_ERROR, SystemEvent.ORIGIN_SYSTEM,
                eventType, "[" + cause.getClass().getSimpleName() + "]", eventBody.toString());
        OFTP2Session session = new OFTP2Session(ioSession);
        Transmission transmission = null;
        ServerProcessing serverProcessing = OFTP2Server.getSessionControl().getProcessing(session);
        if (serverProcessing != null) {
            //find any transmission and associate the event with it
            if (serverProcessing.getDataTransmissionInbound() != null) {
                transmission = serverProcessing.getDataTransmissionInbound().getTransmission();
            } else if (serverProcessing.getDataTransmissionOutbound() != null) {
                transmission = serverProcessing.getDataTransmissionOutbound().getTransmission();
            }
        }
        StringBuilder message = new StringBuilder();
        // Unlike the event body, the log line adds the message only when it is not null, and uses
        // a single line break before the hint.
        message.append("[").append(cause.getClass().getSimpleName()).append("]");
        if (cause.getMessage() != null) {
            message.append(" ").append(cause.getMessage());
        }
        if (hint.length() > 0) {
            message.append("\n").append(hint);
        }
        if (transmission != null) {
            session.log(Level.WARNING, message.toString(), transmission);
        } else {
            session.log(Level.WARNING, message.toString());
        }
    }

    /**
     * Observes the filter events of the session; reacts on a completed SSL
     * handshake.
     */
    @Override
    public void event(IoSession ioSession, FilterEvent event) throws Exception {
        if (event == SslEvent.SECURED) {
            // The processing is found by the session id stored for the IoSession. Without an id or
            // a registered processing, nothing is recomputed or logged.
            String sessionId = OFTP2Session.getSessionId(ioSession);
            if (sessionId != null) {
                ServerProcessing serverProcessing = OFTP2Server.getSessionControl().getProcessing(sessionId);             
                if (serverProcessing != null) {
                    //forces to recompute the ssl related session infos
                    serverProcessing.getSession().recomputeSessionConnectionSecurity();
                    // The log runs after the recompute, so the protocol and cipher reported are
                    // those of the finished handshake.
                    serverProcessing.getSession().log(Level.INFO,
                        rb.getResourceString("connection.secured",
                        new Object[]{
                            serverProcessing.getSession().getSessionConnectionInformation().getTLSProtocol(),
                            serverProcessing.getSession().getSessionConnectionInformation().getCipher()
                        }));
                }
            }
        }
    }

}
