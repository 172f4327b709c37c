/*
 * Runs the OFTP2 session setup phase for one session. It covers the caller and answerer sides,
 * SSID negotiation and the optional mutual challenge authentication. processSignal and
 * processPeerEvent take incoming signals and peer commands, read the session's current state
 * string, and route to one private action method. Each action sends commands to the peer, raises
 * signals, sets the next state, and on success hands the session to the speaker or listener state
 * machine. Actions share state through session variables such as Caller, Buf-size, Mode,
 * Compression, Window, Authentication and CHALLENGE. CHALLENGE must be stored by processJ before
 * processK compares the peer's answer against it.
 */
package de.dalladex.comm.oftp2.server.state;

import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.partner.PartnerAccessDB;
import de.dalladex.comm.oftp2.preferences.PreferencesOFTP2;
import de.dalladex.comm.oftp2.server.OFTP2Server;
import de.dalladex.comm.oftp2.server.command.AUCH;
import de.dalladex.comm.oftp2.server.command.AURP;
import de.dalladex.comm.oftp2.server.command.Command;
import de.dalladex.comm.oftp2.server.command.CommandExchangeBuffer;
import de.dalladex.comm.oftp2.server.command.ESID;
import de.dalladex.comm.oftp2.server.command.SECD;
import de.dalladex.comm.oftp2.server.command.SSID;
import de.dalladex.comm.oftp2.server.command.SSRM;
import de.dalladex.comm.oftp2.server.dataexchange.DataExchangeBuffer;
import de.dalladex.comm.oftp2.server.session.OFTP2Session;
import de.dalladex.comm.oftp2.util.ByteArrayUtil;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.security.BCCryptoHelper;
import de.dalladex.util.security.cert.CertificateManager;
import de.dalladex.util.security.cert.KeystoreCertificate;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;

/**
 * Session connection state machine according to the specs
 */
public class StatemachineSessionConnection extends Statemachine {

    /**
     * Resourcebundle for the messages of this state machine
     */
    private static final MecResourceBundle rbConnection;

