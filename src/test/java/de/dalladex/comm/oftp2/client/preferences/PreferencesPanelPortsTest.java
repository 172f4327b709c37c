/*
 * Drives the inbound ports tab of the preferences through its buttons and dialogs, against one
 * server process and one client, and checks the effect from outside with real sockets. The plain
 * test adds, moves and deletes listeners, and checks that a port already in use is refused with a
 * message while the existing listener keeps running. The TLS test adds a listener limited to
 * TLSv1.3 and connects with a trust store built from the shipped certificate. A listening port is
 * confirmed by reading the server's 23-byte greeting ending in "IODETTE FTP READY \r", and a
 * closed port by a refused connection.
 */
package de.dalladex.comm.oftp2.client.preferences;

import de.dalladex.comm.oftp2.client.OFTP2Client;
import de.dalladex.comm.oftp2.portlistener.gui.JDialogEditPortProtocol;
import de.dalladex.comm.oftp2.server.OFTP2ServerTest;
import de.dalladex.util.MecResourceBundle;

import java.awt.Container;
import java.awt.Window;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ResourceBundle;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static de.dalladex.comm.oftp2.client.OFTP2ClientTest.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The inbound ports tab of the preferences, driven through its buttons, against a running server
 */
public class PreferencesPanelPortsTest {

    /**
     * Static so the single server started in BeforeAll can use the directory for the whole class.
     */
    @TempDir
    static Path dir;
    private static Process server;
    private static OFTP2Client client;
    /**
     * Port of the listener the server opens at start; the tests reuse it as a port that is always
     * in use.
     */
    private static int listenerPort;
    private final MecResourceBundle rb = (MecResourceBundle) ResourceBundle.getBundle(ResourceBundlePreferences.class.getName());

    @BeforeAll
    public static void startServerAndClient() throws Exception {
        listenerPort = freePort();
        int clientPort = freePort();
        // The server receives both the listener port and the client port as system properties.
        server = OFTP2ServerTest.startServer(dir, "-Doftp2.port=" + listenerPort, "-Doftp2.clientserver.port=" + clientPort);
        client = startClient(clientPort);
    }

    @AfterAll
    public static void stop() throws Exception {
        SwingUtilities.invokeAndWait(client::dispose);
        // The client is disposed before the server process stops.
        OFTP2ServerTest.stopServer(server);
    }

    private PreferencesPanelPorts openPortsTab(JDialogPreferences dialog) throws Exception {
        PreferencesPanelPorts panel = find(dialog, PreferencesPanelPorts.class).get(0);
        // The tab is selected on the event thread so the panel is showing before it is driven.
        SwingUtilities.invokeAndWait(() -> find(dialog, JTabbedPane.class).get(0).setSelectedComponent(panel));
        return (panel);
    }

    private static JButton button(Container container, String text) {
        // Returns the first button whose text equals the given text, and throws
        // NoSuchElementException if there is none.
        return (find(container, JButton.class).stream().filter(button -> text.equals(button.getText())).findFirst().get());
    }

    /**
     * The row of the listener on the port, -1 if there is none
     */
    private static int row(PreferencesPanelPorts panel, int port) {
        JTable table = find(panel, JTable.class).get(0);
        for (int i = 0; i < table.getRowCount(); i++) {
            // Column 1 holds the port; equals boxes the int to an Integer, so only an Integer
            // value in that column can match.
            if (table.getValueAt(i, 1).equals(port)) {
                return (i);
            }
        }
        return (-1);
    }

    private static String value(PreferencesPanelPorts panel, int port, int column) {
        // The tests read column 3 for the TLS protocol text and column 4 for the key alias, or
        // "--" for a plain listener.
        return ((String) find(panel, JTable.class).get(0).getValueAt(row(panel, port), column));
    }

    private static <T extends Window> T waitForDialog(String title) throws Exception {
        // Unlike waitForWindow, this matches any showing JDialog by its title, such as option
        // panes that have no class of their own. It does not flush the event queue before
        // returning.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                    return ((T) window);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No dialog " + title);
    }

    /**
     * Presses New or Edit, enters the port, TLSv1.3 only if wanted, and OK; waits for the answer
     * of the server
     */
    private void editListener(PreferencesPanelPorts panel, String buttonKey, int port, boolean tls13) throws Exception {
        // The click is queued because it opens the edit dialog, which is then found by polling.
        SwingUtilities.invokeLater(button(panel, this.rb.getResourceString(buttonKey))::doClick);
        JDialogEditPortResource edit = waitForWindow(JDialogEditPortResource.class);
        // Text field 1 of the edit dialog holds the port.
        SwingUtilities.invokeAndWait(() -> find(edit, JTextField.class).get(1).setText(String.valueOf(port)));
        if (tls13) {
            SwingUtilities.invokeAndWait(find(edit, JCheckBox.class).get(0)::doClick);
            SwingUtilities.invokeLater(button(edit, ResourceBundle.getBundle(ResourceBundlePortResource.class.getName()).getString("label.protocols") + "...")::doClick);
            JDialogEditPortProtocol protocols = waitForWindow(JDialogEditPortProtocol.class);
            SwingUtilities.invokeAndWait(() -> {
                JTable table = find(protocols, JTable.class).get(0);
                // Unticks column 0 of row 1, which the next line checks is TLSv1.2; the TLS test
                // then expects the listener to show only TLSv1.3.
                table.setValueAt(false, 1, 0);
                assertEquals("TLSv1.2", table.getValueAt(1, 1));
                button(protocols, "Ok").doClick();
            });
        }
        // OK sends the listener to the server. The empty invokeAndWait after it lets queued
        // event-thread work run before the test reads the panel.
        press(edit, "Ok");
        SwingUtilities.invokeAndWait(() -> {
        });
    }

