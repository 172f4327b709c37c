/*
 * Shows a modal dialog in which the user ticks which TLS protocols are enabled. The caller builds
 * the dialog, calls setResource with the protocols that are currently enabled, and shows it;
 * afterwards it reads isCanceled and getEditedList. setResource builds editedList from
 * OFTP2Server.SSL_PROTOCOL_LIST, ticks only the protocols passed in, and hands the list to
 * TableModelPortProtocol. Checkbox edits in the table go back into that same list object.
 * getEditedList shows the ticks even after Cancel, so isCanceled is what tells the caller whether
 * to use the result.
 */
package de.dalladex.comm.oftp2.portlistener.gui;

import de.dalladex.comm.oftp2.portlistener.TLSProtocolEntry;
import de.dalladex.comm.oftp2.portlistener.TLSProtocolList;
import de.dalladex.comm.oftp2.server.OFTP2Server;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.DalladexMultiResolutionImage;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

/**
 * Dialog to show protocols and set active protocols
 */
public class JDialogEditPortProtocol extends JDialog {

    protected final static DalladexMultiResolutionImage IMAGE_LOCK
            = DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/portlistener/gui/lock.svg", 16, 64);
    /**
     * Only the Cancel button sets this; the OK button leaves it false.
     */
    private boolean canceled = false;
    /**
     * This stays null until setResource runs; the table model writes checkbox edits into this same
     * object.
     */
    private TLSProtocolList editedList = null;
    /**
     * The field is static, so each new dialog reloads it and every instance uses the bundle loaded
     * last; initComponents reads the button texts from it.
     */
    private static MecResourceBundle rb = null;

