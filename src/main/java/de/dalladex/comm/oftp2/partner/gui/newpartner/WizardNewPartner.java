/*
 * Builds a modal form whose host fields are prefilled from the two passed partners, and keeps OK
 * enabled only while setButtonState accepts the input; every text field and the gateway check box
 * call it on change. OK copies the trimmed values into the receiver and, if the box is ticked,
 * into the gateway, then clears the canceled flag and disposes the dialog; Cancel only disposes
 * it. The constructor does not show the dialog, so the caller shows it, which blocks while it is
 * modal, and then reads isCanceled before using the partners.
 */
package de.dalladex.comm.oftp2.partner.gui.newpartner;

import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.partner.gui.JPanelPartner;
import de.dalladex.comm.oftp2.partner.gui.ResourceBundlePartnerConfig;
import de.dalladex.comm.oftp2.partner.gui.ResourceBundlePartnerPanel;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.security.cert.CertificateManager;
import de.dalladex.util.security.cert.KeystoreCertificate;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HexFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Asks for the values of a new remote partner and, if it is connected through a gateway, of the
 * gateway. On OK the values are written into the passed partners.
 */
public class WizardNewPartner extends JDialog {

    private static final long serialVersionUID = 1L;
    private final MecResourceBundle rb;
    private final MecResourceBundle rbPanel;
    private final Partner finalReceiver;
    private final Partner gateway;
    /**
     * Starts true, so leaving by Cancel or by closing the window counts as canceled; only
     * okPressed clears it.
     */
    private boolean canceled = true;
    private final JTextField jTextFieldName = new JTextField(25);
    private final JTextField jTextFieldId = new JTextField(25);
    private final JTextField jTextFieldHost = new JTextField(25);
    /**
     * The port is limited to 1..65535 and starts at 3305; the gateway port uses the same range.
     */
    private final JSpinner jSpinnerPort = new JSpinner(new SpinnerNumberModel(3305, 1, 65535, 1));
    private final JComboBox<KeystoreCertificate> jComboBoxCertificate = new JComboBox<KeystoreCertificate>();
    private final JCheckBox jCheckBoxGateway = new JCheckBox();
    private final JTextField jTextFieldGatewayName = new JTextField(25);
    private final JTextField jTextFieldGatewayId = new JTextField(25);
    private final JTextField jTextFieldGatewayHost = new JTextField(25);
    private final JSpinner jSpinnerGatewayPort = new JSpinner(new SpinnerNumberModel(3305, 1, 65535, 1));
    private final JButton jButtonOk = new JButton();

