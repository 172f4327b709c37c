/*
 * Lists the server's port listener resources in a table and lets the user add, edit and delete
 * them. Each change goes to the server at once as a blocking sendSync call on the shared
 * BaseClient. Every reply carries the full current list, which refreshList sorts, hands to the
 * TableModelPortListener with the last known TLS key, and may reselect. An edit is sent as a
 * delete of the old resource followed by an add of the changed copy. The edit and delete buttons
 * follow the table selection through the registered selection listener.
 */
package de.dalladex.comm.oftp2.client.preferences;

import de.dalladex.comm.oftp2.clientserver.message.PortListenerResourceRequest;
import de.dalladex.comm.oftp2.clientserver.message.PortListenerResourceResponse;
import de.dalladex.comm.oftp2.portlistener.PortListenerResource;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.DalladexMultiResolutionImage;
import de.dalladex.util.clientserver.BaseClient;
import de.dalladex.util.security.cert.KeystoreCertificate;
import de.dalladex.util.uinotification.UINotification;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

/**
 * Panel for the port listener settings
 */
public class PreferencesPanelPorts extends PreferencesPanel implements ListSelectionListener {

    /**
     * These images are built once per class. The three button images replace the placeholder icons
     * that initComponents sets.
     */
    private static final DalladexMultiResolutionImage IMAGE_PORTS = DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/client/preferences/ports.svg", 28);
    private static final DalladexMultiResolutionImage IMAGE_ADD = DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/client/preferences/add.svg", 24);
    private static final DalladexMultiResolutionImage IMAGE_EDIT = DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/client/preferences/edit.svg", 24);
    private static final DalladexMultiResolutionImage IMAGE_DELETE = DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/client/preferences/delete.svg", 24);

    /**
     * Label texts for the three buttons. It is set before initComponents, which reads it.
     */
    private final MecResourceBundle rb;
    /**
     * Channel for every list, add and delete request this panel sends.
     */
    private final BaseClient baseClient;
    /**
     * Stays null until loadPreferences runs. Refreshes after add, delete or edit reuse this value,
     * because only the list reply's TLS key is read.
     */
    private KeystoreCertificate tlsKey = null;

