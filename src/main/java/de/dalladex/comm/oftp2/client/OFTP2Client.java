/*
 * Starts the client: main connects a BaseClient to the server and only then builds the main window
 * on the Swing event thread. The window holds a File menu, the transmission overview bound to the
 * same client and a status bar. The preferences and partner menu entries open modal dialogs that
 * talk to the server through the client. For the partner management, the server's key store data
 * is fetched and loaded into two local CertificateManagers, then the partner management lock is
 * requested. The dialog is opened in edit mode or read-only mode depending on the lock, and a
 * granted lock is given back afterwards.
 */
package de.dalladex.comm.oftp2.client;

import de.dalladex.comm.oftp2.OFTP2ServerVersion;
import de.dalladex.comm.oftp2.client.preferences.JDialogPreferences;
import de.dalladex.comm.oftp2.client.transmission.JPanelTransmissionOverview;
import de.dalladex.comm.oftp2.clientserver.message.KeydataRequest;
import de.dalladex.comm.oftp2.clientserver.message.KeydataResponse;
import de.dalladex.comm.oftp2.partner.gui.JDialogPartnerConfig;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.clientserver.BaseClient;
import de.dalladex.util.clientserver.GUIClient;
import de.dalladex.util.clientserver.messages.ClientServerResponse;
import de.dalladex.util.modulelock.LockClientInformation;
import de.dalladex.util.modulelock.ModuleLock;
import de.dalladex.util.modulelock.ModuleLockRequest;
import de.dalladex.util.modulelock.ModuleLockResponse;
import de.dalladex.util.security.cert.CertificateManager;
import de.dalladex.util.security.cert.KeystoreStorageImplByteArray;
import de.dalladex.util.uinotification.UINotification;

import java.awt.BorderLayout;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Start of the client: connects to the server and shows the main window
 */
public class OFTP2Client extends JFrame {

    /**
     * The bundle is static so that main can format the connection error before any window exists.
     */
    private static final MecResourceBundle rb = (MecResourceBundle) ResourceBundle.getBundle(
            ResourceBundleOFTP2Client.class.getName());
    private final BaseClient baseClient;
    private final OFTP2StatusBar statusBar = new OFTP2StatusBar();
    /**
     * Centre of the main window, it holds the transmission overview
     */
    private final JPanel jPanelMain = new JPanel(new BorderLayout());

    public OFTP2Client(BaseClient baseClient, String host, int port) {
        this.baseClient = baseClient;
        // For example, with the product "OFTP2 Server", host "localhost" and port 1235 the title
        // reads "OFTP2 Server Client - localhost:1235".
        this.setTitle(rb.getResourceString("title", OFTP2ServerVersion.getProductName(), host, String.valueOf(port)));
        // Closing the main window ends the whole JVM, including the connection to the server.
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JMenu jMenuFile = new JMenu(rb.getResourceString("menu.file"));
        JMenuItem jMenuItemPreferences = new JMenuItem(rb.getResourceString("menu.file.preferences"));
        jMenuItemPreferences.addActionListener(e -> this.displayPreferences());
        jMenuFile.add(jMenuItemPreferences);
        //the partner management is joined here
        JMenuItem jMenuItemPartner = new JMenuItem(rb.getResourceString("menu.file.partner"));
        jMenuItemPartner.addActionListener(e -> this.displayPartnerConfig());
        jMenuFile.add(jMenuItemPartner);
        jMenuFile.addSeparator();
        JMenuItem jMenuItemExit = new JMenuItem(rb.getResourceString("menu.file.exit"));
        jMenuItemExit.addActionListener(e -> System.exit(0));
        jMenuFile.add(jMenuItemExit);
        JMenuBar jMenuBar = new JMenuBar();
        jMenuBar.add(jMenuFile);
        this.setJMenuBar(jMenuBar);
        // The overview panel shares this client's connection with the menu actions.
        this.jPanelMain.add(new JPanelTransmissionOverview(baseClient), BorderLayout.CENTER);
        this.getContentPane().add(this.jPanelMain, BorderLayout.CENTER);
        this.getContentPane().add(this.statusBar, BorderLayout.SOUTH);
        this.statusBar.setText(rb.getResourceString("connected", host, String.valueOf(port)));
        this.setSize(800, 600);
        this.setLocationRelativeTo(null);
    }

