/*
 * Shows seven checkboxes, one per boolean preference on the server, such as logmessages or
 * logbytes. The constructor loads label texts from the preferences resource bundle, wraps the
 * given BaseClient in a PreferencesClient and builds the form. loadPreferences copies each stored
 * flag into its checkbox, and savePreferences writes each checkbox back under the same key.
 * Nothing is read from the server until loadPreferences is called, and nothing is written until
 * savePreferences is called. getIcon and getTabResource return the tab image and the key "tab.log"
 * that PreferencesPanel asks for.
 */
package de.dalladex.comm.oftp2.client.preferences;

import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.DalladexMultiResolutionImage;
import de.dalladex.util.clientserver.BaseClient;
import de.dalladex.util.clientserver.clients.preferences.PreferencesClient;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Panel for the logging settings
 */
public class PreferencesPanelLog extends PreferencesPanel {

    /**
     * Built once when the class loads and shared by every instance; getIcon only wraps it in a new
     * ImageIcon.
     */
    private static final DalladexMultiResolutionImage ICON_LOG = DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/client/preferences/log.svg", 28, 56);
    /**
     * Holds the label texts; initComponents reads it, so it must be set before that call.
     */
    private MecResourceBundle rb = null;
    /**
     * Server-side store behind both loadPreferences and savePreferences; it is built from the
     * BaseClient passed to the constructor.
     */
    private final PreferencesClient preferences;

