/*
 * Drives the speaker side of an OFTP2 session: processSignal handles requests from the local side
 * and processPeerEvent handles commands received from the peer, and both pick a private handler
 * from the signal or command name together with the session's current state string. Handlers keep
 * their shared state on the session, namely the state name and the variables Restart, Restart-pos,
 * Credit_S and Window, plus the deferredCommand field for requests made while waiting for the
 * peer's CD. Results leave through the inherited listener hooks: output to the peer, signals to
 * the local side, and a switch to StatemachineSessionListener when the speaker role is handed
 * over.
 */
package de.dalladex.comm.oftp2.server.state;

import de.dalladex.comm.oftp2.preferences.PreferencesOFTP2;
import de.dalladex.comm.oftp2.server.command.CD;
import de.dalladex.comm.oftp2.server.command.Command;
import de.dalladex.comm.oftp2.server.command.CommandExchangeBuffer;
import de.dalladex.comm.oftp2.server.command.EERP;
import de.dalladex.comm.oftp2.server.command.ESID;
import de.dalladex.comm.oftp2.server.command.NERP;
import de.dalladex.comm.oftp2.server.command.SFID;
import de.dalladex.comm.oftp2.server.dataexchange.DataExchangeBuffer;
import de.dalladex.comm.oftp2.server.session.OFTP2Session;

import java.util.logging.Level;

/**
 * Speaker state machine for the OFTP2 session
 */
public class StatemachineSessionSpeaker extends Statemachine {

    /**
     * Set once from the logstates preference; when true, both dispatch methods log each incoming
     * signal or command with the current state at FINE level.
     */
    private final boolean logStatesAndSignals;
    /**
     * The EERP, NERP or SFID requested in WF_CD, sent once the peer's CD has arrived
     */
    private CommandExchangeBuffer deferredCommand = null;

    /**
     * The preference is read only here, so changing logstates later has no effect on a machine
     * that already exists.
     */
    public StatemachineSessionSpeaker(OFTP2Session session) {
        super(session);
        PreferencesOFTP2 preferences = new PreferencesOFTP2();
        this.logStatesAndSignals = preferences.getBoolean("logstates");
    }

    @Override
    public String getStatemachineName() {
        return ("Speaker State Machine");
    }

