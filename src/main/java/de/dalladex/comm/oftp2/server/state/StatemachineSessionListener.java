/*
 * Implements the listener side of an OFTP2 session. It routes local response signals
 * (processSignal), peer commands (processPeerEvent) and inbound data (processData) by the
 * session's current state string to private transition handlers. The handlers read and write
 * session variables such as Restart, Mode, Restart-pos, Credit_L and Window. They send commands to
 * the peer, raise Signals, and set the next state. Starting a file takes two steps: a peer SFID in
 * an idle state moves to OPIP and raises F_START_FILE_IND_INBOUND, and the later
 * F_START_FILE_RS_INBOUND response is checked by sfidReceived and answered with SFPA or SFNA. A
 * CD, or an accepted end of file with EFPACD set, hands control to a new
 * StatemachineSessionSpeaker that uses the same session.
 */
package de.dalladex.comm.oftp2.server.state;

import de.dalladex.comm.oftp2.cert.exchange.CertificateExchange;
import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.partner.PartnerAccessDB;
import de.dalladex.comm.oftp2.preferences.PreferencesOFTP2;
import de.dalladex.comm.oftp2.server.command.CDT;
import de.dalladex.comm.oftp2.server.command.Command;
import de.dalladex.comm.oftp2.server.command.CommandExchangeBuffer;
import de.dalladex.comm.oftp2.server.command.ESID;
import de.dalladex.comm.oftp2.server.command.RTR;
import de.dalladex.comm.oftp2.server.command.SFNA;
import de.dalladex.comm.oftp2.server.command.SFPA;
import de.dalladex.comm.oftp2.server.dataexchange.DataExchangeBuffer;
import de.dalladex.comm.oftp2.server.inboundmapping.InboundMappingAccessDB;
import de.dalladex.comm.oftp2.server.session.OFTP2Session;

import java.util.logging.Level;

/**
 * Implements the OFTP2 session state machine for the listener role
 */
public class StatemachineSessionListener extends Statemachine {

    /**
     * Read once in the constructor and fixed for the lifetime of this instance; the flag gates
     * logging of credit values.
     */
    private final boolean logSessionVars;
    /**
     * Gates the FINE trace of each signal, command and data buffer received, together with the
     * current state.
     */
    private final boolean logStatesAndSignals;

    public StatemachineSessionListener(OFTP2Session session) {
        super(session);
        // The preferences are read only here, so changing them later has no effect on a state
        // machine that already exists.
        PreferencesOFTP2 preferences = new PreferencesOFTP2();
        this.logSessionVars = preferences.getBoolean("logsessionvars");
        this.logStatesAndSignals = preferences.getBoolean("logstates");
    }

    @Override
    public String getStatemachineName() {
        return ("Listener State Machine");
    }

    @Override
    public void processSignal(Signal signal) {
        // The state is read once before dispatch. The three blocks below test different signal
        // names, so at most one of them runs, even though a handler changes the state.
        String state = this.getSession().getState();
        if (this.logStatesAndSignals) {
            this.getSession().log(Level.FINE, rb.getResourceString("signal.received", new Object[]{this.getStatemachineName(), signal.getName(), state}));
        }
        // A start-file response is only valid in OPIP. The other listed states count as a local
        // user error, and any state not listed, such as WF_NDISC, ignores the signal.
        if (signal.getName().equals("F_START_FILE_RS_INBOUND")) {
            if (state.equals("IDLELI") //IDLE
                    || state.equals("IDLELICD") //IDLE
                    || state.equals("OPI") //OPEN INPUT
                    || state.equals("CLIP") //CLOSE LI PENDING
                    || state.equals("RTRP") //READY TO RECEIVE PENDING
                    ) {
                this.processU(signal.getCommand());

            } else if (state.equals("OPIP")) {
                this.processH(signal.getCommand());
            }
        }

        // A close-file response is only valid in CLIP, where the peer's EFID is waiting for an
        // answer.
        if (signal.getName().equals("F_CLOSE_FILE_RS_INBOUND")) {
            if (state.equals("IDLELI") //IDLE
                    || state.equals("IDLELICD") //IDLE
                    || state.equals("OPIP") //OPEN INPUT PENDING
                    || state.equals("OPI") //OPEN INPUT
                    || state.equals("RTRP") //READY TO RECEIVE PENDING
                    ) {
                this.processU(signal.getCommand());

            } else if (state.equals("CLIP")) {
                this.processK(signal.getCommand());
            }
        }

        // A ready-to-receive response is only valid in RTRP. Unlike the two blocks above, every
        // other state is treated as a user error.
        if (signal.getName().equals("F_RTR_RS")) {
            if (state.equals("RTRP")) {
                this.processM(signal.getCommand());
            } else {
                this.processU(signal.getCommand());
            }
        }
    }

