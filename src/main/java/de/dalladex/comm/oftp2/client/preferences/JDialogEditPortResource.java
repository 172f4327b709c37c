/*
 * Modal dialog that edits a PortListenerResource. The constructor shows a blank listener, a caller
 * may pass an existing one with setResource, and isCanceled tells after closing whether OK was
 * pressed. The protocol and cipher sub-dialogs only change the local protocolList and cipherList.
 * okPressed checks the port and then writes every field into the resource object itself, so the
 * caller's object changes only on OK.
 */
package de.dalladex.comm.oftp2.client.preferences;

import de.dalladex.comm.oftp2.portlistener.PortListenerResource;
import de.dalladex.comm.oftp2.portlistener.TLSCipherList;
import de.dalladex.comm.oftp2.portlistener.TLSProtocolList;
import de.dalladex.comm.oftp2.portlistener.gui.JDialogEditPortCiphers;
import de.dalladex.comm.oftp2.portlistener.gui.JDialogEditPortProtocol;
import de.dalladex.comm.oftp2.server.OFTP2Server;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.balloontip.JPanelUIHelp;
import de.dalladex.util.uinotification.UINotification;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog to add or edit an inbound port listener: adapter, port, TLS with its client
 * authentication, protocols and ciphers
 */
public class JDialogEditPortResource extends JDialog {

    private final MecResourceBundle rb;
    private final JFrame parent;
    /**
     * Closing the window counts as cancel
     */
    private boolean canceled = true;
    private PortListenerResource resource = new PortListenerResource();
    /**
     * The selected protocols only: a listener without TLS has none
     */
    private TLSProtocolList protocolList = new TLSProtocolList();
    /**
     * Null means the ciphers were not edited since the last setResource, and OK then leaves the
     * listener's cipher list as it is.
     */
    private TLSCipherList cipherList = null;
    private final JTextField jTextFieldAdapter = new JTextField(15);
    private final JTextField jTextFieldPort = new JTextField(6);
    private final JCheckBox jCheckBoxTLS = new JCheckBox();
    private final JComboBox<String> jComboBoxClientAuthentication = new JComboBox<String>();
    private final JButton jButtonProtocols = new JButton();
    private final JButton jButtonCiphers = new JButton();