    public WizardNewPartner(JFrame parent, CertificateManager certificateManagerEncSign, Partner finalReceiver, Partner gateway) {
        super(parent, true);
        try {
            // The bundle must be a MecResourceBundle for getResourceString; a missing bundle is
            // rethrown unchecked with its class name.
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(ResourceBundlePartnerConfig.class.getName());
            this.rbPanel = (MecResourceBundle) ResourceBundle.getBundle(ResourceBundlePartnerPanel.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
        this.finalReceiver = finalReceiver;
        this.gateway = gateway;
        this.setTitle(this.rb.getResourceString("wizard.title"));
        // Lists certificateManagerEncSign's certificates in the order it returns them; the first
        // one added becomes the initial selection, if there is any.
        for (KeystoreCertificate certificate : certificateManagerEncSign.getKeyStoreCertificateList()) {
            this.jComboBoxCertificate.addItem(certificate);
        }
        DefaultListCellRenderer renderer = new DefaultListCellRenderer();
        // Shows each certificate by its alias instead of its toString text; an empty combo box
        // shows an empty string.
        this.jComboBoxCertificate.setRenderer((list, value, index, isSelected, hasFocus) -> renderer.getListCellRendererComponent(list,
                value == null ? "" : value.getAlias(), index, isSelected, hasFocus));
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        this.addRow(form, this.rbPanel.getResourceString("label.name"), this.jTextFieldName);
        this.addRow(form, this.rbPanel.getResourceString("label.id"), this.jTextFieldId);
        this.addRow(form, this.rbPanel.getResourceString("label.host"), this.jTextFieldHost);
        this.addRow(form, this.rbPanel.getResourceString("label.port"), this.jSpinnerPort);
        this.addRow(form, this.rb.getResourceString("wizard.certificate"), this.jComboBoxCertificate);
        this.jCheckBoxGateway.setText(this.rbPanel.getResourceString("label.connection.gateway"));
        this.addRow(form, null, this.jCheckBoxGateway);
        String gatewayTitle = this.rb.getResourceString("wizard.gateway") + ": ";
        this.addRow(form, gatewayTitle + this.rbPanel.getResourceString("label.name"), this.jTextFieldGatewayName);
        this.addRow(form, gatewayTitle + this.rbPanel.getResourceString("label.id"), this.jTextFieldGatewayId);
        this.addRow(form, gatewayTitle + this.rbPanel.getResourceString("label.host"), this.jTextFieldGatewayHost);
        this.addRow(form, gatewayTitle + this.rbPanel.getResourceString("label.port"), this.jSpinnerGatewayPort);
        this.addRow(form, null, new JLabel(this.rbPanel.getResourceString("hint.odetteid", String.valueOf(JPanelPartner.MAX_ODETTE_ID_LENGTH))));
        // The "#" pattern drops the grouping separator, so port 3305 shows as 3305 rather than
        // 3,305 in an English locale.
        this.jSpinnerPort.setEditor(new JSpinner.NumberEditor(this.jSpinnerPort, "#"));
        this.jSpinnerGatewayPort.setEditor(new JSpinner.NumberEditor(this.jSpinnerGatewayPort, "#"));
        // Only the hosts are prefilled from the passed partners; every other text field starts
        // empty.
        this.jTextFieldHost.setText(finalReceiver.getHost());
        this.jTextFieldGatewayHost.setText(gateway.getHost());
        // Ticking or unticking the box enables or disables the gateway fields and rechecks OK.
        this.jCheckBoxGateway.addActionListener(e -> this.setButtonState());
        this.jButtonOk.setText(this.rb.getResourceString("button.ok"));
        this.jButtonOk.addActionListener(e -> this.okPressed());
        JButton jButtonCancel = new JButton(this.rb.getResourceString("button.cancel"));
        jButtonCancel.addActionListener(e -> this.dispose());
        JPanel jPanelButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        jPanelButtons.add(this.jButtonOk);
        jPanelButtons.add(jButtonCancel);
        this.getContentPane().add(form, BorderLayout.CENTER);
        this.getContentPane().add(jPanelButtons, BorderLayout.SOUTH);
        this.getRootPane().setDefaultButton(this.jButtonOk);
        // Sets the initial enabled states before any listener has fired; the gateway fields start
        // disabled because the box starts unticked.
        this.setButtonState();
        this.pack();
        this.setLocationRelativeTo(parent);
    }

    /**
     * Adds one form row, with an optional label in column 0 and the component stretched across
     * column 1, and hooks every text field to setButtonState so each edit rechecks OK.
     */
    private void addRow(JPanel form, String labelText, JComponent component) {
        // The row index is the number of components already in the form, so it grows by two after
        // a labelled row; the skipped indices stay empty and take no height in GridBagLayout.
        int row = form.getComponentCount();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = row;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(3, 5, 3, 5);
        if (labelText != null) {
            JLabel label = new JLabel(labelText);
            label.setLabelFor(component);
            constraints.gridx = 0;
            form.add(label, constraints);
        }
        constraints.gridx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        form.add(component, constraints);
        if (component instanceof JTextField) {
            ((JTextField) component).getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    setButtonState();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    setButtonState();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    setButtonState();
                }
            });
        }
    }

    /**
     * OK needs a name and a valid odette id, of the gateway too if there is one
     */
    private void setButtonState() {
        boolean useGateway = this.jCheckBoxGateway.isSelected();
        // Gateway fields can be edited only while the box is ticked; their text is kept when it is
        // unticked.
        this.jTextFieldGatewayName.setEnabled(useGateway);
        this.jTextFieldGatewayId.setEnabled(useGateway);
        this.jTextFieldGatewayHost.setEnabled(useGateway);
        this.jSpinnerGatewayPort.setEnabled(useGateway);
        // Example: name "Plant" and an id that JPanelPartner accepts enable OK while the box is
        // unticked; ticking it disables OK until the gateway name and id pass the same tests. Host
        // and port are never required.
        this.jButtonOk.setEnabled(!this.jTextFieldName.getText().trim().isEmpty()
                && JPanelPartner.isValidOdetteId(this.jTextFieldId.getText().trim())
                && (!useGateway || (!this.jTextFieldGatewayName.getText().trim().isEmpty()
                && JPanelPartner.isValidOdetteId(this.jTextFieldGatewayId.getText().trim()))));
    }

    /**
     * Writes trimmed values into the passed partner objects in place; nothing is returned, and the
     * caller reads them after checking isCanceled.
     */
    private void okPressed() {
        this.finalReceiver.setName(this.jTextFieldName.getText().trim());
        this.finalReceiver.setSSIDCODE(this.jTextFieldId.getText().trim());
        this.finalReceiver.setHost(this.jTextFieldHost.getText().trim());
        this.finalReceiver.setPort((Integer) this.jSpinnerPort.getValue());
        // With no certificate in the manager nothing is selected, and the fingerprints stay
        // unchanged.
        KeystoreCertificate certificate = (KeystoreCertificate) this.jComboBoxCertificate.getSelectedItem();
        if (certificate != null) {
            //the partner uses its certificate for all purposes
            for (int category = 1; category <= 4; category++) {
                // The fingerprint text is parsed as colon-separated hex, so "AB:0C" becomes the
                // bytes 0xAB and 0x0C; text in another format makes parseHex throw
                // IllegalArgumentException. The same bytes go into categories 1 to 4.
                this.finalReceiver.setCertificateFingerprintSHA1(category, HexFormat.ofDelimiter(":").parseHex(certificate.getFingerPrintSHA1()));
            }
        }
        // If the box is unticked, the gateway object is left untouched and no gateway id is set on
        // the receiver.
        if (this.jCheckBoxGateway.isSelected()) {
            this.gateway.setName(this.jTextFieldGatewayName.getText().trim());
            this.gateway.setSSIDCODE(this.jTextFieldGatewayId.getText().trim());
            this.gateway.setHost(this.jTextFieldGatewayHost.getText().trim());
            this.gateway.setPort((Integer) this.jSpinnerGatewayPort.getValue());
            this.gateway.setIsGateway(true);
            // Must follow setSSIDCODE above, so the receiver points at the id just entered and not
            // at the gateway's earlier one.
            this.finalReceiver.setGatewayOdetteId(this.gateway.getSSIDCODE());
        }
        // Set before dispose, so isCanceled is already false once the modal show returns.
        this.canceled = false;
        this.dispose();
    }

    public boolean isCanceled() {
        return (this.canceled);
    }

}
