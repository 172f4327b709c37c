/*
 * Modal preferences dialog that builds its panels in a fixed order (log, system maintenance,
 * ports), one tab each. Each panel loads its settings before its tab is added. OK saves the panels
 * in the same order and then disposes the dialog. Cancel or closing the window saves nothing.
 */
package de.dalladex.comm.oftp2.client.preferences;

import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.clientserver.BaseClient;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Preferences dialog: one tab per preferences panel
 */
public class JDialogPreferences extends JDialog {

    private MecResourceBundle rb = null;
    private final List<PreferencesPanel> panelList = new ArrayList<>();
    private final JTabbedPane jTabbedPane = new JTabbedPane();

    public JDialogPreferences(JFrame parent, BaseClient baseClient) {
        super(parent, true);
        try {
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundlePreferences.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
        this.setTitle(this.rb.getResourceString("title"));
        // The order of these adds sets both the tab order and the order in which the panels are
        // saved.
        this.panelList.add(new PreferencesPanelLog(baseClient));
        this.panelList.add(new PreferencesPanelSystemMaintenance(baseClient));
        this.panelList.add(new PreferencesPanelPorts(baseClient));
        for (PreferencesPanel panel : this.panelList) {
            // Loading before addTab means each tab shows the current settings as soon as it
            // appears.
            panel.loadPreferences();
            this.jTabbedPane.addTab(this.rb.getResourceString(panel.getTabResource()), panel.getIcon(), panel);
        }
        JButton jButtonOk = new JButton(this.rb.getResourceString("button.ok"));
        jButtonOk.addActionListener(e -> this.okPressed());
        JButton jButtonCancel = new JButton(this.rb.getResourceString("button.cancel"));
        jButtonCancel.addActionListener(e -> this.dispose());
        JPanel jPanelButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        jPanelButtons.add(jButtonOk);
        jPanelButtons.add(jButtonCancel);
        this.getContentPane().add(this.jTabbedPane, BorderLayout.CENTER);
        this.getContentPane().add(jPanelButtons, BorderLayout.SOUTH);
        // Enter triggers OK, which saves the preferences.
        this.getRootPane().setDefaultButton(jButtonOk);
        this.pack();
        this.setLocationRelativeTo(parent);
    }

    /**
     * Saves the settings of all panels and closes the dialog
     */
    private void okPressed() {
        // If a panel throws while saving, the loop stops, the panels after it are not saved and
        // the dialog stays open.
        for (PreferencesPanel panel : this.panelList) {
            panel.savePreferences();
        }
        this.dispose();
    }

}
