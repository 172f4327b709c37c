package de.dalladex.comm.oftp2.server;

import de.dalladex.comm.oftp2.clientserver.message.RefreshClientTransmissionOverviewList;
import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.preferences.PreferencesOFTP2;
import de.dalladex.comm.oftp2.server.command.CommandExchangeBuffer;
import de.dalladex.comm.oftp2.server.command.ESID;
import de.dalladex.comm.oftp2.server.command.NERP;
import de.dalladex.comm.oftp2.server.dataexchange.DataExchangeBuffer;
import de.dalladex.comm.oftp2.server.session.OFTP2Session;
import de.dalladex.comm.oftp2.server.state.Signal;
import de.dalladex.comm.oftp2.server.state.Statemachine;
import de.dalladex.comm.oftp2.server.state.StatemachineListener;
import de.dalladex.comm.oftp2.server.state.StatemachineSessionConnection;
import de.dalladex.comm.oftp2.server.transmission.AcknowledgementAccessDB;
import de.dalladex.comm.oftp2.server.transmission.AcknowledgementBuilder;
import de.dalladex.comm.oftp2.server.transmission.AcknowledgementNegative;
import de.dalladex.comm.oftp2.server.transmission.AcknowledgementPositive;
import de.dalladex.comm.oftp2.server.transmission.DataTransmissionInbound;
import de.dalladex.comm.oftp2.server.transmission.DataTransmissionOutbound;
import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.comm.oftp2.server.transmission.TransmissionAccessDB;
import de.dalladex.util.clientserver.ClientServer;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.security.cert.KeystoreCertificate;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Drives one OFTP2 session: passes received commands and data to the current state machine
 * (session connection, then speaker and listener), sends what the machines put out and acts on
 * their signals: it receives and sends files and exchanges the acknowledgements (EERP/NERP).
 */
public class ServerProcessing implements StatemachineListener {

    private static final String MODULE_NAME = "[Session]";
    private final Logger logger;
    private final ClientServer clientServer;
    private final OFTP2Session session;
    private final IDBDriverManager dbDriverManager;
    private final boolean logMessages;
    private final boolean logMessageDetails;
    private final boolean logDataExchangeBuffer;
    private final boolean logStatesAndSignals;
    private Statemachine statemachine;
    private DataTransmissionInbound dataTransmissionInbound = null;
    private DataTransmissionOutbound dataTransmissionOutbound = null;
    /**
     * The transmission whose EERP or NERP has been sent and waits for the RTR of the partner
     */
    private Transmission acknowledgedTransmission = null;
    private boolean acknowledgedPositive = false;

    public ServerProcessing(Logger logger, ClientServer clientServer, OFTP2Session session, IDBDriverManager dbDriverManager) {
        this.logger = logger;
        this.clientServer = clientServer;
        this.session = session;
        this.dbDriverManager = dbDriverManager;
        PreferencesOFTP2 preferences = new PreferencesOFTP2(dbDriverManager);
        this.logMessages = preferences.getBoolean("logmessages");
        this.logMessageDetails = preferences.getBoolean("logmessagedetails");
        this.logDataExchangeBuffer = preferences.getBoolean("logdataexchangebuffer");
        this.logStatesAndSignals = preferences.getBoolean("logstates");
        this.statemachine = new StatemachineSessionConnection(session);
        this.statemachine.setStatemachineListener(this);
    }

    public OFTP2Session getSession() {
        return (this.session);
    }

    /**
     * The identified partner of the session, null before the session setup
     */
    public Partner getRemotePartner() {
        return (this.session.getSessionPartner());
    }

    public synchronized DataTransmissionInbound getDataTransmissionInbound() {
        return (this.dataTransmissionInbound);
    }

    public synchronized DataTransmissionOutbound getDataTransmissionOutbound() {
        return (this.dataTransmissionOutbound);
    }

    /**
     * A partner has connected to a port listener
     */
    public synchronized void incomingCall() {
        this.statemachine.processSignal(new Signal("N_CON_IND"));
    }

    public synchronized void commandExchangeBufferReceived(CommandExchangeBuffer buffer) {
        this.logCommand("IN", buffer);
        this.statemachine.processPeerEvent(buffer);
    }

    public synchronized void dataExchangeBufferReceived(DataExchangeBuffer buffer) {
        this.logData("IN", buffer);
        this.statemachine.processData(buffer);
    }

    /**
     * A data buffer has been written: the next one follows while there is credit
     */
    public synchronized void dataExchangeBufferSent(DataExchangeBuffer buffer) {
        this.sendNextData();
    }

