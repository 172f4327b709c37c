/*
 * Handler for connections that remote partners open to this server. It does nothing when a session
 * is created. When a session opens, it registers a ServerProcessing, logs the local and remote
 * addresses, marks the session as not the caller with state IDLE, and starts inbound processing.
 */
package de.dalladex.comm.oftp2.server;

import de.dalladex.comm.oftp2.server.session.OFTP2Session;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.clientserver.ClientServer;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.security.cert.CertificateManager;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerSessionHandlerResponder extends ServerSessionHandler {

    private final Logger logger;
    private final ClientServer clientServer;
    private final IDBDriverManager dbDriverManager;

    /**
     * Holds this class's message texts, including the incoming-connection message. It is separate
     * from the superclass's private bundle.
     */
    private static final MecResourceBundle rb;

    static {
        try {
            rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundleServerSessionHandlerResponder.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle "
                    + e.getClassName() + " not found.");
        }
    }

    public ServerSessionHandlerResponder(Logger logger,
            CertificateManager certificateManagerEncSign,
            CertificateManager certificateManagerSSL,
            ClientServer clientServer,
            IDBDriverManager dbDriverManager) {
        super(clientServer, certificateManagerEncSign, certificateManagerSSL, dbDriverManager);
        this.dbDriverManager = dbDriverManager;
        this.logger = logger;
        this.clientServer = clientServer;
    }

    @Override
    public void sessionIsCreated(OFTP2Session session) {
    }

    @Override
    public void sessionIsOpen(OFTP2Session session) {
        // All of the following steps run only when the returned processing is not null. Otherwise
        // no log is written, no variables or state are set, and incomingCall is not made.
        ServerProcessing processing = OFTP2Server.getSessionControl().addProcessingIfNew(session,
                new ServerProcessing(this.logger, this.clientServer, session, this.dbDriverManager));
        if (processing != null) {
            session.log(Level.INFO,
                    rb.getResourceString("incoming.connection", new Object[]{
                        session.getLocalAddress().toString(),
                        session.getRemoteAddress().toString()
                    }));
            // The caller flag and the IDLE state are set before incomingCall, so the inbound
            // processing starts from them.
            session.setVar("Caller", false);
            session.setState("IDLE");
            //start the inbound processing
            processing.incomingCall();
        }
    }

}
