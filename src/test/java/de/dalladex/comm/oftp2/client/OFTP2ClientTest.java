/*
 * Starts the Swing client once with a running server and once without one, and checks the outcome.
 * The class also provides helpers that the other client tests import statically: finding a free
 * port, launching the client in this JVM, polling for a showing window of a class, searching a
 * component tree, opening the preferences dialog from the menu and pressing a dialog button. With
 * a server, the status bar must show the connected text and the preferences dialog must open and
 * close. Without one, a separate JVM must exit with code 1 and write the connect error to stderr.
 */
package de.dalladex.comm.oftp2.client;

import de.dalladex.comm.oftp2.client.preferences.JDialogPreferences;
import de.dalladex.comm.oftp2.client.preferences.ResourceBundlePreferences;
import de.dalladex.comm.oftp2.server.OFTP2ServerTest;
import de.dalladex.util.MecResourceBundle;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The client connects to a running server and shows its main window, without a server it ends
 */
public class OFTP2ClientTest {

    @TempDir
    Path dir;

    /**
     * Binding to port 0 lets the system choose a free port, which is released when the socket
     * closes. Another process can take it before the test uses it.
     */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return (socket.getLocalPort());
        }
    }

    /**
     * Starts the client in this process and waits for its main window
     */
    public static OFTP2Client startClient(int port) throws Exception {
        // main must return once the client is started; the window is then found by polling, not by
        // a returned reference.
        OFTP2Client.main(new String[]{"localhost", String.valueOf(port)});
        return (waitForWindow(OFTP2Client.class));
    }

    public static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
        // Polls every 100 ms for up to 30 seconds, then fails the test.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    // The empty invokeAndWait lets events already queued on the Swing event thread
                    // run first, so the window is fully built before the caller touches it.
                    SwingUtilities.invokeAndWait(() -> {
                    });
                    return (type.cast(window));
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No window " + type.getSimpleName());
    }

    /**
     * All components of the type in the container, in the order they were added
     */
    public static <T extends Component> List<T> find(Container container, Class<T> type) {
        // Depth first: each component is checked before its children, so the list follows
        // container order at every level.
        List<T> list = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                list.add(type.cast(component));
            }
            if (component instanceof Container) {
                list.addAll(find((Container) component, type));
            }
        }
        return (list);
    }

    /**
     * Opens File > Preferences of the main window
     */
    public static JDialogPreferences openPreferences(OFTP2Client client) throws Exception {
        // Relies on the first item of the first menu being Preferences; the assert fails early if
        // the menu layout changes.
        JMenuItem item = client.getJMenuBar().getMenu(0).getItem(0);
        assertEquals("Preferences", item.getText());
        // The click is queued, not waited for. If the dialog is modal, waiting would block until
        // it closes, so the dialog is found by polling instead.
        SwingUtilities.invokeLater(item::doClick);
        return (waitForWindow(JDialogPreferences.class));
    }

    /**
     * Presses the button of the dialog and waits until it is closed
     */
    public static void press(Window dialog, String buttonText) throws Exception {
        // Throws NoSuchElementException when no button has exactly this text. The click runs on
        // the event thread, and afterwards the dialog must no longer be displayable.
        SwingUtilities.invokeAndWait(() -> find(dialog, JButton.class).stream()
                .filter(button -> button.getText().equals(buttonText)).findFirst().get().doClick());
        assertFalse(dialog.isDisplayable());
    }

    @Test
    public void testStartWithServer() throws Exception {
        int port = freePort();
        // The server process receives the client port as a system property.
        Process server = OFTP2ServerTest.startServer(this.dir, "-Doftp2.clientserver.port=" + port);
        try {
            OFTP2Client client = startClient(port);
            assertEquals("Connected to the server localhost:" + port,
                    find(find(client, OFTP2StatusBar.class).get(0), JLabel.class).get(0).getText());
            //a round trip to the server: the preferences are loaded, cancel closes
            press(openPreferences(client), ((MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundlePreferences.class.getName())).getResourceString("button.cancel"));
            client.dispose();
        } finally {
            // The server process is stopped even when an assertion above fails.
            OFTP2ServerTest.stopServer(server);
        }
    }

    @Test
    public void testStartWithoutServer() throws Exception {
        int port = freePort();
        // The client runs in its own JVM here because a failed connect ends its process with exit
        // code 1, which the test checks. The class path comes from surefire's property, or from
        // java.class.path outside surefire.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                OFTP2Client.class.getName(), "localhost", String.valueOf(port)).start();
        // waitFor returns true only if the process ended within 30 seconds. Nothing listens on the
        // free port, so the connect must fail.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, process.exitValue());
        assertTrue(new String(process.getErrorStream().readAllBytes()).contains(
                "Unable to connect to the server localhost:" + port));
    }

}