    static {
        // A missing bundle is turned into a RuntimeException inside the static initializer, so the
        // class cannot be initialized at all rather than failing later when a message is looked
        // up.
        try {
            rbConnection = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundleStatemachineSessionConnection.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
    }
    /**
     * The three flags are read once in the constructor and are fixed for this instance; they only
     * decide whether extra FINE or FINEST log lines are written and never change a transition.
     */
    private final boolean logSessionVars;
    private final boolean logBytes;
    private final boolean logStatesAndSignals;

    public StatemachineSessionConnection(final OFTP2Session session) {
        super(session);
        // A fresh preferences object is created per state machine, so changed preferences take
        // effect only for state machines constructed afterwards.
        final PreferencesOFTP2 preferences = new PreferencesOFTP2();
        this.logSessionVars = preferences.getBoolean("logsessionvars");
        this.logBytes = preferences.getBoolean("logbytes");
        this.logStatesAndSignals = preferences.getBoolean("logstates");
    }

    @Override
    public String getStatemachineName() {
        return ("Session Connection State Machine");
    }

    /**
     * Compares the partner's SSID with this side's constants and writes the negotiated values into
     * session variables. It returns false at the first failing check, so values stored by earlier
     * checks, such as Buf-size, stay set even when a later check fails.
     */
    private boolean negotiationSSIDSuccessful(final CommandExchangeBuffer partnerSSID) {
        //check SSIDLEV
        if (partnerSSID.getFieldValueInt("SSIDLEV") != 5) {
            this.getSession().log(Level.WARNING, "SSID negotiation failed: OFTP version < 2 not supported.");
            return (false);
        }
        //check SSIDSDEB
        int negotiatedBufSize = Math.min(partnerSSID.getFieldValueInt("SSIDSDEB"), this.getSession().getConstInt("Max-buf-size"));
        if (negotiatedBufSize >= 128 && negotiatedBufSize <= 99999) {
            this.getSession().setVar("Buf-size", negotiatedBufSize);
        } else {
            this.getSession().log(Level.WARNING, "SSID negotiation: Buf-size out of range.");
            return (false);
        }
        if (this.logSessionVars) {
            this.getSession().log(Level.FINEST, "SSID negotiation: Buf-size negotiated to " + this.getSession().getVarInt("Buf-size"));
        }
        //check SSIDSR
        String partnerMode = partnerSSID.getFieldValueString("SSIDSR");
        // Own mode mirrors the partner's: a sending-only partner (S) makes this side receive (R),
        // a receiving-only partner makes it send, and B stays B. Any other value, including lower
        // case, fails.
        if (partnerMode.equals("S")
                || partnerMode.equals("R")
                || partnerMode.equals("B")) {
            if (partnerMode.equals("S")) {
                this.getSession().setVar("Mode", "R");
            } else if (partnerMode.equals("R")) {
                //use only send
                this.getSession().setVar("Mode", "S");
            } else {
                //use both
                this.getSession().setVar("Mode", "B");
            }
        } else {
            this.getSession().log(Level.WARNING, "SSID negotiation failed: invalid content of SSIDSR.");
            return (false);
        }
        if (this.logSessionVars) {
            this.getSession().log(Level.FINEST, "SSID negotiation: Mode (own) negotiated to " + this.getSession().getVarStr("Mode"));
        }
        //check SSIDCMPR
        this.getSession().setVar("Compression", (partnerSSID.getFieldValueBoolean("SSIDCMPR") && this.getSession().getConstBool("Cap-compression")));
        if (this.logSessionVars) {
            this.getSession().log(Level.FINEST, "SSID negotiation: Compression negotiated to " + this.getSession().getVarBool("Compression"));
        }
        //check SSIDCRED
        this.getSession().setVar("Window", Math.min(partnerSSID.getFieldValueInt("SSIDCRED"), this.getSession().getConstInt("Max-window")));
        if (this.logSessionVars) {
            this.getSession().log(Level.FINEST, "SSID negotiation: Window negotiated to " + this.getSession().getVarInt("Window"));
        }
        return (true);
    }

    /**
     * The partner's SSIDAUTH flag must equal the setting of the session partner already assigned
     * to this session. Authentication is written only on a match; on a mismatch the variable keeps
     * its earlier value.
     */
    private boolean transmittedAuthSettingsMatch(final CommandExchangeBuffer partnerSSID) {
        boolean partnerAuthentication = partnerSSID.getFieldValueBoolean("SSIDAUTH");
        if (partnerAuthentication == this.getSession().getSessionPartner().usesSessionAuthentication()) {
            this.getSession().setVar("Authentication", partnerAuthentication);
            if (this.logSessionVars) {
                this.getSession().log(Level.FINEST, "SSID negotiation: Authentication negotiated to " + this.getSession().getVarBool("Authentication"));
            }
            return (true);
        }
        this.getSession().log(Level.WARNING, "SSID negotiation failed: Secure authentication requirement not met.");
        return (false);
    }

    /**
     * Returns false for every input, so the disconnect branch that depends on it in processE is
     * never taken.
     */
    private boolean capModeIsIncompatible(CommandExchangeBuffer ssid) {
        //should never be true as we negotiate this value ourselves:
        //we can always switch to "B" by ourself..
        return (false);
    }

    /**
     * Check if the challenge send to the remote system matches his reply
     *
     * @param aurp
     * @return
     */
    private boolean aurpResponseMatchesChallenge(final CommandExchangeBuffer aurp) {
        byte[] receivedValue = aurp.getFieldValue("AURPRSP");
        byte[] sentValue = this.getSession().getVarBytes("CHALLENGE");
        // Arrays.equals requires equal length and equal bytes, so a response one byte shorter than
        // the stored challenge already counts as a mismatch.
        boolean match = Arrays.equals(receivedValue, sentValue);
        if (match) {
            if (this.logSessionVars) {
                this.getSession().log(Level.FINEST, this.rbConnection.getResourceString("challenge.match", ByteArrayUtil.toHexDisplay(receivedValue)));
            }
        } else {
            if (this.logSessionVars) {
                this.getSession().log(Level.FINEST, this.rbConnection.getResourceString("challenge.nomatch",
                        new Object[]{
                            ByteArrayUtil.toHexDisplay(sentValue),
                            ByteArrayUtil.toHexDisplay(receivedValue)
                        }));
            }
        }
        return (match);
    }

    /**
     * A signal has been received
     *
     * @param signal The received signal
     */
    @Override
    public void processSignal(final Signal signal) {
        // The state is read once here; the action methods change it, but routing uses only this
        // snapshot.
        String state = this.getSession().getState();
        if (this.logStatesAndSignals) {
            this.getSession().log(Level.FINE, this.rb.getResourceString("signal.received", new Object[]{getStatemachineName(), signal.getName(), state}));
        }
        // Any signal or state combination not named below is ignored without a response.
        if (signal.getName().equals("N_CON_IND")) {
            if (state.equals("IDLE")) {
                processB();
            }
        } else if (signal.getName().equals("N_CON_CF")) {
            if (state.equals("I_WF_NC")) {
                processC();
            }
        } else if (signal.getName().equals("F_CONNECT_RS")) {
            // F_CONNECT_RS is a user error on the initiator path and in A_NC_ONLY. In A_WF_CONRS
            // it carries the caller's SSID back to processG. It is ignored in IDLE and the three
            // authentication wait states, and in every other state it is again a user error.
            if (state.equals("I_WF_NC") || state.equals("I_WF_RM") || state.equals("I_WF_SSID")
                    || state.equals("A_NC_ONLY")) {
                processU(signal.getCommand());
            } else if (state.equals("A_WF_CONRS")) {
                processG(signal.getCommand());
            } else if (!state.equals("IDLE")
                    && !state.equals("WF_AUCH")
                    && !state.equals("WF_AURP")
                    && !state.equals("WF_SECD")) {
                processU(signal.getCommand());
            }
        }
    }

    /**
     * A peer event has arrived
     *
     * @param exchangeBuffer The received command
     */
    @Override
    public void processPeerEvent(final CommandExchangeBuffer exchangeBuffer) {
        final Command command = exchangeBuffer.getCommand();
        final String state = this.getSession().getState();
        if (this.logStatesAndSignals) {
            this.getSession().log(Level.FINE, this.rb.getResourceString("signal.received",
                    new Object[]{getStatemachineName(), command.getName(), state}));
        }
        // The two checks use disjoint states, so at most one action runs. SSRM is expected only in
        // I_WF_RM, is a protocol violation during authentication, and is ignored elsewhere.
        if (command.getName().equals("SSRM")) {
            if (state.equals("I_WF_RM")) {
                processH(exchangeBuffer);
            }
            if (state.equals("WF_AUCH") || state.equals("WF_AURP") || state.equals("WF_SECD")) {
                processL(exchangeBuffer);
            }
        } else if (command.getName().equals("SSID")) {
            // SSID leads to negotiation in I_WF_SSID (initiator) or A_NC_ONLY (answerer). During
            // authentication it is a protocol violation, and in A_WF_CONRS or later session states
            // it aborts and disconnects through processF.
            if (state.equals("I_WF_SSID")) {
                processD(exchangeBuffer);
            } else if (state.equals("A_NC_ONLY")) {
                processE(exchangeBuffer);
            } else if (state.equals("A_WF_CONRS")) {
                processF(exchangeBuffer);
            } else if (state.equals("WF_AUCH") || state.equals("WF_AURP") || state.equals("WF_SECD")) {
                processL(exchangeBuffer);
            } else {
                // The fallback excludes only IDLE, I_WF_NC and I_WF_RM; every other state not
                // handled above, such as IDLESP or IDLELI, aborts the session.
                if (!state.equals("IDLE") && !state.equals("I_WF_NC") && !state.equals("I_WF_RM")) {
                    processF(exchangeBuffer);
                }
            }
        } else if (command.getName().equals("ESID")) {
            // A received ESID ends the session only while waiting for the answerer's SSID or
            // during authentication; in other states it is ignored here.
            if (state.equals("I_WF_SSID") || state.equals("WF_AUCH") || state.equals("WF_AURP") || state.equals("WF_SECD")) {
                processF(exchangeBuffer);
            }
        } else if (command.getName().equals("AUCH")) {
            // AUCH is handled normally only in WF_AUCH. Before SSID it is a user error, in the
            // other two authentication waits a protocol violation, and in later session states
            // again a user error.
            if (state.equals("I_WF_RM") || state.equals("I_WF_SSID")) {
                processU(exchangeBuffer);
            } else if (state.equals("WF_AUCH")) {
                processI(exchangeBuffer);
            } else if (state.equals("WF_AURP") || state.equals("WF_SECD")) {
                processL(exchangeBuffer);
            } else if (!state.equals("IDLE") && !state.equals("I_WF_NC") && !state.equals("A_NC_ONLY") && !state.equals("A_WF_CONRS")) {
                processU(exchangeBuffer);
            }
        } else if (command.getName().equals("AURP")) {
            // AURP follows the same pattern as AUCH, with WF_AURP as the only state in which the
            // response is checked.
            if (state.equals("I_WF_RM") || state.equals("I_WF_SSID")) {
                processU(exchangeBuffer);
            } else if (state.equals("WF_AUCH") || state.equals("WF_SECD")) {
                processL(exchangeBuffer);
            } else if (state.equals("WF_AURP")) {
                processK(exchangeBuffer);
                //IDLE or session exchange states
            } else if (!state.equals("IDLE") && !state.equals("I_WF_NC") && !state.equals("A_NC_ONLY") && !state.equals("A_WF_CONRS")) {
                processU(exchangeBuffer);
            }
        } else if (command.getName().equals("SECD")) {
            // SECD follows the same pattern, with WF_SECD as the only state in which a challenge
            // is produced in reply.
            if (state.equals("I_WF_RM") || state.equals("I_WF_SSID")) {
                processU(exchangeBuffer);
            } else if (state.equals("WF_AUCH") || state.equals("WF_AURP")) {
                processL(exchangeBuffer);
            } else if (state.equals("WF_SECD")) {
                processJ(exchangeBuffer);
                //IDLE or session exchange states
            } else if (!state.equals("IDLE") && !state.equals("I_WF_NC") && !state.equals("A_NC_ONLY") && !state.equals("A_WF_CONRS")) {
                processU(exchangeBuffer);
            }
        }
    }

    /**
     * N_CON_IND has been received 1. The session initiator is the caller -> it
     * is not allowed to connect -> release the connection and return to state
     * IDLE 2. the session initiator is not the caller -> inform the answer
     * State(connect) and -> send SSRM and go to state A_NC_ONLY
     */
    private void processB() {
        // Caller true means this side opened the connection, so an incoming network connect
        // indication is refused by asking for a disconnect.
        if (this.getSession().getVarBool("Caller")) {
            this.informSignalListener(new Signal("N_DISC_RQ"));
            this.getSession().setState("IDLE");
        } else {
            // As answerer, the network connect is accepted and SSRM is sent first; the caller's
            // SSID is then awaited in A_NC_ONLY.
            this.informSignalListener(new Signal("N_CON_RS"));
            this.informPeerOutputEventListener(new CommandExchangeBuffer(new SSRM()));
            this.getSession().setState("A_NC_ONLY");
        }
    }

    /**
     * N_CON_CF has been received for an outgoing connection - go to
     * I_WF_RM state
     */
    private void processC() {
        // The network connection for an outgoing call is up; the answerer's SSRM is expected next.
        this.getSession().setState("I_WF_RM");
    }

    /**
     * I_WF_SSID: SSID has been received from the partner
     */
    private void processD(final CommandExchangeBuffer ssid) {
        // Initiator side. The checks run in a fixed order: partner identity, single session per
        // partner, SSID negotiation, authentication setting. Each failure sends ESID with its own
        // reason, moves to WF_NDISC and raises F_ABORT_IND.
        Partner remotePartner = this.identifyPartner(ssid);
        if (remotePartner == null) {
            final CommandExchangeBuffer esid = new CommandExchangeBuffer(new ESID());
            esid.setFieldValue("ESIDREAS", ESID.ESIDREAS_USER_CODE_NOT_KNOWN);
            this.getSession().setState("WF_NDISC");
            this.informPeerOutputEventListener(ssid, esid);
            this.informSignalListener(new Signal("F_ABORT_IND", esid));
            return;
        }
        // A false result means another session with this partner already exists; the explanation
        // is carried in the ESID reason text.
        boolean sessionAllowed = OFTP2Server.getSessionControl().assignSessionPartnerIfNoPartnerSessionExists(remotePartner, this.getSession());
        if (!sessionAllowed) {
            final CommandExchangeBuffer esid = new CommandExchangeBuffer(new ESID());
            esid.setFieldValue("ESIDREAS", ESID.ESIDREAS_MODE_OR_CAPABILITIES_INCOMPATIBLE);
            esid.setFieldValue("ESIDREAST", "Only one session is allowed to a session partner at a time.");
            this.getSession().setState("WF_NDISC");
            this.informPeerOutputEventListener(ssid, esid);
            this.informSignalListener(new Signal("F_ABORT_IND", esid));
            return;
        }
        // Both checks run even when negotiation fails, so both can log their warnings.
        // authRequired reads the variable that transmittedAuthSettingsMatch sets only on a match.
        boolean negotiated = this.negotiationSSIDSuccessful(ssid);
        boolean authMatch = this.transmittedAuthSettingsMatch(ssid);
        boolean authRequired = this.getSession().getVarBool("Authentication");
        // Negotiated with matching authentication settings: authentication starts with SECD when
        // required, otherwise the connection is confirmed at once. A failed negotiation takes the
        // final branch even if the authentication setting also differs.
        if (negotiated && authMatch && authRequired) {
            this.getSession().setState("WF_AUCH");
            this.informPeerOutputEventListener(ssid, new CommandExchangeBuffer(new SECD()));
        } else if (negotiated && authMatch && !authRequired) {
            this.informSignalListener(new Signal("F_CONNECT_CF"));
            this.getSession().setState("IDLESP");
            // The initiator continues as speaker once the session is set up without
            // authentication.
            this.informSwitchStatemachineListener(new StatemachineSessionSpeaker(this.getSession()));
        } else if (negotiated && !authMatch) {
            final CommandExchangeBuffer esid = new CommandExchangeBuffer(new ESID());
            esid.setFieldValue("ESIDREAS", ESID.ESIDREAS_SECURE_AUTHENTICATION_REQUIREMENTS_INCOMPATIBLE);
            this.getSession().setState("WF_NDISC");
            this.informPeerOutputEventListener(ssid, esid);
            this.informSignalListener(new Signal("F_ABORT_IND", esid));
        } else {
            final CommandExchangeBuffer esid = new CommandExchangeBuffer(new ESID());
            esid.setFieldValue("ESIDREAS", ESID.ESIDREAS_MODE_OR_CAPABILITIES_INCOMPATIBLE);
            this.getSession().setState("WF_NDISC");
            this.informPeerOutputEventListener(ssid, esid);
            this.informSignalListener(new Signal("F_ABORT_IND", esid));
        }
    }

    /**
     * A_NC_ONLY: SSID has been received from the session caller. (SSRM has
     * already been send)
     */
    private void processE(final CommandExchangeBuffer partnerSSID) {
        // Answerer side, after SSRM was sent. Unlike processD, a duplicate session for the partner
        // is refused by a plain disconnect to IDLE without sending ESID.
        Partner remotePartner = this.identifyPartner(partnerSSID);
        if (remotePartner == null) {
            final CommandExchangeBuffer esid = new CommandExchangeBuffer(new ESID());
            esid.setFieldValue("ESIDREAS", ESID.ESIDREAS_USER_CODE_NOT_KNOWN);
            this.getSession().setState("WF_NDISC");
            this.informPeerOutputEventListener(partnerSSID, esid);
            this.informSignalListener(new Signal("F_ABORT_IND", esid));
            return;
        }
        boolean sessionAllowed = OFTP2Server.getSessionControl().assignSessionPartnerIfNoPartnerSessionExists(remotePartner, this.getSession());
        if (!sessionAllowed) {
            this.informSignalListener(new Signal("N_DISC_RQ"));
            this.getSession().setState("IDLE");
            return;
        }
        boolean incompatible = this.capModeIsIncompatible(partnerSSID);
        if (incompatible) {
            this.informSignalListener(new Signal("N_DISC_RQ"));
            this.getSession().setState("IDLE");
        } else {
            // The state is set to A_WF_CONRS before the listener is informed, so a response
            // returned even immediately is routed to processG with the same SSID.
            Signal fConnectRS = new Signal("F_CONNECT_RS");
            this.getSession().setState("A_WF_CONRS");
            fConnectRS.setCommand(partnerSSID);
            this.informSignalListener(fConnectRS);
        }
    }

    /**
     * ESID has been received: -> inform F_ABORT_IND send N_DISC_RQ and go to
     * state IDLE
     */
    private void processF(final CommandExchangeBuffer exchangeBuffer) {
        // Used both for a received ESID and for an SSID in an unexpected state. The received
        // buffer is forwarded with F_ABORT_IND, and no ESID is sent to the peer.
        this.informSignalListener(new Signal("F_ABORT_IND", exchangeBuffer));
        this.informSignalListener(new Signal("N_DISC_RQ"));
        this.getSession().setState("IDLE");
    }

    /**
     * A_WF_CONRS: F_CONNECT_RS has been received with the SSID of the caller
     */
    private void processG(final CommandExchangeBuffer partnerSSID) {
        // Answerer side, completing negotiation with the caller's SSID. When authMatches is true,
        // partnerAuth equals the stored Authentication value, so it selects between authenticated
        // and plain setup.
        boolean negotiated = this.negotiationSSIDSuccessful(partnerSSID);
        boolean partnerAuth = partnerSSID.getFieldValueBoolean("SSIDAUTH");
        boolean authMatches = this.transmittedAuthSettingsMatch(partnerSSID);
        if (negotiated && partnerAuth && authMatches) {
            this.informPeerOutputEventListener(partnerSSID, new CommandExchangeBuffer(new SSID()));
            this.getSession().setState("WF_SECD");
        } else if (negotiated && !partnerAuth && authMatches) {
            // Without authentication the answerer replies with its own SSID and continues as
            // listener.
            this.informPeerOutputEventListener(partnerSSID, new CommandExchangeBuffer(new SSID()));
            this.getSession().setState("IDLELI");
            this.informSwitchStatemachineListener(new StatemachineSessionListener(this.getSession()));
        } else if (!authMatches) {
            final CommandExchangeBuffer esid = new CommandExchangeBuffer(new ESID());
            esid.setFieldValue("ESIDREAS", ESID.ESIDREAS_SECURE_AUTHENTICATION_REQUIREMENTS_INCOMPATIBLE);
            this.informPeerOutputEventListener(partnerSSID, esid);
            this.informSignalListener(new Signal("F_ABORT_IND", esid));
            this.getSession().setState("WF_NDISC");
        } else {
            final CommandExchangeBuffer esid = new CommandExchangeBuffer(new ESID());
            esid.setFieldValue("ESIDREAS", ESID.ESIDREAS_MODE_OR_CAPABILITIES_INCOMPATIBLE);
            this.informPeerOutputEventListener(partnerSSID, esid);
            this.informSignalListener(new Signal("F_ABORT_IND", esid));
            this.getSession().setState("WF_NDISC");
        }
    }

    /**
     * SSRM has been received from the answerer
     */
    private void processH(final CommandExchangeBuffer exchangeBuffer) {
        // The caller has received SSRM, answers with its own SSID and waits for the answerer's
        // SSID.
        this.getSession().setState("I_WF_SSID");
        final CommandExchangeBuffer outboundSSID = new CommandExchangeBuffer(new SSID());
        this.informPeerOutputEventListener(exchangeBuffer, outboundSSID);
    }

    /**
     * WF_AUCH: AUCH has been received: decrypt the challenge and send AURP. The
     * caller goes to WF_SECD, otherwise switch to the session listener state
     * machine
     */
    private void processI(final CommandExchangeBuffer auch) {
        // Answers a challenge by decrypting it with this side's private key and the certificate
        // found through the local partner's fingerprint; the plain bytes become the AURP response.
        CommandExchangeBuffer aurp = new CommandExchangeBuffer(new AURP());
        byte[] encryptedChallenge = auch.getFieldValue("AUCHCHAL");
        BCCryptoHelper helper = new BCCryptoHelper();
        CertificateManager manager = this.getSession().getCertificateManagerEncSign();
        // Any exception from key lookup or CMS decryption is logged and reported as a system
        // failure; processing then continues after the catch.
        try {
            byte[] fingerprint = this.getSession().getLocalPartner().getCertificateFingerprintSHA1(4);
            PrivateKey key = manager.getPrivateKeyByFingerprintSHA1(fingerprint);
            KeystoreCertificate cert = manager.getKeystoreCertificateByFingerprintSHA1NonNull(fingerprint);
            if (this.logBytes) {
                this.getSession().log(Level.FINEST, this.rbConnection.getResourceString("encrypted.challenge.received",
                        new Object[]{
                            ByteArrayUtil.toHexDisplay(encryptedChallenge),
                            cert.getAlias()
                        }));
            }
            //decrypt challenge response
            byte[] decryptedChallenge = helper.decryptCMS(encryptedChallenge, cert.getX509Certificate(), key);
            aurp.setFieldValue("AURPRSP", decryptedChallenge);
            if (this.logBytes) {
                this.getSession().log(Level.FINEST, this.rbConnection.getResourceString("challenge.decrypt.success",
                        new Object[]{ByteArrayUtil.toHexDisplay(decryptedChallenge)}));
            }
        } catch (final Exception e) {
            this.getSession().log(Level.SEVERE, this.rbConnection.getResourceString("challenge.decrypt.failed",
                    e.getMessage()));
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 1000);
        }
        this.informPeerOutputEventListener(auch, aurp);
        // Full authenticated sequence: the caller sends SECD, the answerer challenges (AUCH), the
        // caller answers and waits in WF_SECD, and the answerer checks it and sends SECD. The
        // caller then challenges, and the answerer answers here and becomes listener.
        boolean caller = this.getSession().getVarBool("Caller");
        if (caller) {
            this.getSession().setState("WF_SECD");
        } else {
            this.getSession().setState("IDLELI");
            this.informSwitchStatemachineListener(new StatemachineSessionListener(this.getSession()));
        }
    }

