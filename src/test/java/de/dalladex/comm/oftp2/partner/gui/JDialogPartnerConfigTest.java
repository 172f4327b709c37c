/*
 * Starts a server in its own process on a temporary directory and a chosen client-server port. It
 * adds a local station and a partner named Alpha with partner modification requests, then drives
 * the client's File > Partner dialog through Swing. The helpers find components by label text or
 * button text, act on the event dispatch thread, and poll up to 300 times 100 ms for windows and
 * conditions. Server, client and partners are shared by all tests, so changes made in one test
 * stay for later ones. The lock tests open the dialog from a second client, or from a child JVM
 * started through main.
 */
package de.dalladex.comm.oftp2.partner.gui;

import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.view.mxCellState;
import com.mxgraph.view.mxGraph;

import de.dalladex.comm.oftp2.client.OFTP2Client;
import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.partner.PartnerEventInformation;
import de.dalladex.comm.oftp2.partner.clientserver.PartnerModificationRequest;
import de.dalladex.comm.oftp2.partner.clientserver.PartnerModificationResponse;
import de.dalladex.comm.oftp2.partner.gui.newpartner.WizardNewPartner;
import de.dalladex.comm.oftp2.server.OFTP2ServerTest;
import de.dalladex.util.clientserver.BaseClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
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
 * File > Partner of the client against a server process: the partners are listed, created,
 * changed, cloned and deleted, a new poll row is polled by the server, the connection overview
 * selects the clicked partner and only the client that holds the lock may change the partners
 */
public class JDialogPartnerConfigTest {

    /**
     * The key pair of the key store a new server starts with
     */
    private static final byte[] SHIPPED_FINGERPRINT = HexFormat.ofDelimiter(":").parseHex("37:F1:E0:92:82:D5:0E:2A:70:9E:7E:7E:15:37:09:45:63:38:4A:24");
    @TempDir
    static Path dir;
    private static Process server;
    private static OFTP2Client client;
    private static int port;

    @BeforeAll
    public static void start() throws Exception {
        port = freePort();
        server = OFTP2ServerTest.startServer(dir, "-Doftp2.clientserver.port=" + port);
        BaseClient baseClient = new BaseClient();
        baseClient.connect("localhost", port);
        Partner localStation = Partner.generate();
        localStation.setName("Local");
        localStation.setSSIDCODE("O0013LOCAL");
        localStation.setLocalStation(true);
        // The local station gets the shipped key pair's fingerprint in all four categories;
        // testPartnerManagement shows that a local station without private keys is refused.
        for (int category = 1; category <= 4; category++) {
            localStation.setCertificateFingerprintSHA1(category, SHIPPED_FINGERPRINT);
        }
        Partner remote = Partner.generate();
        remote.setName("Alpha");
        remote.setSSIDCODE("O0013ALPHA");
        // Alpha is listed twice so that its second insert exercises the server's duplicate check.
        for (Partner partner : new Partner[]{localStation, remote, remote}) {
            PartnerModificationRequest request = new PartnerModificationRequest(PartnerModificationRequest.ADD);
            request.setData(partner);
            PartnerModificationResponse response = (PartnerModificationResponse) baseClient.sendSync(request);
            // A fresh partner's id is negative until it is set from the response, so an id of zero
            // or more marks the repeated entry.
            if (partner.getDBId() >= 0) {
                //the second insert of the same odette id fails on the server and says why
                assertNotNull(response.getException());
            } else {
                partner.setDBId(response.getPartner().getDBId());
            }
        }
        client = startClient(port);
    }

    @AfterAll
    public static void stop() throws Exception {
        OFTP2ServerTest.stopServer(server);
        if (client != null) {
            SwingUtilities.invokeAndWait(client::dispose);
        }
    }

    private static JDialogPartnerConfig open() throws Exception {
        return (open(client));
    }

