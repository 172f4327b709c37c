/*
 * Runs the maintenance poll once, synchronously, against the HSQL database and checks what it
 * removes or fails. Each test first writes its maintenance settings to the shared preferences,
 * then stores transmissions with back-dated init times or creates dated log directories in a
 * temporary folder. After the run it checks the database and the file system. store builds each
 * transmission from a real data file, marks it OK when complete and pending otherwise, and inserts
 * it. reload looks the record up again by virtual filename, date and time, and the tests expect
 * null once the record is deleted. resetSettings clears every key in KEYS after each test, so
 * settings from one test do not carry into the next.
 */
package de.dalladex.comm.oftp2.server.poll;

import de.dalladex.comm.oftp2.database.DBDriverManagerHSQL;
import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.preferences.PreferencesOFTP2;
import de.dalladex.comm.oftp2.server.transmission.ErrorAnalysis;
import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.comm.oftp2.server.transmission.TransmissionAccessDB;
import de.dalladex.comm.oftp2.server.transmission.TransmissionAccessDBTest;
import de.dalladex.comm.oftp2.server.transmission.TransmissionFilter;
import de.dalladex.comm.oftp2.server.transmission.TransmissionLoggingHandlerDB;
import de.dalladex.util.clientserver.ClientServer;
import de.dalladex.util.database.IDBDriverManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The maintenance settings take effect: old transmissions and log directories are deleted,
 * transmissions that wait too long for their acknowledgement fail
 */
public class SystemMaintenancePollThreadTest {

    /**
     * One database instance is shared by all tests, so preferences and stored rows outlive a
     * single test unless they are cleared explicitly.
     */
    private static final IDBDriverManager DB = DBDriverManagerHSQL.instance();
    private static final Logger LOGGER = Logger.getLogger("de.dalladex.oftp2");
    /**
     * Every preference any test sets must appear here, or resetSettings leaves it behind for later
     * tests.
     */
    private static final String[] KEYS = new String[]{PreferencesOFTP2.AUTO_MSG_DELETE,
        PreferencesOFTP2.AUTO_MSG_DELETE_OLDERTHAN, PreferencesOFTP2.AUTO_MSG_DELETE_OLDERTHAN_MULTIPLIER_S,
        PreferencesOFTP2.MAX_PENDING_HOURS, PreferencesOFTP2.AUTO_LOGDIR_DELETE, PreferencesOFTP2.AUTO_LOGDIR_DELETE_OLDERTHAN};

    /**
     * A fresh directory for each test holds the transmissions' data files and the "log" directory
     * that the poll thread is given.
     */
    @TempDir
    Path dir;

    @BeforeAll
    public static void startDB() throws Exception {
        DBDriverManagerHSQL.instance().startDBServer();
    }

    @AfterEach
    public void resetSettings() {
        for (String key : KEYS) {
            // Writes null for each key, so the next test starts without the values this one set.
            new PreferencesOFTP2(DB).put(key, null);
        }
    }

    private void runMaintenance() {
        // run() is called on the test thread rather than starting a thread, so all maintenance is
        // finished before the assertions that follow.
        new SystemMaintenancePollThread(new ClientServer(LOGGER, 0), DB, this.dir.resolve("log")).run();
    }

    /**
     * age is in milliseconds and is subtracted from the current time. For example, 2 minutes puts
     * the init time 120,000 ms in the past.
     */
    private Transmission store(String name, int direction, int processState, long age) throws Exception {
        Partner sender = TransmissionAccessDBTest.storedPartner("O0013MAINTSENDER");
        Partner receiver = TransmissionAccessDBTest.storedPartner("O0013MAINTRECEIVER");
        Transmission transmission = new Transmission(DB, Files.writeString(this.dir.resolve(name), "data"), name,
                sender, receiver, processState, direction, name, null, sender, receiver);
        transmission.initializeSendState(processState == Transmission.PROCESS_STATE_COMPLETE
                ? Transmission.SEND_STATE_OK : Transmission.SEND_STATE_PENDING, "UNKNOWN", "");
        // Back-dating the init time is what makes a transmission old to the maintenance poll,
        // without the test having to wait.
        transmission.setInitTime(System.currentTimeMillis() - age);
        assertTrue(new TransmissionAccessDB(DB).insertTransmission(transmission));
        return (transmission);
    }

    private static Transmission reload(Transmission transmission) {
        return (new TransmissionAccessDB(DB).getTransmissionAsTransaction(transmission.getVirtualFilename(),
                transmission.getVirtualFileDate(), transmission.getVirtualFileTime()));
    }