    @Override
    public void processPeerEvent(CommandExchangeBuffer exchangeBuffer) {
        // Commands not tested below, and listed commands arriving in states not listed for them,
        // fall through without any action or state change.
        Command command = exchangeBuffer.getCommand();
        String state = this.getSession().getState();
        if (this.logStatesAndSignals) {
            this.getSession().log(Level.FINE, rb.getResourceString("signal.received", new Object[]{this.getStatemachineName(), command.getName(), state}));
        }
        // A start file is accepted only while idle; during an open or pending transfer it is a
        // protocol violation.
        if (command.getName().equals("SFID")) {
            if (state.equals("IDLELI") //IDLE
                    || state.equals("IDLELICD") //IDLETECD
                    ) {
                this.processA(exchangeBuffer);
            } else if (state.equals("OPIP") //OPEN INPUT PENDING
                    || state.equals("OPI") //OPEN INPUT
                    || state.equals("CLIP") //CLOSE LISTENER INPUT PENDING
                    || state.equals("RTRP") //Ready to receive pending
                    ) {
                this.processB();
            }
        } else if (command.getName().equals("EFID")) {
            if (state.equals("IDLELI") //IDLE
                    || state.equals("IDLELICD") //IDLETECD
                    || state.equals("OPIP") //OPEN INPUT PENDING
                    || state.equals("CLIP") //CLOSE LISTENER INPUT PENDING
                    || state.equals("RTRP") //Ready to receive pending
                    ) {
                this.processB();
            } else if (state.equals("OPI")) {
                this.processJ(exchangeBuffer);
            }
        } else if (command.getName().equals("CD")) {
            // Only plain IDLELI accepts a change direction. IDLELICD treats a second CD as a
            // violation.
            if (state.equals("IDLELI")) {
                this.processC();
            } else if (state.equals("IDLELICD") //IDLETECD
                    || state.equals("OPIP") //OPEN INPUT PENDING
                    || state.equals("OPI") //OPEN INPUT
                    || state.equals("CLIP") //CLOSE LISTENER INPUT PENDING
                    || state.equals("RTRP") //Ready to receive pending
                    ) {
                this.processB();
            }
        } else if (command.getName().equals("ESID")) {
            //check which reason code was returned
            int reasonCode = exchangeBuffer.getFieldValueInt("ESIDREAS");
            // A normal termination in IDLELICD goes to processF, which performs the same abort,
            // disconnect and IDLE steps as processD. Any other reason code goes to processD in
            // every listed state, IDLELICD included.
            if (reasonCode == ESID.reasonConstAsInt(ESID.ESIDREAS_NORMAL_SESSION_TERMINATION)) {
                if (state.equals("IDLELI") //IDLE
                        || state.equals("OPIP") //OPEN INPUT PENDING
                        || state.equals("OPI") //OPEN INPUT
                        || state.equals("CLIP") //CLOSE LISTENER INPUT PENDING
                        || state.equals("RTRP") //Ready to receive pending
                        ) {
                    this.processD(exchangeBuffer);
                } else if (state.equals("IDLELICD")) {
                    this.processF(exchangeBuffer);
                }
            } else if (state.equals("IDLELI") //IDLE
                    || state.equals("IDLELICD") //IDLE 
                    || state.equals("OPIP") //OPEN INPUT PENDING
                    || state.equals("OPI") //OPEN INPUT
                    || state.equals("CLIP") //CLOSE LISTENER INPUT PENDING
                    || state.equals("RTRP") //Ready to receive pending
                    ) {
                this.processD(exchangeBuffer);
            }
        } else if (command.getName().equals("EERP")) {
            // End-to-end responses are only accepted while idle; they leave the machine waiting in
            // RTRP for the local RTR response.
            if (state.equals("IDLELI") //IDLE
                    || state.equals("IDLELICD") //IDLETECD
                    ) {
                this.processE(exchangeBuffer);
            } else if (state.equals("OPIP") //OPEN INPUT PENDING
                    || state.equals("OPI") //OPEN INPUT
                    || state.equals("CLIP") //CLOSE LISTENER INPUT PENDING
                    || state.equals("RTRP") //Ready to receive pending
                    ) {
                this.processB();
            }
        } else if (command.getName().equals("NERP")) {
            if (state.equals("IDLELI") //IDLE
                    || state.equals("IDLELICD") //IDLETECD
                    ) {
                this.processL(exchangeBuffer);
            } else if (state.equals("OPIP") //OPEN INPUT PENDING
                    || state.equals("OPI") //OPEN INPUT
                    || state.equals("CLIP") //CLOSE LISTENER INPUT PENDING
                    || state.equals("RTRP") //Ready to receive pending
                    ) {
                this.processB();
            }
        }
    }

