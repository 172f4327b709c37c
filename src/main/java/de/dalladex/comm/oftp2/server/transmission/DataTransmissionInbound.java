/*
 * Receives one inbound file over an OFTP2 session. The constructor reads the SFID command fields,
 * picks a storage path, creates and persists a Transmission record, and logs that the transfer was
 * accepted. Each data buffer then goes to dataExchangeBufferReceived, which appends the payload to
 * the file, advances the stored position and counts end-of-record flags. The transfer ends in one
 * of two ways. allDataReceived checks the EFID record count and returns EFNA or EFPA.
 * dataTransmissionCanceled marks the transmission failed and deletes the file. These calls share
 * the lazily opened output stream, the end-of-record counter, the start time and the Transmission.
 */
package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.comm.oftp2.cert.exchange.CertificateExchange;
import de.dalladex.comm.oftp2.clientserver.message.RefreshClientTransmissionOverviewList;
import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.partner.PartnerAccessDB;
import de.dalladex.comm.oftp2.server.OFTP2Server;
import de.dalladex.comm.oftp2.server.command.CommandExchangeBuffer;
import de.dalladex.comm.oftp2.server.command.EFNA;
import de.dalladex.comm.oftp2.server.command.EFPA;
import de.dalladex.comm.oftp2.server.command.ESID;
import de.dalladex.comm.oftp2.server.command.SFNA;
import de.dalladex.comm.oftp2.server.dataexchange.DataExchangeBuffer;
import de.dalladex.comm.oftp2.server.dataexchange.Subrecord;
import de.dalladex.comm.oftp2.server.session.OFTP2Session;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.OFTP2Tools;
import de.dalladex.util.clientserver.ClientServer;
import de.dalladex.util.systemevents.SystemEvent;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents an inbound data transfer to the server
 */
public class DataTransmissionInbound {

    /**
     * Created once in the constructor, then persisted and updated through transmissionAccess by
     * every later step of the transfer.
     */
    private Transmission transmission = null;
    private final OFTP2Session session;
    /**
     * Stores when the data transfer started
     */
    private long startTime = 0;
    /**
     * The SFID start-file command this transfer was accepted from; its fields supply the virtual
     * name, date, time, sizes, record format and security settings.
     */
    private final CommandExchangeBuffer sfid;
    private final Logger logger;
    private final ClientServer clientServer;
    private final TransmissionAccessDB transmissionAccess;
    private final MecResourceBundle rb;
    /**
     * Last progress percent broadcast to clients; starting at -1 means a first buffer that leaves
     * progress at 0 percent still triggers a refresh.
     */
    private int lastClientRefreshPercent = -1;
    /**
     * Running total of subrecords flagged as end-of-record, counted only in
     * dataExchangeBufferReceived and compared with EFITRCNT in recordCountIsOk.
     */
    private int endOfRecordCount = 0;

    /**
     * The stream stays null until the first data buffer arrives. For a transfer with no data
     * allDataReceived creates the empty file.
     */
    private BufferedOutputStream outStream = null;

    /**
     * Localized module name recorded with each process step this class performs.
     */
    private final String MODULE_NAME;