    @Override
    public void processSignal(Signal signal) {
        // The state is read once here, and the signal names tested below are all different, so at
        // most one block runs even though a handler changes the session state.
        String state = this.getSession().getState();
        if (this.logStatesAndSignals) {
            this.getSession().log(Level.FINE, this.rb.getResourceString("signal.received",
                    new Object[]{getStatemachineName(), signal.getName(), state}));
        }
        if (signal.getName().equals("F_EERP_RQ")) {
            // IDLESP and IDLESPCD answer at once, while the three waiting states treat a new
            // request as a user error because an RTR or CD is still awaited. In WF_CD the request
            // is parked until the peer's CD arrives.
            if (state.equals("IDLESP") || state.equals("IDLESPCD")) {
                this.processA(signal.getCommand());
            } else if (state.equals("WF_RTR") || state.equals("ERSTWFCD") || state.equals("NRSTWFCD")) {
                this.processW(signal.getCommand());
            } else if (state.equals("WF_CD")) {
                this.processF(signal.getCommand());
            } else {
                this.processU(signal.getCommand());
            }
        }
        if (signal.getName().equals("F_NERP_RQ")) {
            if (state.equals("IDLESP") || state.equals("IDLESPCD")) {
                this.processY(signal.getCommand());
            } else if (state.equals("WF_RTR") || state.equals("ERSTWFCD") || state.equals("NRSTWFCD")) {
                this.processW(signal.getCommand());
            } else if (state.equals("WF_CD")) {
                this.processZ(signal.getCommand());
            } else {
                this.processU(signal.getCommand());
            }
        }
        if (signal.getName().equals("F_START_FILE_RQ_OUTBOUND")) {
            if (state.equals("IDLESP") || state.equals("IDLESPCD")) {
                this.processB(signal.getCommand());
            } else if (state.equals("WF_RTR") || state.equals("ERSTWFCD") || state.equals("NRSTWFCD")) {
                this.processW(signal.getCommand());
            } else if (state.equals("WF_CD")) {
                this.processG(signal.getCommand());
            } else if (state.equals("WF_NDISC")) {
                this.processX(signal.getCommand());
            } else {
                this.processU(signal.getCommand());
            }
        }
        // Outbound data blocks come in through this signal rather than processData, and they are
        // only accepted while the file is open in OPO.
        if (signal.getName().equals("F_DATA_RQ")) {
            if (state.equals("OPO")) {
                this.processM(signal.getData());
            } else if (state.equals("WF_NDISC")) {
                this.processS();
            } else {
                this.processU(signal.getCommand());
            }
        }
        if (signal.getName().equals("F_CD_RQ")) {
            // Only IDLESP hands the speaker role over here; IDLESPCD is not tested and falls
            // through to the user error branch.
            if (state.equals("IDLESP")) {
                this.processD(signal.getCommand());
            } else if (state.equals("WF_RTR") || state.equals("ERSTWFCD") || state.equals("NRSTWFCD")) {
                this.processW(signal.getCommand());
            } else if (state.equals("WF_NDISC")) {
                this.processX(signal.getCommand());
            } else if (state.equals("WF_CD")) {
                this.processT(signal.getCommand());
            } else {
                this.processU(signal.getCommand());
            }
        }
        // An idle speaker with nothing to send ends the session
        if (signal.getName().equals("F_RELEASE_RQ") && (state.equals("IDLESP") || state.equals("IDLESPCD"))) {
            this.processE(signal.getCommand());
        }
        // In any state other than the three tested, a close request is ignored without a state
        // change.
        if (signal.getName().equals("F_CLOSE_FILE_RQ_OUTBOUND")) {
            if (state.equals("OPO")) {
                this.processA2(signal.getCommand());
            } else if (state.equals("OPOWFC")) {
                this.processE2(signal.getCommand());
            } else if (state.equals("CLOP")) {
                this.processU(signal.getCommand());
            }
        }
    }

    @Override
    public void processPeerEvent(CommandExchangeBuffer exchangeBuffer) {
        Command command = exchangeBuffer.getCommand();
        String state = this.getSession().getState();
        if (this.logStatesAndSignals) {
            this.getSession().log(Level.FINE, this.rb.getResourceString("signal.received",
                    new Object[]{getStatemachineName(), command.getName(), state}));
        }
        // A peer CD completes whatever was parked in the waiting state it finds; in any state not
        // listed, CD is handled as a protocol violation.
        if (exchangeBuffer.getCommand().getName().equals("CD")) {
            if (state.equals("WF_CD")) {
                this.processH(exchangeBuffer);
            } else if (state.equals("ERSTWFCD")) {
                this.processR(exchangeBuffer);
            } else if (state.equals("NRSTWFCD")) {
                this.processZ1(exchangeBuffer);
            } else if (state.equals("SFSTWFCD")) {
                this.processI();
            } else if (state.equals("CDSTWFCD")) {
                this.processJ(exchangeBuffer);
            } else if (state.equals("WF_NDISC")) {
                this.processS();
            } else {
                this.processC(exchangeBuffer);
            }
        } else if (exchangeBuffer.getCommand().getName().equals("RTR")) {
            if (state.equals("WF_RTR")) {
                this.processN(exchangeBuffer);
            } else if (state.equals("WF_NDISC")) {
                this.processS();
            } else {
                this.processC(exchangeBuffer);
            }
        } else if (exchangeBuffer.getCommand().getName().equals("SFPA")) {
            if (state.equals("OPOP")) {
                this.processK(exchangeBuffer);
            } else if (state.equals("WF_NDISC")) {
                this.processS();
            } else {
                this.processC(exchangeBuffer);
            }
        } else if (exchangeBuffer.getCommand().getName().equals("SFNA")) {
            if (state.equals("OPOP")) {
                this.processL(exchangeBuffer);
            } else if (state.equals("WF_NDISC")) {
                this.processS();
            } else {
                this.processC(exchangeBuffer);
            }
        } else if (exchangeBuffer.getCommand().getName().equals("CDT")) {
            if (state.equals("OPO")) {
                this.processP(exchangeBuffer);
            } else if (state.equals("OPOWFC")) {
                this.processO(exchangeBuffer);
            } else if (state.equals("WF_NDISC")) {
                this.processS();
            } else {
                this.processC(exchangeBuffer);
            }
        } else if (exchangeBuffer.getCommand().getName().equals("EFPA")) {
            // End-of-file answers arriving before the speaker has sent EFID are protocol
            // violations. In CLOP the positive and negative answers take different handlers, and
            // in other states they are ignored.
            if (state.equals("OPO") || state.equals("OPOWFC")) {
                this.processB2(exchangeBuffer);
            } else if (state.equals("CLOP")) {
                this.processC2(exchangeBuffer);
            }
        } else if (exchangeBuffer.getCommand().getName().equals("EFNA")) {
            if (state.equals("OPO") || state.equals("OPOWFC")) {
                this.processB2(exchangeBuffer);
            } else if (state.equals("CLOP")) {
                this.processD2(exchangeBuffer);
            }
        }
    }