    /**
     * is only called from the state IDLE
     */
    private void processA(CommandExchangeBuffer sfid) {
        // A restart offset above zero is a problem only when the negotiated session variable
        // Restart is false; an offset of 0 is always allowed.
        boolean p1RestartProblem = (sfid.getFieldValueInt("SFIDREST") > 0 && !this.getSession().getVarBool("Restart"));
        boolean p1ModeProblem = (this.getSession().getVarStr("Mode").equals("S"));
        // Either condition makes the start invalid, and the session is aborted rather than
        // answered with SFNA.
        boolean invalidStart = (p1RestartProblem || p1ModeProblem);
        if (invalidStart) {
            //The invalid start file is answered by aborting the session with an ESID
            //using reason "02"
            String detailedErrorMessage = "";
            if (p1RestartProblem) {
                detailedErrorMessage = "The received restart pos must not be > 0 if the session is negotiated to no restart.";
            }
            // If both problems are present, this assignment overwrites the restart message, so
            // only the mode problem is logged.
            if (p1ModeProblem) {
                detailedErrorMessage = "The partner tries to send a message but is defined as Receiver-only in this session.";
            }
            this.getSession().log(Level.WARNING, "Invalid start file command: " + detailedErrorMessage);
            // Sends ESID with a protocol violation reason and raises F_ABORT_IND, then waits for
            // the network disconnect. The early return leaves Restart-pos unchanged.
            CommandExchangeBuffer esidBuffer = new CommandExchangeBuffer(new ESID());
            esidBuffer.setFieldValue("ESIDREAS", ESID.ESIDREAS_PROTOCOL_VIOLATION);
            this.informPeerOutputEventListener(esidBuffer);
            this.informSignalListener(new Signal("F_ABORT_IND", esidBuffer));
            this.getSession().setState("WF_NDISC"); //wait for ndisc
            return;
        }
        // Stores the offset the peer asked for, so that processH can reject a response that tries
        // to restart beyond it.
        this.getSession().setVar("Restart-pos", sfid.getFieldValueInt("SFIDREST"));
        // The state becomes OPIP before the indication is raised. The F_START_FILE_RS_INBOUND
        // response therefore reaches processH whether it arrives during or after
        // informSignalListener.
        this.getSession().setState("OPIP"); //OPEN INPUT PENDING
        Signal signalStartFile = new Signal("F_START_FILE_IND_INBOUND");
        signalStartFile.setCommand(sfid);
        this.informSignalListener(signalStartFile);
    }