    public DataTransmissionInbound(Logger logger, OFTP2Session session,
            ClientServer clientServer, CommandExchangeBuffer sfid) {
        try {
            // The bundle must exist; if it is missing, construction aborts with a RuntimeException
            // instead of failing later on string lookups.
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundleTransmissionInbound.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
        this.MODULE_NAME = this.rb.getResourceString("module.name");
        this.logger = logger;
        this.session = session;
        this.sfid = sfid;
        this.clientServer = clientServer;
        this.transmissionAccess = new TransmissionAccessDB(this.session.getDBDriverManager());
        PartnerAccessDB partnerAccess = new PartnerAccessDB(this.session.getDBDriverManager());
        // Only the name is trimmed; date and time are used as delivered, both for the storage
        // filename and for the Transmission.
        String virtualFilename = this.sfid.getFieldValueString("SFIDDSN").trim();
        String virtualFileDate = this.sfid.getFieldValueString("SFIDDATE");
        String virtualFileTime = this.sfid.getFieldValueString("SFIDTIME");
        Partner sessionSender = session.getSessionPartner();
        Partner sessionReceiver = session.getLocalPartner();
        String originatorIdent = this.sfid.getFieldValueString("SFIDORIG").trim();
        // Sender and receiver are looked up by the SFID originator and destination idents. Either
        // may be null when the ident is not configured locally, which sends storage to a temp file
        // below.
        Partner transmissionSender = partnerAccess.getPartner(originatorIdent);
        String destinationIdent = this.sfid.getFieldValueString("SFIDDEST").trim();
        Partner transmissionReceiver = partnerAccess.getPartner(destinationIdent);
        int transmissionType = Transmission.TRANSMISSIONTYPE_DATA;
        // The virtual filename alone decides whether this is a certificate exchange or a plain
        // data transfer.
        if (CertificateExchange.virtualFilenameIndicatesCertificateTransmission(virtualFilename)) {
            transmissionType = Transmission.TRANSMISSIONTYPE_CERTIFICATE;
        }
        Path storageFile = null;
        // The file goes to the permanent directory only when both partners are known. Its name
        // joins virtual filename, date and time, so two sends of the same virtual file with
        // different stamps get distinct files.
        if (transmissionReceiver != null && transmissionSender != null) {
            //determine the filename to store to: permanent storage
            Path storageDir = Transmission.generateDir(Transmission.PROCESS_STATE_PREPARE_TRANSFER, Transmission.DIRECTION_INBOUND, transmissionType,
                    transmissionReceiver, transmissionSender, virtualFilename, this.session.getDBDriverManager());
            //replace all illegal characters from the virtual filename to make it a valid filename
            storageFile = Paths.get(storageDir.toAbsolutePath().toString(), Transmission.virtualFilenameToValidFilename(
                    virtualFilename + virtualFileDate + virtualFileTime));
        } else {
            // The temp name records which partner was missing, e.g. with both unknown the prefix
            // becomes tmp_notransmissionreceiver_notransmissionsender.
            String tempFilename = "tmp";
            if (transmissionReceiver == null) {
                tempFilename = tempFilename + "_notransmissionreceiver";
            }
            if (transmissionSender == null) {
                tempFilename = tempFilename + "_notransmissionsender";
            }
            try {
                // If creation fails, storageFile stays null; the error is reported as a system
                // event and the constructor carries on instead of throwing.
                storageFile = OFTP2Tools.createTempFile(tempFilename, ".oftp2");
            } catch (Exception e) {
                SystemEventManagerImplOFTP2.instance().systemFailure(e, 1200);
                this.session.log(Level.SEVERE, "DataTransmissionInbound.init: " + e.getMessage(), this.transmission);
            }
        }
        String fileDescription = this.sfid.getFieldValueString("SFIDDESC");
        // An empty description is turned into null, so it is not stored, and the description log
        // line at the end only appears for real text.
        if (fileDescription != null && fileDescription.isEmpty()) {
            fileDescription = null;
        }
        this.transmission = new Transmission(session.getDBDriverManager(), storageFile, null, sessionSender, sessionReceiver,
                Transmission.PROCESS_STATE_PREPARE_TRANSFER, Transmission.DIRECTION_INBOUND, virtualFilename, this.sfid.getFieldValueString("SFIDDATE"), this.sfid.getFieldValueString("SFIDTIME"),
                fileDescription, transmissionSender, transmissionReceiver);
        this.transmission.setSsl(this.session.usesSSL());
        // SFID sizes are counted in units of 1024 bytes: a SFIDFSIZ of 10 becomes a full size of
        // 10240 bytes, and SFIDREST sets the restart position the same way.
        this.transmission.setFullsize(this.sfid.getFieldValueLong("SFIDFSIZ") * 1024);
        this.transmission.setPosition(this.sfid.getFieldValueLong("SFIDREST") * 1024);
        // The transfer starts as pending; the cancel paths and allDataReceived later move it to
        // failed.
        this.transmission.setSendState(this.session.getDBDriverManager(), Transmission.SEND_STATE_PENDING);
        this.transmission.setRecordFormat(this.sfid.getFieldValueString("SFIDFMT"));
        this.transmission.setRecordFormatLength(this.sfid.getFieldValueInt("SFIDLRECL"));
        this.transmission.setCiphersuite(this.sfid.getFieldValueString("SFIDCIPH"));
        //if the envelope parameter is not 1, then the data is neither encrypted nor signed nor compressed
        if (this.sfid.getFieldValueString("SFIDENV").equals("1")) {
            this.transmission.setEncrypted(this.sfid.getFieldValueString("SFIDSEC").equals("01") || this.sfid.getFieldValueString("SFIDSEC").equals("03"));
            this.transmission.setCompressed(this.sfid.getFieldValueString("SFIDCOMP").equals("1"));
            this.transmission.setSigned(this.sfid.getFieldValueString("SFIDSEC").equals("02") || this.sfid.getFieldValueString("SFIDSEC").equals("03"));
        } else {
            this.transmission.setCompressed(false);
            this.transmission.setEncrypted(false);
            this.transmission.setCompressed(false);
        }
        // Stores whether the partner asked for a signed end-to-end response.
        this.transmission.setRequestSignedEERP(this.sfid.getFieldValueBoolean("SFIDSIGN"));
        this.transmission.setTransmissionType(transmissionType);
        if (transmissionType == Transmission.TRANSMISSIONTYPE_CERTIFICATE) {
            this.session.log(Level.INFO, this.rb.getResourceString("message.certexchange"),
                    this.transmission);
        } else {
            // Only data transfers from a known sender inherit that partner's postprocessing;
            // certificate exchanges and unknown senders get none.
            if (transmissionSender != null) {
                //inherit the process steps to perform to the transmission
                this.transmission.setPostprocessing(transmissionSender.getPostprocessing());
            }
        }
        //this creates the entry for the transmission in the DB
        this.transmissionAccess.insertTransmission(this.transmission);
        // The insert above must come first, so that advancing the process step refers to an
        // existing DB entry; failures are reported and construction continues.
        try {
            //this performed process step must be inherited to the partner
            this.transmission.nextProcessStepPerformedTo(Transmission.PROCESS_STATE_IN_TRANSFER, MODULE_NAME,
                    this.session.getDBDriverManager());
        } catch (Exception e) {
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 1000);
            this.session.log(Level.SEVERE, "DataTransmissionInbound.init: " + e.getMessage(), this.transmission);
        }
        //create the entry for the performed process step in the DB
        try {
            // Persists the IN_TRANSFER step in one transaction; a failure is only reported,
            // leaving the in-memory state ahead of the DB.
            this.transmissionAccess.updateTransmissionAsTransaction(transmission);
        } catch (Exception e) {
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 1000);
            this.session.log(Level.SEVERE, "DataTransmissionInbound.init: " + e.getMessage(), this.transmission);
        }
        // Builds the record format text for the log: format F with length 80 gives "F (80)", and a
        // zero length gives just "F".
        StringBuilder recordFormatBuilder = new StringBuilder();
        recordFormatBuilder.append(this.transmission.getRecordFormat());
        if (this.transmission.getRecordFormatLength() != 0) {
            recordFormatBuilder.append(" (").append(this.transmission.getRecordFormatLength()).append(")");
        }
        // Builds three lines for encrypted, signed and compressed. Each holds a localized yes/no
        // looked up by the key "true" or "false"; a missing algorithm shows as "--".
        StringBuilder encSigCompBuilder = new StringBuilder();
        encSigCompBuilder.append(this.rb.getResourceString("encrypted", new Object[]{this.rb.getResourceString(
            String.valueOf(this.transmission.isEncrypted())), this.transmission.getDataEncryptionAlgorithm() == null
            ? "--" : this.transmission.getDataEncryptionAlgorithm().toUpperCase()}));
        encSigCompBuilder.append("\n");
        encSigCompBuilder.append(this.rb.getResourceString("signed", new Object[]{this.rb.getResourceString(
            String.valueOf(this.transmission.isSigned())), this.transmission.getDataSignatureAlgorithm() == null
            ? "--" : this.transmission.getDataSignatureAlgorithm().toUpperCase()}));
        encSigCompBuilder.append("\n");
        encSigCompBuilder.append(this.rb.getResourceString("compressed", this.rb.getResourceString(String.valueOf(
            this.transmission.isCompressed()))));
        // With the HA plugin active, a different message key is used and "COMMUN" is passed as an
        // extra message argument.
        if (OFTP2Server.PLUGINS.isActivated("HA")) {
            //accept, high availability activated
            this.session.log(Level.CONFIG, this.rb.getResourceString("inbound.transmission.ha",
                    new Object[]{this.transmission.getTransmissionSender() != null ? this.transmission.getTransmissionSender()
                : "SENDER NOT CONFIGURED IN THIS SYSTEM",
                        this.transmission.getTransmissionReceiver() != null ? this.transmission.getTransmissionReceiver()
                : "REIEVER NOT CONFIGURED IN THIS SYSTEM",
                        this.transmission.getVirtualFilename(), recordFormatBuilder.toString(),
                        encSigCompBuilder.toString(), this.transmission.getFile().toAbsolutePath().toString(), "COMMUN"}),
                    this.transmission);

        } else {
            //accept
            this.session.log(Level.CONFIG, this.rb.getResourceString("inbound.transmission",
                    new Object[]{this.transmission.getTransmissionSender() != null ? this.transmission.getTransmissionSender()
                : "SENDER NOT CONFIGURED IN THIS SYSTEM",
                        this.transmission.getTransmissionReceiver() != null ? this.transmission.getTransmissionReceiver()
                : "RECIEVER NOT CONFIGURED IN THIS SYSTEM",
                        this.transmission.getVirtualFilename(), recordFormatBuilder.toString(),
                        encSigCompBuilder.toString(), this.transmission.getFile().toAbsolutePath().toString()}),
                    this.transmission);
        }
        // Logs the description only when the SFID carried non-empty text.
        if (fileDescription != null && !fileDescription.isEmpty()) {
            this.session.log(Level.CONFIG, this.rb.getResourceString("file.description", fileDescription), this.transmission);
        }
        this.broadcastClientRefresh();
        // The clock starts only after setup and the first refresh, so the rate in allDataReceived
        // covers mainly the data phase.
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Informs a connected client that the list of transmissions has possibly
     * changed sue to a transmission state transition
     *
     */
    private void broadcastClientRefresh() {
        // Each call sends a new refresh message to all connected clients; it carries no data, so
        // clients must reload the list themselves.
        this.clientServer.broadcastToClients(new RefreshClientTransmissionOverviewList());
    }