    /**
     * Any exception from building the dialog becomes a UI notification instead of escaping the
     * menu listener.
     */
    private void displayPreferences() {
        try {
            new JDialogPreferences(this, this.baseClient).setVisible(true);
        } catch (Exception e) {
            UINotification.instance().addNotification(e);
        }
    }

    /**
     * Opens the partner management with the key stores of the server: storage 2 encryption and
     * signature, storage 1 TLS. Changes are allowed only with the lock of the partner management,
     * which is given back when the dialog closes.
     */
    private void displayPartnerConfig() {
        try {
            // This runs in a menu action listener on the Swing event thread, so sendSync blocks
            // the UI until the server answers.
            ClientServerResponse response = this.baseClient.sendSync(new KeydataRequest());
            // A server-side failure is rethrown so that the outer catch reports it as a
            // notification.
            if (response.getException() != null) {
                throw response.getException();
            }
            KeydataResponse keydata = (KeydataResponse) response;
            Logger logger = Logger.getLogger("de.dalladex.oftp2.client");
            CertificateManager certificateManagerEncSign = new CertificateManager(logger);
            // Storage 2 (encryption and signature) and storage 1 (TLS) use the same storage
            // numbers as the server-side import. Both are opened as PKCS12 with the single
            // password from the response.
            certificateManagerEncSign.loadKeystoreCertificates(new KeystoreStorageImplByteArray(keydata.getKeystoreData(2), keydata.getKeystorePass(), "PKCS12"));
            CertificateManager certificateManagerTLS = new CertificateManager(logger);
            certificateManagerTLS.loadKeystoreCertificates(new KeystoreStorageImplByteArray(keydata.getKeystoreData(1), keydata.getKeystorePass(), "PKCS12"));
            // The lock is requested only after both key stores have loaded, so a loading failure
            // never leaves a lock held.
            ClientServerResponse lockResponse = this.baseClient.sendSync(new ModuleLockRequest(ModuleLockRequest.TYPE_LOCK,
                    JDialogPartnerConfig.MODULE_NAME, new LockClientInformation()));
            if (lockResponse.getException() != null) {
                throw lockResponse.getException();
            }
            ModuleLockResponse lock = (ModuleLockResponse) lockResponse;
            // The finally block runs after setVisible returns, and also when building the dialog
            // throws, so a granted lock is always given back.
            try {
                JDialogPartnerConfig dialog = new JDialogPartnerConfig(this, new GUIClient(this.baseClient), this.statusBar,
                        lock.isLockGranted(), lock.getLockKeeper(), certificateManagerEncSign, certificateManagerTLS, "");
                if (!lock.isLockGranted()) {
                    // Without the lock, every modification attempt is refused. The lock keeper is
                    // shown only when the caller does not ask for a silent check.
                    dialog.addAllowModificationCallback(silent -> {
                        if (!silent) {
                            ModuleLock.displayDialogModuleLocked(this, lock.getLockKeeper(), JDialogPartnerConfig.MODULE_NAME);
                        }
                        return (false);
                    });
                }
                dialog.setVisible(true);
            } finally {
                // Only a lock granted to this client is released, so a lock held by another client
                // stays in place. The answer to the release request is not checked.
                if (lock.isLockGranted()) {
                    this.baseClient.sendSync(new ModuleLockRequest(ModuleLockRequest.TYPE_RELEASE, JDialogPartnerConfig.MODULE_NAME, null));
                }
            }
        } catch (Throwable e) {
            UINotification.instance().addNotification(e);
        }
    }

    /**
     * Arguments: host and port of the server, default localhost 1235
     */
    public static void main(String[] args) {
        // With no arguments the client connects to localhost:1235, and with "srv 4000" it connects
        // to srv:4000. A port that is not a number makes parseInt throw before any connection
        // attempt.
        final String host = args.length > 0 ? args[0] : "localhost";
        final int port = args.length > 1 ? Integer.parseInt(args[1]) : 1235;
        final BaseClient baseClient = new BaseClient();
        try {
            // A failed connection prints the message and exits with status 1, so no window is ever
            // built.
            baseClient.connect(host, port);
        } catch (Exception e) {
            System.err.println(rb.getResourceString("connection.failed", host, String.valueOf(port), e.getMessage()));
            System.exit(1);
        }
        // The window is built on the Swing event thread, after the connection has succeeded.
        SwingUtilities.invokeLater(() -> new OFTP2Client(baseClient, host, port).setVisible(true));
    }

}