    /**
     * WF_SECD: SECD has been received: send AUCH, go to WF_AURP
     */
    private void processJ(final CommandExchangeBuffer exchangeBuffer) {
        // Creates a fresh challenge for the partner and sends it encrypted in AUCH, then waits for
        // the partner's AURP.
        CommandExchangeBuffer auch = new CommandExchangeBuffer(new AUCH());
        byte[] unencryptedChallenge = this.generateChallenge();
        if (this.logBytes) {
            this.getSession().log(Level.FINEST, this.rbConnection.getResourceString("challenge.generated",
                    new Object[]{ByteArrayUtil.toHexDisplay(unencryptedChallenge)}));
        }
        // The plain challenge is stored before encryption so processK can compare the decrypted
        // reply with exactly these bytes.
        this.getSession().setVar("CHALLENGE", unencryptedChallenge);
        BCCryptoHelper helper = new BCCryptoHelper();
        try {
            CertificateManager certificateManagerEncSign = this.getSession().getCertificateManagerEncSign();
            Partner remotePartner = this.getSession().getSessionPartner();
            // The challenge is encrypted for the session partner's certificate, found by its
            // fingerprint, using the cipher configured for that partner.
            final KeystoreCertificate certificate = certificateManagerEncSign.getKeystoreCertificateByFingerprintSHA1NonNull(
                    remotePartner.getCertificateFingerprintSHA1(4));
            //encrypt the challenge
            if (this.logBytes) {
                this.getSession().log(Level.FINEST, this.rbConnection.getResourceString("challenge.encrypting", new Object[]{certificate.getAlias()}));
            }
            byte[] encryptedChallenge = helper.encryptCMS(unencryptedChallenge, remotePartner.getCipher(), certificate.getX509Certificate());
            auch.setFieldValue("AUCHCHAL", encryptedChallenge);
        } catch (final Exception e) {
            this.getSession().log(Level.SEVERE, this.rbConnection.getResourceString("challenge.encrypt.failed",
                    e.getMessage()));
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 1000);
        }
        this.informPeerOutputEventListener(exchangeBuffer, auch);
        this.getSession().setState("WF_AURP");
    }

    /**
     * WF_AURP: AURP has been received: check CHALLENGE response, if bad -->
     * send ESID, if ok --> continue the session setup
     */
    private void processK(final CommandExchangeBuffer exchangeBuffer) {
        // Checks the partner's decrypted challenge. After a match, the caller has now verified the
        // answerer and confirms the connection; the answerer has verified the caller and asks to
        // be challenged in turn.
        boolean match = this.aurpResponseMatchesChallenge(exchangeBuffer);
        if (match) {
            //send was initiated from the caller
            if (this.getSession().getVarBool("Caller")) {
                this.informSignalListener(new Signal("F_CONNECT_CF"));
                this.getSession().setState("IDLESP");
                this.informSwitchStatemachineListener(new StatemachineSessionSpeaker(this.getSession()));
            } else {
                //send was initiated from the responder: send a SECD
                this.informPeerOutputEventListener(new CommandExchangeBuffer(new SECD()));
                this.getSession().setState("WF_AUCH");
            }
        } else {
            final CommandExchangeBuffer esid = new CommandExchangeBuffer(new ESID());
            esid.setFieldValue("ESIDREAS", ESID.ESIDREAS_INVALID_CHALLENGE_RESPONSE);
            this.informPeerOutputEventListener(exchangeBuffer, esid);
            this.informSignalListener(new Signal("F_ABORT_IND", esid));
            this.getSession().setState("WF_NDISC");

        }
    }

    /**
     * WF_AUCH, WF_AURP, WF_SECD: Illegal SECD, SSID,... command has been
     * received send ESID, F_ABORT_IND, go to WF_NDISC
     */
    private void processL(final CommandExchangeBuffer exchangeBuffer) {
        // Any setup command out of order during authentication ends the session with a protocol
        // violation ESID.
        final CommandExchangeBuffer esid = new CommandExchangeBuffer(new ESID());
        esid.setFieldValue("ESIDREAS", ESID.ESIDREAS_PROTOCOL_VIOLATION);
        this.informPeerOutputEventListener(exchangeBuffer, esid);
        this.informSignalListener(new Signal("F_ABORT_IND", esid));
        this.getSession().setState("WF_NDISC");
    }

    /**
     * Unexpected session command has been received: signal USER_ERROR and go
     * to state UE
     */
    private void processU(final CommandExchangeBuffer buffer) {
        // No ESID is sent and no disconnect is requested here; the USER_ERROR signal carries the
        // offending buffer and the state becomes UE.
        this.informSignalListener(new Signal("USER_ERROR", buffer));
        this.getSession().setState("UE");
    }

    /**
     * In the session connection state machine no data will be processed. The
     * session speaker state machine processes the data
     */
    @Override
    public void processData(final DataExchangeBuffer exchangeBuffer) {
        // Reached for every call; data is handled only after the switch to the speaker or listener
        // state machine.
        throw new UnsupportedOperationException(
                "processData is not supported for the state machine " + getStatemachineName());
    }

    /**
     * Generates a challenge according the OFTP2 specs
     *
     * @return
     */
    private byte[] generateChallenge() {
        try {
            //20 random bytes
            byte[] challenge = new byte[20];
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            random.nextBytes(challenge);
            return (challenge);
        } catch (Exception e) {
            this.getSession().log(Level.SEVERE, this.rbConnection.getResourceString("challenge.generation.failed", e.getMessage()));
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 1000);
            return (new byte[0]);
        }
    }

    /**
     * Determines the partner that wants to establish a session with this server
     *
     * @return The partner for the ODETTE ID or null if anything is wrong
     */
    private Partner identifyPartner(final CommandExchangeBuffer ssid) {
        // The received ODETTE ID is trimmed before comparison or lookup; the expected partner's
        // SSIDCODE is compared as stored.
        String odetteId = ssid.getFieldValueString("SSIDCODE").trim();
        final Partner expectedRemotePartner = this.getSession().getExpectedSessionPartner();
        Partner remotePartner = null;
        // Without an expected partner, the session is incoming and the partner is looked up by ID,
        // with gateway partners refused. With an expected partner, the session is outgoing and the
        // received ID must equal that partner's code exactly.
        if (expectedRemotePartner == null) {
            //take this partner as session partner - but it must be a partner thas has no gateway
            PartnerAccessDB partnerAccess = new PartnerAccessDB(this.getSession().getDBDriverManager());
            try {
                // A lookup exception is reported and leaves remotePartner null, so the partner is
                // then treated as unknown.
                remotePartner = partnerAccess.getPartner(odetteId);
            } catch (Exception e) {
                SystemEventManagerImplOFTP2.instance().systemFailure(e);
            }
            if (remotePartner == null) {
                this.getSession().log(Level.WARNING, this.rb.getResourceString("partner.identification.failure", odetteId));
                return (null);
            } else if (remotePartner.usesGateway()) {
                this.getSession().log(Level.WARNING, this.rb.getResourceString("partner.identification.gatewaypartner", new Object[]{remotePartner.getName()}));
                return (null);
            }
        } else {
            //check if the ODETTE ID matches the partner while connecting
            if (!odetteId.equals(expectedRemotePartner.getSSIDCODE())) {
                this.getSession().log(Level.WARNING, this.rb.getResourceString("partner.identification.wrongpartner",
                        new Object[]{
                            expectedRemotePartner.getName(),
                            expectedRemotePartner.getSSIDCODE(),
                            odetteId
                        }));
                return (null);
            }
            remotePartner = expectedRemotePartner;
        }
        // Each path that reaches this point has a non-null partner, either found in the database
        // or the expected one.
        this.getSession().log(Level.INFO, this.rb.getResourceString("partner.identification.success", new Object[]{remotePartner.toDisplayWithSSID()
        }));
        return (remotePartner);
    }

}