    /**
     * The dialog is modal, so setVisible blocks until it closes; callers check isCanceled
     * afterwards.
     */
    public JDialogEditPortResource(JFrame parent) {
        super(parent, true);
        this.parent = parent;
        try {
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundlePortResource.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
        this.setTitle(this.rb.getResourceString("title"));
        this.initComponents();
        // Filling the form from a fresh resource also sets the TLS checkbox and the enabled state
        // of the TLS controls.
        this.setResource(this.resource);
        this.pack();
        this.setLocationRelativeTo(parent);
    }

    private void initComponents() {
        JPanel jPanelMain = new JPanel(new GridBagLayout());
        jPanelMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        this.addRow(jPanelMain, 0, this.rb.getResourceString("label.adapter"), this.jTextFieldAdapter, "label.adapter.help");
        this.addRow(jPanelMain, 1, this.rb.getResourceString("label.port"), this.jTextFieldPort, "label.port.help");
        this.jCheckBoxTLS.setText(this.rb.getResourceString("label.tls"));
        this.jCheckBoxTLS.addActionListener(e -> this.setButtonState());
        this.addRow(jPanelMain, 2, "", this.jCheckBoxTLS, "label.tls.help");
        // The order matters: index 0 is none, 1 is wanted and 2 is required, and both okPressed
        // and setResource rely on these positions.
        this.jComboBoxClientAuthentication.addItem(this.rb.getResourceString("clientauthentication.none"));
        this.jComboBoxClientAuthentication.addItem(this.rb.getResourceString("clientauthentication.wanted"));
        this.jComboBoxClientAuthentication.addItem(this.rb.getResourceString("clientauthentication.required"));
        this.addRow(jPanelMain, 3, this.rb.getResourceString("label.clientauthentication"), this.jComboBoxClientAuthentication, null);
        this.jButtonProtocols.setText(this.rb.getResourceString("label.protocols") + "...");
        this.jButtonProtocols.addActionListener(e -> this.editProtocols());
        this.jButtonCiphers.setText(this.rb.getResourceString("label.cipher") + "...");
        this.jButtonCiphers.addActionListener(e -> this.editCiphers());
        JPanel jPanelTLS = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        jPanelTLS.add(this.jButtonProtocols);
        jPanelTLS.add(this.jButtonCiphers);
        this.addRow(jPanelMain, 4, "", jPanelTLS, null);
        JButton jButtonOk = new JButton(this.rb.getResourceString("button.ok"));
        jButtonOk.addActionListener(e -> this.okPressed());
        JButton jButtonCancel = new JButton(this.rb.getResourceString("button.cancel"));
        jButtonCancel.addActionListener(e -> this.dispose());
        JPanel jPanelButton = new JPanel(new FlowLayout(FlowLayout.CENTER));
        jPanelButton.add(jButtonOk);
        jPanelButton.add(jButtonCancel);
        this.getContentPane().add(jPanelMain, BorderLayout.CENTER);
        this.getContentPane().add(jPanelButton, BorderLayout.SOUTH);
        this.getRootPane().setDefaultButton(jButtonOk);
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    /**
     * Adds a label, the component and, if there is a help text, its help icon in one row
     */
    private void addRow(JPanel panel, int row, String label, JComponent component, String helpKey) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = row;
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.insets = new Insets(5, 5, 5, 5);
        panel.add(new JLabel(label), constraints);
        constraints.gridx = 1;
        // The component column takes the extra width; the help icon is reset to weight 0 so it
        // keeps its size.
        constraints.weightx = 1.0;
        panel.add(component, constraints);
        if (helpKey != null) {
            JPanelUIHelp help = new JPanelUIHelp();
            help.setToolTipText(this.rb.getResourceString(helpKey));
            constraints.gridx = 2;
            constraints.weightx = 0.0;
            panel.add(help, constraints);
        }
    }

    private void setButtonState() {
        this.jComboBoxClientAuthentication.setEnabled(this.jCheckBoxTLS.isSelected());
        this.jButtonProtocols.setEnabled(this.jCheckBoxTLS.isSelected());
        this.jButtonCiphers.setEnabled(this.jCheckBoxTLS.isSelected());
    }

    /**
     * The protocols of a TLS listener: those chosen, all of the server if none is chosen yet
     */
    private TLSProtocolList getTLSProtocols() {
        // An empty list would mean no TLS, so the sub-dialog is offered every server protocol
        // instead.
        if (this.protocolList.isEmpty()) {
            return (new TLSProtocolList(OFTP2Server.SSL_PROTOCOL_LIST));
        }
        return (this.protocolList);
    }

    private void editProtocols() {
        JDialogEditPortProtocol dialog = new JDialogEditPortProtocol(this.parent,
                this.rb.getResourceString("label.protocols"), this.rb.getResourceString("label.info"));
        dialog.setResource(this.getTLSProtocols());
        dialog.setVisible(true);
        if (!dialog.isCanceled()) {
            //keep the selected entries only
            this.protocolList = dialog.getEditedList();
            // For example, selecting only one protocol keeps a one-entry list and TLS stays on.
            // Deselecting all of them unticks TLS and disables the TLS controls.
            this.protocolList.removeIf(entry -> !entry.isSelected());
            this.jCheckBoxTLS.setSelected(!this.protocolList.isEmpty());
            this.setButtonState();
        }
    }

    private void editCiphers() {
        // The title uses the adapter and port as currently typed, even if they have not been saved
        // yet.
        JDialogEditPortCiphers dialog = new JDialogEditPortCiphers(this.parent,
                this.jTextFieldAdapter.getText() + ":" + this.jTextFieldPort.getText());
        try {
            // Earlier cipher edits in this dialog take precedence over the stored list. If loading
            // fails, the sub-dialog is never shown.
            dialog.setResource(this.cipherList != null ? this.cipherList : this.resource.getCipherList());
        } catch (Exception e) {
            UINotification.instance().addNotification(e);
            return;
        }
        dialog.setVisible(true);
        if (!dialog.isCanceled()) {
            // The edited list is held until OK; cancelling this dialog discards it.
            this.cipherList = dialog.getEditedList();
        }
    }

    private void okPressed() {
        int port;
        try {
            port = Integer.parseInt(this.jTextFieldPort.getText().trim());
        } catch (NumberFormatException e) {
            // Text that is not a number becomes -1, so it fails the range check below just like
            // "0" or "70000". A value such as "6619" passes.
            port = -1;
        }
        if (port < 1 || port > 65535) {
            JOptionPane.showMessageDialog(this, this.rb.getResourceString("invalid.port"),
                    this.getTitle(), JOptionPane.ERROR_MESSAGE);
            // The dialog stays open with nothing written, so the user can correct the port.
            return;
        }
        this.resource.setAdapter(this.jTextFieldAdapter.getText().trim());
        this.resource.setPort(port);
        boolean tls = this.jCheckBoxTLS.isSelected();
        // Without TLS an empty protocol string is stored, and setResource reads that back as TLS
        // off. With TLS on but no protocol chosen, every server protocol is stored.
        this.resource.deserializeProtocolList(tls ? this.getTLSProtocols().serialize() : "");
        // Wanted and required are exclusive because they depend on a single combo index; without
        // TLS both are false.
        this.resource.setWantsClientAuthentication(tls && this.jComboBoxClientAuthentication.getSelectedIndex() == 1);
        this.resource.setRequiresClientAuthentication(tls && this.jComboBoxClientAuthentication.getSelectedIndex() == 2);
        if (this.cipherList != null) {
            //all selected is the default of the runtime: an empty list
            this.resource.getCipherList().clear();
            // The list is cleared first, so an empty serialization leaves it empty;
            // computeIsDefault is called after the contents have been replaced.
            if (!this.cipherList.serialize().isEmpty()) {
                this.resource.getCipherList().addAll(this.cipherList);
            }
            this.resource.getCipherList().computeIsDefault();
        }
        // The dialog is marked as not canceled only after every field has been written.
        this.canceled = false;
        this.dispose();
    }

    public boolean isCanceled() {
        return (this.canceled);
    }

    /**
     * The edited listener: a new one unless setResource passed one
     */
    public PortListenerResource getResource() {
        return (this.resource);
    }

    /**
     * Displays the passed listener; OK writes the changes into this object
     */
    public void setResource(PortListenerResource resource) {
        // The reference is kept and not copied, so OK changes the caller's object.
        this.resource = resource;
        this.jTextFieldAdapter.setText(resource.getAdapter());
        this.jTextFieldPort.setText(String.valueOf(resource.getPort()));
        // TLS counts as on exactly when the stored listener has at least one protocol.
        this.protocolList = new TLSProtocolList(resource.getProtocolsAsArray());
        // This discards cipher edits made for a previously shown listener.
        this.cipherList = null;
        this.jCheckBoxTLS.setSelected(!this.protocolList.isEmpty());
        int clientAuthentication = 0;
        if (resource.wantsClientAuthentication()) {
            clientAuthentication = 1;
        }
        if (resource.requiresClientAuthentication()) {
            // When both flags are set, required wins because it is checked last.
            clientAuthentication = 2;
        }
        this.jComboBoxClientAuthentication.setSelectedIndex(clientAuthentication);
        this.setButtonState();
    }

}
