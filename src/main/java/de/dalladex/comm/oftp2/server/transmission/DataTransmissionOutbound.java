/*
 * Drives one outbound file transfer through its steps in call order. createSFID builds the start
 * command, and transferStarted opens the file and marks the transmission in transfer. nextBuffer
 * is then called until it returns null, and createEFID closes the file and builds the end command.
 * Finally allDataSent records success, or dataTransmissionCanceled records a refusal or abort. The
 * file stream, octet count and start time are shared between these calls, and the state steps
 * write the transmission to the database and tell connected clients to refresh their overview.
 */
package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.comm.oftp2.clientserver.message.RefreshClientTransmissionOverviewList;
import de.dalladex.comm.oftp2.server.command.CommandExchangeBuffer;
import de.dalladex.comm.oftp2.server.command.EFID;
import de.dalladex.comm.oftp2.server.command.EFNA;
import de.dalladex.comm.oftp2.server.command.ESID;
import de.dalladex.comm.oftp2.server.command.SFID;
import de.dalladex.comm.oftp2.server.command.SFNA;
import de.dalladex.comm.oftp2.server.dataexchange.DataExchangeBuffer;
import de.dalladex.comm.oftp2.server.dataexchange.Subrecord;
import de.dalladex.comm.oftp2.server.dataexchange.SubrecordHeader;
import de.dalladex.comm.oftp2.server.session.OFTP2Session;
import de.dalladex.util.clientserver.ClientServer;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Represents an outbound data transfer of a pre-processed transmission: its SFID, the data
 * exchange buffers read from the file and the EFID. Restart is not supported, every transfer
 * starts at position 0.
 */
public class DataTransmissionOutbound {

    private static final String MODULE_NAME = "[Outbound transfer]";
    private final Transmission transmission;
    private final OFTP2Session session;
    private final ClientServer clientServer;
    private final TransmissionAccessDB transmissionAccess;
    private InputStream inStream = null;
    /**
     * Octets sent so far; it becomes the transmission position after each buffer and the EFID unit
     * count.
     */
    private long unitCount = 0;
    /**
     * Set when the transfer starts, used only for the duration logged by allDataSent.
     */
    private long startTime = 0;

    public DataTransmissionOutbound(OFTP2Session session, ClientServer clientServer, Transmission transmission) {
        this.session = session;
        this.clientServer = clientServer;
        this.transmission = transmission;
        this.transmissionAccess = new TransmissionAccessDB(session.getDBDriverManager());
    }

    public Transmission getTransmission() {
        return (this.transmission);
    }