    /**
     * Creates new log preferences panel
     */
    public PreferencesPanelLog(BaseClient baseClient) {
        // If the bundle cannot be found, the panel cannot be built at all, because the unchecked
        // RuntimeException leaves the constructor. A bundle of another type than MecResourceBundle
        // fails at the cast instead.
        try {
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundlePreferences.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
        // loadPreferences is not called here, so all checkboxes start unselected until the owner
        // calls it.
        this.preferences = new PreferencesClient(baseClient);
        initComponents();
    }

    /**
     * Loads the settings from the server and displays them
     */
    @Override
    public void loadPreferences() {
        // Each key must match the one savePreferences writes for the same checkbox, or a saved
        // flag comes back in the wrong box. Two names differ from their checkboxes: logstates
        // belongs to the states-and-signals box, and logprepostprocessing to transmission
        // processing.
        this.jCheckBoxLogBytes.setSelected(this.preferences.getBoolean("logbytes"));
        this.jCheckBoxLogDataExchangeBuffer.setSelected(this.preferences.getBoolean("logdataexchangebuffer"));
        this.jCheckBoxLogMessageDetails.setSelected(this.preferences.getBoolean("logmessagedetails"));
        this.jCheckBoxLogMessages.setSelected(this.preferences.getBoolean("logmessages"));
        this.jCheckBoxLogSessionVars.setSelected(this.preferences.getBoolean("logsessionvars"));
        this.jCheckBoxLogStatesAndSignals.setSelected(this.preferences.getBoolean("logstates"));
        this.jCheckBoxLogTransmissionProcessing.setSelected(this.preferences.getBoolean("logprepostprocessing"));
    }

    /**
     * Writes every checkbox's current state under its key. The order differs from loadPreferences,
     * which is harmless because each key is written on its own.
     */
    @Override
    public void savePreferences() {
        // The first exception stops the remaining puts and is logged in the client's log. Keys
        // already written stay written, and the rest keep their old server values.
        try {
            this.preferences.putBoolean("logdataexchangebuffer", this.jCheckBoxLogDataExchangeBuffer.isSelected());
            this.preferences.putBoolean("logbytes", this.jCheckBoxLogBytes.isSelected());
            this.preferences.putBoolean("logmessages", this.jCheckBoxLogMessages.isSelected());
            this.preferences.putBoolean("logmessagedetails", this.jCheckBoxLogMessageDetails.isSelected());
            this.preferences.putBoolean("logsessionvars", this.jCheckBoxLogSessionVars.isSelected());
            this.preferences.putBoolean("logstates", this.jCheckBoxLogStatesAndSignals.isSelected());
            this.preferences.putBoolean("logprepostprocessing", this.jCheckBoxLogTransmissionProcessing.isSelected());
        } catch (Exception e) {
            Logger.getLogger("de.dalladex.oftp2.client").log(Level.WARNING, e.getMessage(), e);
        }
    }   

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // All components are created before any layout or label work below uses them.
        jPanelMargin = new JPanel();
        jCheckBoxLogMessages = new JCheckBox();
        jCheckBoxLogMessageDetails = new JCheckBox();
        jCheckBoxLogStatesAndSignals = new JCheckBox();
        jCheckBoxLogTransmissionProcessing = new JCheckBox();
        jCheckBoxLogSessionVars = new JCheckBox();
        jCheckBoxLogDataExchangeBuffer = new JCheckBox();
        jCheckBoxLogBytes = new JCheckBox();
        jPanelSpace = new JPanel();

        // Both the panel and the inner margin panel use GridBagLayout, so every child is placed
        // only by its constraints.
        setLayout(new GridBagLayout());

        jPanelMargin.setLayout(new GridBagLayout());

        // The label comes from the bundle key, not a literal, which is why rb has to be loaded
        // before initComponents runs.
        jCheckBoxLogMessages.setText(this.rb.getResourceString("log.messages"));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // The gridy values, not the order of the add calls, set the order on screen. From top to
        // bottom it is messages, message details, states and signals, session vars, transmission
        // processing, bytes, then data exchange buffer.
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanelMargin.add(jCheckBoxLogMessages, gridBagConstraints);

        jCheckBoxLogMessageDetails.setText(this.rb.getResourceString("log.messagedetails"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanelMargin.add(jCheckBoxLogMessageDetails, gridBagConstraints);

        jCheckBoxLogStatesAndSignals.setText(this.rb.getResourceString("log.statessignals"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanelMargin.add(jCheckBoxLogStatesAndSignals, gridBagConstraints);

        jCheckBoxLogTransmissionProcessing.setText(this.rb.getResourceString("log.transmissionprocessing"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanelMargin.add(jCheckBoxLogTransmissionProcessing, gridBagConstraints);

        jCheckBoxLogSessionVars.setText(this.rb.getResourceString("log.sessionvars"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanelMargin.add(jCheckBoxLogSessionVars, gridBagConstraints);

        jCheckBoxLogDataExchangeBuffer.setText(rb.getResourceString("log.dataexchangebuffer"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanelMargin.add(jCheckBoxLogDataExchangeBuffer, gridBagConstraints);

        jCheckBoxLogBytes.setText(rb.getResourceString("log.bytes"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanelMargin.add(jCheckBoxLogBytes, gridBagConstraints);

        // The empty spacer sits at row 10 with both weights at 1.0, so it takes all spare space
        // and keeps the checkboxes packed at the top left. The empty rows 7 to 9 take no height.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jPanelMargin.add(jPanelSpace, gridBagConstraints);

        // The margin panel fills this panel completely, leaving a 10 pixel gap at the top and 5
        // pixels on the other sides.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 5, 5, 5);
        add(jPanelMargin, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JCheckBox jCheckBoxLogBytes;
    private JCheckBox jCheckBoxLogDataExchangeBuffer;
    private JCheckBox jCheckBoxLogMessageDetails;
    private JCheckBox jCheckBoxLogMessages;
    private JCheckBox jCheckBoxLogSessionVars;
    private JCheckBox jCheckBoxLogStatesAndSignals;
    private JCheckBox jCheckBoxLogTransmissionProcessing;
    private JPanel jPanelMargin;
    private JPanel jPanelSpace;
    // End of variables declaration//GEN-END:variables

    @Override
    public ImageIcon getIcon() {
        // A new ImageIcon is built on every call around the same shared static image.
        return (new ImageIcon(ICON_LOG));
    }

    @Override
    public String getTabResource() {
        // Returns a resource key, not display text, in the same dotted form as the label keys.
        return ("tab.log");
    }

}
