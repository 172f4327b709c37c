/*
 * Starts one HSQL server, one client-server endpoint and one GUI client for all tests of the
 * class. Each test writes log entries for a transmission through the database logging handler,
 * then opens the detail dialog with a synthetic double click on the transmission's overview row.
 * It checks the dialog's labels, their colours, and the log text grouped by phase. Logging must
 * come before open, because open stores the transmission's final state and broadcasts the refresh
 * that makes the row appear.
 */
package de.dalladex.comm.oftp2.client.transmission.log;

import de.dalladex.comm.oftp2.client.OFTP2Client;
import de.dalladex.comm.oftp2.clientserver.message.RefreshClientTransmissionOverviewList;
import de.dalladex.comm.oftp2.database.DBDriverManagerHSQL;
import de.dalladex.comm.oftp2.server.ClientRequestDispatcher;
import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.comm.oftp2.server.transmission.TransmissionAccessDB;
import de.dalladex.comm.oftp2.server.transmission.TransmissionLoggingHandlerDB;
import de.dalladex.util.clientserver.ClientServer;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static de.dalladex.comm.oftp2.client.OFTP2ClientTest.*;
import static de.dalladex.comm.oftp2.client.transmission.JPanelTransmissionOverviewTest.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * A double click on a transmission of the main window shows its partners, its state and its log
 * grouped by phase
 */
public class JDialogTransmissionLogTest {

    @TempDir
    Path dir;
    private static ClientServer clientServer;
    private static OFTP2Client client;

    @BeforeAll
    public static void startServerAndClient() throws Exception {
        // The database server must run before the endpoint or the client touches the database.
        DBDriverManagerHSQL.instance().startDBServer();
        int port = freePort();
        clientServer = new ClientServer(Logger.getAnonymousLogger(), port);
        clientServer.start(new ClientRequestDispatcher(DBDriverManagerHSQL.instance(), null, null));
        client = startClient(port);
    }

    @AfterAll
    public static void stopClient() throws Exception {
        SwingUtilities.invokeAndWait(client::dispose);
    }

    /**
     * Logs the message for the transmission in the process state, as the server does
     */
    private void log(Transmission transmission, int processState, Level level, String message) {
        // The state is set and stored before the message is logged. In testOkAndFailed, entries
        // logged under WAITING_FOR_PICK_UP and PREPROCESSED are expected under Preprocessing,
        // those under IN_TRANSFER under Transmission, and the COMPLETE entry under Finish.
        transmission.setProcessState(processState);
        new TransmissionAccessDB(DBDriverManagerHSQL.instance()).updateTransmissionAsTransaction(transmission);
        Logger logger = Logger.getLogger("de.dalladex.oftp2");
        TransmissionLoggingHandlerDB handler = new TransmissionLoggingHandlerDB(DBDriverManagerHSQL.instance());
        // The handler is attached only for this one call and removed in finally, so handlers do
        // not pile up on the shared logger across calls.
        logger.addHandler(handler);
        try {
            // The transmission is passed as the record's single parameter; in this call it is the
            // only link between the message and the transmission.
            logger.log(level, message, transmission);
        } finally {
            logger.removeHandler(handler);
        }
    }

    /**
     * Announces the change to the clients and double clicks the transmission in the main window
     */
    private JDialogTransmissionLog open(Transmission transmission) throws Exception {
        // Stores the fields changed since the last log call, such as send state and file
        // description, before the clients are told to refresh.
        new TransmissionAccessDB(DBDriverManagerHSQL.instance()).updateTransmissionAsTransaction(transmission);
        clientServer.broadcastToClients(new RefreshClientTransmissionOverviewList());
        JTable table = find(client, JTable.class).get(0);
        int row = waitForRow(table, transmission.getVirtualFilename());
        Thread.sleep(500);
        // invokeLater rather than invokeAndWait, so this thread does not block if the dialog opens
        // modally; waitForWindow then finds it.
        SwingUtilities.invokeLater(() -> {
            Rectangle cell = table.getCellRect(row, 3, true);
            // A MOUSE_CLICKED event with click count 2, one pixel inside the file name cell of the
            // row, is how a double click arrives.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    cell.x + 1, cell.y + 1, 2, false));
        });
        return (waitForWindow(JDialogTransmissionLog.class));
    }

    private JLabel label(JDialogTransmissionLog dialog, String text) {
        // Picks the first label with exactly this text; get() throws when there is none, which
        // fails the test.
        return (find(dialog, JLabel.class).stream().filter(label -> text.equals(label.getText())).findFirst().get());
    }