    /**
     * is called from almost all possible states
     */
    private void processB() {
        // This is the shared reaction to any command or data buffer that arrives in a state where
        // it is not allowed: ESID protocol violation to the peer, an abort indication locally, and
        // WF_NDISC.
        CommandExchangeBuffer esidBuffer = new CommandExchangeBuffer(new ESID());
        esidBuffer.setFieldValue("ESIDREAS", ESID.ESIDREAS_PROTOCOL_VIOLATION);
        this.informPeerOutputEventListener(esidBuffer);
        this.informSignalListener(new Signal("F_ABORT_IND", esidBuffer));
        this.getSession().setState("WF_NDISC"); //wait for ndisc
    }

    /**
     * is only called from the state IDLE
     */
    private void processC() {
        // The state string stays on the shared session, so the speaker machine created next starts
        // from IDLESPCD.
        this.getSession().setState("IDLESPCD"); //IDLESPCD is an extended state
        this.informSwitchStatemachineListener(new StatemachineSessionSpeaker(this.getSession()));
    }

    /**
     * is called from the states IDLE, IDLECD, OPIP, OPI, CLIP, RTRP
     */
    private void processD(CommandExchangeBuffer esid) {
        // No ESID is sent back here because the peer ended the session itself; the steps only
        // indicate the abort and request the disconnect.
        this.informSignalListener(new Signal("F_ABORT_IND", esid));
        this.informSignalListener(new Signal("N_DISC_RQ"));
        this.getSession().setState("IDLE"); // IDLE
    }

    private void processE(CommandExchangeBuffer eerp) {
        // The state moves to RTRP first; the local RTR response then reaches processM through
        // processSignal.
        this.getSession().setState("RTRP"); //Ready To Rereceive Pending
        this.informSignalListener(new Signal("F_EERP_IND", eerp));
    }

    private void processF(CommandExchangeBuffer esid) {
        this.informSignalListener(new Signal("F_ABORT_IND", esid));
        this.informSignalListener(new Signal("N_DISC_RQ"));
        this.getSession().setState("IDLE"); // IDLE
    }

    /**
     * Processses a "Signal Start File Response" received from the message
     * handler
     */
    private void processH(CommandExchangeBuffer sfid) {
//SF_ID.RESTART > Last- Received- Record specified in the F- START- FILE- RS primitive

        boolean restartPosTooHigh = sfid.getFieldValueInt("SFIDREST") > this.getSession().getVarInt("Restart-pos");
        // sfidReceived runs its validation and database lookups even when the restart check has
        // already failed; in that case its answer is not used.
        CommandExchangeBuffer startFileAnswer = this.sfidReceived(sfid);
        boolean fileAccepted = startFileAnswer.getCommand().getName().equals("SFPA");
        boolean noCapLogic = this.getSession().getConstInt("Cap-logic") == 0;
        //Invalid restart pos
        if (restartPosTooHigh) {
            // Example: the peer asked for offset 100 in processA. A response offset of 120 ends
            // here in UE, while 100 or less continues to the accept or refuse branches.
            this.informSignalListener(new Signal("USER_ERROR", sfid));
            this.getSession().setState("UE");
        } //accepted a start of file
        else if (fileAccepted) {
            if (noCapLogic) {
                this.informPeerOutputEventListener(sfid, startFileAnswer);
                //start credit, as defined for f-start-file-command
                this.getSession().setVar("Credit_L", this.getSession().getVarInt("Window"));
                this.getSession().setState("OPI"); //OPEN INPUT
            } else {
                this.informPeerOutputEventListener(sfid, startFileAnswer);
                //start credit, as defined for f-start-file-command
                this.getSession().setVar("Credit_L", this.getSession().getVarInt("Window"));
                this.getSession().setState("OPI"); //OPEN INPUT
            }
        } //not accepted a start of file
        else {
            if (noCapLogic) {
                this.informPeerOutputEventListener(sfid, startFileAnswer);
                // A refused file returns to IDLELI, where the peer may send the next SFID.
                this.getSession().setState("IDLELI"); //IDLE
            } else {
                this.informPeerOutputEventListener(sfid, startFileAnswer);
                this.getSession().setState("IDLELI"); //IDLE
            }
        }
    }