    /**
     * The start file command that announces the transmission
     */
    public CommandExchangeBuffer createSFID() {
        Transmission transmission = this.transmission;
        CommandExchangeBuffer sfid = new CommandExchangeBuffer(new SFID());
        sfid.setFieldValue("SFIDDSN", transmission.getVirtualFilename());
        sfid.setFieldValue("SFIDDATE", transmission.getVirtualFileDate());
        sfid.setFieldValue("SFIDTIME", transmission.getVirtualFileTime());
        sfid.setFieldValue("SFIDDEST", transmission.getTransmissionReceiver().getSSIDCODE());
        sfid.setFieldValue("SFIDORIG", transmission.getTransmissionSender().getSSIDCODE());
        sfid.setFieldValue("SFIDFMT", transmission.getRecordFormat());
        sfid.setFieldValue("SFIDLRECL", transmission.getRecordFormatLength());
        sfid.setFieldValue("SFIDFSIZ", transmission.getFileSizeIn1kBlocks());
        // SFIDOSIZ is the size before preprocessing when the raw outbound file is known, in 1 kB
        // blocks rounded up; for example, 2049 octets gives ceil(2.0009) = 3. If that file is
        // unset or cannot be read, the transmitted size is sent instead.
        long originalSize = transmission.getFileSizeIn1kBlocks();
        try {
            if (transmission.getTransmissionFilenameOutboundRaw() != null) {
                originalSize = (long) Math.ceil(Files.size(Paths.get(transmission.getTransmissionFilenameOutboundRaw())) / 1024.0d);
            }
        } catch (Exception e) {
            //the size of the transmitted file is kept
        }
        sfid.setFieldValue("SFIDOSIZ", originalSize);
        sfid.setFieldValue("SFIDREST", 0);
        // The security code comes from the two flags: encrypted and signed gives 03, only signed
        // 02, only encrypted 01, and neither 00.
        String security = "00";
        if (transmission.isEncrypted() && transmission.isSigned()) {
            security = "03";
        } else if (transmission.isSigned()) {
            security = "02";
        } else if (transmission.isEncrypted()) {
            security = "01";
        }
        sfid.setFieldValue("SFIDSEC", security);
        sfid.setFieldValue("SFIDCIPH", transmission.getCiphersuite());
        sfid.setFieldValue("SFIDCOMP", transmission.isCompressed() ? "1" : "0");
        boolean enveloped = transmission.isEncrypted() || transmission.isSigned() || transmission.isCompressed();
        sfid.setFieldValue("SFIDENV", enveloped ? "1" : "0");
        sfid.setFieldValue("SFIDSIGN", transmission.isRequestSignedEERP());
        if (transmission.getFileDescription() != null) {
            sfid.setFieldValue("SFIDDESC", transmission.getFileDescription());
        }
        this.session.log(Level.INFO, MODULE_NAME + " Requesting to send \"" + transmission.getVirtualFilename() + "\" ("
                + transmission.getFileSizeIn1kBlocks() + " kB) to " + transmission.getTransmissionReceiver().toDisplayWithSSID()
                + " over the session partner " + this.session.getSessionPartner().toDisplayWithSSID(), transmission);
        return (sfid);
    }

    /**
     * The partner has accepted the start of the file: the transfer begins
     */
    public void transferStarted() throws Exception {
        // nextBuffer reads from this stream, so this method has to run before the first buffer is
        // requested.
        this.inStream = new BufferedInputStream(Files.newInputStream(this.transmission.getFile()));
        this.startTime = System.currentTimeMillis();
        this.transmission.setPosition(0);
        this.transmission.setSsl(this.session.usesSSL());
        // The new process state is written to the database before the log entry and client
        // refresh, so clients see the in-transfer state.
        this.transmission.nextProcessStepPerformedTo(Transmission.PROCESS_STATE_IN_TRANSFER, MODULE_NAME, this.session.getDBDriverManager());
        this.transmissionAccess.updateTransmissionAsTransaction(this.transmission);
        this.session.log(Level.INFO, MODULE_NAME + " The partner has accepted the file, sending the data", this.transmission);
        this.broadcastClientRefresh();
    }

    /**
     * Reads the next data exchange buffer of at most the passed size, null at the end of the file
     */
    public DataExchangeBuffer nextBuffer(int bufferSize) throws Exception {
        List<Subrecord> records = new ArrayList<Subrecord>();
        //the indicator takes one octet, each subrecord one header octet
        int available = bufferSize - DataExchangeBuffer.getIndicator().length();
        // Each loop pass adds one subrecord costing a header octet plus its data. The loop stops
        // once at most one octet is left, since a subrecord needs a header and at least one data
        // octet. Example, with a header limit of at least 4: with 5 octets available and 2 left in
        // the file, the first read returns 2 and leaves 2 available. The next read returns nothing
        // at the end of the file, so the buffer holds one subrecord.
        while (available > 1) {
            byte[] data = this.inStream.readNBytes(Math.min(SubrecordHeader.MAX_COUNT, available - 1));
            // readNBytes returns fewer octets than asked only at the end of the stream, so an
            // empty result means no more data.
            if (data.length == 0) {
                break;
            }
            records.add(new Subrecord(new SubrecordHeader(false, false, data.length), data));
            available -= 1 + data.length;
        }
        if (records.isEmpty()) {
            return (null);
        }
        DataExchangeBuffer buffer = new DataExchangeBuffer(records);
        this.unitCount += buffer.getPayload().length;
        this.transmission.setPosition(this.unitCount);
        this.transmissionAccess.updateTransmissionTransferPosAsTransaction(this.transmission);
        return (buffer);
    }