    @Test
    public void testOldTransmissionIsDeleted() throws Exception {
        PreferencesOFTP2 preferences = new PreferencesOFTP2(DB);
        preferences.putBoolean(PreferencesOFTP2.AUTO_MSG_DELETE, true);
        // The test expects the deletion limit to lie between 0 and 2 minutes: one unit of 60 s.
        // The 120 s old transmissions fall outside it and the new one stays.
        preferences.putInt(PreferencesOFTP2.AUTO_MSG_DELETE_OLDERTHAN, 1);
        preferences.putInt(PreferencesOFTP2.AUTO_MSG_DELETE_OLDERTHAN_MULTIPLIER_S, 60);
        Transmission old = this.store("OLDOUT", Transmission.DIRECTION_OUTBOUND, Transmission.PROCESS_STATE_COMPLETE,
                TimeUnit.MINUTES.toMillis(2));
        Transmission young = this.store("YOUNGOUT", Transmission.DIRECTION_OUTBOUND, Transmission.PROCESS_STATE_COMPLETE, 0);
        //the received data of an old inbound transmission stays
        Transmission received = this.store("OLDIN", Transmission.DIRECTION_INBOUND, Transmission.PROCESS_STATE_COMPLETE,
                TimeUnit.MINUTES.toMillis(2));
        //the file of a routed transmission lies in the polled outbox: it goes with its transmission
        Transmission routed = this.store("OLDROUTED", Transmission.DIRECTION_BOTH, Transmission.PROCESS_STATE_COMPLETE,
                TimeUnit.MINUTES.toMillis(2));
        // The database logging handler gives the old transmission a row in transmissionlog, so the
        // test can check that its log is deleted along with it.
        TransmissionLoggingHandlerDB handler = new TransmissionLoggingHandlerDB(DB);
        LOGGER.addHandler(handler);
        try {
            LOGGER.log(Level.INFO, "Transmission sent", old);
            this.runMaintenance();
        } finally {
            // The handler is removed in finally because LOGGER is shared and would otherwise keep
            // writing to the database in later tests.
            LOGGER.removeHandler(handler);
        }
        List<Transmission> overview;
        try (Connection connection = DB.getConnectionWithoutErrorHandling(2)) {
            // The *AsTransaction accessors work on a caller's connection, so auto-commit is
            // switched off here and committed once the reads are done.
            connection.setAutoCommit(false);
            overview = new TransmissionAccessDB(DB).getTransmissionsAsTransaction(new TransmissionFilter(), connection);
            try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(1) FROM transmissionlog WHERE transmissionid=?")) {
                statement.setInt(1, old.getDBId());
                try (ResultSet result = statement.executeQuery()) {
                    result.next();
                    // A count of 0 shows that the log rows were deleted together with their
                    // transmission.
                    assertEquals(0, result.getInt(1));
                }
            }
            connection.commit();
        }
        assertFalse(overview.stream().anyMatch(transmission -> transmission.getDBId() == old.getDBId()));
        assertTrue(overview.stream().anyMatch(transmission -> transmission.getDBId() == young.getDBId()));
        assertFalse(Files.exists(old.getFile()));
        assertTrue(Files.exists(young.getFile()));
        // The inbound record is gone, yet the next check shows its received file is still on disk.
        assertNull(reload(received));
        assertTrue(Files.exists(received.getFile()));
        // The routed file is deleted together with its transmission, unlike the inbound one.
        assertFalse(Files.exists(routed.getFile()));
    }

    @Test
    public void testPendingTooLongFails() throws Exception {
        // The limit is 1 hour and both transmissions are 2 hours old, so only the direction and
        // state decide which one fails.
        new PreferencesOFTP2(DB).putInt(PreferencesOFTP2.MAX_PENDING_HOURS, 1);
        Transmission outbound = this.store("PENDINGOUT", Transmission.DIRECTION_OUTBOUND, Transmission.PROCESS_STATE_TRANSMITTED,
                TimeUnit.HOURS.toMillis(2));
        //an inbound transmission waits for no acknowledgement
        Transmission inbound = this.store("PENDINGIN", Transmission.DIRECTION_INBOUND, Transmission.PROCESS_STATE_IN_TRANSFER,
                TimeUnit.HOURS.toMillis(2));
        this.runMaintenance();
        Transmission failed = reload(outbound);
        assertEquals(Transmission.SEND_STATE_FAILED, failed.getSendState());
        ErrorAnalysis analysis = new ErrorAnalysis();
        analysis.analyze(failed);
        // ErrorAnalysis reads the failed transmission and yields the category text that explains
        // the failure.
        assertEquals("Wait time for message receipt acknowledgement exceeded", analysis.getCategoryText());
        // The inbound transmission keeps its pending send state even though it is older than the
        // limit.
        assertEquals(Transmission.SEND_STATE_PENDING, reload(inbound).getSendState());
    }

    @Test
    public void testOldLogDirsAreDeleted() throws Exception {
        PreferencesOFTP2 preferences = new PreferencesOFTP2(DB);
        preferences.putBoolean(PreferencesOFTP2.AUTO_LOGDIR_DELETE, true);
        // With a limit of 2 days, today and the directory from 2 days ago stay, and the directory
        // from 3 days ago goes.
        preferences.putInt(PreferencesOFTP2.AUTO_LOGDIR_DELETE_OLDERTHAN, 2);
        LocalDate today = LocalDate.now();
        // Directory names are ISO dates from LocalDate.toString, for example 2 days before today.
        Path todayDir = Files.createDirectories(this.dir.resolve("log").resolve(today.toString()));
        Path keptDir = Files.createDirectories(this.dir.resolve("log").resolve(today.minusDays(2).toString()));
        Path oldDir = Files.createDirectories(this.dir.resolve("log").resolve(today.minusDays(3).toString()));
        // The oldest directory gets a file, so the poll must delete a directory that is not empty.
        Files.writeString(oldDir.resolve("oftp2.log"), "old");
        this.runMaintenance();
        assertTrue(Files.exists(todayDir));
        assertTrue(Files.exists(keptDir));
        assertFalse(Files.exists(oldDir));
    }

}