    /**
     * is called from the state OPI
     */
    private void processI(DataExchangeBuffer dataExchangeBuffer) {
        boolean noCapLogic = this.getSession().getConstInt("Cap-logic") == 0;

        // The credit is tested before it is decremented. A value of 0 or less means the speaker
        // sent more than it was allowed, and a value of exactly 1 means this buffer uses the last
        // unit of credit.
        boolean creditExhausted = ((this.getSession().getVarInt("Credit_L") - 1) < 0);
        boolean creditLastOne = ((this.getSession().getVarInt("Credit_L") - 1) == 0);
        boolean speakerError = false;

        if (creditExhausted) {
            // Sending beyond the granted credit is answered with a protocol violation ESID and
            // WF_NDISC, and the buffer is not delivered.
            this.getSession().log(Level.WARNING, "Protocol error because the speaker has exceeded its available transmission credit.");
            CommandExchangeBuffer esidBuffer = new CommandExchangeBuffer(new ESID());
            esidBuffer.setFieldValue("ESIDREAS", ESID.ESIDREAS_PROTOCOL_VIOLATION);
            this.informPeerOutputEventListener(esidBuffer);
            this.informSignalListener(new Signal("F_ABORT_IND", esidBuffer));
            this.getSession().setState("WF_NDISC"); //wait for NDISC
        } else if (!noCapLogic && !creditExhausted && !creditLastOne) {
            // Example: with Credit_L 3, the first buffer leaves 2, the second leaves 1, and the
            // third takes the last-credit branch below.
            int newCreditListener = this.getSession().getVarInt("Credit_L") - 1;
            if (this.logSessionVars) {
                this.getSession().log(Level.FINEST, "Credit left for listener: " + newCreditListener);
            }
            this.getSession().setVar("Credit_L", newCreditListener);
            this.informSignalListener(new Signal("F_DATA_IND", dataExchangeBuffer));
            this.getSession().setState("OPI"); //OPEN INPUT
        } else if (!noCapLogic && !creditExhausted && creditLastOne) {
            if (this.logSessionVars) {
                this.getSession().log(Level.FINE, "Credit left for listener: 0");
            }
            // The credit is reset to the full window before the buffer is passed on, so the next
            // window starts counting again from Window.
            this.getSession().setVar("Credit_L", this.getSession().getVarInt("Window"));
            if (this.logSessionVars) {
                this.getSession().log(Level.FINE, "Resetting listeners credit");
            }
            this.informSignalListener(new Signal("F_DATA_IND", dataExchangeBuffer));
            // The data is indicated locally first, and then a CDT gives the speaker a fresh window
            // of credit. With Window 3, a CDT follows every third buffer.
            this.informPeerOutputEventListener(null, new CommandExchangeBuffer(new CDT()));
            this.getSession().setState("OPI"); //OPEN INPUT
        } else if (noCapLogic && !creditExhausted && speakerError) {
            CommandExchangeBuffer esidBuffer = new CommandExchangeBuffer(new ESID());
            esidBuffer.setFieldValue("ESIDREAS", ESID.ESIDREAS_EXCHANGE_BUFFER_SIZE_ERROR);
            this.informPeerOutputEventListener(esidBuffer);
            this.informSignalListener(new Signal("F_ABORT_IND", esidBuffer));
            this.getSession().setState("WF_NDISC"); //wait for NDISC
        } else if (noCapLogic && !creditExhausted && !creditLastOne && !speakerError) {
            int newCreditListener = this.getSession().getVarInt("Credit_L") - 1;
            if (this.logSessionVars) {
                this.getSession().log(Level.FINE, "Credit left for listener: " + newCreditListener);
            }
            this.getSession().setVar("Credit_L", newCreditListener);
            this.informSignalListener(new Signal("F_DATA_IND", dataExchangeBuffer));
            this.getSession().setState("OPI"); //OPEN INPUT
        } else if (noCapLogic && !creditExhausted && creditLastOne && !speakerError) {
            if (this.logSessionVars) {
                this.getSession().log(Level.FINE, "Credit left for listener: 0");
            }
            this.getSession().setVar("Credit_L", this.getSession().getVarInt("Window"));
            if (this.logSessionVars) {
                this.getSession().log(Level.FINE, "Resetting listeners credit");
            }
            this.informSignalListener(new Signal("F_DATA_IND", dataExchangeBuffer));
            this.informPeerOutputEventListener(null, new CommandExchangeBuffer(new CDT()));
            this.getSession().setState("OPI"); //OPEN INPUT
        }

    }

