/*
 * Checks that an outbound transmission is stored, has its virtual filename normalised, collects
 * its own log lines, and can be found by the list filter after its states change. It also checks
 * that a positive acknowledgement for an inbound transmission is queued per partner and handed out
 * once. Both tests use the shared HSQL database. Partners are created through storedPartner, so
 * repeated runs reuse the same rows instead of failing on duplicates. Search results are read on a
 * separate connection inside a transaction through find.
 */
package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.comm.oftp2.database.DBDriverManagerHSQL;
import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.partner.PartnerAccessDB;
import de.dalladex.comm.oftp2.server.command.CommandExchangeBuffer;
import de.dalladex.comm.oftp2.server.command.EERP;
import de.dalladex.util.database.IDBDriverManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Transmissions are stored, changed, found by the filter of the transmission list, and keep their
 * own log and acknowledgements
 */
public class TransmissionAccessDBTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so the payload
     * files never collide between tests.
     */
    @TempDir
    Path dir;

    /**
     * Returns the stored partner of this SSIDCODE, stores it first if it does not exist
     */
    public static Partner storedPartner(String ssidcode) throws Exception {
        // The server is started here so that any test can call this helper as its very first
        // database access.
        DBDriverManagerHSQL.instance().startDBServer();
        PartnerAccessDB access = new PartnerAccessDB(DBDriverManagerHSQL.instance());
        // The lookup comes first, so a second call with the same SSIDCODE, from this or another
        // test class, reuses the stored row instead of inserting it again.
        if (access.getPartner(ssidcode) == null) {
            Partner partner = Partner.generate();
            partner.setName(ssidcode.toLowerCase());
            partner.setSSIDCODE(ssidcode);
            access.insertPartner(partner);
        }
        // The partner is read back from the database rather than returned as generated, so the
        // caller holds what a later lookup compares against.
        return (access.getPartner(ssidcode));
    }

    private List<Transmission> find(TransmissionFilter filter) throws Exception {
        // The connection is closed by try-with-resources once the list has been built; the
        // transaction method gets it with auto-commit switched off.
        try (Connection connection = DBDriverManagerHSQL.instance().getConnectionWithoutErrorHandling(2)) {
            connection.setAutoCommit(false);
            return (new TransmissionAccessDB(DBDriverManagerHSQL.instance()).getTransmissionsAsTransaction(filter, connection));
        }
    }

    @Test
    public void testOutboundTransmission() throws Exception {
        IDBDriverManager db = DBDriverManagerHSQL.instance();
        Partner sender = storedPartner("O0013TRSENDER");
        Partner receiver = storedPartner("O0013TRRECEIVER");
        Path file = Files.writeString(this.dir.resolve("invoice.txt"), "data");
        // The virtual filename is upper-cased, its underscores become hyphens and it is cut to 26
        // characters. For example, "invoice_march_2026_abcdefghij" loses its tail "hij".
        Transmission transmission = Transmission.createNewOutbound(db, Transmission.TRANSMISSIONTYPE_DATA, file,
                "invoice.txt", sender, receiver, Transmission.PROCESS_STATE_WAITING_FOR_PICK_UP,
                "invoice_march_2026_abcdefghij", "March", sender, receiver);
        //cut to the 26 characters of SFIDDSN and made valid
        assertEquals("INVOICE-MARCH-2026-ABCDEFG", transmission.getVirtualFilename());
        assertEquals(Transmission.SEND_STATE_PENDING, transmission.getSendState());
        TransmissionAccessDB access = new TransmissionAccessDB(db);
        // Insert reports success and gives the object its database id, which the log, the update
        // and the search below all depend on.
        assertTrue(access.insertTransmission(transmission));
        assertTrue(transmission.getDBId() >= 0);

        //log lines with the transmission as parameter go to its log
        Logger logger = Logger.getLogger("de.dalladex.oftp2");
        TransmissionLoggingHandlerDB handler = new TransmissionLoggingHandlerDB(db);
        // The handler is attached directly to this logger. Only records whose parameters hold a
        // transmission are written to that transmission's log.
        logger.addHandler(handler);
        try {
            logger.log(Level.INFO, "Transmission picked up", transmission);
            // This record has no parameter, so it must not reach the transmission log; the size
            // check below proves that.
            logger.log(Level.INFO, "A line of the server only");
            //the log comes back in time order
            LogRecord later = new LogRecord(Level.INFO, "Later line");
            later.setParameters(new Object[]{transmission});
            // The time stamp is a minute ahead, so this record sorts last by its time alone and
            // not by a tie with the first line.
            later.setMillis(System.currentTimeMillis() + 60000);
            logger.log(later);
        } finally {
            // The handler is removed in finally so that later tests do not keep writing log rows
            // through it.
            logger.removeHandler(handler);
        }
        List<TransmissionLogEntry> log = new TransmissionLogAccessDB(db).get(transmission);
        // Taking the later line out at index 1 leaves exactly one entry, which shows that the
        // server-only line was not stored.
        assertEquals("Later line", log.remove(1).getMessage());
        assertEquals(1, log.size());
        assertEquals("Transmission picked up", log.get(0).getMessage());
        assertEquals(Level.INFO, log.get(0).getLevel());
        // The log entry carries a process state; it is read here before the state is changed
        // below.
        assertEquals(Transmission.PROCESS_STATE_WAITING_FOR_PICK_UP, log.get(0).getProcessState());

        transmission.setProcessState(Transmission.PROCESS_STATE_PREPROCESSED);
        // The reason code and text are stored together with the failed state, and ErrorAnalysis
        // reads them back from the found copy.
        transmission.setSendState(db, Transmission.SEND_STATE_FAILED, "SFNA.20", "Unsigned file");
        access.updateTransmissionAsTransaction(transmission);
        TransmissionFilter filter = new TransmissionFilter();
        filter.setShowPartner(receiver);
        // Pending transmissions are hidden, but this one is now failed, so it must still appear.
        filter.setShowPending(false);
        List<Transmission> found = this.find(filter);
        assertEquals(1, found.size());
        Transmission foundTransmission = found.get(0);
        assertEquals(transmission.getDBId(), foundTransmission.getDBId());
        // Comparing the virtual file time shows that the time survives the round trip through the
        // database.
        assertEquals(transmission.getVirtualFileTime(), foundTransmission.getVirtualFileTime());
        assertEquals(Transmission.PROCESS_STATE_PREPROCESSED, foundTransmission.getProcessState());
        assertEquals(Transmission.SEND_STATE_FAILED, foundTransmission.getSendState());
        assertEquals(receiver, foundTransmission.getTransmissionReceiver());
        assertEquals("invoice.txt", foundTransmission.getOriginalFilename());
        ErrorAnalysis analysis = new ErrorAnalysis();
        analysis.analyze(foundTransmission);
        assertEquals("Partner rejects send request", analysis.getCategoryText());
        assertTrue(analysis.getDetailsText().endsWith(": Unsigned file"));
        filter.setShowFailed(false);
        // With failed ones hidden as well, the only transmission of this partner drops out.
        assertTrue(this.find(filter).isEmpty());
        filter.setShowFailed(true);
        // A third partner with no transmissions must give an empty result even with failed ones
        // shown again.
        filter.setShowPartner(storedPartner("O0013TROTHER"));
        assertTrue(this.find(filter).isEmpty());
    }

    @Test
    public void testAcknowledgement() throws Exception {
        IDBDriverManager db = DBDriverManagerHSQL.instance();
        Partner sender = storedPartner("O0013ACKSENDER");
        Partner receiver = storedPartner("O0013ACKRECEIVER");
        // The virtual filename argument is null here, and the acknowledgement below takes whatever
        // name the constructor assigned.
        Transmission inbound = new Transmission(db, Files.writeString(this.dir.resolve("in"), "data"), null,
                sender, receiver, Transmission.PROCESS_STATE_POSTPROCESSED, Transmission.DIRECTION_INBOUND,
                "ORDERS", null, sender, receiver);
        assertTrue(new TransmissionAccessDB(db).insertTransmission(inbound));
        CommandExchangeBuffer eerp = new CommandExchangeBuffer(new EERP());
        eerp.setFieldValue(EERP.EERPDSN, inbound.getVirtualFilename());
        eerp.setFieldValue(EERP.EERPHSH, new byte[]{1, 2, 3});
        AcknowledgementAccessDB access = new AcknowledgementAccessDB(db);
        access.insertAcknowledgementAsTransaction(new AcknowledgementPositive(inbound, eerp));
        // The EERP is queued for the sender, the partner that must receive the acknowledgement,
        // and the NERP queue stays empty.
        assertTrue(access.isEERPWaitingFor(sender));
        assertFalse(access.isNERPWaitingFor(sender));
        // Fetching marks the entry as processed, so the same acknowledgement is handed out only
        // once, and a second fetch returns null.
        AcknowledgementPositive fetched = access.getNextEERPAndMarkAsProcessedAsTransaction(sender);
        assertArrayEquals(eerp.getContent(), fetched.getEERP().getContent());
        assertEquals(inbound.getDBId(), fetched.getTransmission().getDBId());
        assertFalse(access.isEERPWaitingFor(sender));
        assertNull(access.getNextEERPAndMarkAsProcessedAsTransaction(sender));
    }

}