    /**
     * Receives a buffer to store or to check:
     *
     * @throws Exception
     */
    public void dataExchangeBufferReceived(DataExchangeBuffer dataExchangeBuffer) throws Exception {
        //store the data
        if (this.outStream == null) {
            // Opened on the first buffer with APPEND and CREATE, so a restarted transfer continues
            // after the bytes already on disk. SYNC makes each write reach the storage device.
            OutputStream fileOut = null;
            try {
                fileOut = Files.newOutputStream(this.getTransmission().getFile(),
                        StandardOpenOption.APPEND, StandardOpenOption.CREATE, StandardOpenOption.SYNC);
                this.outStream = new BufferedOutputStream(fileOut);
            } catch (final Exception e) {
                // If wrapping fails after the raw stream was opened, that stream is closed before
                // the exception is rethrown, so the file handle is not left open.
                if (fileOut != null) {
                    fileOut.close();
                }
                throw e;
            }
        }
        //store the bytes
        byte[] payload = dataExchangeBuffer.getPayload();
        this.outStream.write(payload);
        // Flushed after each buffer, so the file on disk matches the position recorded and
        // persisted just below.
        this.outStream.flush();
        // The position advances by the payload size: a restart at 10240 plus a 4096-byte payload
        // gives 14336.
        this.transmission.setPosition(this.transmission.getPosition() + payload.length);
        //count the number of EORs in the received stuff: this is required to check if the number was correct after all data was received
        if (this.transmission.getRecordFormat().equals("F") && !this.transmission.formatIsFixedWithEncSigComp()
                || this.transmission.getRecordFormat().equals("V") && !this.transmission.formatIsVariableWithEncSigComp()) {
            // Counting runs only for format F or V when the matching WithEncSigComp check is
            // false; otherwise endOfRecordCount stays unchanged.
            int eoRCount = 0;
            List<Subrecord> subrecordList = dataExchangeBuffer.getRecords();
            for (Subrecord subrecord : subrecordList) {
                if (subrecord.getHeader().isEndOfRecord()) {
                    eoRCount++;
                }
            }
            this.endOfRecordCount += eoRCount;
        }
        // The position is written to the DB after every buffer, so a later restart can resume from
        // the last stored buffer.
        this.transmissionAccess.updateTransmissionTransferPosAsTransaction(this.transmission);
        int newProgressInPercent = this.transmission.getProgressInPercent();
        // A refresh is sent only when the percentage grows, so clients get at most one refresh per
        // distinct percent value instead of one per buffer.
        if (newProgressInPercent > this.lastClientRefreshPercent) {
            this.broadcastClientRefresh();
            this.lastClientRefreshPercent = newProgressInPercent;
        }
    }