    /**
     * is called from the state OPI
     */
    private void processJ(CommandExchangeBuffer efid) {
        // The machine waits in CLIP until the local close-file response arrives through
        // processSignal and is handled by processK.
        this.getSession().setState("CLIP"); //Close listener pending
        this.informSignalListener(new Signal("N_CLOSE_FILE_IND_INBOUND", efid));
    }

    /**
     * is called from the state CLIP
     */
    private void processK(CommandExchangeBuffer efpna) {
        // The response buffer is either EFPA or, in any other case, sent back to the peer
        // unchanged, and the state becomes IDLELI.
        boolean isEfpa = efpna.getCommand().getName().equals("EFPA");
        //certificate to check? Message continues in WF_CD mode
        boolean certificateDone = true; //TODO CERT_CHECK
        //If no capability logic exists, SFID.CAP.CAPL8 capability is not supported. 
        boolean noCapLogic = this.getSession().getConstInt("Cap-logic") == 0;

        //accepted the end of file and processed a certificate
        if (isEfpa && certificateDone && !noCapLogic) {
            // efpaReply is the same object as efpna, so setting EFPACD changes the response buffer
            // that is passed as both arguments.
            CommandExchangeBuffer efpaReply = efpna;
            efpaReply.setFieldValue("EFPACD", true);
            this.informPeerOutputEventListener(efpna, efpaReply);
            // Setting EFPACD to true tells the peer that the listener wants to change direction.
            // The machine waits in WF_CD and hands control to the speaker machine on the same
            // session.
            this.getSession().setState("WF_CD"); //CD (Change Direction)
            this.informSwitchStatemachineListener(new StatemachineSessionSpeaker(this.getSession()));
        }
        //accepted the end of file and did not process a certificate
        if (isEfpa && !certificateDone && !noCapLogic) {
            CommandExchangeBuffer efpaReply = efpna;
            efpaReply.setFieldValue("EFPACD", false);
            this.informPeerOutputEventListener(efpna, efpaReply);
            this.getSession().setState("IDLELI"); //IDLE
        }
        //not accepted an end of file
        if (!isEfpa && !noCapLogic) {
            // A refused end of file is passed to the peer as it is, and the machine returns to
            // idle without changing direction.
            this.informPeerOutputEventListener(efpna, efpna);
            this.getSession().setState("IDLELI"); //IDLE
        }

        //(extended) accepted the end of file and did not process a certificate
        if (isEfpa && !certificateDone && noCapLogic) {
            CommandExchangeBuffer efpaReply = efpna;
            efpaReply.setFieldValue("EFPACD", false);
            this.informPeerOutputEventListener(efpna, efpaReply);
            this.getSession().setState("IDLELI"); //IDLE
        }
        //(extended) not accepted an end of file
        if (!isEfpa && noCapLogic) {
            this.informPeerOutputEventListener(efpna, efpna);
            this.getSession().setState("IDLELI"); //IDLE
        }

        //(extended) accepted the end of file and processed a certificate
        if (isEfpa && certificateDone && noCapLogic) {
            CommandExchangeBuffer efpaReply = efpna;
            boolean efpacd = true;
            efpaReply.setFieldValue("EFPACD", efpacd);
            this.informPeerOutputEventListener(efpna, efpaReply);
            if (efpacd) {
                this.getSession().setState("WF_CD");
                this.informSwitchStatemachineListener(new StatemachineSessionSpeaker(this.getSession()));
            } else {
                this.getSession().setState("IDLELI"); //IDLE
            }
        }
    }