    /**
     * The end file command after the last data: the record count is 0 as no buffer marks an end
     * of record, the unit count is the number of octets sent
     */
    public CommandExchangeBuffer createEFID() {
        // Closing the stream here means nextBuffer can no longer read once the EFID is built.
        this.closeStream();
        CommandExchangeBuffer efid = new CommandExchangeBuffer(new EFID());
        efid.setFieldValue("EFITRCNT", 0);
        efid.setFieldValue("EFIDUCNT", this.unitCount);
        return (efid);
    }

    /**
     * The partner has accepted the end of the file, the transmission waits for its EERP
     */
    public void allDataSent() {
        // Clamped to at least 1 ms so the logged duration is never 0 s.
        long transferTime = Math.max(1, System.currentTimeMillis() - this.startTime);
        this.session.log(Level.INFO, MODULE_NAME + " All data sent and accepted by the partner: " + this.unitCount + " bytes in "
                + (transferTime / 1000.0f) + " s, waiting for the acknowledgement (EERP/NERP)", this.transmission);
        try {
            this.transmission.nextProcessStepPerformedTo(Transmission.PROCESS_STATE_TRANSMITTED, MODULE_NAME, this.session.getDBDriverManager());
            this.transmissionAccess.updateTransmissionAsTransaction(this.transmission);
        } catch (Exception e) {
            SystemEventManagerImplOFTP2.instance().systemFailure(e);
        }
        this.broadcastClientRefresh();
    }

    /**
     * The transfer ended without success: refused (SFNA, EFNA), aborted (ESID) or interrupted
     * (null)
     */
    public void dataTransmissionCanceled(CommandExchangeBuffer cancelCommand) {
        this.closeStream();
        // These defaults apply to an interruption without a command; UNKNOWN is also the code
        // ErrorAnalysis falls back to.
        String stateCode = "UNKNOWN";
        String stateMessage = "The transfer has been interrupted";
        if (cancelCommand != null) {
            String name = cancelCommand.getCommand().getName();
            // The reason field is named after the command, e.g. SFNAREAS. An SFNA with reason 3
            // gives the state code SFNA.3, which ErrorAnalysis splits back into command and
            // reason.
            int reasonCode = cancelCommand.getFieldValueInt(name + "REAS");
            stateCode = name + "." + reasonCode;
            if (name.equals("SFNA")) {
                stateMessage = SFNA.getMessageByReasonCode(reasonCode) + " " + cancelCommand.getFieldValueString("SFNAREAST");
            } else if (name.equals("EFNA")) {
                stateMessage = EFNA.getMessageByReasonCode(reasonCode) + " " + cancelCommand.getFieldValueString("EFNAREAST");
            } else {
                // For ESID only the message for the reason code is used; no free reason text is
                // appended.
                stateMessage = ESID.getMessageByReasonCode(reasonCode);
            }
        }
        // trim removes the trailing blank left when the partner sent an empty reason text.
        this.session.log(Level.WARNING, MODULE_NAME + " The transfer failed: " + stateMessage.trim(), this.transmission);
        this.transmission.setSendState(this.session.getDBDriverManager(), Transmission.SEND_STATE_FAILED, stateCode, stateMessage.trim());
        this.transmissionAccess.updateTransmissionAsTransaction(this.transmission);
        this.broadcastClientRefresh();
    }

    /**
     * Close failures are ignored and an unopened stream is skipped, so this can run both from
     * createEFID and from a cancel before the transfer started.
     */
    private void closeStream() {
        if (this.inStream != null) {
            try {
                this.inStream.close();
            } catch (Exception e) {
                //nop
            }
        }
    }

    private void broadcastClientRefresh() {
        this.clientServer.broadcastToClients(new RefreshClientTransmissionOverviewList());
    }
}
