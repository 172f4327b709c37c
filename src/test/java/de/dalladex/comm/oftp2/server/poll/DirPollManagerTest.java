/*
 * Runs DirPollManager against the HSQL database, with the local station stored only when none
 * exists yet. One test inserts a poll row directly and checks which dropped files turn into
 * pending outbound transmissions, and with what fields. The other test changes rows only through
 * client messages sent to a ClientServer that dispatches to the manager. It checks that the
 * running polls follow each add, update and delete.
 */
package de.dalladex.comm.oftp2.server.poll;

import de.dalladex.comm.oftp2.database.DBDriverManagerHSQL;
import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.partner.PartnerAccessDB;
import de.dalladex.comm.oftp2.partner.gui.poll.DirPollRowModificationMessage;
import de.dalladex.comm.oftp2.partner.gui.poll.PollListRequest;
import de.dalladex.comm.oftp2.partner.gui.poll.PollListResponse;
import de.dalladex.comm.oftp2.preferences.PreferencesOFTP2;
import de.dalladex.comm.oftp2.server.ClientRequestDispatcher;
import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.comm.oftp2.server.transmission.TransmissionAccessDB;
import de.dalladex.comm.oftp2.server.transmission.TransmissionAccessDBTest;
import de.dalladex.comm.oftp2.server.transmission.TransmissionFilter;
import de.dalladex.util.clientserver.BaseClient;
import de.dalladex.util.clientserver.ClientServer;
import de.dalladex.util.database.IDBDriverManager;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Files dropped into the poll directory of a partner become outbound transmissions; the polls
 * follow the rows that the client adds, changes and deletes
 */
public class DirPollManagerTest {

    private static final IDBDriverManager DB = DBDriverManagerHSQL.instance();
    private static final Logger LOGGER = Logger.getLogger("de.dalladex.oftp2");
    /**
     * Set only when this class stored the station itself, so that deleteLocalStation removes
     * nothing that existed before the tests.
     */
    private static Partner createdLocalStation = null;

    @BeforeAll
    public static void storeLocalStation() throws Exception {
        DBDriverManagerHSQL.instance().startDBServer();
        PartnerAccessDB access = new PartnerAccessDB(DB);
        // A local station that already exists is reused and left in place.
        if (access.getLocalStation() == null) {
            createdLocalStation = Partner.generate();
            createdLocalStation.setName("pollstation");
            createdLocalStation.setSSIDCODE("O0013POLLSTATION");
            createdLocalStation.setLocalStation(true);
            access.insertPartner(createdLocalStation);
        }
    }

    @AfterAll
    public static void deleteLocalStation() throws Exception {
        if (createdLocalStation != null) {
            new PartnerAccessDB(DB).deletePartner(createdLocalStation);
        }
    }

    /**
     * Poll directories are laid out as <dirmsg preference>/<receiver name>/outbox/<subdir>.
     */
    private static Path outbox(Partner receiver, String subdir) {
        return (Paths.get(new PreferencesOFTP2(DB).get("dirmsg"), receiver.getName(), "outbox", subdir));
    }

