/*
 * Checks that the client's overview table lists transmissions stored in the HSQL database, and
 * that a transmission stored later shows up only after the server broadcasts a refresh message.
 * storedTransmission writes a data file and inserts an outbound transmission. findRow scans the
 * table on the event dispatch thread, and waitForRow repeats that scan until a row appears. Other
 * test classes reuse these helpers through a static import.
 */
package de.dalladex.comm.oftp2.client.transmission;

import de.dalladex.comm.oftp2.client.OFTP2Client;
import de.dalladex.comm.oftp2.clientserver.message.RefreshClientTransmissionOverviewList;
import de.dalladex.comm.oftp2.database.DBDriverManagerHSQL;
import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.server.ClientRequestDispatcher;
import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.comm.oftp2.server.transmission.TransmissionAccessDB;
import de.dalladex.util.clientserver.ClientServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static de.dalladex.comm.oftp2.client.OFTP2ClientTest.*;
import static de.dalladex.comm.oftp2.server.transmission.TransmissionAccessDBTest.storedPartner;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The main window lists the transmissions of the server and lists a new one when the server
 * announces it
 */
public class JPanelTransmissionOverviewTest {

    @TempDir
    Path dir;

    /**
     * Stores a new outbound transmission between the two partners, waiting for preprocessing
     */
    public static Transmission storedTransmission(Path dir, String sender, String receiver, String virtualFilename) throws Exception {
        Partner senderPartner = storedPartner(sender);
        Partner receiverPartner = storedPartner(receiver);
        // The virtual file name is used for the file written into dir and is also passed twice as
        // an argument, so each call needs a distinct name within the same directory.
        Transmission transmission = Transmission.createNewOutbound(DBDriverManagerHSQL.instance(), Transmission.TRANSMISSIONTYPE_DATA,
                Files.writeString(dir.resolve(virtualFilename), "data"), virtualFilename, senderPartner, receiverPartner,
                Transmission.PROCESS_STATE_WAITING_FOR_PICK_UP, virtualFilename, null, senderPartner, receiverPartner);
        // Fails here if the insert reports no success, rather than later as a missing row in
        // waitForRow.
        assertTrue(new TransmissionAccessDB(DBDriverManagerHSQL.instance()).insertTransmission(transmission));
        return (transmission);
    }

    /**
     * Index of the last table row of the virtual file name, -1 if there is none
     */
    public static int findRow(JTable table, String virtualFilename) throws Exception {
        // A one-element array lets the lambda that runs on the event dispatch thread hand its
        // result back, because captured locals must be effectively final.
        int[] index = {-1};
        // invokeAndWait reads the table on the event dispatch thread and blocks until the loop has
        // finished, so index[0] is final by the time it is returned.
        SwingUtilities.invokeAndWait(() -> {
            for (int row = 0; row < table.getRowCount(); row++) {
                // Column 3 holds the virtual file name. The loop does not break, so on duplicates
                // the last match wins: if rows 1 and 4 match, the result is 4.
                if (virtualFilename.equals(table.getValueAt(row, 3))) {
                    index[0] = row;
                }
            }
        });
        return (index[0]);
    }

    /**
     * Waits until the table lists the virtual file name, returns its row
     */
    public static int waitForRow(JTable table, String virtualFilename) throws Exception {
        // The deadline is 30 seconds with 100 ms pauses, so the table is scanned about 300 times.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            int row = findRow(table, virtualFilename);
            if (row >= 0) {
                return (row);
            }
            Thread.sleep(100);
        }
        // An AssertionError makes JUnit report a failure that names the missing file.
        throw new AssertionError("No row " + virtualFilename);
    }

    @Test
    public void testOverview() throws Exception {
        storedTransmission(this.dir, "O0013OVLOCAL", "O0013OVPARTNER", "OVERVIEW-ONE");
        storedTransmission(this.dir, "O0013OVLOCAL", "O0013OVPARTNER", "OVERVIEW-TWO");
        int port = freePort();
        ClientServer clientServer = new ClientServer(Logger.getAnonymousLogger(), port);
        // The request dispatcher answers client requests from the same HSQL database the test
        // writes to.
        clientServer.start(new ClientRequestDispatcher(DBDriverManagerHSQL.instance(), null, null));
        OFTP2Client client = startClient(port);
        try {
            JTable table = find(client, JTable.class).get(0);
            // The client fills the table after it connects, so the test waits for the row instead
            // of reading it at once.
            int row = waitForRow(table, "OVERVIEW-ONE");
            List<Object> values = new ArrayList<>();
            for (int column = 0; column < table.getColumnCount(); column++) {
                values.add(table.getValueAt(row, column));
            }
            // The ODETTE ids are stored in upper case but expected in lower case in the table, and
            // the process state appears as its display text.
            assertEquals(List.of("Outbound", "o0013ovlocal", "o0013ovpartner", "OVERVIEW-ONE", "Waiting for preprocessing"), values);
            assertTrue(findRow(table, "OVERVIEW-TWO") >= 0);
            //a new transmission is listed when the server announces it
            storedTransmission(this.dir, "O0013OVLOCAL", "O0013OVPARTNER", "OVERVIEW-THREE");
            // Half a second without an announcement gives the table time to show the new row on
            // its own; the -1 that follows proves it does not.
            Thread.sleep(500);
            assertEquals(-1, findRow(table, "OVERVIEW-THREE"));
            clientServer.broadcastToClients(new RefreshClientTransmissionOverviewList());
            waitForRow(table, "OVERVIEW-THREE");
        } finally {
            // Disposing in finally, on the event dispatch thread, closes the window even when an
            // assertion fails.
            SwingUtilities.invokeAndWait(client::dispose);
        }
    }

}