    /**
     * All the data was received, check the record count of the transfer and
     * inform the partner about the status of the transfer
     *
     * @return
     */
    public CommandExchangeBuffer allDataReceived(CommandExchangeBuffer efid) {
        if (this.outStream != null) {
            try {
                // Close errors are ignored; the size check below reads whatever reached the file.
                this.outStream.close();
            } catch (Exception e) {
                //nop
            }
        } else {
            //no data buffer has arrived: the received file is empty
            try {
                // Opening and closing at once in append mode creates an empty file if none exists,
                // and leaves an existing file unchanged.
                Files.newOutputStream(this.getTransmission().getFile(), StandardOpenOption.APPEND, StandardOpenOption.CREATE).close();
            } catch (Exception e) {
                SystemEventManagerImplOFTP2.instance().systemFailure(e, 1200);
            }
        }
        NumberFormat formatter = new DecimalFormat("0.0");
        long size = 0;
        try {
            // If the file cannot be read, size stays 0 and only the logged statistics are
            // affected.
            size = Files.size(this.getTransmission().getFile());
        } catch (Exception e) {
            //nop
        }
        // Example: 2048000 bytes in 4000 ms gives 512000 bytes per second, logged as 500.0 KB/s,
        // with a time of 4 whole seconds.
        long transferTime = System.currentTimeMillis() - this.startTime;
        int transfertimeInS = (int) transferTime / 1000;
        float bytePerSec = size * 1000f / transferTime;
        float kbPerSec = bytePerSec / 1024f;
        this.session.log(Level.CONFIG, this.rb.getResourceString("transmission.finished",
                new Object[]{String.valueOf(size), formatter.format(transfertimeInS), formatter.format(kbPerSec)}),
                this.transmission);
        // A wrong count marks the transmission failed with detail "EFID" and returns EFNA at once,
        // so EFPA below is never sent on that path.
        if (!this.recordCountIsOk(efid)) {
            this.transmission.setSendState(this.session.getDBDriverManager(), Transmission.SEND_STATE_FAILED, "EFID", "");
            try {
                this.transmissionAccess.updateTransmissionAsTransaction(this.transmission);
            } catch (Exception e) {
                SystemEventManagerImplOFTP2.instance().systemFailure(e);
            }
            //end of file has wrong record count: send EFNA
            CommandExchangeBuffer efna = new CommandExchangeBuffer(new EFNA());
            // The reason is set as text and read back as a number to look up its message, which
            // also fills EFNAREAST.
            efna.setFieldValue("EFNAREAS", "10");
            int reasonCode = efna.getFieldValueInt("EFNAREAS");
            String reasonCodeMessage = EFNA.getMessageByReasonCode(reasonCode);
            efna.setFieldValue("EFNAREAST", reasonCodeMessage);
            this.session.log(Level.WARNING, this.rb.getResourceString("transfer.rejected",
                    new Object[]{
                        reasonCodeMessage
                    }), this.transmission);
            return (efna);
        } else {
            //this performed process step must be inherited to the partner
            try {
                // On a correct count the transmission advances to TRANSMITTED; failures are
                // reported to the system event manager and the logger, and EFPA is still returned.
                this.getTransmission().nextProcessStepPerformedTo(Transmission.PROCESS_STATE_TRANSMITTED, MODULE_NAME,
                        this.session.getDBDriverManager());
            } catch (Exception e) {
                SystemEventManagerImplOFTP2.instance().systemFailure(e);
                this.logger.log(Level.SEVERE, e.getMessage(), new Object[]{
                    this.transmission
                });
            }
            //create the entry for the performed process step in the DB
            try {
                // Persists the TRANSMITTED step; a DB failure is reported but does not change the
                // positive answer to the partner.
                this.transmissionAccess.updateTransmissionAsTransaction(this.transmission);
            } catch (Exception e) {
                SystemEventManagerImplOFTP2.instance().systemFailure(e);
            }
            this.broadcastClientRefresh();
        }
        // Reached only when the record count matched.
        CommandExchangeBuffer efpa = new CommandExchangeBuffer(new EFPA());
        return (efpa);
    }