    public PreferencesPanelPorts(BaseClient baseClient) {
        this.baseClient = baseClient;
        try {
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundlePreferences.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
        initComponents();
        // Must run after initComponents, because that method first sets placeholder gif icons on
        // the buttons.
        this.setMultiresolutionIcons();
        this.jTablePortResources.setRowHeight(TableModelPortListener.ROW_HEIGHT);
        // Each selection change calls valueChanged, which re-evaluates the edit and delete
        // buttons.
        this.jTablePortResources.getSelectionModel().addListSelectionListener(this);
        // Reordering is turned off, so columns 0 and 4 stay where the renderer and width settings
        // below expect them.
        this.jTablePortResources.getTableHeader().setReorderingAllowed(false);
        this.jTablePortResources.setShowHorizontalLines(false);
        this.jTablePortResources.setShowVerticalLines(false);
        // Column 4 gets its own renderer for the TLS key; the other columns keep the table
        // defaults.
        this.jTablePortResources.getColumnModel().getColumn(4).setCellRenderer(new TableCellRendererPortTLSKey());
        //"cover" the column and the margins with the icon
        TableColumn iconColumn = this.jTablePortResources.getColumnModel().getColumn(0);
        // Pinning min and max to the same value fixes the width at one row height plus the margin
        // on both sides. With a row height of 20 and JTable's default row margin of 1, that gives
        // 20 + 1 * 2 = 22 pixels.
        iconColumn.setMaxWidth(TableModelPortListener.ROW_HEIGHT + (jTablePortResources.getRowMargin() * 2));
        iconColumn.setMinWidth(TableModelPortListener.ROW_HEIGHT + (jTablePortResources.getRowMargin() * 2));
        iconColumn.setResizable(false);
    }

    /**
     * Swaps the placeholder gifs for the shared vector images built in the static fields.
     */
    private void setMultiresolutionIcons() {
        this.jButtonAddResource.setIcon(new ImageIcon(IMAGE_ADD));
        this.jButtonDelResource.setIcon(new ImageIcon(IMAGE_DELETE));
        this.jButtonEditResource.setIcon(new ImageIcon(IMAGE_EDIT));
    }

    /**
     * Loads the port listeners from the server and displays them
     */
    @Override
    public void loadPreferences() {
        // This blocks until the server answers. The cast assumes the reply is always a
        // PortListenerResourceResponse. TYPE_ADD and TYPE_DELETE are used by the add and delete
        // handlers below.
        PortListenerResourceResponse response = (PortListenerResourceResponse) this.baseClient.sendSync(new PortListenerResourceRequest(PortListenerResourceRequest.TYPE_LIST));
        // Both the list and the TLS key come from the same reply, and the key is kept for later
        // refreshes.
        List<PortListenerResource> resourceList = response.getResources();
        this.tlsKey = response.getTLSKey();
        // Nothing is preselected after a full load.
        this.refreshList(resourceList, null);
    }

    /**
     * Refreshes the displayed ports and optionally selects this from the
     * argument fromResource
     */
    private void refreshList(List<PortListenerResource> resourceList, PortListenerResource fromResource) {
        // Sorts the caller's list in place using PortListenerResource's natural order, so the
        // table shows resources in sorted order regardless of the order the server sent them.
        Collections.sort(resourceList);
        ((TableModelPortListener) this.jTablePortResources.getModel()).passNewData(resourceList, this.tlsKey);
        if (fromResource != null) {
            for (int i = 0; i < this.jTablePortResources.getRowCount(); i++) {
                PortListenerResource resource = ((TableModelPortListener) this.jTablePortResources.getModel()).getResource(i);
                // Setting a selection interval replaces the previous selection, so if more than
                // one row equals fromResource, the last one ends up selected. If no row matches,
                // the selection is left to the model.
                if (resource.equals(fromResource)) {
                    this.jTablePortResources.getSelectionModel().setSelectionInterval(i, i);
                }
            }
        }
        // Called explicitly because a refresh may change the rows without firing a selection
        // event. This keeps the buttons matched to the final selection.
        this.setButtonState();
    }

    /**
     * Nothing to store here, changes are sent to the server directly
     */
    @Override
    public void savePreferences() {
        //nop
    }

    /**
     * set buttons on/off
     */
    private void setButtonState() {
        // getSelectedRow is -1 when nothing is selected. The delete and edit handlers read the
        // selected row without checking, so they depend on these buttons being disabled when no
        // row is selected.
        this.jButtonDelResource.setEnabled(this.jTablePortResources.getSelectedRow() >= 0);
        this.jButtonEditResource.setEnabled(this.jTablePortResources.getSelectedRow() >= 0);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanelMargin = new JPanel();
        jScrollPanePortResources = new JScrollPane();
        jTablePortResources = new JTable();
        jButtonAddResource = new JButton();
        jButtonEditResource = new JButton();
        jButtonDelResource = new JButton();

        setLayout(new GridBagLayout());

        jPanelMargin.setLayout(new GridBagLayout());

        // The handlers cast the model to TableModelPortListener, which holds because it is
        // installed here.
        jTablePortResources.setModel(new TableModelPortListener());
        jScrollPanePortResources.setViewportView(jTablePortResources);

        // The table spans three rows on the left and takes all spare space. The three buttons
        // stack in the column to its right, one per row.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridheight = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanelMargin.add(jScrollPanePortResources, gridBagConstraints);

        // This placeholder is replaced by setMultiresolutionIcons right after initComponents
        // returns.
        jButtonAddResource.setIcon(new ImageIcon(getClass().getResource("/de/dalladex/comm/oftp2/client/preferences/missing_image24x24.gif"))); // NOI18N
        jButtonAddResource.setText(this.rb.getResourceString("button.add"));
        jButtonAddResource.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonAddResource.setMargin(new Insets(2, 5, 2, 5));
        jButtonAddResource.setVerticalAlignment(SwingConstants.TOP);
        jButtonAddResource.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonAddResource.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAddResourceActionPerformed(evt);
            }
        });
        // With gridx and gridy left relative, this button goes next to the scroll pane in the
        // first row, which is column 1 and row 0.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanelMargin.add(jButtonAddResource, gridBagConstraints);

        jButtonEditResource.setIcon(new ImageIcon(getClass().getResource("/de/dalladex/comm/oftp2/client/preferences/missing_image24x24.gif"))); // NOI18N
        jButtonEditResource.setText(this.rb.getResourceString("button.edit"));
        jButtonEditResource.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonEditResource.setMargin(new Insets(2, 5, 2, 5));
        jButtonEditResource.setVerticalAlignment(SwingConstants.TOP);
        jButtonEditResource.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonEditResource.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonEditResourceActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanelMargin.add(jButtonEditResource, gridBagConstraints);

        jButtonDelResource.setIcon(new ImageIcon(getClass().getResource("/de/dalladex/comm/oftp2/client/preferences/missing_image24x24.gif"))); // NOI18N
        jButtonDelResource.setText(this.rb.getResourceString("button.delete"));
        jButtonDelResource.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonDelResource.setMargin(new Insets(2, 5, 2, 5));
        jButtonDelResource.setVerticalAlignment(SwingConstants.TOP);
        jButtonDelResource.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonDelResource.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDelResourceActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // PAGE_START keeps the delete button at the top of its cell. The third row stretches with
        // the table's height.
        gridBagConstraints.anchor = GridBagConstraints.PAGE_START;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanelMargin.add(jButtonDelResource, gridBagConstraints);

        // The margin panel fills the whole panel with only a 5 pixel top gap.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 0, 0, 0);
        add(jPanelMargin, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Sends an add request for the resource built in the dialog, then shows the list returned in
     * the reply.
     */
    private void jButtonAddResourceActionPerformed(ActionEvent evt) {
        // The nearest enclosing JFrame becomes the dialog's owner.
        JFrame parent = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this);
        JDialogEditPortResource dialog = new JDialogEditPortResource(parent);
        dialog.setVisible(true);
        // The result is read right after setVisible returns, so this relies on the dialog blocking
        // until it is closed.
        if (!dialog.isCanceled()) {
            PortListenerResourceRequest request = new PortListenerResourceRequest(PortListenerResourceRequest.TYPE_ADD);
            request.setRequestResource(dialog.getResource());
            PortListenerResourceResponse response = (PortListenerResourceResponse) this.baseClient.sendSync(request);
            // A failure is only shown as a notification. The list in the reply is still displayed
            // below.
            if (response.getException() != null) {
                UINotification.instance().addNotification(response.getException());
            }
            List<PortListenerResource> resourceList = response.getResources();
            // Passing the new resource selects it if the server now lists it. If the add failed,
            // no row equals it and nothing is selected.
            this.refreshList(resourceList, dialog.getResource());
        }
    }

    private void jButtonDelResourceActionPerformed(ActionEvent evt) {
        JFrame parent = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this);
        // Closing the dialog without answering also returns something other than YES_OPTION, so it
        // cancels the delete just like No.
        int requestValue = JOptionPane.showConfirmDialog(parent,
                "Really delete listener?",
                "Delete listener",
                JOptionPane.YES_NO_OPTION);
        if (requestValue != JOptionPane.YES_OPTION) {
            return;
        }
        PortListenerResourceRequest request = new PortListenerResourceRequest(PortListenerResourceRequest.TYPE_DELETE);
        // Reads the selected row without checking it, relying on setButtonState to keep this
        // button disabled when no row is selected.
        int selectedRow = this.jTablePortResources.getSelectedRow();
        PortListenerResource delResource = ((TableModelPortListener) this.jTablePortResources.getModel()).getResource(selectedRow);
        request.setRequestResource(delResource);
        PortListenerResourceResponse response = (PortListenerResourceResponse) this.baseClient.sendSync(request);
        if (response.getException() != null) {
            // Unlike add and edit, a failed delete also prints the stack trace before the
            // notification.
            response.getException().printStackTrace();
            UINotification.instance().addNotification(response.getException());
        }
        List<PortListenerResource> resourceList = response.getResources();
        // No row is reselected, since the deleted resource should no longer be listed.
        this.refreshList(resourceList, null);
    }

    private void jButtonEditResourceActionPerformed(ActionEvent evt) {
        // Builds a copy of the selected resource, lets the user edit it, and replaces the server
        // entry only if the copy changed.
        int selectedRow = this.jTablePortResources.getSelectedRow();
        PortListenerResource oldResource;
        PortListenerResource newResource;
        try {
            oldResource = ((TableModelPortListener) this.jTablePortResources.getModel()).getResource(selectedRow);
            // The dialog edits a clone, so oldResource keeps its original values for the equals
            // check and for the delete or restore requests.
            newResource = oldResource.clone();
            JFrame parent = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this);
            JDialogEditPortResource dialog = new JDialogEditPortResource(parent);
            dialog.setResource(newResource);
            dialog.setVisible(true);
            if (!dialog.isCanceled()) {
                // If the dialog is canceled or nothing was changed, no request is sent and the
                // table is not refreshed.
                if (!newResource.equals(oldResource)) {
                    //replace the listener: delete the old one, then create the new one
                    PortListenerResourceRequest request = new PortListenerResourceRequest(PortListenerResourceRequest.TYPE_DELETE);
                    request.setRequestResource(oldResource);
                    // Delete goes first. If it fails, the create is skipped and the old listener
                    // stays. If the create fails, the old listener is created again.
                    PortListenerResourceResponse response = (PortListenerResourceResponse) this.baseClient.sendSync(request);
                    if (response.getException() != null) {
                        UINotification.instance().addNotification(response.getException());
                    } else {
                        request = new PortListenerResourceRequest(PortListenerResourceRequest.TYPE_ADD);
                        request.setRequestResource(newResource);
                        response = (PortListenerResourceResponse) this.baseClient.sendSync(request);
                        if (response.getException() != null) {
                            UINotification.instance().addNotification(response.getException());
                            request = new PortListenerResourceRequest(PortListenerResourceRequest.TYPE_ADD);
                            request.setRequestResource(oldResource);
                            response = (PortListenerResourceResponse) this.baseClient.sendSync(request);
                        }
                    }
                    // Shows the list from the last reply. After a successful replace, the new
                    // resource is selected. After a failed delete or a restore of the old
                    // resource, newResource is not listed, so no row is selected.
                    this.refreshList(response.getResources(), newResource);
                }
            }
        } catch (CloneNotSupportedException e) {
            //nop
        }
    }

    @Override
    public ImageIcon getIcon() {
        // Wraps the shared static image in a new ImageIcon on every call.
        return (new ImageIcon(IMAGE_PORTS));
    }

    @Override
    public String getTabResource() {
        // Returns a resource key, not display text, in the same dotted form as the button keys.
        return ("tab.ports");
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Runs for every selection change on the table, including intermediate adjusting events.
        this.setButtonState();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonAddResource;
    private JButton jButtonDelResource;
    private JButton jButtonEditResource;
    private JPanel jPanelMargin;
    private JScrollPane jScrollPanePortResources;
    private JTable jTablePortResources;
    // End of variables declaration//GEN-END:variables
}
