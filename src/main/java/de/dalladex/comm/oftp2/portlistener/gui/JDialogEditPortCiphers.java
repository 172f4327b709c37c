/*
 * Lets the user choose which cipher suites of the Java runtime a port listener offers. The caller
 * builds the modal dialog, passes the current list to setResource, shows the dialog, and after it
 * closes reads isCanceled and then getEditedList. setResource rebuilds the passed list as a full
 * list of every suite the runtime supports. Each suite named in the passed list's serialized form
 * is marked selected, or all of them when that form is empty. The new list is handed to the table
 * model, and getEditedList returns that same object.
 */
package de.dalladex.comm.oftp2.portlistener.gui;

import de.dalladex.comm.oftp2.client.preferences.ResourceBundlePortCiphers;
import de.dalladex.comm.oftp2.client.preferences.TableModelCipher;
import de.dalladex.comm.oftp2.portlistener.TLSCipherEntry;
import de.dalladex.comm.oftp2.portlistener.TLSCipherList;
import de.dalladex.util.MecResourceBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.net.ssl.SSLContext;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * Dialog to show the cipher suites of the Java runtime and set the ones a port listener offers
 */
public class JDialogEditPortCiphers extends JDialog {

    /**
     * Closing the window counts as cancel
     */
    private boolean canceled = true;
    private TLSCipherList editedList = null;
    private final MecResourceBundle rb;
    /**
     * The model is created once with the table; the constructor sizes its first column and
     * setResource later passes in the rows through passNewData.
     */
    private final JTable jTableCiphers = new JTable(new TableModelCipher());

    /**
     * Modal: setVisible(true) blocks until OK or Cancel, then the caller reads isCanceled and
     * getEditedList
     */
    public JDialogEditPortCiphers(JFrame parent, String portInfo) {
        // Passing true makes the dialog modal, so the caller's setVisible(true) returns only after
        // dispose has run from OK, from Cancel or from closing the window.
        super(parent, true);
        try {
            // A missing bundle becomes an unchecked exception, so the dialog cannot be built
            // without its texts.
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundlePortCiphers.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
        // The title resource is formatted with portInfo as its only argument.
        this.setTitle(this.rb.getResourceString("title", portInfo));
        JPanel jPanelMain = new JPanel(new BorderLayout(5, 5));
        jPanelMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JLabel jLabelInfo = new JLabel(this.rb.getResourceString("label.info"),
                new ImageIcon(JDialogEditPortProtocol.IMAGE_LOCK.toMinResolution(32)), JLabel.LEADING);
        jPanelMain.add(jLabelInfo, BorderLayout.NORTH);
        this.jTableCiphers.setRowHeight(TableModelCipher.ROW_HEIGHT);
        this.jTableCiphers.setShowHorizontalLines(false);
        this.jTableCiphers.setShowVerticalLines(false);
        this.jTableCiphers.getTableHeader().setReorderingAllowed(false);
        // Column 0 gets a fixed width of one row height plus the row margin on both sides; with a
        // row height of 20 and a margin of 1 that is 22 pixels. Setting both min and max stops the
        // user from resizing it.
        TableColumn col = this.jTableCiphers.getColumnModel().getColumn(0);
        col.setMaxWidth(TableModelCipher.ROW_HEIGHT + 2 * this.jTableCiphers.getRowMargin());
        col.setMinWidth(TableModelCipher.ROW_HEIGHT + 2 * this.jTableCiphers.getRowMargin());
        jPanelMain.add(new JScrollPane(this.jTableCiphers), BorderLayout.CENTER);
        JButton jButtonOk = new JButton(this.rb.getResourceString("button.ok"));
        // Only OK clears canceled before disposing; Cancel and closing the window leave it true.
        jButtonOk.addActionListener(e -> {
            this.canceled = false;
            this.dispose();
        });
        JButton jButtonCancel = new JButton(this.rb.getResourceString("button.cancel"));
        jButtonCancel.addActionListener(e -> this.dispose());
        JPanel jPanelButton = new JPanel(new FlowLayout(FlowLayout.CENTER));
        jPanelButton.add(jButtonOk);
        jPanelButton.add(jButtonCancel);
        this.getContentPane().add(jPanelMain, BorderLayout.CENTER);
        this.getContentPane().add(jPanelButton, BorderLayout.SOUTH);
        // Enter in the dialog triggers OK.
        this.getRootPane().setDefaultButton(jButtonOk);
        // Disposing on close ends the modal wait just as the buttons do, with canceled still true.
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.setSize(new Dimension(560, 560));
        this.setLocationRelativeTo(parent);
    }

    /**
     * Lists all cipher suites the Java runtime supports; those enabled in the passed list are
     * selected, all of them if it holds the defaults
     */
    public void setResource(TLSCipherList cipherList) throws Exception {
        // serialize gives an empty string for a list marked default, and also when no entry is
        // enabled; either case selects every suite below.
        String serialized = cipherList.serialize();
        // Splitting an empty string gives one empty element, so enabledList is never empty; the
        // isEmpty test below decides that case instead.
        List<String> enabledList = Arrays.asList(serialized.split(","));
        // The rows are built in a new list, so this code never changes the caller's list.
        this.editedList = new TLSCipherList();
        // SSLContext.getDefault may throw, and setResource passes that on. A suite that the passed
        // list names but the runtime does not support is dropped.
        for (String cipher : SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites()) {
            // With a serialized form of "A,B" and runtime suites A, B and C, A and B are selected
            // and C is not.
            this.editedList.add(new TLSCipherEntry(cipher, serialized.isEmpty() || enabledList.contains(cipher)));
        }
        // When every suite ends up selected, the new list is marked default, so it serializes to
        // an empty string again.
        this.editedList.computeIsDefault();
        ((TableModelCipher) this.jTableCiphers.getModel()).passNewData(this.editedList);
    }

    public boolean isCanceled() {
        return (this.canceled);
    }

    /**
     * All cipher suites of the runtime, the enabled ones selected; null until setResource
     */
    public TLSCipherList getEditedList() {
        // This is returned whether or not the dialog was canceled; the caller checks isCanceled to
        // decide whether to use it.
        return (this.editedList);
    }

}