    /**
     * Checks if the number of received records matches the record count
     * announced for the record format
     */
    private boolean recordCountIsOk(CommandExchangeBuffer efid) {
        // Format F requires the counted end-of-record flags to equal EFITRCNT: 5 counted against 5
        // passes, 4 against 5 fails.
        if (this.transmission.getRecordFormat().equals("F") && this.endOfRecordCount != efid.getFieldValueInt("EFITRCNT")) {
            return (false);
        } else if (this.transmission.getRecordFormat().equals("V")) {
            //format V: if we have compression, encryption or signing then the number of EORs must be zero
            if (this.transmission.isCompressed() || this.transmission.isEncrypted() || this.transmission.isSigned()) {
                if (efid.getFieldValueInt("EFITRCNT") != 0) {
                    return (false);
                }
            } else {
                if (this.endOfRecordCount != efid.getFieldValueInt("EFITRCNT")) {
                    return (false);
                }
            }
        }
        //format U: FMASS: VRC must be zero in any case
        if (this.transmission.getRecordFormat().equals("U") && efid.getFieldValueInt("EFITRCNT") != 0) {
            return (false);
        }
        //format T: FMASS: VRC must be zero in any case
        if (this.transmission.getRecordFormat().equals("T") && efid.getFieldValueInt("EFITRCNT") != 0) {
            return (false);
        }
        return (true);
    }

