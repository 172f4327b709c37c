/*
 * Base for the session state machines: each subclass names itself and reacts to internal signals,
 * commands from the partner and data buffers, while this class keeps the session and a single
 * listener. Subclasses report upward through the protected inform methods, which hand signals,
 * commands to send and the request to switch machines to that listener. Texts come from one bundle
 * shared by all subclasses.
 */
package de.dalladex.comm.oftp2.server.state;

import de.dalladex.comm.oftp2.server.command.CommandExchangeBuffer;
import de.dalladex.comm.oftp2.server.dataexchange.DataExchangeBuffer;
import de.dalladex.comm.oftp2.server.session.OFTP2Session;
import de.dalladex.util.MecResourceBundle;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base of the session state machines. The state itself is kept in the session, so the machines
 * of one session share it. What a machine passes on goes to its listener.
 */
public abstract class Statemachine {

    protected static final MecResourceBundle rb;

    static {
        try {
            // Loaded once at class initialisation; if the bundle is missing, the RuntimeException
            // makes class loading fail, so no machine can be created.
            rb = (MecResourceBundle) ResourceBundle.getBundle(ResourceBundleStatemachine.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
    }
    private final OFTP2Session session;
    /**
     * Each inform method calls this listener directly, so setStatemachineListener must run before
     * any signal or command is passed on; a later call replaces it.
     */
    private StatemachineListener listener = null;

    public Statemachine(OFTP2Session session) {
        this.session = session;
    }

    public abstract String getStatemachineName();

    public abstract void processSignal(Signal signal);

    public abstract void processPeerEvent(CommandExchangeBuffer exchangeBuffer);

    public abstract void processData(DataExchangeBuffer exchangeBuffer);

    protected OFTP2Session getSession() {
        return (this.session);
    }

    public void setStatemachineListener(StatemachineListener listener) {
        this.listener = listener;
    }

    protected void informSignalListener(Signal signal) {
        this.listener.signalReceived(signal);
    }

    protected void informPeerOutputEventListener(CommandExchangeBuffer output) {
        this.listener.peerOutputEvent(null, output);
    }

    protected void informPeerOutputEventListener(CommandExchangeBuffer trigger, CommandExchangeBuffer output) {
        this.listener.peerOutputEvent(trigger, output);
    }

    protected void informSwitchStatemachineListener(Statemachine nextStatemachine) {
        this.listener.switchStatemachine(nextStatemachine);
    }
}