    /**
     * Checks the condition every 100 ms and fails through assertTrue once 20 seconds have passed.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "Timeout");
            Thread.sleep(100);
        }
    }

    @Test
    public void testDroppedFileBecomesOutboundTransmission() throws Exception {
        Partner receiver = TransmissionAccessDBTest.storedPartner("O0013POLLRECEIVER");
        DirPollRow row = new DirPollRow();
        row.setTransmissionReceiver(receiver);
        row.setSubdir("orders");
        row.setVirtualfilename("ORDERS");
        row.setRecordFormat("F");
        row.setRecordFormatLength(80);
        row.setPollInterval(1);
        // "order.part" matches "*.part", so it must stay in the directory.
        row.setPollIgnoreListAsString("*.tmp, *.part");
        DirPollAccessDB access = new DirPollAccessDB(DB);
        access.insertPoll(row);
        DirPollManager manager = new DirPollManager(LOGGER, DB, new ClientServer(LOGGER, 0));
        manager.start();
        try {
            Path dir = outbox(receiver, "orders");
            // The test does not create the subdirectory; once it exists, the started poll is
            // running for this row.
            waitFor(() -> Files.isDirectory(dir));
            Path file = Files.writeString(dir.resolve("order.txt"), "order data");
            Path ignored = Files.writeString(dir.resolve("order.part"), "ignored");
            //a file that still grows is not taken
            Path growing = dir.resolve("growing.txt");
            Files.writeString(growing, "x");
            // Each pass appends to growing.txt, so its size keeps changing between polls until
            // order.txt has been taken.
            long end = System.currentTimeMillis() + 20000;
            while (Files.exists(file)) {
                assertTrue(System.currentTimeMillis() < end, "Timeout");
                Files.writeString(growing, "x", StandardOpenOption.APPEND);
                Thread.sleep(100);
            }
            // growing.txt is still there while it grows; once the appends stop it is taken as
            // well, which is why two transmissions are expected below.
            assertTrue(Files.exists(growing));
            waitFor(() -> !Files.exists(growing));
            assertTrue(Files.exists(ignored));

            TransmissionFilter filter = new TransmissionFilter();
            filter.setShowPartner(receiver);
            List<Transmission> list;
            try (Connection connection = DB.getConnectionWithoutErrorHandling(2)) {
                // getTransmissionsAsTransaction is given a connection with auto-commit turned off.
                connection.setAutoCommit(false);
                list = new TransmissionAccessDB(DB).getTransmissionsAsTransaction(filter, connection);
            }
            assertEquals(2, list.size());
            // Of the two transmissions, the one whose original filename is order.txt is checked;
            // the other comes from growing.txt.
            Transmission transmission = list.stream().filter(t -> "order.txt".equals(t.getOriginalFilename())).findFirst().get();
            assertEquals("ORDERS", transmission.getVirtualFilename());
            assertEquals(Transmission.DIRECTION_OUTBOUND, transmission.getDirection());
            assertEquals(Transmission.PROCESS_STATE_WAITING_FOR_PICK_UP, transmission.getProcessState());
            assertEquals(Transmission.SEND_STATE_PENDING, transmission.getSendState());
            assertEquals(new PartnerAccessDB(DB).getLocalStation(), transmission.getSessionSender());
            assertEquals(receiver, transmission.getTransmissionReceiver());
            assertEquals("F", transmission.getRecordFormat());
            assertEquals(80, transmission.getRecordFormatLength());
            //waits in the pending directory of the outbox for the preprocessing
            assertEquals(outbox(receiver, "pending").toAbsolutePath(), transmission.getFile().getParent());
            assertEquals("order data", Files.readString(transmission.getFile()));
        } finally {
            // Stops and deletes the row even when an assert fails, so no poll keeps running into
            // other tests.
            manager.stopPoll(row);
            access.deletePoll(row);
        }
    }

    @Test
    public void testRowsChangedThroughClientMessages() throws Exception {
        Partner receiver = TransmissionAccessDBTest.storedPartner("O0013POLLCLIENT");
        int port;
        // Binding to port 0 and closing the socket yields a free port for the client server.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        DirPollManager manager = new DirPollManager(LOGGER, DB, new ClientServer(LOGGER, 0));
        // A separate ClientServer dispatches client messages to the manager; the manager itself is
        // never started, so every poll in this test comes from those messages.
        new ClientServer(LOGGER, port).start(new ClientRequestDispatcher(DB, manager, null));
        BaseClient client = new BaseClient();
        client.connect("localhost", port);
        DirPollRow row = new DirPollRow();
        row.setTransmissionReceiver(receiver);
        row.setSubdir("a");
        row.setPollInterval(1);
        this.modify(client, DirPollRowModificationMessage.ADD, row);
        DirPollRow stored = this.getStoredRow(client, receiver);
        assertEquals("a", stored.getSubdir());
        Path fileA = Files.writeString(Files.createDirectories(outbox(receiver, "a")).resolve("a.txt"), "a");
        // The poll added through the message is running once fileA has been taken.
        waitFor(() -> !Files.exists(fileA));

        stored.setSubdir("b");
        this.modify(client, DirPollRowModificationMessage.UPDATE, stored);
        assertEquals("b", this.getStoredRow(client, receiver).getSubdir());
        // fileA is written back into the old subdirectory "a" after the update.
        Files.writeString(fileA, "a");
        Path fileB = Files.writeString(Files.createDirectories(outbox(receiver, "b")).resolve("b.txt"), "b");
        waitFor(() -> !Files.exists(fileB));
        // fileA is still there, so the update stopped the poll on "a" while the poll on "b" took
        // fileB.
        assertTrue(Files.exists(fileA));

        this.modify(client, DirPollRowModificationMessage.DELETE, stored);
        assertNull(this.getStoredRow(client, receiver));
        Files.writeString(fileB, "b");
        // Waits a while so that a poll still running for the deleted row would take fileB.
        Thread.sleep(3000);
        assertTrue(Files.exists(fileB));
    }

    private void modify(BaseClient client, int operation, DirPollRow row) {
        DirPollRowModificationMessage message = new DirPollRowModificationMessage(operation);
        message.setData(row);
        // sendAsync does not wait; the following sendSync in getStoredRow is what makes sure the
        // modification has been handled.
        client.sendAsync(message);
    }

    /**
     * The row of the receiver in the poll list of the server, the messages before are processed
     */
    private DirPollRow getStoredRow(BaseClient client, Partner receiver) {
        PollListResponse response = (PollListResponse) client.sendSync(new PollListRequest());
        for (DirPollRow row : response.getList()) {
            if (row.getTransmissionReceiver().equals(receiver)) {
                return (row);
            }
        }
        return (null);
    }

}