    /**
     * Answers an end-to-end response request from idle by sending an EERP, then waits in WF_RTR
     * for the peer's RTR, which processN turns back into IDLESP.
     */
    private void processA(CommandExchangeBuffer commandExchangeBuffer) {
        this.getSession().setState("WF_RTR");
        this.informPeerOutputEventListener(commandExchangeBuffer, new CommandExchangeBuffer(new EERP()));
    }

    /**
     * A non-zero restart offset in SFIDREST is only allowed when the session variable Restart is
     * set. For example, SFIDREST 500 with Restart false gives state UE; with Restart true,
     * Restart-pos becomes 500, the SFID goes to the peer and the state is OPOP, awaiting SFPA or
     * SFNA.
     */
    private void processB(CommandExchangeBuffer sfid) {
        boolean restartError = sfid.getFieldValueInt("SFIDREST") > 0 && !getSession().getVarBool("Restart");
        if (restartError) {
            this.processSignal(new Signal("USER_ERROR", sfid));
            this.getSession().setState("UE");
        }
        if (!restartError) {
            getSession().setVar("Restart-pos", sfid.getFieldValueInt("SFIDREST"));
            informPeerOutputEventListener(sfid, sfid);
            this.getSession().setState("OPOP");
        }
    }

    /**
     * Reaction to a peer command that is illegal in the current state: an ESID with the
     * protocol-violation reason is sent, F_ABORT_IND is raised and the machine waits in WF_NDISC.
     */
    private void processC(CommandExchangeBuffer commandExchangeBuffer) {
        CommandExchangeBuffer esid = new CommandExchangeBuffer(new ESID());
        esid.setFieldValue("ESIDREAS", ESID.ESIDREAS_PROTOCOL_VIOLATION);
        this.informPeerOutputEventListener(esid);
        this.processSignal(new Signal("F_ABORT_IND", commandExchangeBuffer));
        this.getSession().setState("WF_NDISC");
    }

    /**
     * Gives the speaker role to the peer by sending CD. The state is set before the switch
     * request, so the session already holds IDLELICD when the listener machine takes over.
     */
    private void processD(CommandExchangeBuffer commandExchangeBuffer) {
        this.informPeerOutputEventListener(commandExchangeBuffer,
                new CommandExchangeBuffer(new CD()));
        this.getSession().setState("IDLELICD");
        this.informSwitchStatemachineListener(new StatemachineSessionListener(this.getSession()));
    }

    /**
     * Ends the session normally from idle with an ESID carrying the normal-termination reason; in
     * WF_NDISC, later peer commands only keep that state.
     */
    private void processE(CommandExchangeBuffer commandExchangeBuffer) {
        CommandExchangeBuffer esid = new CommandExchangeBuffer(new ESID());
        esid.setFieldValue("ESIDREAS", ESID.ESIDREAS_NORMAL_SESSION_TERMINATION);
        this.informPeerOutputEventListener(commandExchangeBuffer, esid);
        this.getSession().setState("WF_NDISC");
    }