    private void processL(CommandExchangeBuffer nerp) {
        // Like processE, this waits in RTRP so that the local RTR response can acknowledge the
        // negative end response.
        this.getSession().setState("RTRP"); //Ready To Rereceive Pending
        this.informSignalListener(new Signal("F_NERP_IND", nerp));
    }

    /**
     * is called from the state RTRP
     */
    private void processM(CommandExchangeBuffer exchangeBuffer) {
        // The RTR is sent and the machine goes back to IDLELI, where the next SFID can arrive.
        this.informPeerOutputEventListener(exchangeBuffer, new CommandExchangeBuffer(new RTR()));
        this.getSession().setState("IDLELI"); //entered from state RTRP => accept retransmission
    }

    /**
     * Signals a user error and enters the state UE
     */
    private void processU(CommandExchangeBuffer exchangeBuffer) {
        // Only the local side is informed; nothing is sent to the peer, and the machine stays in
        // UE.
        this.informSignalListener(new Signal("USER_ERROR", exchangeBuffer));
        this.getSession().setState("UE");
    }

    @Override
    public void processData(DataExchangeBuffer exchangeBuffer) {
        String state = this.getSession().getState();
        if (this.logStatesAndSignals) {
            this.getSession().log(Level.FINE, rb.getResourceString("data.received", new Object[]{this.getStatemachineName(), state}));
        }
        // Data buffers are only valid while input is open; data in any other state aborts the
        // session with a protocol violation.
        if (state.equals("OPI")) {
            this.processI(exchangeBuffer);
        } else {
            this.processB();
        }
    }

