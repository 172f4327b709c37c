/*
 * Binds one selected partner to a set of tabbed forms and writes every edit back into that partner
 * object at once. The constructor fetches the poll rows and inbound mappings of all partners once
 * from the server, and setPartner rebinds them to the tree's partner objects before displayValues
 * fills the components under the displaying flag. Every form component is registered through
 * listen, so a change runs storeValues. storeValues updates the partner, recomputes the gateway
 * flags, notifies the tree and refreshes the connection graph and the OK button. The dialog
 * collects the edited rows and mappings through getNewPollList and getNewMappingEntryList.
 */
package de.dalladex.comm.oftp2.partner.gui;

import de.dalladex.comm.oftp2.client.OFTP2StatusBar;
import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.partner.PartnerEventInformation;
import de.dalladex.comm.oftp2.partner.gui.inboundmapping.InboundMappingListRequest;
import de.dalladex.comm.oftp2.partner.gui.inboundmapping.InboundMappingListResponse;
import de.dalladex.comm.oftp2.partner.gui.poll.PollListRequest;
import de.dalladex.comm.oftp2.partner.gui.poll.PollListResponse;
import de.dalladex.comm.oftp2.partner.gui.poll.ResourceBundlePoll;
import de.dalladex.comm.oftp2.partner.gui.poll.TableModelPoll;
import de.dalladex.comm.oftp2.server.inboundmapping.InboundMappingEntry;
import de.dalladex.comm.oftp2.server.poll.DirPollRow;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.balloontip.JPanelUIHelp;
import de.dalladex.util.clientserver.BaseClient;
import de.dalladex.util.clientserver.messages.ClientServerMessage;
import de.dalladex.util.clientserver.messages.ClientServerResponse;
import de.dalladex.util.security.cert.CertificateManager;
import de.dalladex.util.security.cert.KeystoreCertificate;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Edits the partner that is selected in the partner tree. Every change is written into the
 * partner at once; the dialog stores all partners, their poll rows and inbound mappings on OK.
 * Above the tabs the connection overview shows the selected partner in its connections.
 */