    /**
     * Ends the inbound transfer without success; the command (SFNA, ESID) tells why, null if the
     * transfer was interrupted
     */
    public synchronized void cancelDataTransmissionInbound(CommandExchangeBuffer cancelCommand) {
        if (this.dataTransmissionInbound != null) {
            this.dataTransmissionInbound.dataTransmissionCanceled(cancelCommand);
            this.dataTransmissionInbound = null;
        }
    }

    /**
     * Ends the outbound transfer without success; the command (SFNA, EFNA, ESID) tells why, null
     * if the transfer was interrupted
     */
    public synchronized void cancelDataTransmissionOutbound(CommandExchangeBuffer cancelCommand) {
        if (this.dataTransmissionOutbound != null) {
            this.dataTransmissionOutbound.dataTransmissionCanceled(cancelCommand);
            this.dataTransmissionOutbound = null;
        }
    }

    @Override
    public synchronized void signalReceived(Signal signal) {
        String name = signal.getName();
        CommandExchangeBuffer command = signal.getCommand();
        if (this.logStatesAndSignals) {
            this.session.log(Level.FINE, MODULE_NAME + " Signal " + name + " from the " + this.statemachine.getStatemachineName());
        }
        try {
            if (name.equals("F_CONNECT_RS") || name.equals("N_CLOSE_FILE_IND_INBOUND") || name.equals("F_START_FILE_IND_INBOUND")) {
                this.answerIndication(signal);
            } else if (name.equals("F_DATA_IND")) {
                if (this.dataTransmissionInbound != null) {
                    this.dataTransmissionInbound.dataExchangeBufferReceived(signal.getData());
                }
            } else if (name.equals("F_EERP_IND") || name.equals("F_NERP_IND")) {
                this.acknowledgementReceived(command);
                this.statemachine.processSignal(new Signal("F_RTR_RS", command));
            } else if (name.equals("F_RTR_CF")) {
                this.acknowledgementSent();
            } else if (name.equals("F_START_FILE_CF_OUTBOUND")) {
                this.dataTransmissionOutbound.transferStarted();
                this.sendNextData();
            } else if (name.equals("F_DATA_CF")) {
                if (signal.getData() != null) {
                    this.logData("OUT", signal.getData());
                    this.session.write(signal.getData());
                } else {
                    //credit has been granted again
                    this.sendNextData();
                }
            } else if (name.equals("F_CLOSE_FILE_CF_OUTBOUND") && command.getCommand().getName().equals("EFPA")) {
                this.dataTransmissionOutbound.allDataSent();
                this.dataTransmissionOutbound = null;
            } else if (name.equals("F_CLOSE_FILE_CF_OUTBOUND") || name.equals("F_START_FILE_CF_OUTBOUND_CANCELED")) {
                this.cancelDataTransmissionOutbound(command);
            } else if (name.equals("SYSTEM_IS_IDLE_SPEAKER")) {
                this.speakerIsIdle();
            } else if (name.equals("F_ABORT_IND") || name.equals("USER_ERROR")) {
                this.abort(signal);
            } else if (name.equals("N_DISC_RQ")) {
                this.session.close(false);
            }
        } catch (Exception e) {
            this.session.log(Level.SEVERE, MODULE_NAME + " " + name + ": [" + e.getClass().getSimpleName() + "] " + e.getMessage());
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 1000);
            this.cancelDataTransmissionInbound(null);
            this.cancelDataTransmissionOutbound(null);
            this.session.close(true);
        }
    }

    /**
     * Answers the indications of the state machines that wait for a response
     */
    private void answerIndication(Signal signal) {
        String name = signal.getName();
        CommandExchangeBuffer command = signal.getCommand();
        if (name.equals("F_CONNECT_RS")) {
            //the caller is identified and holds the session lock: negotiate the session
            this.statemachine.processSignal(signal);
        } else if (name.equals("F_START_FILE_IND_INBOUND")) {
            this.dataTransmissionInbound = new DataTransmissionInbound(this.logger, this.session, this.clientServer, command);
            this.statemachine.processSignal(new Signal("F_START_FILE_RS_INBOUND", command));
        } else {
            CommandExchangeBuffer answer = this.dataTransmissionInbound.allDataReceived(command);
            this.dataTransmissionInbound = null;
            this.statemachine.processSignal(new Signal("F_CLOSE_FILE_RS_INBOUND", answer));
        }
    }

    @Override
    public synchronized void peerOutputEvent(CommandExchangeBuffer trigger, CommandExchangeBuffer output) {
        String name = output.getCommand().getName();
        if (name.equals("SSID")) {
            this.fillSSID(output);
        } else if (trigger != null && trigger.getCommand().getName().equals(name)) {
            //the EERP, NERP or SFID the machine was asked to send
            output = trigger;
        }
        this.logCommand("OUT", output);
        this.session.write(output);
        if (name.equals("SFNA")) {
            this.cancelDataTransmissionInbound(output);
        } else if (name.equals("ESID")) {
            //an ESID always ends the session
            this.session.close(false);
        }
    }

    @Override
    public synchronized void switchStatemachine(Statemachine nextStatemachine) {
        if (this.logStatesAndSignals) {
            this.session.log(Level.FINE, MODULE_NAME + " " + this.statemachine.getStatemachineName() + " -> "
                    + nextStatemachine.getStatemachineName() + ", state " + this.session.getState());
        }
        this.statemachine = nextStatemachine;
        nextStatemachine.setStatemachineListener(this);
        String state = this.session.getState();
        if (state.equals("IDLESP") || state.equals("IDLESPCD")) {
            this.speakerIsIdle();
        }
    }

    /**
     * Our SSID: the local station, the password the partner expects and the negotiated session
     * values (the caller offers its own capabilities)
     */
    private void fillSSID(CommandExchangeBuffer ssid) {
        Partner remotePartner = this.session.getSessionPartner() != null
                ? this.session.getSessionPartner() : this.session.getExpectedSessionPartner();
        ssid.setFieldValue("SSIDCODE", this.session.getLocalPartner().getSSIDCODE());
        if (remotePartner != null) {
            ssid.setFieldValue("SSIDPSWD", remotePartner.getPassword());
        }
        ssid.setFieldValue("SSIDSDEB", this.session.getVarInt("Buf-size"));
        ssid.setFieldValue("SSIDSR", this.session.getVarStr("Mode"));
        ssid.setFieldValue("SSIDCMPR", this.session.getVarBool("Compression"));
        ssid.setFieldValue("SSIDREST", this.session.getVarBool("Restart"));
        ssid.setFieldValue("SSIDAUTH", this.session.getVarBool("Authentication"));
        int window = this.session.getVarInt("Window");
        ssid.setFieldValue("SSIDCRED", window > 0 ? window : this.session.getConstInt("Max-window"));
    }

    /**
     * The speaker has nothing in progress: send a waiting EERP or NERP, else the next
     * pre-processed transmission, else pass the speaker role (CD) or, if the partner has
     * just passed it with nothing to send, end the session. A closing session takes nothing: its
     * acknowledgement would never go out and stays waiting.
     */
    private void speakerIsIdle() {
        if (this.session.isClosing()) {
            return;
        }
        Partner partner = this.session.getSessionPartner();
        AcknowledgementAccessDB acknowledgementAccess = new AcknowledgementAccessDB(this.dbDriverManager);
        AcknowledgementPositive eerp = acknowledgementAccess.getNextEERPAndMarkAsProcessedAsTransaction(partner);
        if (eerp != null) {
            this.acknowledgedTransmission = eerp.getTransmission();
            this.acknowledgedPositive = true;
            this.statemachine.processSignal(new Signal("F_EERP_RQ", eerp.getEERP()));
            return;
        }
        AcknowledgementNegative nerp = acknowledgementAccess.getNextNERPAndMarkAsProcessedAsTransaction(partner);
        if (nerp != null) {
            this.acknowledgedTransmission = nerp.getTransmission();
            this.acknowledgedPositive = false;
            this.statemachine.processSignal(new Signal("F_NERP_RQ", nerp.getNERP()));
            return;
        }
        //"R": the partner only sends in this session
        if (!"R".equals(this.session.getVarStr("Mode"))) {
            Transmission transmission = new TransmissionAccessDB(this.dbDriverManager).getNextOutboundTransmissionAsTransaction(partner);
            if (transmission != null) {
                this.dataTransmissionOutbound = new DataTransmissionOutbound(this.session, this.clientServer, transmission);
                this.statemachine.processSignal(new Signal("F_START_FILE_RQ_OUTBOUND", this.dataTransmissionOutbound.createSFID()));
                return;
            }
        }
        if (this.session.getState().equals("IDLESP")) {
            this.statemachine.processSignal(new Signal("F_CD_RQ"));
        } else {
            this.statemachine.processSignal(new Signal("F_RELEASE_RQ"));
        }
    }

    /**
     * Sends the next data buffer of the outbound transfer while there is credit, the EFID after
     * the last one
     */
    private void sendNextData() {
        if (this.dataTransmissionOutbound == null || !"OPO".equals(this.session.getState())) {
            return;
        }
        try {
            DataExchangeBuffer buffer = this.dataTransmissionOutbound.nextBuffer(this.session.getVarInt("Buf-size"));
            if (buffer == null) {
                this.statemachine.processSignal(new Signal("F_CLOSE_FILE_RQ_OUTBOUND", this.dataTransmissionOutbound.createEFID()));
            } else {
                this.statemachine.processSignal(new Signal("F_DATA_RQ", buffer));
            }
        } catch (Exception e) {
            this.session.log(Level.SEVERE, MODULE_NAME + " Unable to read the data to send: " + e.getMessage(),
                    this.dataTransmissionOutbound.getTransmission());
            this.cancelDataTransmissionOutbound(null);
            this.session.close(true);
        }
    }

    /**
     * An EERP or NERP has arrived: the outbound transmission it confirms is finished, OK or
     * failed; setting the send state runs the user defined processing. The acknowledgement of a
     * routed transmission goes on unchanged toward the originator; a signed one requested by an
     * outbound transmission must verify.
     */
    private void acknowledgementReceived(CommandExchangeBuffer acknowledgement) {
        String name = acknowledgement.getCommand().getName();
        TransmissionAccessDB transmissionAccess = new TransmissionAccessDB(this.dbDriverManager);
        Transmission transmission = transmissionAccess.getTransmissionAsTransaction(
                acknowledgement.getFieldValueString(name + "DSN").trim(),
                acknowledgement.getFieldValueString(name + "DATE"), acknowledgement.getFieldValueString(name + "TIME"));
        if (transmission == null) {
            this.session.log(Level.WARNING, MODULE_NAME + " " + name + " received for the unknown virtual file \""
                    + acknowledgement.getFieldValueString(name + "DSN").trim() + "\"");
            return;
        }
        if (transmission.getDirection() == Transmission.DIRECTION_BOTH) {
            //it waits for the partner through which the originator is reached (view waitingeerp/waitingnerp)
            AcknowledgementAccessDB acknowledgementAccess = new AcknowledgementAccessDB(this.dbDriverManager);
            if (name.equals("EERP")) {
                acknowledgementAccess.insertAcknowledgementAsTransaction(new AcknowledgementPositive(transmission, acknowledgement.getContent()));
            } else {
                acknowledgementAccess.insertAcknowledgementAsTransaction(new AcknowledgementNegative(transmission, acknowledgement.getContent()));
            }
            this.session.log(Level.INFO, MODULE_NAME + " The " + name + " is routed to the originator "
                    + transmission.getTransmissionSender().getName(), transmission);
        }
        String signatureError = null;
        if (transmission.isRequestSignedEERP() && transmission.getDirection() == Transmission.DIRECTION_OUTBOUND) {
            signatureError = this.verifyAcknowledgementSignature(acknowledgement, transmission);
        }
        if (name.equals("EERP") && signatureError == null) {
            this.session.log(Level.INFO, MODULE_NAME + " EERP received: the partner confirms the receipt of the file", transmission);
            transmission.setSendState(this.dbDriverManager, Transmission.SEND_STATE_OK);
        } else if (name.equals("EERP")) {
            this.session.log(Level.WARNING, MODULE_NAME + " EERP received: " + signatureError, transmission);
            transmission.setSendState(this.dbDriverManager, Transmission.SEND_STATE_FAILED, "UNKNOWN", signatureError);
        } else {
            int reasonCode = acknowledgement.getFieldValueInt("NERPREAS");
            //the reason text of the partner, unless it only repeats the text of the reason code
            String reasonText = acknowledgement.getFieldValueString("NERPREAST").trim();
            if (reasonText.equals(NERP.getMessageByReasonCode(reasonCode))) {
                reasonText = "";
            }
            this.session.log(Level.WARNING, MODULE_NAME + " NERP received: the partner was unable to process the file: "
                    + (NERP.getMessageByReasonCode(reasonCode) + " " + reasonText).trim(), transmission);
            if (signatureError != null) {
                this.session.log(Level.WARNING, MODULE_NAME + " " + signatureError, transmission);
            }
            transmission.setSendState(this.dbDriverManager, Transmission.SEND_STATE_FAILED, "NERP." + reasonCode, reasonText);
        }
        transmission.nextProcessStepPerformedTo(Transmission.PROCESS_STATE_COMPLETE, MODULE_NAME, this.dbDriverManager);
        transmissionAccess.updateTransmissionAsTransaction(transmission);
        this.clientServer.broadcastToClients(new RefreshClientTransmissionOverviewList());
    }

    /**
     * Checks the signature of the EERP or NERP with the EERP signature certificate (category 1) of
     * the transmission receiver, who signs it; null if it verifies, else what went wrong
     */
    private String verifyAcknowledgementSignature(CommandExchangeBuffer acknowledgement, Transmission transmission) {
        String name = acknowledgement.getCommand().getName();
        try {
            KeystoreCertificate certificate = this.session.getCertificateManagerEncSign().getKeystoreCertificateByFingerprintSHA1NonNull(
                    transmission.getTransmissionReceiver().getCertificateFingerprintSHA1(1));
            if (!new AcknowledgementBuilder().verifySignature(acknowledgement, certificate.getX509Certificate())) {
                return ("The signature of the " + name + " does not verify with the certificate \"" + certificate.getAlias() + "\"");
            }
            this.session.log(Level.INFO, MODULE_NAME + " The signature of the " + name + " has been verified with the certificate \""
                    + certificate.getAlias() + "\"", transmission);
            return (null);
        } catch (Exception e) {
            return ("The signature of the " + name + " could not be verified: " + e.getMessage());
        }
    }

    /**
     * The partner has confirmed our EERP or NERP with RTR: an inbound transmission with an EERP
     * is complete, its file is moved into the inbox before the send state starts the user defined
     * processing on it
     */
    private void acknowledgementSent() {
        Transmission transmission = this.acknowledgedTransmission;
        this.acknowledgedTransmission = null;
        if (transmission == null) {
            return;
        }
        this.session.log(Level.INFO, MODULE_NAME + (this.acknowledgedPositive ? " EERP" : " NERP")
                + " sent and confirmed by the partner", transmission);
        //a routed transmission has been completed when the acknowledgement passed on here arrived
        if (this.acknowledgedPositive && transmission.getDirection() == Transmission.DIRECTION_INBOUND) {
            transmission.nextProcessStepPerformedTo(Transmission.PROCESS_STATE_COMPLETE, MODULE_NAME, this.dbDriverManager);
            transmission.setSendState(this.dbDriverManager, Transmission.SEND_STATE_OK);
            new TransmissionAccessDB(this.dbDriverManager).updateTransmissionAsTransaction(transmission);
            this.clientServer.broadcastToClients(new RefreshClientTransmissionOverviewList());
        }
    }

    /**
     * The session is aborted (ESID sent or received, protocol error): the transfers in progress
     * fail and the connection is closed. ESID reason 00 is the normal end of a session.
     */
    private void abort(Signal signal) {
        CommandExchangeBuffer command = signal.getCommand();
        CommandExchangeBuffer esid = null;
        if (command != null && command.getCommand().getName().equals("ESID")) {
            esid = command;
            int reasonCode = esid.getFieldValueInt("ESIDREAS");
            String reasonText = (ESID.getMessageByReasonCode(reasonCode) + " " + esid.getFieldValueString("ESIDREAST")).trim();
            this.session.log(reasonCode == 0 ? Level.INFO : Level.WARNING, MODULE_NAME + " Session ended (ESID "
                    + esid.getFieldValueString("ESIDREAS") + "): " + reasonText);
        } else {
            this.session.log(Level.WARNING, MODULE_NAME + " Protocol error in state " + this.session.getState()
                    + (command != null ? " caused by " + command.getCommand().getName() : "") + ", the session is closed");
        }
        this.cancelDataTransmissionInbound(esid);
        this.cancelDataTransmissionOutbound(esid);
        this.session.close(false);
    }

    private void logCommand(String direction, CommandExchangeBuffer buffer) {
        if (this.logMessageDetails) {
            this.session.log(Level.FINEST, buffer.toDisplay(direction));
        } else if (this.logMessages) {
            this.session.log(Level.FINE, "[" + direction + "] " + buffer.getCommand().getName() + " ("
                    + buffer.getCommand().getDescription() + ")");
        }
    }

    private void logData(String direction, DataExchangeBuffer buffer) {
        if (this.logDataExchangeBuffer) {
            this.session.log(Level.FINEST, "[" + direction + "] Data exchange buffer: " + buffer.getPayload().length
                    + " bytes in " + buffer.getRecords().size() + " subrecords");
        }
    }
}