    /**
     * Checks the start of file parameter
     */
    private CommandExchangeBuffer sfidReceived(CommandExchangeBuffer sfid) {
        // The checks run in a fixed order, and each one runs only if no earlier check failed. The
        // first failure therefore decides both the SFNA reason code and its text.
        boolean error = false;
        // The code starts as the unspecified reason; the date and time checks below keep that
        // reason when they fail.
        String errorCode = SFNA.SFNAREAS_UNSPECIFIED_REASON;
        String errorReason = null;

        // The accepted record formats are F, U, V and T; any other value is refused as an
        // unsupported storage format.
        if (!sfid.getFieldValueString("SFIDFMT").equals("F") //SFID.SFIDFMT
                && !sfid.getFieldValueString("SFIDFMT").equals("U") //SFID.SFIDFMT
                && !sfid.getFieldValueString("SFIDFMT").equals("V") //SFID.SFIDFMT
                && !sfid.getFieldValueString("SFIDFMT").equals("T") //SFID.SFIDFMT
                ) {
            error = true;
            errorCode = SFNA.SFNAREAS_STORAGE_FORMAT_NOT_SUPPORTED;
            errorReason = "The received record format SFID.SFIDFMT \""
                    + sfid.getFieldValueString("SFIDFMT") + "\" is not supported";
        }

        if (!error) {
            String sfidDate = sfid.getFieldValueString("SFIDDATE"); //SFID.SFIDDATE
            // The loop checks each character, so an empty SFIDDATE has no characters to fail and
            // passes this check.
            for (char checkChar : sfidDate.toCharArray()) {
                if (!Character.isDigit(checkChar)) {
                    error = true;
                    errorCode = SFNA.SFNAREAS_UNSPECIFIED_REASON;
                    errorReason = "The received value of SFID.SFIDDATE has to be numeric";
                    break;
                }
            }
        }

        if (!error) {
            String sfidTime = sfid.getFieldValueString("SFIDTIME"); //SFID.SFIDTIME
            for (char checkChar : sfidTime.toCharArray()) {
                if (!Character.isDigit(checkChar)) {
                    error = true;
                    errorCode = SFNA.SFNAREAS_UNSPECIFIED_REASON;
                    errorReason = "The received value of SFID.SFIDTIME has to be numeric";
                    break;
                }
            }
        }

        //get the virual filename
        String virtualfilename = sfid.getFieldValueString("SFIDDSN").trim();

        // A single PartnerAccessDB instance serves every partner lookup in the checks below.
        PartnerAccessDB partnerAccess = new PartnerAccessDB(this.getSession().getDBDriverManager());
        if (!error) {
            String destination = sfid.getFieldValueString("SFIDDEST").trim();
            // A destination with no configured partner record is refused as an invalid
            // destination.
            if (partnerAccess.getPartner(destination) == null) {
                error = true;
                errorCode = SFNA.SFNAREAS_INVALID_DESTINATION;
                errorReason = "The transmission receiver SFID.SFIDDEST \""
                        + destination + "\" is not configured in this system";
            }
        }

        if (!error) {
            String origin = sfid.getFieldValueString("SFIDORIG").trim();
            if (partnerAccess.getPartner(origin) == null) {
                error = true;
                errorCode = SFNA.SFNAREAS_INVALID_ORIGIN;
                errorReason = "The transmission sender SFID.SFIDORIG \"" + origin + "\" is not configured in this system";
            }
        }

        if (!error) {
            String origin = sfid.getFieldValueString("SFIDORIG").trim();
            // This lookup cannot return null here, because the origin check above has already
            // passed.
            Partner transactionOriginator = partnerAccess.getPartner(origin);
            /**
             * Check if there is a valid inbound mapping for this partner
             */
            if (!CertificateExchange.virtualFilenameIndicatesCertificateTransmission(virtualfilename)) {
                if (!transactionOriginator.allowsUnmappedInboundVirtualfilename()) {
                    InboundMappingAccessDB mappingAccess = new InboundMappingAccessDB(this.getSession().getDBDriverManager());
                    String mappingDirectory = mappingAccess.lookupDirectory(transactionOriginator, virtualfilename);
                    // Without a mapping directory for this originator and filename pair, the file
                    // is refused as an invalid filename.
                    if (mappingDirectory == null) {
                        error = true;
                        errorCode = SFNA.SFNAREAS_INVALID_FILENAME;
                        errorReason = "The system is not configured to receive data with the virtual filename \""
                                + virtualfilename + "\" from the originator \"" + origin + "\"";
                    }
                }
            }
        }

        if (!error) {
            Partner localStation = partnerAccess.getLocalStation();
            Partner destination = partnerAccess.getPartner(sfid.getFieldValueString("SFIDDEST").trim());

            // A destination other than the local station means the file is routed through this
            // system as a gateway, which the origin partner must be allowed to do.
            if (!destination.equals(localStation)) {
                Partner origin = partnerAccess.getPartner(sfid.getFieldValueString("SFIDORIG").trim());
                if (!origin.mayUseLocalstationAsGateway()) {
                    error = true;
                    errorCode = SFNA.SFNAREAS_INVALID_DESTINATION;
                    errorReason = "It is not allowed for the remote partner " + origin.getSSIDCODE()
                            + " to use the local station of this system as gateway to route messages to the remote partner " + destination.getSSIDCODE();
                }
            }
        }

        // SFPA carries no reason; SFNA gets the reason code and, when one was set, a readable
        // reason text.
        if (!error) {
            return new CommandExchangeBuffer(new SFPA());
        } else {
            CommandExchangeBuffer sfna = new CommandExchangeBuffer(new SFNA());
            sfna.setFieldValue("SFNAREAS", errorCode);
            if (errorReason != null) {
                sfna.setFieldValue("SFNAREAST", errorReason);
            }
            return sfna;
        }
    }

}