public class JPanelPartner extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Longest odette id that isValidOdetteId accepts; the same number is put into the hint text of
     * the misc tab.
     */
    public static final int MAX_ODETTE_ID_LENGTH = 25;
    /**
     * checkInput rejects a partner whose password has more characters than this; a shorter or
     * empty password passes.
     */
    private static final int MAX_PASSWORD_LENGTH = 8;
    /**
     * Certificate categories in the order of the security tab: encryption, signature, EERP
     * signature, session authentication
     */
    private static final int[] CATEGORIES = {3, 2, 1, 4};
    /**
     * Same index as CATEGORIES. displayValues appends ".key" or ".cert" to choose the label text,
     * and createTabSecurity starts with the ".cert" form.
     */
    private static final String[] CATEGORY_KEYS = {"label.cmsencryption", "label.cmssign", "label.eerpsign", "label.sessionauth"};
    /**
     * Parallel with EVENT_KEYS and with the event check boxes, process combo boxes and parameter
     * fields. Indexes 0 and 1 form the send block of the events tab, 2 and 3 the receipt block.
     */
    private static final int[] EVENT_TYPES = {PartnerEventInformation.TYPE_SEND_SUCCESS, PartnerEventInformation.TYPE_SEND_ERROR,
        PartnerEventInformation.TYPE_RECEIVE_SUCCESS, PartnerEventInformation.TYPE_RECEIVE_ERROR};
    private static final String[] EVENT_KEYS = {"label.usecommandonsendsuccess", "label.usecommandonsenderror",
        "label.usecommandonreceiptsuccess", "label.usecommandonreceipterror"};

    /**
     * Texts of the partner panel; rbPoll supplies those of the poll tab, the poll row editor and
     * the subdirectory column of the mapping table.
     */
    private final MecResourceBundle rb;
    private final MecResourceBundle rbPoll;
    private final Logger logger;
    private final JTreePartner jTreePartner;
    private final CertificateManager certificateManagerEncSign;
    /**
     * This panel only enables or disables it, in checkInput.
     */
    private final JButtonPartnerConfigOk jButtonOk;
    /**
     * When false, checkInput keeps OK disabled however valid the partners are, although edits
     * still go into the partner objects.
     */
    private final boolean changesAllowed;
    /**
     * Poll rows and inbound mappings of all partners, the dialog stores them on OK
     */
    private final List<DirPollRow> pollList = new ArrayList<DirPollRow>();
    private final List<InboundMappingEntry> mappingList = new ArrayList<InboundMappingEntry>();
    /**
     * The partner bound to the forms. It stays null until setPartner, and while it is null
     * displayValues and storeValues return at once and the new and add buttons do nothing.
     */
    private Partner partner = null;
    /**
     * True while the values of the partner are put into the components: their listeners write
     * nothing then
     */
    private boolean displaying = false;

    private final JComponentConnectionOverview connectionOverview = new JComponentConnectionOverview();
    /**
     * The item order must stay local station, local identity, remote, because storeValues derives
     * the type as the selected index plus one.
     */
    private final JComboBox<PartnerType> jComboBoxType = new JComboBox<PartnerType>(new PartnerType[]{
        new PartnerType(PartnerType.LOCAL_STATION), new PartnerType(PartnerType.LOCAL_IDENTITY), new PartnerType(PartnerType.REMOTE)});
    private final JTextField jTextFieldName = new JTextField();
    private final JTextField jTextFieldId = new JTextField();
    private final JPasswordField jPasswordField = new JPasswordField();
    private final JTextField jTextFieldHost = new JTextField();
    /**
     * Starts at 3305 and accepts 1 to 65535; displayValues replaces the value with the partner's
     * port.
     */
    private final JSpinner jSpinnerPort = new JSpinner(new SpinnerNumberModel(3305, 1, 65535, 1));
    private final JCheckBox jCheckBoxTLS = new JCheckBox();
    /**
     * Connection modes 1 on data, 2 poll, 3 never
     */
    private final JRadioButton[] jRadioButtonConnectionMode = {new JRadioButton(), new JRadioButton(), new JRadioButton()};
    private final JCheckBox jCheckBoxCompression = new JCheckBox();
    private final JCheckBox jCheckBoxEncrypt = new JCheckBox();
    /**
     * The selected string is stored verbatim as the partner's cipher and selected again by its
     * value in displayValues.
     */
    private final JComboBox<String> jComboBoxCipher = new JComboBox<String>(new String[]{"aes256", "3des"});
    private final JCheckBox jCheckBoxSign = new JCheckBox();
    private final JComboBox<String> jComboBoxSignatureAlgorithm = new JComboBox<String>(new String[]{"sha1", "sha-256", "sha-512"});
    private final JCheckBox jCheckBoxSignedEERP = new JCheckBox();
    private final JCheckBox jCheckBoxSessionAuth = new JCheckBox();
    /**
     * The labels of the certificate rows are kept so that displayValues can switch their text
     * between key and certificate wording.
     */
    private final JLabel[] jLabelCertificate = new JLabel[CATEGORIES.length];
    /**
     * Index i belongs to CATEGORIES[i]; createTabSecurity fills this list.
     */
    private final List<JComboBox<KeystoreCertificate>> jComboBoxCertificateList = new ArrayList<JComboBox<KeystoreCertificate>>();
    private final TableModelPoll tableModelPoll = new TableModelPoll();
    private final JTable jTablePoll = new JTable(this.tableModelPoll);
    private final JCheckBox[] jCheckBoxEvent = new JCheckBox[EVENT_TYPES.length];
    /**
     * Index i belongs to EVENT_TYPES[i]. In each box, item 0 is the shell command and item 1 the
     * move to a directory.
     */
    private final List<JComboBox<String>> jComboBoxEventProcessList = new ArrayList<JComboBox<String>>();
    private final JTextField[] jTextFieldEventParameter = new JTextField[EVENT_TYPES.length];
    /**
     * Index 0 none, 1 EBCDIC to ASCII, 2 ASCII to EBCDIC
     */
    private final JComboBox<String> jComboBoxPreprocessing = new JComboBox<String>(new String[]{"--", "EBCDIC -> ASCII", "ASCII -> EBCDIC"});
    /**
     * Same items as the preprocessing box; the selected index is stored as the partner's
     * postprocessing value.
     */
    private final JComboBox<String> jComboBoxPostprocessing = new JComboBox<String>(new String[]{"--", "EBCDIC -> ASCII", "ASCII -> EBCDIC"});
    private final JRadioButton jRadioButtonDirect = new JRadioButton();
    private final JRadioButton jRadioButtonGateway = new JRadioButton();
    /**
     * Offers the direct connected stations except the displayed partner; displayValues refills it
     * each time.
     */
    private final JComboBox<Partner> jComboBoxGateway = new JComboBox<Partner>();
    private final JCheckBox jCheckBoxMayUseLocalStationAsGateway = new JCheckBox();
    /**
     * Shows only the mappings of the displayed partner; its entries are the same objects as in
     * mappingList.
     */
    private final TableModelMapping tableModelMapping = new TableModelMapping();
    /**
     * Created without a model, because the model's column names read the resource bundles;
     * createTabInboundMapping sets it.
     */
    private final JTable jTableMapping = new JTable();
    private final JCheckBox jCheckBoxAllowUnmapped = new JCheckBox();

    /**
     * Loads the poll rows and inbound mappings of all partners. The TLS certificate manager and
     * the status bar are not needed: no partner property refers to them.
     */
    public JPanelPartner(Logger logger, BaseClient baseClient, JTreePartner jTreePartner, CertificateManager certificateManagerEncSign,
            CertificateManager certificateManagerSSL, JButtonPartnerConfigOk jButtonOk, OFTP2StatusBar statusbar,
            boolean changesAllowed, String activatedPlugins) {
        super(new BorderLayout());
        try {
            // A missing bundle becomes a RuntimeException that names the class, so the panel
            // cannot be built without its texts.
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(ResourceBundlePartnerPanel.class.getName());
            this.rbPoll = (MecResourceBundle) ResourceBundle.getBundle(ResourceBundlePoll.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
        this.logger = logger;
        this.jTreePartner = jTreePartner;
        this.certificateManagerEncSign = certificateManagerEncSign;
        this.jButtonOk = jButtonOk;
        this.changesAllowed = changesAllowed;
        // Blocking request through request(), and a server error aborts construction. The lists
        // hold the rows and mappings of every partner, not of one partner only.
        this.pollList.addAll(((PollListResponse) request(baseClient, new PollListRequest())).getList());
        this.mappingList.addAll(((InboundMappingListResponse) request(baseClient, new InboundMappingListRequest())).getList());
        // Set up here, before setPartner can reach displayGraph through refreshGraph.
        this.connectionOverview.initialize(certificateManagerEncSign, jTreePartner);
        JTabbedPane jTabbedPane = new JTabbedPane();
        jTabbedPane.addTab(this.rb.getResourceString("tab.misc"), this.createTabMisc());
        jTabbedPane.addTab(this.rb.getResourceString("tab.send"), this.createTabSend());
        jTabbedPane.addTab(this.rb.getResourceString("tab.security"), this.createTabSecurity());
        jTabbedPane.addTab(this.rb.getResourceString("tab.dirpoll"), this.createTabPoll());
        // Pre- and postprocessing stay disabled unless the plugin string contains EBCDIC; a null
        // string counts as no plugins.
        jTabbedPane.addTab(this.rb.getResourceString("tab.events"), this.createTabEvents(activatedPlugins != null && activatedPlugins.contains("EBCDIC")));
        jTabbedPane.addTab(this.rb.getResourceString("tab.routing"), this.createTabRouting());
        jTabbedPane.addTab(this.rb.getResourceString("tab.inboundmapping"), this.createTabInboundMapping());
        JSplitPane jSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, this.connectionOverview, jTabbedPane);
        // The overview gets the upper 220 pixels and the tabs the rest.
        jSplitPane.setDividerLocation(220);
        this.add(jSplitPane, BorderLayout.CENTER);
    }

    /**
     * Sends the request and returns its response, throws the exception of the server
     */
    private static ClientServerResponse request(BaseClient baseClient, ClientServerMessage request) {
        // sendSync is given Partner.TIMEOUT_PARTNER_REQUEST as its timeout; callers cast the
        // result to the response class that matches their request.
        ClientServerResponse response = baseClient.sendSync(request, Partner.TIMEOUT_PARTNER_REQUEST);
        if (response.getException() != null) {
            // The server's exception becomes the cause, so its message and stack trace are kept.
            throw new RuntimeException(response.getException().getMessage(), response.getException());
        }
        return (response);
    }

    /**
     * Upper case letters and digits, at most MAX_ODETTE_ID_LENGTH of them
     */
    public static boolean isValidOdetteId(String odetteId) {
        // matches tests the whole string. "ABC123" passes, "abc123" fails on the lower case
        // letters, an empty string fails the minimum of 1, and a 26-character id fails the maximum
        // of 25.
        return (odetteId.matches("[A-Z0-9]{1," + MAX_ODETTE_ID_LENGTH + "}"));
    }

    private JComponent createTabMisc() {
        JPanel form = new JPanel(new GridBagLayout());
        this.addRow(form, "label.partnertype", this.jComboBoxType);
        this.addRow(form, "label.name", this.jTextFieldName);
        this.addRow(form, "label.id", this.jTextFieldId);
        // A null key puts the hint into the component column without a label.
        this.addRow(form, null, new JLabel(this.rb.getResourceString("hint.odetteid", String.valueOf(MAX_ODETTE_ID_LENGTH))));
        this.addRow(form, "label.password", this.jPasswordField);
        return (this.finishForm(form));
    }

    private JComponent createTabSend() {
        JPanel form = new JPanel(new GridBagLayout());
        this.addRow(form, "label.host", this.jTextFieldHost);
        // The "#" pattern shows the port without grouping separators, e.g. 3305 rather than 3,305.
        this.jSpinnerPort.setEditor(new JSpinner.NumberEditor(this.jSpinnerPort, "#"));
        this.addRow(form, "label.port", this.jSpinnerPort);
        this.addRow(form, "label.connectionsecurity", this.jCheckBoxTLS);
        this.addRow(form, null, new JLabel(this.rb.getResourceString("connect.mode")));
        ButtonGroup group = new ButtonGroup();
        String[] modeKeys = {"connect.ondata", "connect.poll", "connect.never"};
        // One button group allows at most one mode; button i stands for connection mode i + 1, as
        // displayValues and storeValues expect.
        for (int i = 0; i < modeKeys.length; i++) {
            group.add(this.jRadioButtonConnectionMode[i]);
            this.addRow(form, modeKeys[i], this.jRadioButtonConnectionMode[i]);
        }
        this.addRow(form, "label.compression", this.jCheckBoxCompression);
        this.addRow(form, "label.encrypt", this.jCheckBoxEncrypt);
        this.addRow(form, "label.ciphersuite.encryption", this.jComboBoxCipher);
        this.addRow(form, "label.sign", this.jCheckBoxSign);
        this.addRow(form, "label.ciphersuite.sign", this.jComboBoxSignatureAlgorithm);
        this.addRow(form, "label.requestsignedeerp", this.jCheckBoxSignedEERP);
        return (this.finishForm(form));
    }

    private JComponent createTabSecurity() {
        JPanel form = new JPanel(new GridBagLayout());
        this.addRow(form, "label.usesessionauth", this.jCheckBoxSessionAuth);
        // One shared renderer draws each certificate by its alias, and an empty string when
        // nothing is selected.
        DefaultListCellRenderer renderer = new DefaultListCellRenderer();
        for (int i = 0; i < CATEGORIES.length; i++) {
            JComboBox<KeystoreCertificate> comboBox = new JComboBox<KeystoreCertificate>();
            comboBox.setRenderer((list, value, index, isSelected, hasFocus) -> renderer.getListCellRendererComponent(list,
                    value == null ? "" : value.getAlias(), index, isSelected, hasFocus));
            this.jComboBoxCertificateList.add(comboBox);
            // addRow also registers the combo box, so choosing a certificate runs storeValues.
            this.jLabelCertificate[i] = this.addRow(form, CATEGORY_KEYS[i] + ".cert", comboBox);
        }
        return (this.finishForm(form));
    }

    private JComponent createTabPoll() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(new JLabel(this.rbPoll.getResourceString("label.info")), BorderLayout.NORTH);
        panel.add(new JScrollPane(this.jTablePoll), BorderLayout.CENTER);
        JButton jButtonNew = new JButton(this.rbPoll.getResourceString("button.new"));
        jButtonNew.addActionListener(e -> {
            // The new row gets the displayed partner as receiver before the editor opens, and it
            // joins pollList only if the editor ends with OK.
            DirPollRow row = new DirPollRow();
            row.setTransmissionReceiver(this.partner);
            if (this.partner != null && this.editPoll(row, true)) {
                this.pollList.add(row);
                this.displayValues();
            }
        });
        JButton jButtonEdit = new JButton(this.rbPoll.getResourceString("button.edit"));
        jButtonEdit.addActionListener(e -> {
            // Without a row nothing happens; after a successful edit displayValues reloads the
            // table from pollList.
            DirPollRow row = this.tableModelPoll.getRow(this.jTablePoll.getSelectedRow());
            if (row != null && this.editPoll(row, false)) {
                this.displayValues();
            }
        });
        JButton jButtonDelete = new JButton(this.rbPoll.getResourceString("button.delete"));
        jButtonDelete.addActionListener(e -> {
            DirPollRow row = this.tableModelPoll.getRow(this.jTablePoll.getSelectedRow());
            if (row != null) {
                // The row leaves the list of all partners, so getNewPollList no longer contains
                // it.
                this.pollList.remove(row);
                this.displayValues();
            }
        });
        JPanel jPanelButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        jPanelButtons.add(jButtonNew);
        jPanelButtons.add(jButtonEdit);
        jPanelButtons.add(jButtonDelete);
        panel.add(jPanelButtons, BorderLayout.SOUTH);
        return (panel);
    }

    /**
     * Lets the user edit the poll row, the values are written into it on OK
     */
    private boolean editPoll(DirPollRow row, boolean newRow) {
        JTextField jTextFieldSubdir = new JTextField(row.getSubdir(), 20);
        JTextField jTextFieldVirtualFilename = new JTextField(row.getVirtualfilename() == null ? "" : row.getVirtualfilename());
        JComboBox<String> jComboBoxFormat = new JComboBox<String>(new String[]{"U", "F", "V", "T"});
        jComboBoxFormat.setSelectedItem(row.getRecordFormat());
        // SpinnerNumberModel rejects a start value outside its range, so the row's record length
        // must lie in 0 to 99999 and its poll interval in 1 to 86400 seconds.
        JSpinner jSpinnerFormatLength = new JSpinner(new SpinnerNumberModel(row.getRecordFormatLength(), 0, 99999, 1));
        JSpinner jSpinnerInterval = new JSpinner(new SpinnerNumberModel(row.getPollInterval(), 1, 86400, 1));
        JTextField jTextFieldIgnoreList = new JTextField(row.getPollIgnoreListAsString());
        JComboBox<Partner> jComboBoxSender = new JComboBox<Partner>(this.jTreePartner.getLocalStationsAndIdentities().toArray(new Partner[0]));
        jComboBoxSender.setRenderer(new ListCellRendererPartner());
        // An empty sender stands for the local station, so such a row preselects the local
        // station; otherwise the equal partner is chosen. If several items match, the last one
        // stays selected.
        for (int index = 0; index < jComboBoxSender.getItemCount(); index++) {
            Partner candidate = jComboBoxSender.getItemAt(index);
            if (row.getTransmissionSender() == null ? candidate.isLocalStation() : candidate.equals(row.getTransmissionSender())) {
                jComboBoxSender.setSelectedIndex(index);
            }
        }
        JPanel form = new JPanel(new GridBagLayout());
        // Keys and components share their index. header.recordformat appears twice, the second
        // time with " (length)" appended, and the interval label gets " (s)".
        String[] keys = {"header.subdir", "header.virtualfilename", "header.recordformat", "header.recordformat", "header.pollinterval", "header.ignorelist", "header.sfidorig"};
        JComponent[] components = {jTextFieldSubdir, jTextFieldVirtualFilename, jComboBoxFormat, jSpinnerFormatLength, jSpinnerInterval, jTextFieldIgnoreList, jComboBoxSender};
        for (int i = 0; i < keys.length; i++) {
            JLabel label = new JLabel(this.rbPoll.getResourceString(keys[i]) + (i == 3 ? " (length)" : "") + (i == 4 ? " (s)" : ""));
            label.setLabelFor(components[i]);
            form.add(label, this.constraints(0, i, 0));
            form.add(components[i], this.constraints(1, i, 1));
        }
        // Cancel or closing the dialog returns false and leaves the row unchanged.
        if (JOptionPane.showConfirmDialog(this, form, this.rbPoll.getResourceString(newRow ? "title.new" : "title.edit"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return (false);
        }
        row.setSubdir(jTextFieldSubdir.getText().trim());
        // A blank virtual filename is stored as null rather than as an empty string.
        row.setVirtualfilename(jTextFieldVirtualFilename.getText().trim().isEmpty() ? null : jTextFieldVirtualFilename.getText().trim());
        row.setRecordFormat((String) jComboBoxFormat.getSelectedItem());
        row.setRecordFormatLength((Integer) jSpinnerFormatLength.getValue());
        row.setPollInterval((Integer) jSpinnerInterval.getValue());
        row.setPollIgnoreListAsString(jTextFieldIgnoreList.getText().trim());
        Partner sender = (Partner) jComboBoxSender.getSelectedItem();
        //null: the local station sends
        row.setTransmissionSender(sender == null || sender.isLocalStation() ? null : sender);
        return (true);
    }

    private JComponent createTabEvents(boolean ebcdicActivated) {
        JPanel form = new JPanel(new GridBagLayout());
        for (int i = 0; i < EVENT_TYPES.length; i++) {
            // A bold title precedes event 0, the send block, and event 2, the receipt block.
            if (i == 0 || i == 2) {
                JLabel title = new JLabel(this.rb.getResourceString(i == 0 ? "label.title.send" : "label.title.receipt"));
                title.setFont(title.getFont().deriveFont(Font.BOLD));
                form.add(title, this.constraints(0, form.getComponentCount(), 0));
            }
            // The component count only grows, so it gives every row a larger gridy than the rows
            // before it; the values skipped in between stay empty rows.
            int row = form.getComponentCount();
            this.jCheckBoxEvent[i] = new JCheckBox(this.rb.getResourceString(EVENT_KEYS[i]));
            // The item order fixes the index mapping used by displayValues and storeValues: 0 is
            // the shell command, 1 the move to a directory.
            JComboBox<String> jComboBoxProcess = new JComboBox<String>(new String[]{
                this.rb.getResourceString("process." + PartnerEventInformation.PROCESS_EXECUTE_SHELL),
                this.rb.getResourceString("process." + PartnerEventInformation.PROCESS_MOVE_TO_DIR)});
            this.jComboBoxEventProcessList.add(jComboBoxProcess);
            this.jTextFieldEventParameter[i] = new JTextField(30);
            form.add(this.jCheckBoxEvent[i], this.constraints(0, row, 0));
            form.add(jComboBoxProcess, this.constraints(1, row, 0));
            form.add(this.jTextFieldEventParameter[i], this.constraints(2, row, 1));
            this.listen(this.jCheckBoxEvent[i]);
            this.listen(jComboBoxProcess);
            // These controls are not added through addRow, so they are registered here to write
            // back through storeValues.
            this.listen(this.jTextFieldEventParameter[i]);
        }
        JPanel formEBCDIC = new JPanel(new GridBagLayout());
        this.addRow(formEBCDIC, "label.preprocessing.ebcdic", this.jComboBoxPreprocessing);
        this.addRow(formEBCDIC, "label.postprocessing.ebcdic", this.jComboBoxPostprocessing);
        this.jComboBoxPreprocessing.setEnabled(ebcdicActivated);
        this.jComboBoxPostprocessing.setEnabled(ebcdicActivated);
        // The EBCDIC form spans all three columns below the event rows.
        GridBagConstraints constraints = this.constraints(0, form.getComponentCount(), 1);
        constraints.gridwidth = 3;
        form.add(formEBCDIC, constraints);
        return (this.finishForm(form));
    }

    private JComponent createTabRouting() {
        JPanel form = new JPanel(new GridBagLayout());
        this.addRow(form, null, new JLabel(this.rb.getResourceString("hint.routing")));
        ButtonGroup group = new ButtonGroup();
        group.add(this.jRadioButtonDirect);
        group.add(this.jRadioButtonGateway);
        this.addRow(form, "label.connection.direct", this.jRadioButtonDirect);
        this.addRow(form, "label.connection.gateway", this.jRadioButtonGateway);
        this.jComboBoxGateway.setRenderer(new ListCellRendererPartner());
        // With a null key the gateway list gets no label of its own and sits below the gateway
        // radio button.
        this.addRow(form, null, this.jComboBoxGateway);
        this.addRow(form, "label.mayuselocalstationasgateway", this.jCheckBoxMayUseLocalStationAsGateway);
        return (this.finishForm(form));
    }

    private JComponent createTabInboundMapping() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        this.jCheckBoxAllowUnmapped.setText(this.rb.getResourceString("label.allowunmappedinbound"));
        // Only the check box is registered; table edits go straight into the entries through
        // TableModelMapping.
        this.listen(this.jCheckBoxAllowUnmapped);
        panel.add(this.jCheckBoxAllowUnmapped, BorderLayout.NORTH);
        //the column names need the resource bundles
        this.jTableMapping.setModel(this.tableModelMapping);
        panel.add(new JScrollPane(this.jTableMapping), BorderLayout.CENTER);
        JButton jButtonAdd = new JButton(this.rb.getResourceString("label.add"));
        jButtonAdd.addActionListener(e -> {
            if (this.partner != null) {
                // The new entry starts with an empty virtual filename and directory and belongs to
                // the displayed partner; displayValues then shows it in the table.
                InboundMappingEntry entry = new InboundMappingEntry();
                entry.setPartner(this.partner);
                entry.setVirtualFilename("");
                entry.setDirectory("");
                this.mappingList.add(entry);
                this.displayValues();
            }
        });
        JButton jButtonDelete = new JButton(this.rb.getResourceString("label.del"));
        jButtonDelete.addActionListener(e -> {
            int row = this.jTableMapping.getSelectedRow();
            if (row >= 0) {
                // No row sorter is set, so the selected view row indexes rowList directly; the
                // entry is removed from the list of all partners.
                this.mappingList.remove(this.tableModelMapping.rowList.get(row));
                this.displayValues();
            }
        });
        JPanel jPanelButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        jPanelButtons.add(jButtonAdd);
        jPanelButtons.add(jButtonDelete);
        panel.add(jPanelButtons, BorderLayout.SOUTH);
        return (panel);
    }

    /**
     * Places the cell at column x and row y, left aligned with a small margin. A positive weight
     * lets the component take spare width and stretch horizontally, while zero keeps its preferred
     * size.
     */
    private GridBagConstraints constraints(int x, int y, double weightX) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = x;
        constraints.gridy = y;
        constraints.weightx = weightX;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = weightX > 0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        constraints.insets = new Insets(3, 5, 3, 5);
        return (constraints);
    }

    /**
     * Adds a row to the form: the text of the key as label (buttons get it as their text), the
     * component and the help text of the key if there is one. Returns the label, null if there is
     * none.
     */
    private JLabel addRow(JPanel form, String key, JComponent component) {
        // The component count serves as gridy: it grows with every added component, so each new
        // row lies below the previous ones.
        int row = form.getComponentCount();
        JLabel label = null;
        // Buttons and check boxes show the text themselves, so no label is created and the method
        // returns null.
        if (key != null && component instanceof AbstractButton) {
            ((AbstractButton) component).setText(this.rb.getResourceString(key));
        } else if (key != null && this.rb.containsKey(key)) {
            label = new JLabel(this.rb.getResourceString(key));
            label.setLabelFor(component);
            form.add(label, this.constraints(0, row, 0));
        }
        form.add(component, this.constraints(1, row, 1));
        if (key != null && this.rb.containsKey(key + ".help")) {
            JPanelUIHelp help = new JPanelUIHelp();
            help.setToolTipText(this.rb.getResourceString(key + ".help"));
            form.add(help, this.constraints(2, row, 0));
        }
        // Every component added through addRow writes back through storeValues; a component of
        // another type, such as a JLabel, registers nothing.
        this.listen(component);
        return (label);
    }

    /**
     * Adds a filler below the rows of the form, so that they stay at the top
     */
    private JComponent finishForm(JPanel form) {
        GridBagConstraints constraints = this.constraints(0, form.getComponentCount(), 0);
        // The empty label takes all extra height, so the rows keep their size at the top.
        constraints.weighty = 1;
        form.add(new JLabel(), constraints);
        return (new JScrollPane(form));
    }

    /**
     * A change of the component is written into the partner
     */
    private void listen(JComponent component) {
        // Text fields fire on every inserted or removed character, so each keystroke updates the
        // partner. Combo boxes also fire when displayValues selects or removes items, and the
        // displaying flag makes storeValues ignore those events.
        if (component instanceof JTextComponent) {
            ((JTextComponent) component).getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    storeValues();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    storeValues();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    storeValues();
                }
            });
        } else if (component instanceof AbstractButton) {
            ((AbstractButton) component).addActionListener(e -> this.storeValues());
        } else if (component instanceof JComboBox) {
            ((JComboBox<?>) component).addActionListener(e -> this.storeValues());
        } else if (component instanceof JSpinner) {
            ((JSpinner) component).addChangeListener(e -> this.storeValues());
        }
    }

    /**
     * Displays the partner that is selected in the tree
     */
    public void setPartner(Partner partner, DefaultMutableTreeNode node) {
        this.partner = partner;
        //the rows and mappings refer to the partners of the tree, so that their changes are sent
        List<Partner> allPartner = this.jTreePartner.getAllPartner();
        for (DirPollRow row : this.pollList) {
            row.setTransmissionReceiver(this.findPartner(allPartner, row.getTransmissionReceiver()));
            row.setTransmissionSender(this.findPartner(allPartner, row.getTransmissionSender()));
        }
        for (InboundMappingEntry entry : this.mappingList) {
            entry.setPartner(this.findPartner(allPartner, entry.getPartner()));
        }
        this.displayValues();
    }

    /**
     * The partner of the list with the DB id of the passed one, the passed one if there is none
     */
    private Partner findPartner(List<Partner> list, Partner partner) {
        for (Partner candidate : list) {
            // A null partner is never matched and comes back as null; if several candidates share
            // an id, the first one wins.
            if (partner != null && candidate.getDBId() == partner.getDBId()) {
                return (candidate);
            }
        }
        return (partner);
    }

    /**
     * Puts the values of the partner into the components
     */
    private void displayValues() {
        Partner partner = this.partner;
        if (partner == null) {
            return;
        }
        // Filling the components fires their listeners; the flag makes storeValues ignore them,
        // and the finally block resets it even if a getter throws.
        this.displaying = true;
        try {
            // When both flags are set, local station wins over local identity.
            int type = partner.isLocalStation() ? PartnerType.LOCAL_STATION : partner.isLocalIdentity() ? PartnerType.LOCAL_IDENTITY : PartnerType.REMOTE;
            this.jComboBoxType.setSelectedItem(new PartnerType(type));
            this.jTextFieldName.setText(partner.getName());
            this.jTextFieldId.setText(partner.getSSIDCODE());
            this.jPasswordField.setText(partner.getPassword());
            this.jTextFieldHost.setText(partner.getHost());
            this.jSpinnerPort.setValue(partner.getPort());
            this.jCheckBoxTLS.setSelected(partner.useSSL());
            // Clamps the mode to 1..3 and turns it into an index: mode 2 selects the poll button,
            // mode 0 the on-data button and mode 5 the never button.
            this.jRadioButtonConnectionMode[Math.min(Math.max(partner.getConnectionMode(), 1), 3) - 1].setSelected(true);
            this.jCheckBoxCompression.setSelected(partner.usesOutboundCompression());
            this.jCheckBoxEncrypt.setSelected(partner.usesOutboundEncryption());
            this.jComboBoxCipher.setSelectedItem(partner.getCipher());
            this.jCheckBoxSign.setSelected(partner.usesOutboundSignature());
            this.jComboBoxSignatureAlgorithm.setSelectedItem(partner.getSignatureAlgorithm());
            this.jCheckBoxSignedEERP.setSelected(partner.requestsSignedEERP());
            this.jCheckBoxSessionAuth.setSelected(partner.usesSessionAuthentication());
            for (int i = 0; i < CATEGORIES.length; i++) {
                //a local partner needs its private keys, a remote one the certificates
                this.jLabelCertificate[i].setText(this.rb.getResourceString(CATEGORY_KEYS[i] + (partner.isLocal() ? ".key" : ".cert")));
                JComboBox<KeystoreCertificate> comboBox = this.jComboBoxCertificateList.get(i);
                // Refilled for every partner, because a local partner lists only key pairs and a
                // remote partner every certificate.
                comboBox.removeAllItems();
                for (KeystoreCertificate certificate : this.certificateManagerEncSign.getKeyStoreCertificateList()) {
                    if (!partner.isLocal() || certificate.getIsKeyPair()) {
                        comboBox.addItem(certificate);
                    }
                }
                // The fingerprint is stored as bytes and compared with the keystore's text form
                // through fingerprintBytesToStr.
                byte[] fingerprint = partner.getCertificateFingerprintSHA1(CATEGORIES[i]);
                // Cleared first, so a fingerprint that is absent from the keystore, or none at
                // all, leaves the box empty.
                comboBox.setSelectedIndex(-1);
                for (int index = 0; index < comboBox.getItemCount(); index++) {
                    if (fingerprint != null && comboBox.getItemAt(index).getFingerPrintSHA1().equals(KeystoreCertificate.fingerprintBytesToStr(fingerprint))) {
                        comboBox.setSelectedIndex(index);
                    }
                }
            }
            List<DirPollRow> partnerPollList = new ArrayList<DirPollRow>();
            for (DirPollRow row : this.pollList) {
                // Identity test: only rows bound to this very object, by setPartner or by the new
                // button, are listed.
                if (row.getTransmissionReceiver() == partner) {
                    partnerPollList.add(row);
                }
            }
            List<Partner> localStations = this.jTreePartner.getLocalStations();
            // The table also gets the first local station, or null if there is none.
            this.tableModelPoll.passNewData(partnerPollList, localStations.isEmpty() ? null : localStations.get(0));
            PartnerEventInformation events = partner.getPartnerEvents();
            for (int i = 0; i < EVENT_TYPES.length; i++) {
                this.jCheckBoxEvent[i].setSelected(events.getUseOn(EVENT_TYPES[i]));
                this.jComboBoxEventProcessList.get(i).setSelectedIndex(events.getProcess(EVENT_TYPES[i]) == PartnerEventInformation.PROCESS_MOVE_TO_DIR ? 1 : 0);
                List<String> parameter = events.getParameter(EVENT_TYPES[i]);
                // Only the first parameter is shown; an empty list shows an empty field.
                this.jTextFieldEventParameter[i].setText(parameter.isEmpty() ? "" : parameter.get(0));
            }
            // The stored pre- and postprocessing values are used directly as combo indexes 0 to 2.
            this.jComboBoxPreprocessing.setSelectedIndex(partner.getPreprocessing());
            this.jComboBoxPostprocessing.setSelectedIndex(partner.getPostprocessing());
            this.jComboBoxGateway.removeAllItems();
            for (Partner gateway : this.jTreePartner.getDirectConnectedStations()) {
                // A partner cannot be its own gateway, so it is left out of the list.
                if (gateway != partner) {
                    this.jComboBoxGateway.addItem(gateway);
                }
            }
            //nothing is selected if the gateway does not exist (any more)
            this.jComboBoxGateway.setSelectedIndex(-1);
            for (int index = 0; index < this.jComboBoxGateway.getItemCount(); index++) {
                // Matches by odette id, and a null gateway id matches nothing; if several items
                // match, the last one stays selected.
                if (this.jComboBoxGateway.getItemAt(index).getSSIDCODE().equals(partner.getGatewayOdetteId())) {
                    this.jComboBoxGateway.setSelectedIndex(index);
                }
            }
            this.jRadioButtonGateway.setSelected(partner.usesGateway());
            this.jRadioButtonDirect.setSelected(!partner.usesGateway());
            this.jCheckBoxMayUseLocalStationAsGateway.setSelected(partner.mayUseLocalstationAsGateway());
            this.jCheckBoxAllowUnmapped.setSelected(partner.allowsUnmappedInboundVirtualfilename());
            // The mapping table is rebuilt from mappingList by identity, and one
            // fireTableDataChanged updates the view.
            this.tableModelMapping.rowList.clear();
            for (InboundMappingEntry entry : this.mappingList) {
                if (entry.getPartner() == partner) {
                    this.tableModelMapping.rowList.add(entry);
                }
            }
            this.tableModelMapping.fireTableDataChanged();
        } finally {
            this.displaying = false;
        }
        // The graph and the OK button are refreshed once, after all values are in.
        this.refreshGraph();
        this.checkInput();
    }

    /**
     * Writes the values of the components into the partner
     */
    private void storeValues() {
        Partner partner = this.partner;
        // Skipped while displayValues fills the components, and before any partner is bound.
        if (partner == null || this.displaying) {
            return;
        }
        // Example: the second item gives 2. typeChanged compares this with the partner's type
        // before the setters below change it.
        int type = this.jComboBoxType.getSelectedIndex() + 1;
        boolean typeChanged = type != (partner.isLocalStation() ? PartnerType.LOCAL_STATION : partner.isLocalIdentity() ? PartnerType.LOCAL_IDENTITY : PartnerType.REMOTE);
        // Only when the partner becomes the local station is the tree asked to move that role; the
        // flags themselves are set right after.
        if (type == PartnerType.LOCAL_STATION && !partner.isLocalStation()) {
            //there is only one local station
            this.jTreePartner.setToLocalStation(partner);
        }
        partner.setLocalStation(type == PartnerType.LOCAL_STATION);
        partner.setLocalIdentity(type == PartnerType.LOCAL_IDENTITY);
        partner.setName(this.jTextFieldName.getText().trim());
        partner.setSSIDCODE(this.jTextFieldId.getText().trim());
        // getPassword returns a char array, which is copied into a String for the partner.
        partner.setPassword(new String(this.jPasswordField.getPassword()));
        partner.setHost(this.jTextFieldHost.getText().trim());
        partner.setPort((Integer) this.jSpinnerPort.getValue());
        partner.setUseSSL(this.jCheckBoxTLS.isSelected());
        // The mode is the radio index plus one; with no button selected the stored mode stays
        // unchanged.
        for (int i = 0; i < this.jRadioButtonConnectionMode.length; i++) {
            if (this.jRadioButtonConnectionMode[i].isSelected()) {
                partner.setConnectionMode(i + 1);
            }
        }
        partner.setOutboundCompression(this.jCheckBoxCompression.isSelected());
        partner.setOutboundEncryption(this.jCheckBoxEncrypt.isSelected());
        partner.setCipher((String) this.jComboBoxCipher.getSelectedItem());
        partner.setOutboundSignature(this.jCheckBoxSign.isSelected());
        partner.setSignatureAlgorithm((String) this.jComboBoxSignatureAlgorithm.getSelectedItem());
        partner.setRequestsSignedEERP(this.jCheckBoxSignedEERP.isSelected());
        partner.setSessionAuthentication(this.jCheckBoxSessionAuth.isSelected());
        for (int i = 0; i < CATEGORIES.length; i++) {
            KeystoreCertificate certificate = (KeystoreCertificate) this.jComboBoxCertificateList.get(i).getSelectedItem();
            // With no certificate chosen, the stored fingerprint stays as it was. The fingerprint
            // text is parsed as colon-separated hex bytes, the form that
            // HexFormat.ofDelimiter(":") expects.
            if (certificate != null) {
                partner.setCertificateFingerprintSHA1(CATEGORIES[i], HexFormat.ofDelimiter(":").parseHex(certificate.getFingerPrintSHA1()));
            }
        }
        PartnerEventInformation events = partner.getPartnerEvents();
        for (int i = 0; i < EVENT_TYPES.length; i++) {
            events.setUse(EVENT_TYPES[i], this.jCheckBoxEvent[i].isSelected());
            events.setProcess(EVENT_TYPES[i], this.jComboBoxEventProcessList.get(i).getSelectedIndex() == 1
                    ? PartnerEventInformation.PROCESS_MOVE_TO_DIR : PartnerEventInformation.PROCESS_EXECUTE_SHELL);
            // The parameter field becomes a one-element list; an empty field becomes a list
            // holding an empty string.
            events.setParameter(EVENT_TYPES[i], List.of(this.jTextFieldEventParameter[i].getText()));
        }
        partner.setPreprocessing(this.jComboBoxPreprocessing.getSelectedIndex());
        partner.setPostprocessing(this.jComboBoxPostprocessing.getSelectedIndex());
        Partner gateway = (Partner) this.jComboBoxGateway.getSelectedItem();
        // The gateway's odette id is kept only while the gateway option is selected; a direct
        // connection, or no gateway chosen, stores null.
        partner.setGatewayOdetteId(this.jRadioButtonGateway.isSelected() && gateway != null ? gateway.getSSIDCODE() : null);
        partner.setMayUseLocalstationAsGateway(this.jCheckBoxMayUseLocalStationAsGateway.isSelected());
        partner.setAllowUnmappedInboundVirtualfilename(this.jCheckBoxAllowUnmapped.isSelected());
        // The edited id or gateway may turn another partner into a gateway, or stop it being one,
        // so the flags of all partners are recomputed.
        this.recomputeAllPartnersGatewayState();
        this.jTreePartner.partnerChanged(partner);
        // A type change alters the certificate labels and choices, so every value is displayed
        // again; otherwise refreshing the graph and the OK button is enough.
        if (typeChanged) {
            this.displayValues();
        } else {
            this.refreshGraph();
            this.checkInput();
        }
    }

    private void refreshGraph() {
        try {
            this.connectionOverview.displayGraph(this.partner, this.jTreePartner.getLocalIdentities(), this.jTreePartner.getLocalStations(),
                    this.jTreePartner.getDirectConnectedStations(), this.jTreePartner.getGatewayConnectedStations());
        } catch (Exception e) {
            // A failure while drawing is only logged, and the values already written into the
            // partner stay.
            this.logger.log(Level.WARNING, e.getMessage(), e);
        }
    }

    /**
     * OK is enabled if changes are allowed and every partner has a unique name, a unique valid
     * odette id and a valid password
     */
    private void checkInput() {
        boolean valid = true;
        for (Partner checkPartner : this.jTreePartner.getAllPartner()) {
            // Every partner in the tree is checked, not only the displayed one, and once valid is
            // false && skips the remaining tests. Example: two partners named X give a count of 2
            // and disable OK.
            valid = valid && !checkPartner.getName().isEmpty() && this.jTreePartner.getPartnerCountByName(checkPartner.getName()) == 1
                    && isValidOdetteId(checkPartner.getSSIDCODE()) && this.jTreePartner.getPartnerCountByOdetteId(checkPartner.getSSIDCODE()) == 1
                    && checkPartner.getPassword().length() <= MAX_PASSWORD_LENGTH;
        }
        this.jButtonOk.setEnabled(this.changesAllowed && valid);
    }

    /**
     * A partner is a gateway if another partner is connected through it
     */
    public void recomputeAllPartnersGatewayState() {
        List<Partner> allPartner = this.jTreePartner.getAllPartner();
        for (Partner candidate : allPartner) {
            boolean isGateway = false;
            for (Partner routedPartner : allPartner) {
                // Each partner is compared with every partner's gateway id. Example: if B's
                // gateway id equals A's odette id, A becomes a gateway.
                isGateway = isGateway || candidate.getSSIDCODE().equals(routedPartner.getGatewayOdetteId());
            }
            // Only partners whose flag actually changes are reported to the tree.
            if (candidate.isGateway() != isGateway) {
                candidate.setIsGateway(isGateway);
                this.jTreePartner.partnerChanged(candidate);
            }
        }
    }

    /**
     * The poll rows and inbound mappings of the removed partner are removed as well
     */
    public void partnerHasBeenRemoved(Partner removedPartner) {
        // Matches by identity, since setPartner bound the rows and entries to the tree's partner
        // objects.
        this.pollList.removeIf(row -> row.getTransmissionReceiver() == removedPartner);
        this.mappingList.removeIf(entry -> entry.getPartner() == removedPartner);
        // The removed partner may have routed through a gateway that is now unused, and its name
        // and id no longer count as duplicates, so flags and the OK button are updated.
        this.recomputeAllPartnersGatewayState();
        this.checkInput();
    }

    /**
     * Adds the poll row of a new partner
     */
    public void newPartnerCreated(DirPollRow row) {
        // The row is only added here; it shows once displayValues runs for its receiver.
        this.pollList.add(row);
    }

    /**
     * The poll rows of all partners
     */
    public List<DirPollRow> getNewPollList() {
        // The list is new, but the rows in it are the same objects that were edited here.
        return (new ArrayList<DirPollRow>(this.pollList));
    }

    /**
     * The inbound mappings of all partners
     */
    public List<InboundMappingEntry> getNewMappingEntryList() {
        return (new ArrayList<InboundMappingEntry>(this.mappingList));
    }

    /**
     * The inbound mappings of the displayed partner: virtual filename and inbox subdirectory
     */
    private class TableModelMapping extends AbstractTableModel {

        private static final long serialVersionUID = 1L;
        /**
         * displayValues refills this list; it holds the same entry objects as mappingList.
         */
        private final List<InboundMappingEntry> rowList = new ArrayList<InboundMappingEntry>();

        @Override
        public int getRowCount() {
            return (this.rowList.size());
        }

        @Override
        public int getColumnCount() {
            return (2);
        }

        @Override
        public String getColumnName(int column) {
            // Column 0 shows the virtual filename from rb, column 1 the subdirectory heading from
            // the poll bundle.
            return (column == 0 ? rb.getResourceString("header.virtualfilename") : rbPoll.getResourceString("header.subdir"));
        }

        @Override
        public Object getValueAt(int row, int column) {
            InboundMappingEntry entry = this.rowList.get(row);
            return (column == 0 ? entry.getVirtualFilename() : entry.getDirectory());
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Both columns are editable in every row.
            return (true);
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            InboundMappingEntry entry = this.rowList.get(row);
            if (column == 0) {
                // Writes the trimmed text straight into the shared entry, so the edit reaches
                // getNewMappingEntryList without passing through storeValues.
                entry.setVirtualFilename(value.toString().trim());
            } else {
                entry.setDirectory(value.toString().trim());
            }
        }
    }

}