    /**
     * An EERP request during WF_CD is deferred until the peer's CD arrives.
     */
    private void processF(CommandExchangeBuffer eerp) {
        // Kept until processR sends the EERP when the peer's CD arrives in ERSTWFCD. The field is
        // overwritten but never cleared, so it holds the latest parked request.
        this.deferredCommand = eerp;
        this.getSession().setState("ERSTWFCD");
    }

    /**
     * Only the restart check runs here. The SFID itself is kept and sent later by processI.
     */
    private void processG(CommandExchangeBuffer sfid) {
        boolean restartError = sfid.getFieldValueInt("SFIDREST") > 0 && !getSession().getVarBool("Restart");
        if (restartError) {
            this.processSignal(new Signal("USER_ERROR", sfid));
            this.getSession().setState("UE");
        }
        if (!restartError) {
            // processI later reads SFIDREST from this stored buffer to set Restart-pos.
            this.deferredCommand = sfid;
            this.getSession().setState("SFSTWFCD");
        }
    }

    /**
     * The peer's CD arrived with nothing parked, so this side now holds the speaker role and tells
     * the local side it is an idle speaker.
     */
    private void processH(CommandExchangeBuffer commandExchangeBuffer) {
        this.getSession().setState("IDLESP");
        this.informSignalListener(new Signal("SYSTEM_IS_IDLE_SPEAKER", commandExchangeBuffer));
    }

    /**
     * The deferred start sends the requested SFID, and its restart offset is kept as in processB.
     */
    private void processI() {
        getSession().setVar("Restart-pos", this.deferredCommand.getFieldValueInt("SFIDREST"));
        this.getSession().setState("OPOP");
        this.informPeerOutputEventListener(this.deferredCommand, new CommandExchangeBuffer(new SFID()));
    }

    /**
     * Reached when a CD request was made in WF_CD and the peer's CD has now arrived: the role is
     * passed straight back to the peer, as in processD.
     */
    private void processJ(CommandExchangeBuffer commandExchangeBuffer) {
        this.informPeerOutputEventListener(commandExchangeBuffer, new CommandExchangeBuffer(new CD()));
        this.getSession().setState("IDLELICD");
        this.informSwitchStatemachineListener(new StatemachineSessionListener(this.getSession()));
    }

    private void processK(CommandExchangeBuffer sfpa) {
        // The peer may accept a restart position no higher than the one requested. With
        // Restart-pos 1000, an SFPAACNT of 1200 aborts with a protocol-violation ESID, while 800
        // or 1000 opens the file, refills Credit_S from Window and confirms the start.
        boolean abortRequired = sfpa.getFieldValueInt("SFPAACNT") > this.getSession().getVarInt("Restart-pos");
        if (abortRequired) {
            CommandExchangeBuffer esid = new CommandExchangeBuffer(new ESID());
            esid.setFieldValue("ESIDREAS", ESID.ESIDREAS_PROTOCOL_VIOLATION);
            this.informPeerOutputEventListener(sfpa, esid);
            this.getSession().setState("WF_NDISC");
        }
        if (!abortRequired) {
            getSession().setVar("Credit_S", getSession().getVarInt("Window"));
            this.getSession().setState("OPO");
            this.informSignalListener(new Signal("F_START_FILE_CF_OUTBOUND"));
        }
    }

    private void processL(CommandExchangeBuffer sfna) {
        // A refused start is reported to the local side and the speaker returns to idle, where
        // another file or end-to-end response can be requested.
        this.informSignalListener(new Signal("F_START_FILE_CF_OUTBOUND_CANCELED", sfna));
        this.getSession().setState("IDLESP");
        this.informSignalListener(new Signal("SYSTEM_IS_IDLE_SPEAKER", sfna));
    }