    private List<String> labelTexts(JDialogTransmissionLog dialog) {
        // Only visible labels count, so texts of hidden labels cannot satisfy containsAll.
        return (find(dialog, JLabel.class).stream().filter(JLabel::isVisible).map(JLabel::getText).collect(Collectors.toList()));
    }

    private boolean isRed(Color color) {
        // Red means the red channel exceeds twice both green and blue: (200, 50, 50) qualifies,
        // while (200, 120, 0) does not because 200 is less than 240.
        return (color.getRed() > 2 * color.getGreen() && color.getRed() > 2 * color.getBlue());
    }

    @Test
    public void testOkAndFailed() throws Exception {
        Transmission ok = storedTransmission(this.dir, "O0013LOGLOCAL", "O0013LOGPARTNER", "LOG-OK");
        this.log(ok, Transmission.PROCESS_STATE_WAITING_FOR_PICK_UP, Level.INFO, "Picked up");
        this.log(ok, Transmission.PROCESS_STATE_PREPROCESSED, Level.INFO, "Signed");
        this.log(ok, Transmission.PROCESS_STATE_IN_TRANSFER, Level.INFO, "Transferring");
        this.log(ok, Transmission.PROCESS_STATE_IN_TRANSFER, Level.SEVERE, "Line dropped, resumed");
        this.log(ok, Transmission.PROCESS_STATE_COMPLETE, Level.INFO, "Done");
        ok.setSendState(DBDriverManagerHSQL.instance(), Transmission.SEND_STATE_OK);
        ok.setFileDescription("Orders <2026> & returns");
        JDialogTransmissionLog dialog = this.open(ok);
        assertEquals("Outbound transmission details", dialog.getTitle());
        assertTrue(this.labelTexts(dialog).containsAll(List.of("o0013loglocal", "o0013logpartner")));
        // The text field starts with the virtual file name followed by a pipe.
        assertTrue(find(dialog, JTextField.class).get(0).getText().startsWith("LOG-OK|"));
        // The description is shown HTML-escaped inside HTML tags, so <, > and & appear as
        // entities.
        assertTrue(this.label(dialog, "<HTML>Orders &lt;2026&gt; &amp; returns</HTML>").isVisible());
        Color green = this.label(dialog, "Data sent to o0013logpartner successfully").getForeground();
        assertTrue(green.getGreen() > 2 * green.getRed() && green.getGreen() > 2 * green.getBlue());
        JTextPane pane = find(dialog, JTextPane.class).get(0);
        StyledDocument document = (StyledDocument) pane.getDocument();
        String text = document.getText(0, document.getLength());
        // The regex strips each bracketed prefix with its trailing space, so "[x] Signed" becomes
        // "Signed". Phases are separated by an empty line.
        assertEquals("Preprocessing\nPicked up\nSigned\n\nTransmission\nTransferring\nLine dropped, resumed\n\nFinish\nDone\n",
                text.replaceAll("\\[[^\\]]*\\] ", ""));
        // The phase heading is bold; the next two checks show that the SEVERE entry is red and the
        // INFO entry is not.
        AttributeSet header = document.getCharacterElement(text.indexOf("Transmission")).getAttributes();
        assertTrue(StyleConstants.isBold(header));
        assertTrue(this.isRed(StyleConstants.getForeground(document.getCharacterElement(text.indexOf("Line dropped")).getAttributes())));
        assertFalse(this.isRed(StyleConstants.getForeground(document.getCharacterElement(text.indexOf("Done")).getAttributes())));
        press(dialog, "Ok");

        Transmission failed = storedTransmission(this.dir, "O0013LOGLOCAL", "O0013LOGPARTNER", "LOG-FAILED");
        this.log(failed, Transmission.PROCESS_STATE_WAITING_FOR_PICK_UP, Level.INFO, "Picked up");
        // A failed send state carries a reason code and a reason text; the dialog is expected to
        // show the text in red after some prefix.
        failed.setSendState(DBDriverManagerHSQL.instance(), Transmission.SEND_STATE_FAILED, "SFNA.20", "Unsigned file");
        dialog = this.open(failed);
        assertTrue(this.isRed(this.label(dialog, "Partner rejects send request").getForeground()));
        // Matched only by its suffix, because the text in front of ": Unsigned file" is not fixed
        // by the test.
        JLabel details = find(dialog, JLabel.class).stream().filter(label -> label.getText() != null
                && label.getText().endsWith(": Unsigned file")).findFirst().get();
        assertTrue(details.isVisible());
        assertTrue(this.isRed(details.getForeground()));
        press(dialog, "Ok");
    }

}