    public JDialogEditPortProtocol(JFrame parent, String title, String infoText) {
        super(parent, true);
        try {
            // The bundle has to be loaded before initComponents, which looks up the OK and Cancel
            // labels through rb.
            rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundlePortProtocols.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
        this.setTitle(title);
        this.initComponents();
        this.jLabelInfo.setText(infoText);

        // This runs after initComponents, so the lock image replaces the placeholder GIF set
        // there.
        this.setMultiresolutionIcons();
        this.getRootPane().setDefaultButton(this.jButtonOk);
        this.jTableProtocols.setRowHeight(TableModelPortProtocol.ROW_HEIGHT);
        TableColumn col = this.jTableProtocols.getColumnModel().getColumn(0);
        // The checkbox column is fixed to the row height plus the row margin on both sides; with
        // ROW_HEIGHT 20 and JTable's default row margin of 1, that gives 20 + 2 * 1 = 22 pixels.
        col.setMaxWidth(TableModelPortProtocol.ROW_HEIGHT
                + 2 * this.jTableProtocols.getRowMargin());
        col.setMinWidth(TableModelPortProtocol.ROW_HEIGHT
                + 2 * this.jTableProtocols.getRowMargin());
        col.setResizable(false);
        this.jTableProtocols.setShowHorizontalLines(false);
        this.jTableProtocols.getTableHeader().setReorderingAllowed(false);
        this.jTableProtocols.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Single cell edits from setValueAt and full reloads from passNewData both arrive as
        // UPDATE events, so both of them go through setButtonState.
        this.jTableProtocols.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent evt) {
                if (evt.getType() == TableModelEvent.UPDATE) {
                    setButtonState();
                }
            }
        });
    }

    private void setMultiresolutionIcons() {
        this.jLabelImage.setIcon(new ImageIcon(IMAGE_LOCK.toMinResolution(32)));
    }

    private void setButtonState() {

    }

    /**
     * The rows come from OFTP2Server.SSL_PROTOCOL_LIST, not from protocolList; each entry of
     * protocolList is only looked up with indexOf and ticked at that index, so TLSProtocolEntry
     * equality decides the match. For example, if the server list is A, B, C and protocolList
     * holds C, the table shows A and B unticked and C ticked.
     */
    public void setResource(TLSProtocolList protocolList) {
        this.editedList = new TLSProtocolList(OFTP2Server.SSL_PROTOCOL_LIST);
        // Every tick is cleared first, so only the entries found in protocolList end up selected.
        for (TLSProtocolEntry listEntry : this.getEditedList()) {
            listEntry.setSelected(false);
        }
        TLSProtocolEntry toEnableEntry;
        int matchIndex;
        for (Iterator<TLSProtocolEntry> i = protocolList.iterator(); i.hasNext();) {
            toEnableEntry = i.next();
            matchIndex = this.getEditedList().indexOf(toEnableEntry);
            this.getEditedList().setSelected(matchIndex, true);
        }
        ((TableModelPortProtocol) this.jTableProtocols.getModel()).passNewData(this.getEditedList());
    }

    //This method is called from within the constructor to initialize the form.
    private void initComponents() {
        this.jPanelMain = new JPanel();
        this.jLabelImage = new JLabel();
        this.jScrollPaneProtocol = new JScrollPane();
        this.jTableProtocols = new JTable();
        this.jLabelInfo = new JLabel();
        this.jPanelButton = new JPanel();
        this.jButtonOk = new JButton();
        this.jButtonCancel = new JButton();
        // Closing through the window frame disposes the dialog without touching canceled.
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        this.setMinimumSize(new Dimension(1, 1));
        // The content pane has two rows: jPanelMain at row 0 takes all extra space, and
        // jPanelButton at row 1 only stretches horizontally.
        this.getContentPane().setLayout(new GridBagLayout());
        this.jPanelMain.setBorder(BorderFactory.createTitledBorder(""));
        this.jPanelMain.setLayout(new GridBagLayout());
        this.jLabelImage.setIcon(new ImageIcon(getClass().getResource("/de/dalladex/comm/oftp2/portlistener/gui/missing_image32x32.gif"))); // NOI18N

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.insets = new Insets(15, 10, 15, 15);
        this.jPanelMain.add(this.jLabelImage, gridBagConstraints);

        // The model starts empty; rows appear only after setResource calls passNewData.
        this.jTableProtocols.setModel(new de.dalladex.comm.oftp2.portlistener.gui.TableModelPortProtocol());
        this.jTableProtocols.setShowHorizontalLines(false);
        this.jTableProtocols.setShowVerticalLines(false);
        this.jScrollPaneProtocol.setViewportView(this.jTableProtocols);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Row 6 with a width of 3 puts the table below the image, which spans columns 0 and 1 of
        // row 0.
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        this.jPanelMain.add(this.jScrollPaneProtocol, gridBagConstraints);

        this.jLabelInfo.setText("<infotext>");
        // No gridx or gridy is set here, so GridBagLayout places this label by RELATIVE
        // positioning, and its cell depends on it being added right after the table.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        this.jPanelMain.add(this.jLabelInfo, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // ipadx and ipady add 100 pixels to the panel's minimum width and height.
        gridBagConstraints.ipadx = 100;
        gridBagConstraints.ipady = 100;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        this.getContentPane().add(this.jPanelMain, gridBagConstraints);

        this.jPanelButton.setLayout(new GridBagLayout());
        this.jButtonOk.setText(rb.getResourceString("button.ok"));
        this.jButtonOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOkActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        this.jPanelButton.add(this.jButtonOk, gridBagConstraints);

        this.jButtonCancel.setText(rb.getResourceString("button.cancel"));
        this.jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        this.jPanelButton.add(this.jButtonCancel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        this.getContentPane().add(this.jPanelButton, gridBagConstraints);

        // The fixed starting size overrides the 1 by 1 minimum set above; passing null to
        // setLocationRelativeTo centres the dialog on the screen.
        this.setSize(new Dimension(560, 562));
        this.setLocationRelativeTo(null);
    }

    /**
     * This only hides the dialog, which returns control to the caller waiting in setVisible(true)
     * on this modal dialog; canceled stays false.
     */
    private void jButtonOkActionPerformed(java.awt.event.ActionEvent evt) {
        this.setVisible(false);
    }

    private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {
        // The flag is set before hiding, so it is already true when the caller resumes.
        this.canceled = true;
        this.setVisible(false);
    }

    /**
     * Dialog canceled by user?
     *
     */
    public boolean isCanceled() {
        return (this.canceled);
    }

    /**
     * This returns null if setResource was never called; otherwise it returns the list with any
     * ticks changed in the table.
     */
    public TLSProtocolList getEditedList() {
        return (this.editedList);
    }

    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonOk;
    private javax.swing.JLabel jLabelImage;
    private javax.swing.JLabel jLabelInfo;
    private javax.swing.JPanel jPanelButton;
    private javax.swing.JPanel jPanelMain;
    private javax.swing.JScrollPane jScrollPaneProtocol;
    private javax.swing.JTable jTableProtocols;
}