    /**
     * File > Partner of the client's main window
     */
    private static JDialogPartnerConfig open(OFTP2Client owner) throws Exception {
        // Menu 0, item 1 is clicked later on the event dispatch thread, so this thread does not
        // block if the dialog is modal.
        SwingUtilities.invokeLater(owner.getJMenuBar().getMenu(0).getItem(1)::doClick);
        for (int i = 0; i < 300; i++) {
            for (Window window : owner.getOwnedWindows()) {
                if (window instanceof JDialogPartnerConfig && window.isShowing()) {
                    // The empty invokeAndWait returns only after the events already queued, such
                    // as the dialog's setup, have been handled.
                    SwingUtilities.invokeAndWait(() -> {
                    });
                    return ((JDialogPartnerConfig) window);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No partner dialog");
    }

    /**
     * The dialog shows the warning that another client holds the lock
     */
    private static boolean locked(Window dialog) {
        // The warning counts only while its label is showing.
        return (find(dialog, JLabel.class).stream().anyMatch(label -> label.isShowing() && label.getText().startsWith("The partner configuration is locked")));
    }

    private static JTreePartner tree(Window dialog) {
        return (find(dialog, JTreePartner.class).get(0));
    }

    private static List<String> names(Window dialog) {
        List<String> names = new ArrayList<>();
        tree(dialog).getAllPartner().forEach(partner -> names.add(partner.getName()));
        return (names);
    }

    private static void select(Window dialog, String name) throws Exception {
        SwingUtilities.invokeAndWait(() -> tree(dialog).setSelectedPartner(tree(dialog).getPartnerByName(name)));
    }

    private static Component field(Container container, String label) {
        // Follows the label's labelFor link to its field; get() throws if no label has exactly
        // this text.
        return (find(container, JLabel.class).stream().filter(l -> label.equals(l.getText())).findFirst().get().getLabelFor());
    }

    private static void set(Container container, String label, Object value) throws Exception {
        Component component = field(container, label);
        // Text fields take the value's text, spinners take the value, and anything else is treated
        // as a combo box whose index must be an Integer.
        SwingUtilities.invokeAndWait(() -> {
            if (component instanceof JTextField) {
                ((JTextField) component).setText(value.toString());
            } else if (component instanceof JSpinner) {
                ((JSpinner) component).setValue(value);
            } else {
                ((JComboBox<?>) component).setSelectedIndex((Integer) value);
            }
        });
    }

    /**
     * Clicks the first button with the text; later, as it may open a modal dialog
     */
    private static void click(Container container, String text) throws Exception {
        AbstractButton button = find(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
        SwingUtilities.invokeLater(button::doClick);
        // Returns once the click has run or a modal dialog it opened is dispatching events, since
        // a modal dialog keeps processing queued events.
        SwingUtilities.invokeAndWait(() -> {
        });
    }

    private static Dialog waitForDialog(String title) throws Exception {
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows()) {
                // Searches all windows of the JVM, not just the client's own, for an exact title
                // match.
                if (window instanceof Dialog && window.isShowing() && title.equals(((Dialog) window).getTitle())) {
                    return ((Dialog) window);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No dialog " + title);
    }

    /**
     * A modal dialog returns to its caller after the click: waits until the caller is done
     */
    private static void waitFor(Window dialog, Predicate<Window> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.test(dialog); i++) {
            Thread.sleep(100);
        }
        // Tests the condition once more after the loop, so a timeout fails here.
        assertTrue(condition.test(dialog));
    }

    private static void ok(Window dialog) throws Exception {
        click(dialog, "Ok");
        // A dialog stops being displayable once it is disposed, which marks that Ok was accepted.
        for (int i = 0; i < 300 && dialog.isDisplayable(); i++) {
            Thread.sleep(100);
        }
        assertFalse(dialog.isDisplayable());
    }

    @Test
    public void testPartnerManagement() throws Exception {
        JDialogPartnerConfig dialog = open();
        assertEquals(List.of("Alpha", "Local"), names(dialog));
        //new partner
        click(dialog, "New");
        WizardNewPartner wizard = waitForWindow(WizardNewPartner.class);
        set(wizard, "Name", "Beta");
        set(wizard, "ODETTE id", "O0013BETA");
        set(wizard, "Host", "beta.example.com");
        set(wizard, "Port", 6619);
        click(wizard, "Ok");
        waitFor(dialog, d -> names(d).contains("Beta"));
        ok(dialog);
        dialog = open();
        Partner beta = tree(dialog).getPartnerByName("Beta");
        assertEquals("O0013BETA", beta.getSSIDCODE());
        assertEquals("beta.example.com", beta.getHost());
        assertEquals(6619, beta.getPort());
        // The test never sets category 3 for Beta, yet the shipped fingerprint is expected there.
        assertArrayEquals(SHIPPED_FINGERPRINT, beta.getCertificateFingerprintSHA1(3));
        //change host and events
        select(dialog, "Beta");
        set(dialog, "Host", "beta2.example.com");
        assertTrue(field(dialog, "Cipher suite (encryption algorithm)") instanceof JComboBox);
        click(dialog, "After send (success)");
        // The process combo of the send-success row is the one whose second item is "Move to
        // directory"; the parameter field is the component right after it in the same container.
        JComboBox<?> process = find(dialog, JComboBox.class).stream().filter(c -> "Move to directory".equals(c.getItemAt(1))).findFirst().get();
        SwingUtilities.invokeAndWait(() -> process.setSelectedIndex(1));
        Container row = process.getParent();
        JTextField parameter = (JTextField) row.getComponent(Arrays.asList(row.getComponents()).indexOf(process) + 1);
        SwingUtilities.invokeAndWait(() -> parameter.setText("/tmp/sent"));
        ok(dialog);
        dialog = open();
        PartnerEventInformation events = tree(dialog).getPartnerByName("Beta").getPartnerEvents();
        assertEquals("beta2.example.com", tree(dialog).getPartnerByName("Beta").getHost());
        assertTrue(events.getUseOn(PartnerEventInformation.TYPE_SEND_SUCCESS));
        assertEquals(PartnerEventInformation.PROCESS_MOVE_TO_DIR, events.getProcess(PartnerEventInformation.TYPE_SEND_SUCCESS));
        assertEquals(List.of("/tmp/sent"), events.getParameter(PartnerEventInformation.TYPE_SEND_SUCCESS));
        assertFalse(events.getUseOn(PartnerEventInformation.TYPE_RECEIVE_SUCCESS));
        //clone one, delete one
        select(dialog, "Alpha");
        click(dialog, "Clone");
        select(dialog, "Beta");
        click(dialog, "Delete");
        click(waitForDialog("Delete partner"), "Yes");
        // The clone is named Alpha0, and Beta is gone.
        waitFor(dialog, d -> names(d).equals(List.of("Alpha", "Alpha0", "Local")));
        //the clone as local station has no private keys: refused
        select(dialog, "Alpha0");
        set(dialog, "Type", 0);
        click(dialog, "Ok");
        Dialog refused = waitForDialog("Local station without private key");
        SwingUtilities.invokeAndWait(refused::dispose);
        assertTrue(dialog.isDisplayable());
        set(dialog, "Type", 2);
        select(dialog, "Local");
        set(dialog, "Type", 0);
        ok(dialog);
        dialog = open();
        assertEquals(List.of("Alpha", "Alpha0", "Local"), names(dialog));
        assertEquals("O0", tree(dialog).getPartnerByName("Alpha0").getSSIDCODE());
        // Local must be the only local station.
        assertEquals(List.of(tree(dialog).getPartnerByName("Local")), tree(dialog).getLocalStations());
        click(dialog, "Cancel");
    }

    @Test
    public void testPollRowIsPolled() throws Exception {
        JDialogPartnerConfig dialog = open();
        select(dialog, "Alpha");
        click(dialog, "New poll");
        Dialog pollDialog = waitForDialog("Add new directory poll");
        set(pollDialog, "Subdirectory", "orders");
        set(pollDialog, "Poll interval (s)", 1);
        click(pollDialog, "OK");
        waitFor(dialog, d -> find(d, JTable.class).get(0).getRowCount() == 1);
        ok(dialog);
        // After the save, the server is expected to create the poll directory under
        // messages/Alpha/outbox/orders. Once the directory exists, a file written into it should
        // be picked up and removed within the one-second interval.
        Path pollDir = dir.resolve("messages").resolve("Alpha").resolve("outbox").resolve("orders");
        for (int i = 0; i < 300 && !Files.isDirectory(pollDir); i++) {
            Thread.sleep(100);
        }
        Path file = Files.writeString(pollDir.resolve("order.txt"), "order");
        for (int i = 0; i < 300 && Files.exists(file); i++) {
            Thread.sleep(100);
        }
        assertFalse(Files.exists(file));
    }

    @Test
    public void testConnectionOverview() throws Exception {
        JDialogPartnerConfig dialog = open();
        select(dialog, "Local");
        mxGraphComponent graphComponent = find(dialog, mxGraphComponent.class).get(0);
        mxGraph graph = graphComponent.getGraph();
        List<String> labels = new ArrayList<>();
        Object alpha = null;
        // Finds Alpha's vertex by its label among the top-level vertices.
        for (Object cell : graph.getChildVertices(graph.getDefaultParent())) {
            labels.add(graph.convertValueToString(cell));
            alpha = "Alpha".equals(graph.convertValueToString(cell)) ? cell : alpha;
        }
        assertTrue(labels.containsAll(List.of("Local", "Alpha")));
        mxCellState state = graph.getView().getState(alpha);
        Component control = graphComponent.getGraphControl();
        // The click is placed at the centre of Alpha's vertex in graph control coordinates and
        // dispatched synchronously, so the selection can be checked right after.
        SwingUtilities.invokeAndWait(() -> control.dispatchEvent(new MouseEvent(control, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                0, (int) state.getCenterX(), (int) state.getCenterY(), 1, false, MouseEvent.BUTTON1)));
        assertEquals("Alpha", tree(dialog).getSelectedPartner().getName());
        click(dialog, "Cancel");
    }

    @Test
    public void testModuleLock() throws Exception {
        BaseClient baseClient = new BaseClient();
        baseClient.connect("localhost", port);
        // The second client has its own connection, so the server sees it as a different holder of
        // the lock.
        OFTP2Client second = new OFTP2Client(baseClient, "localhost", port);
        JDialogPartnerConfig first = open();
        // The first dialog already holds the lock, so the second one shows the warning.
        JDialogPartnerConfig locked = open(second);
        assertTrue(locked(locked));
        assertFalse(locked(first));
        click(locked, "New");
        Dialog refused = waitForDialog("Partner management");
        // The refusal names the lock holder, starting with the system user name followed by "@".
        assertTrue(find(refused, JLabel.class).stream().anyMatch(label -> label.getText().contains("is locked by " + System.getProperty("user.name") + "@")));
        SwingUtilities.invokeAndWait(refused::dispose);
        click(locked, "Cancel");
        click(first, "Cancel");
        // Cancelling the first dialog releases the lock, so the second client may now edit.
        JDialogPartnerConfig allowed = open(second);
        assertFalse(locked(allowed));
        click(allowed, "Cancel");
    }

    /**
     * A client in its own process opens File > Partner and holds the lock until it ends
     */
    public static void main(String[] args) throws Exception {
        // Run in a child JVM by testLockOfEndedClientIsFreed. It prints "open" once the dialog
        // shows and then keeps running, because the client window remains open.
        client = startClient(Integer.parseInt(args[0]));
        open();
        System.out.println("open");
    }

    @Test
    public void testLockOfEndedClientIsFreed() throws Exception {
        // Uses surefire's test class path when it is set, otherwise the JVM's own class path.
        Process holder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                JDialogPartnerConfigTest.class.getName(), String.valueOf(port)).redirectErrorStream(true).start();
        try {
            // anyMatch blocks reading the child's output until "open" arrives and returns false if
            // the child ends without printing it.
            assertTrue(new BufferedReader(new InputStreamReader(holder.getInputStream())).lines().anyMatch("open"::equals));
            JDialogPartnerConfig dialog = open();
            assertTrue(locked(dialog));
            click(dialog, "Cancel");
        } finally {
            // destroy followed by waitFor makes sure the child has ended before the lock is
            // checked again.
            holder.destroy();
            holder.waitFor();
        }
        // With the holding process gone, its lock is expected to be freed, so the dialog opens
        // without the warning.
        JDialogPartnerConfig dialog = open();
        assertFalse(locked(dialog));
        click(dialog, "Cancel");
    }

}
