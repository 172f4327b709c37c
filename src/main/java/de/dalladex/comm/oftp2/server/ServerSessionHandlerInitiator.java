/*
 * Handler for calls this server places to one given partner. When the session is created, its hook
 * presets the caller-side session variables, registers a ServerProcessing, records the partner it
 * expects to reach and sets the starting states. As a listener on the connect future, it logs
 * whether the connection attempt succeeded. The open hook and initializeSession do nothing.
 */
package de.dalladex.comm.oftp2.server;

import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.server.session.OFTP2Session;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.clientserver.ClientServer;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.security.cert.CertificateManager;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionInitializer;

public class ServerSessionHandlerInitiator extends ServerSessionHandler implements IoFutureListener<ConnectFuture>, IoSessionInitializer {

    private final Logger logger;
    private final ClientServer clientServer;
    /**
     * This bundle belongs to this class and holds its connect messages. It is separate from the
     * private bundle in the superclass.
     */
    private static final MecResourceBundle rb;
    /**
     * The partner this handler calls. Its session-authentication setting, its use as the expected
     * partner and its display name in failure logs all come from it.
     */
    private final Partner sessionPartner;
    private final IDBDriverManager dbDriverManager;

    static {
        try {
            rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundleServerSessionHandlerInitiator.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle "
                    + e.getClassName() + " not found.");
        }
    }

    public ServerSessionHandlerInitiator(Logger logger,
            CertificateManager certificateManagerEncSign,
            CertificateManager certificateManagerSSL,
            ClientServer clientServer,
            Partner sessionPartner,
            IDBDriverManager dbDriverManager) {
        super(clientServer, certificateManagerEncSign, certificateManagerSSL, dbDriverManager);
        this.sessionPartner = sessionPartner;
        this.dbDriverManager = dbDriverManager;
        this.clientServer = clientServer;
        this.logger = logger;
    }

    @Override
    public void sessionIsCreated(OFTP2Session session) {
        session.setVar("Mode", "B");
        // Restart, buffer size and compression are copied from the default constants. The
        // superclass sets those constants before this hook runs.
        session.setVar("Restart", session.getConstBool("Cap-restart"));
        session.setVar("Authentication", this.sessionPartner.usesSessionAuthentication());
        session.setVar("Buf-size", session.getConstInt("Max-buf-size"));
        session.setVar("Compression", session.getConstBool("Cap-compression"));
        // Marks this side as the caller. The responder sets the same variable to false.
        session.setVar("Caller", true);
        // Registers a processing only if the session has none yet.
        OFTP2Server.getSessionControl().addProcessingIfNew(session,
                new ServerProcessing(this.logger, this.clientServer, session, this.dbDriverManager));
        // sessionClosed falls back to this partner's name when no session partner was ever set.
        session.setExpectedSessionPartner(sessionPartner);
        session.setState("I_WF_NC");
        session.setState("I_WF_RM");
    }

    @Override
    public void sessionIsOpen(OFTP2Session session) {
    }

    /**
     * Called when the connect attempt has completed, successful or not
     */
    @Override
    public void operationComplete(ConnectFuture connectFuture) {
        // Runs for both successful and failed connect attempts. A failed attempt has no session.
        if (connectFuture.isConnected()) {
            // Success is logged to the session together with the remote address it reached.
            OFTP2Session session = new OFTP2Session(connectFuture.getSession());
            session.log(Level.INFO,
                    rb.getResourceString("connection.established",
                    connectFuture.getSession().getRemoteAddress()));
        } else {
            // A failed attempt has no session to log to, so the handler's logger records the
            // partner and the connect exception.
            this.logger.log(Level.WARNING,
                    rb.getResourceString("connection.failed", this.sessionPartner.toDisplayWithSSID(), connectFuture.getException()));
        }
    }

    @Override
    public void initializeSession(IoSession session, IoFuture future) {
    }

}