    private void processM(DataExchangeBuffer dataExchangeBuffer) {
        // Each data block uses one credit. With Credit_S 3 the block leaves 2 and the state stays
        // OPO. With Credit_S 1 it leaves 0 and the state becomes OPOWFC, where a further data
        // request is a user error until the peer's CDT arrives.
        int speakerCredit = this.getSession().getVarInt("Credit_S");
        boolean lastCredit = speakerCredit - 1 == 0;
        if (lastCredit) {
            this.getSession().setVar("Credit_S", speakerCredit - 1);
            this.getSession().setState("OPOWFC");
            this.informSignalListener(new Signal("F_DATA_CF", dataExchangeBuffer));
        }
        if (!lastCredit) {
            this.getSession().setVar("Credit_S", speakerCredit - 1);
            this.getSession().setState("OPO");
            this.informSignalListener(new Signal("F_DATA_CF", dataExchangeBuffer));
        }
    }

    /**
     * The peer's RTR confirms the EERP or NERP sent earlier, and the speaker is idle again.
     */
    private void processN(CommandExchangeBuffer commandExchangeBuffer) {
        this.informSignalListener(new Signal("F_RTR_CF"));
        this.getSession().setState("IDLESP");
        this.informSignalListener(new Signal("SYSTEM_IS_IDLE_SPEAKER", commandExchangeBuffer));
    }

    /**
     * A CDT received while out of credit restores the full window and resumes sending, signalling
     * F_DATA_CF to the local side.
     */
    private void processO(CommandExchangeBuffer commandExchangeBuffer) {
        this.getSession().setVar("Credit_S", getSession().getVarInt("Window"));
        this.getSession().setState("OPO");
        this.informSignalListener(new Signal("F_DATA_CF", commandExchangeBuffer));
    }

    /**
     * A CDT that arrives in OPO, while credit still remains, is handled as a protocol violation.
     */
    private void processP(CommandExchangeBuffer commandExchangeBuffer) {
        CommandExchangeBuffer esid = new CommandExchangeBuffer(new ESID());
        esid.setFieldValue("ESIDREAS", ESID.ESIDREAS_PROTOCOL_VIOLATION);
        this.informPeerOutputEventListener(esid);
        this.processSignal(new Signal("F_ABORT_IND", commandExchangeBuffer));
        this.getSession().setState("WF_NDISC");
    }

    private void processQ(CommandExchangeBuffer esid) {
        this.informPeerOutputEventListener(esid);
        this.getSession().setState("WF_NDISC");
    }

    /**
     * Sends the EERP that processF parked, now that the peer's CD has arrived, and waits for RTR.
     */
    private void processR(CommandExchangeBuffer commandExchangeBuffer) {
        this.getSession().setState("WF_RTR");
        this.informPeerOutputEventListener(this.deferredCommand, new CommandExchangeBuffer(new EERP()));
    }

    /**
     * Drops the event and keeps the machine in WF_NDISC.
     */
    private void processS() {
        this.getSession().setState("WF_NDISC");
    }

    /**
     * Records a local CD request made while a CD from the peer is still awaited; processJ
     * completes it when that CD comes.
     */
    private void processT(CommandExchangeBuffer commandExchangeBuffer) {
        this.getSession().setState("CDSTWFCD");
    }

    /**
     * A local request not allowed in the current state is reported back as USER_ERROR and the
     * state becomes UE; processW and processX do the same for their cases.
     */
    private void processU(CommandExchangeBuffer commandExchangeBuffer) {
        this.informSignalListener(new Signal("USER_ERROR", commandExchangeBuffer));
        this.getSession().setState("UE");
    }

    private void processW(CommandExchangeBuffer commandExchangeBuffer) {
        this.informSignalListener(new Signal("USER_ERROR", commandExchangeBuffer));
        this.getSession().setState("UE");
    }

    private void processX(CommandExchangeBuffer commandExchangeBuffer) {
        this.informSignalListener(new Signal("USER_ERROR", commandExchangeBuffer));
        this.getSession().setState("UE");
    }

    /**
     * Idle counterpart of processA for a negative end-to-end response: sends NERP and waits for
     * RTR.
     */
    private void processY(CommandExchangeBuffer commandExchangeBuffer) {
        this.getSession().setState("WF_RTR");
        this.informPeerOutputEventListener(commandExchangeBuffer, new CommandExchangeBuffer(new NERP()));
    }