    private static String readSSRM(Socket socket) throws Exception {
        // A ten-second read timeout makes a silent port fail the test instead of hanging it.
        socket.setSoTimeout(10000);
        // readNBytes blocks until 23 bytes arrive or the stream ends. ISO-8859-1 maps each byte to
        // one char, so the suffix check works on the raw bytes.
        return (new String(socket.getInputStream().readNBytes(23), StandardCharsets.ISO_8859_1));
    }

    private static void assertListening(int port, boolean listening) throws Exception {
        if (listening) {
            try (Socket socket = new Socket("localhost", port)) {
                assertTrue(readSSRM(socket).endsWith("IODETTE FTP READY \r"));
            }
        } else {
            // A refused TCP connect raises ConnectException; this relies on no other process
            // having taken the port since.
            assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
        }
    }

    private static void assertPortInUseShown() throws Exception {
        // The refusal is expected in a dialog titled "Exception", with exactly this message.
        JOptionPane pane = find(waitForDialog("Exception"), JOptionPane.class).get(0);
        assertEquals("The port " + listenerPort + " is already in use", pane.getMessage());
        // Setting the option pane's value closes its dialog as pressing OK would.
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
    }

    @Test
    public void testAddEditDeletePlainListener() throws Exception {
        JDialogPreferences dialog = openPreferences(client);
        PreferencesPanelPorts panel = this.openPortsTab(dialog);
        //the listener of a new database
        JTable table = find(panel, JTable.class).get(0);
        // Expects state 2 and no TLS for the listener the server created at start.
        assertEquals(2, ((TableModelPortListener) table.getModel()).getResource(row(panel, listenerPort)).getState());
        assertEquals(this.rb.getResourceString("port.ssl.none"), value(panel, listenerPort, 3));
        assertEquals("--", value(panel, listenerPort, 4));
        int port = freePort();
        this.editListener(panel, "button.add", port, false);
        assertListening(port, true);
        assertEquals(this.rb.getResourceString("port.ssl.none"), value(panel, port, 3));
        //edit: the old port closes, the new one opens
        int newPort = freePort();
        // The selected row decides which listener Edit acts on.
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(row(panel, port), row(panel, port)));
        this.editListener(panel, "button.edit", newPort, false);
        assertListening(port, false);
        assertListening(newPort, true);
        // The old port's row is gone after the edit, so the listener was moved, not copied.
        assertEquals(-1, row(panel, port));
        //an edit to a port in use is refused and keeps the listener
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(row(panel, newPort), row(panel, newPort)));
        // Moving to listenerPort must fail because the server already listens there.
        this.editListener(panel, "button.edit", listenerPort, false);
        assertPortInUseShown();
        assertListening(newPort, true);
        //delete
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(row(panel, newPort), row(panel, newPort)));
        SwingUtilities.invokeLater(button(panel, this.rb.getResourceString("button.delete"))::doClick);
        JDialog confirm = waitForDialog("Delete listener");
        // YES confirms the delete; the empty invokeAndWait after it waits for the queued
        // event-thread work.
        SwingUtilities.invokeAndWait(() -> find(confirm, JOptionPane.class).get(0).setValue(JOptionPane.YES_OPTION));
        SwingUtilities.invokeAndWait(() -> {
        });
        assertListening(newPort, false);
        assertEquals(-1, row(panel, newPort));
        //a port that is in use is refused with the message of the server
        int rowCount = table.getRowCount();
        this.editListener(panel, "button.add", listenerPort, false);
        assertPortInUseShown();
        assertEquals(rowCount, table.getRowCount());
        assertListening(listenerPort, true);
        press(dialog, this.rb.getResourceString("button.cancel"));
    }

    @Test
    public void testAddTLSListener() throws Exception {
        JDialogPreferences dialog = openPreferences(client);
        PreferencesPanelPorts panel = this.openPortsTab(dialog);
        int port = freePort();
        this.editListener(panel, "button.add", port, true);
        assertEquals("TLSv1.3", value(panel, port, 3));
        // A TLS listener shows the key alias key1 in column 4.
        assertEquals("key1", value(panel, port, 4));
        //the shipped certificate is trusted
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        keystore.load(PreferencesPanelPortsTest.class.getResourceAsStream("/de/dalladex/util/security/cert/keystore_initial.p12"), "test".toCharArray());
        KeyStore truststore = KeyStore.getInstance("PKCS12");
        truststore.load(null, null);
        truststore.setCertificateEntry("key1", keystore.getCertificate("key1"));
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(truststore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagerFactory.getTrustManagers(), null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", port)) {
            socket.startHandshake();
            // The session must negotiate TLSv1.3, and the OFTP greeting must arrive through the
            // TLS stream.
            assertEquals("TLSv1.3", socket.getSession().getProtocol());
            assertTrue(readSSRM(socket).endsWith("IODETTE FTP READY \r"));
        }
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", port)) {
            socket.setSoTimeout(10000);
            // A client limited to TLSv1.2 must fail the handshake, which shows the listener
            // refuses TLSv1.2; the timeout keeps a stalled handshake from hanging the test.
            socket.setEnabledProtocols(new String[]{"TLSv1.2"});
            assertThrows(SSLException.class, socket::startHandshake);
        }
        press(dialog, this.rb.getResourceString("button.cancel"));
    }

}