    /**
     * Returns the transmission described by this data transfer
     */
    public Transmission getTransmission() {
        return (this.transmission);
    }

    /**
     * The data transmission was canceled by the client or server. May be for
     * example SFNA
     */
    public void dataTransmissionCanceled(CommandExchangeBuffer cancelCommand) {
        //close in any case the stream if necessary
        if (this.outStream != null) {
            try {
                this.outStream.close();
            } catch (Exception e) {
                //nop
            }
        }
        //unexpected cancel without control commands
        if (cancelCommand == null) {
            this.session.log(Level.WARNING, this.rb.getResourceString("transfer.interrupted"),
                    this.transmission);
            this.transmission.setSendState(this.session.getDBDriverManager(), Transmission.SEND_STATE_FAILED, "UNKNOWN", "");
            try {
                this.transmissionAccess.updateTransmissionAsTransaction(this.transmission);
            } catch (Exception e) {
                SystemEventManagerImplOFTP2.instance().systemFailure(e);
            }
            try {
                // The partial file is deleted; a delete error is raised as a warning system event
                // instead of being thrown to the caller.
                Files.deleteIfExists(this.transmission.getFile());
            } catch (IOException e) {
                SystemEvent event = new SystemEvent(SystemEvent.SEVERITY_WARNING, SystemEvent.ORIGIN_SYSTEM, 1201);
                event.setSubject(event.typeToTextLocalized());
                event.setBody("[" + e.getClass().getSimpleName() + "]: " + e.getMessage());
                SystemEventManagerImplOFTP2.instance().newEvent(event);
            }
            this.broadcastClientRefresh();
        } else if (cancelCommand.getCommand().getName().equals("SFNA")) {
            int reasonCode = cancelCommand.getFieldValueInt("SFNAREAS");
            String reasonCodeMessage = SFNA.getMessageByReasonCode(reasonCode);
            String reasonText = cancelCommand.getFieldValueString("SFNAREAST");
            this.session.log(Level.WARNING, this.rb.getResourceString("transfer.declined",
                    new Object[]{
                        reasonCodeMessage,
                        reasonText
                    }), this.transmission);
            this.transmission.setSendState(this.session.getDBDriverManager(), Transmission.SEND_STATE_FAILED, "SFNA." + String.valueOf(reasonCode), reasonText);
            try {
                this.transmissionAccess.updateTransmissionAsTransaction(this.transmission);
            } catch (Exception e) {
                SystemEventManagerImplOFTP2.instance().systemFailure(e);
            }
            try {
                // Same cleanup as the branch above: failed state persisted first, then the partial
                // file removed and clients refreshed.
                Files.deleteIfExists(this.transmission.getFile());
            } catch (IOException e) {
                SystemEvent event = new SystemEvent(SystemEvent.SEVERITY_WARNING, SystemEvent.ORIGIN_SYSTEM, 1201);
                event.setSubject(event.typeToTextLocalized());
                event.setBody("[" + e.getClass().getSimpleName() + "]: " + e.getMessage());
                SystemEventManagerImplOFTP2.instance().newEvent(event);
            }
            this.broadcastClientRefresh();
        } else if (cancelCommand.getCommand().getName().equals("ESID")) {
            int reasonCode = cancelCommand.getFieldValueInt("ESIDREAS");
            String reasonCodeMessage = ESID.getMessageByReasonCode(reasonCode);
            this.session.log(Level.WARNING, this.rb.getResourceString("transfer.canceled",
                    new Object[]{
                        reasonCodeMessage
                    }), this.transmission);
            this.transmission.setSendState(this.session.getDBDriverManager(), Transmission.SEND_STATE_FAILED, "ESID." + String.valueOf(reasonCode), reasonCodeMessage);
            try {
                this.transmissionAccess.updateTransmissionAsTransaction(this.transmission);
            } catch (Exception e) {
                SystemEventManagerImplOFTP2.instance().systemFailure(e);
            }
            try {
                // Deletes the partial file; as in the other branches, a delete error becomes a
                // warning system event.
                Files.deleteIfExists(this.transmission.getFile());
            } catch (IOException e) {
                SystemEvent event = new SystemEvent(SystemEvent.SEVERITY_WARNING, SystemEvent.ORIGIN_SYSTEM, 1201);
                event.setSubject(event.typeToTextLocalized());
                event.setBody("[" + e.getClass().getSimpleName() + "]: " + e.getMessage());
                SystemEventManagerImplOFTP2.instance().newEvent(event);
            }
            this.broadcastClientRefresh();
        }
    }

}