    /**
     * Parks the NERP until the peer's CD arrives; processZ1 sends it from NRSTWFCD.
     */
    private void processZ(CommandExchangeBuffer nerp) {
        this.deferredCommand = nerp;
        this.getSession().setState("NRSTWFCD");
    }

    private void processZ1(CommandExchangeBuffer commandExchangeBuffer) {
        //the check whether the CD PDU needs to be retransmitted is not implemented
        boolean retransmit = false;
        if (retransmit) {
            this.informPeerOutputEventListener(commandExchangeBuffer, commandExchangeBuffer);
            this.getSession().setState("WF_RTR");
        }
        if (!retransmit) {
            // The parked NERP is sent and the speaker waits for RTR, as processR does for EERP.
            this.informPeerOutputEventListener(this.deferredCommand, new CommandExchangeBuffer(new NERP()));
            this.getSession().setState("WF_RTR");
        }
    }

    /**
     * Output data reaches this machine through the F_DATA_RQ signal, so the direct data path is
     * rejected with UnsupportedOperationException.
     */
    @Override
    public void processData(DataExchangeBuffer exchangeBuffer) {
        throw new UnsupportedOperationException("processData is not supported for the state machine " + this.getStatemachineName());
    }

    /**
     * Closes the open output file. Credit is zeroed, the state becomes CLOP, where data requests
     * are user errors, and the EFID buffer goes to the peer output; the peer's EFPA or EFNA then
     * settles the close.
     */
    private void processA2(CommandExchangeBuffer efid) {
        this.getSession().setVar("Credit_S", 0);
        this.getSession().setState("CLOP");
        this.informPeerOutputEventListener(efid);
    }

    /**
     * An EFPA or EFNA that arrives before the speaker sent EFID is a protocol violation, handled
     * as in processC.
     */
    private void processB2(CommandExchangeBuffer commandExchangeBuffer) {
        CommandExchangeBuffer esid = new CommandExchangeBuffer(new ESID());
        esid.setFieldValue("ESIDREAS", ESID.ESIDREAS_PROTOCOL_VIOLATION);
        this.informPeerOutputEventListener(esid);
        this.processSignal(new Signal("F_ABORT_IND", commandExchangeBuffer));
        this.getSession().setState("WF_NDISC");
    }

    /**
     * A set EFPACD means the peer wants the speaker role. After confirming the close, this side
     * sends CD, enters IDLELI and switches to the listener machine; otherwise it confirms and
     * stays an idle speaker.
     */
    private void processC2(CommandExchangeBuffer efpa) {
        boolean cdFollows = efpa.getFieldValueBoolean("EFPACD");
        if (cdFollows) {
            this.informSignalListener(new Signal("F_CLOSE_FILE_CF_OUTBOUND", efpa));
            this.informPeerOutputEventListener(efpa, new CommandExchangeBuffer(new CD()));
            this.getSession().setState("IDLELI");
            this.informSwitchStatemachineListener(new StatemachineSessionListener(this.getSession()));
        }
        if (!cdFollows) {
            this.informSignalListener(new Signal("F_CLOSE_FILE_CF_OUTBOUND", efpa));
            this.getSession().setState("IDLESP");
            this.informSignalListener(new Signal("SYSTEM_IS_IDLE_SPEAKER"));
        }
    }

    /**
     * A negative end-of-file answer is still confirmed to the local side as
     * F_CLOSE_FILE_CF_OUTBOUND with the EFNA attached, and the speaker returns to idle.
     */
    private void processD2(CommandExchangeBuffer efna) {
        this.informSignalListener(new Signal("F_CLOSE_FILE_CF_OUTBOUND", efna));
        this.getSession().setState("IDLESP");
        this.informSignalListener(new Signal("SYSTEM_IS_IDLE_SPEAKER", efna));
    }

    private void processE2(CommandExchangeBuffer commandExchangeBuffer) {
    }
}
