/*
 * Builds the Swing preferences tab for cleanup settings: how old messages may get before deletion
 * (number plus unit), how old log directories may get, and the maximum pending hours. All values
 * are read from and written to a PreferencesClient under fixed string keys. The constructor must
 * run first: it sets the shared resource bundle, builds the widgets and fills the unit combo box.
 * loadPreferences then copies stored values into the widgets and only afterwards hooks the combo
 * box to savePreferences, which parses the fields back. TimeUnitMaintenance is the combo item
 * type; it wraps a number of seconds and compares by that number, so a stored integer can select
 * the matching entry.
 */
package de.dalladex.comm.oftp2.client.preferences;

import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.DalladexMultiResolutionImage;
import de.dalladex.util.balloontip.JPanelUIHelp;
import de.dalladex.util.balloontip.JPanelUIHelpLabel;
import de.dalladex.util.clientserver.BaseClient;
import de.dalladex.util.clientserver.clients.preferences.PreferencesClient;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Preferences view: Maintenance settings
 *
 */
public class PreferencesPanelSystemMaintenance extends PreferencesPanel {

    /**
     * Loaded once when the class is initialised and shared by every panel instance; getIcon wraps
     * it in a new ImageIcon on each call.
     */
    private final static DalladexMultiResolutionImage ICON_MAINTENANCE
            = DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/client/preferences/maintenance.svg", 28, 48);
    /**
     * Static and reassigned by every constructor call. TimeUnitMaintenance.toString reads it, so
     * unit labels can only be produced after at least one panel has been constructed; before that
     * rb is null.
     */
    private static MecResourceBundle rb = null;
    /**
     * Every load and save goes through this client, addressed by the string keys used below.
     */
    private final PreferencesClient preferences;
    private JCheckBox jCheckBoxDeleteLogDirOlderThan;
    private JCheckBox jCheckBoxDeleteMsgOlderThan;
    /**
     * Raw type holding TimeUnitMaintenance items; savePreferences casts the selected item back to
     * that class.
     */
    private JComboBox jComboBoxTimeUnit;
    private JLabel jLabelMaxPendingTime;
    private JPanel jPanelDelLogfiles;
    private JPanel jPanelDeleteTransactions;
    private JPanel jPanelMargin;
    private JPanel jPanelPendingTime;
    private JPanel jPanelSpace;
    private JPanel jPanelSpacer;
    private JPanelUIHelp jPanelUIHelpDelTransactions;
    private JPanelUIHelpLabel jPanelUIHelpLabelDays;
    private JPanelUIHelpLabel jPanelUIHelpLabelHours;
    private JTextField jTextFieldDeleteLogDirOlderThan;
    private JTextField jTextFieldDeleteMsgOlderThan;
    private JTextField jTextFieldMaxPendingHours;

    /**
     * Steps run in a fixed order: bundle, client, widgets, then the unit entries day, hour and
     * minute. The first entry added becomes the selection until loadPreferences sets the stored
     * one.
     */
    public PreferencesPanelSystemMaintenance(BaseClient baseClient) {
        try {
            // The cast requires the bundle found for this base name to be a MecResourceBundle; any
            // other type ends in a ClassCastException.
            rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundlePreferences.class.getName());
        } catch (MissingResourceException e) {
            // A missing bundle becomes an unchecked exception, so no panel can exist without its
            // texts.
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
        this.preferences = new PreferencesClient(baseClient);
        initComponents();
        // The entries must exist before loadPreferences runs, because the combo box can only
        // select an item that is already in its list.
        this.jComboBoxTimeUnit.addItem(new TimeUnitMaintenance(TimeUnitMaintenance.MULTIPLIER_DAY));
        this.jComboBoxTimeUnit.addItem(new TimeUnitMaintenance(TimeUnitMaintenance.MULTIPLIER_HOUR));
        this.jComboBoxTimeUnit.addItem(new TimeUnitMaintenance(TimeUnitMaintenance.MULTIPLIER_MINUTE));
    }

    @Override
    public void loadPreferences() {
        // Numbers are shown as plain decimal text, which is the form savePreferences later parses
        // with Integer.parseInt.
        this.jCheckBoxDeleteMsgOlderThan.setSelected(this.preferences.getBoolean("automsgdelete"));
        this.jTextFieldDeleteMsgOlderThan.setText(String.valueOf(this.preferences.getInt("automsgdeleteolderthan")));
        this.jTextFieldMaxPendingHours.setText(String.valueOf(this.preferences.getInt("maxpendinghours")));
        this.jCheckBoxDeleteLogDirOlderThan.setSelected(this.preferences.getBoolean("autologdirdelete"));
        this.jTextFieldDeleteLogDirOlderThan.setText(String.valueOf(this.preferences.getInt("autologdirdeleteolderthan")));
        // A new instance is enough here because equals compares only the multiplier: a stored 3600
        // selects the hour entry. A value that matches none of the three entries leaves the
        // current selection unchanged, since the combo box is not editable.
        this.jComboBoxTimeUnit.setSelectedItem(new TimeUnitMaintenance(this.preferences.getInt("automsgdeleteolderthanmults")));
        //save preferences in the moment something is done with the combo box
        this.jComboBoxTimeUnit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Writes every field, not just the unit, so pending text edits are stored too,
                // under the same parsing rules.
                savePreferences();
            }
        });
    }

    /**
     * Fields are parsed in a fixed order. A zero or negative message age or log directory age is
     * replaced by the client's default for that key. For example, "0" in the message field stores
     * the default of automsgdeleteolderthan instead.
     */
    @Override
    public void savePreferences() {
        // All writes share one try block. A non-numeric entry throws NumberFormatException, which
        // is logged in the client's log, and only the values put before it are kept. For example,
        // letters in the pending-hours field still store the message age, its checkbox and the
        // unit, but not the pending hours or the log directory settings.
        try {
            int olderThanFiles = Integer.parseInt(this.jTextFieldDeleteMsgOlderThan.getText());
            if (olderThanFiles <= 0) {
                // The default comes back as a string and is parsed; if it is not numeric, the
                // exception ends the block and nothing after this point is stored.
                olderThanFiles = Integer.parseInt(this.preferences.getDefaultValue("automsgdeleteolderthan"));
            }
            this.preferences.putInt("automsgdeleteolderthan", olderThanFiles);
            this.preferences.putBoolean("automsgdelete", this.jCheckBoxDeleteMsgOlderThan.isSelected());
            // Stores the seconds per unit: 86400 for day, 3600 for hour, 60 for minute. The int
            // cast keeps these values exactly.
            this.preferences.putInt("automsgdeleteolderthanmults", (int) ((TimeUnitMaintenance) this.jComboBoxTimeUnit.getSelectedItem()).getMultiplier());
            int maxPendingHours = Integer.parseInt(this.jTextFieldMaxPendingHours.getText());
            // Unlike the two age fields, this value has no lower bound: zero or a negative number
            // is stored as entered.
            this.preferences.putInt("maxpendinghours", maxPendingHours);
            int olderThanLogDir = Integer.parseInt(this.jTextFieldDeleteLogDirOlderThan.getText());
            if (olderThanLogDir <= 0) {
                olderThanLogDir = Integer.parseInt(this.preferences.getDefaultValue("autologdirdeleteolderthan"));
            }
            this.preferences.putInt("autologdirdeleteolderthan", olderThanLogDir);
            this.preferences.putBoolean("autologdirdelete", this.jCheckBoxDeleteLogDirOlderThan.isSelected());
        } catch (Exception e) {
            // Any exception, including a failed cast or an error from the client, is only logged.
            // The dialog keeps the text the user typed.
            Logger.getLogger("de.dalladex.oftp2.client").log(Level.WARNING, e.getMessage(), e);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        // Three sub-panels (messages, log directories, pending time) are stacked in rows 0 to 2 of
        // jPanelMargin, which is placed at the top of this panel.
        jPanelMargin = new JPanel();
        jPanelSpacer = new JPanel();
        jPanelDeleteTransactions = new JPanel();
        jCheckBoxDeleteMsgOlderThan = new JCheckBox();
        jTextFieldDeleteMsgOlderThan = new JTextField();
        jComboBoxTimeUnit = new JComboBox<>();
        jPanelUIHelpDelTransactions = new JPanelUIHelp();
        jPanelDelLogfiles = new JPanel();
        jCheckBoxDeleteLogDirOlderThan = new JCheckBox();
        jTextFieldDeleteLogDirOlderThan = new JTextField();
        jPanelUIHelpLabelDays = new JPanelUIHelpLabel();
        jPanelPendingTime = new JPanel();
        jLabelMaxPendingTime = new JLabel();
        jTextFieldMaxPendingHours = new JTextField();
        jPanelUIHelpLabelHours = new JPanelUIHelpLabel();
        jPanelSpace = new JPanel();

        setLayout(new GridBagLayout());

        jPanelMargin.setLayout(new GridBagLayout());

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // This spacer has both weights set to 1 and sits in a far cell, so it takes the spare
        // space in jPanelMargin and keeps the three rows at the top left.
        gridBagConstraints.gridx = 8;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(1, 1, 1, 1);
        jPanelMargin.add(jPanelSpacer, gridBagConstraints);

        jPanelDeleteTransactions.setLayout(new GridBagLayout());

        jCheckBoxDeleteMsgOlderThan.setText(rb.getResourceString("label.deletemsgolderthan"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanelDeleteTransactions.add(jCheckBoxDeleteMsgOlderThan, gridBagConstraints);

        // Minimum and preferred sizes are set equal because GridBagLayout falls back to minimum
        // sizes when space is short; this keeps the field at 45x20.
        jTextFieldDeleteMsgOlderThan.setMinimumSize(new Dimension(45, 20));
        jTextFieldDeleteMsgOlderThan.setPreferredSize(new Dimension(45, 20));
        gridBagConstraints = new GridBagConstraints();
        // Columns 1 to 4 hold no component, and GridBagLayout gives empty columns zero width, so
        // column 5 sits right after the checkbox.
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 0, 5, 0);
        jPanelDeleteTransactions.add(jTextFieldDeleteMsgOlderThan, gridBagConstraints);

        jComboBoxTimeUnit.setMinimumSize(new Dimension(100, 22));
        jComboBoxTimeUnit.setPreferredSize(new Dimension(100, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 6;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanelDeleteTransactions.add(jComboBoxTimeUnit, gridBagConstraints);

        jPanelUIHelpDelTransactions.setToolTipText(rb.getResourceString("label.deletemsgolderthan.help"));
        jPanelUIHelpDelTransactions.setMinimumSize(new Dimension(20, 20));
        jPanelUIHelpDelTransactions.setPreferredSize(new Dimension(20, 20));
        // Limits the width of the help tooltip to 250 so that long help text wraps.
        jPanelUIHelpDelTransactions.setTooltipWidth(250);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 7;
        gridBagConstraints.gridy = 1;
        jPanelDeleteTransactions.add(jPanelUIHelpDelTransactions, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 7;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 0, 10, 0);
        // Row 0 of jPanelMargin; the log directory panel takes row 1 and the pending time panel
        // row 2.
        jPanelMargin.add(jPanelDeleteTransactions, gridBagConstraints);

        jPanelDelLogfiles.setLayout(new GridBagLayout());

        jCheckBoxDeleteLogDirOlderThan.setText(rb.getResourceString("label.deletelogdirolderthan"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanelDelLogfiles.add(jCheckBoxDeleteLogDirOlderThan, gridBagConstraints);

        jTextFieldDeleteLogDirOlderThan.setMinimumSize(new Dimension(45, 20));
        jTextFieldDeleteLogDirOlderThan.setPreferredSize(new Dimension(45, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 0, 5, 0);
        jPanelDelLogfiles.add(jTextFieldDeleteLogDirOlderThan, gridBagConstraints);

        jPanelUIHelpLabelDays.setToolTipText(rb.getResourceString("label.deletelogdirolderthan.days.help"));
        jPanelUIHelpLabelDays.setText(rb.getResourceString("label.deletelogdirolderthan.days"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 6;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        jPanelDelLogfiles.add(jPanelUIHelpLabelDays, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 7;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 0, 10, 0);
        jPanelMargin.add(jPanelDelLogfiles, gridBagConstraints);

        jPanelPendingTime.setLayout(new GridBagLayout());

        jLabelMaxPendingTime.setText(rb.getResourceString("label.maxpendinghour"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 10, 5, 5);
        jPanelPendingTime.add(jLabelMaxPendingTime, gridBagConstraints);

        jTextFieldMaxPendingHours.setMinimumSize(new Dimension(45, 20));
        jTextFieldMaxPendingHours.setPreferredSize(new Dimension(45, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 0, 5, 0);
        jPanelPendingTime.add(jTextFieldMaxPendingHours, gridBagConstraints);

        jPanelUIHelpLabelHours.setToolTipText(rb.getResourceString("label.pendingtime.hour.help"));
        jPanelUIHelpLabelHours.setText(rb.getResourceString("label.pendingtime.hour"));
        jPanelUIHelpLabelHours.setTooltipWidth(250);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 6;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        jPanelPendingTime.add(jPanelUIHelpLabelHours, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 7;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 0, 10, 0);
        jPanelMargin.add(jPanelPendingTime, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(15, 0, 5, 5);
        // No gridx or gridy is set, so the RELATIVE defaults put jPanelMargin in the first cell;
        // weightx 1 with HORIZONTAL fill stretches it across the width.
        add(jPanelMargin, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.gridheight = 5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        // With weighty 1 this empty panel takes all extra height below the settings, so they stay
        // at the top.
        add(jPanelSpace, gridBagConstraints);

    }

    @Override
    public ImageIcon getIcon() {
        // A new ImageIcon is built on every call, each time over the same shared image.
        return new ImageIcon(ICON_MAINTENANCE);
    }

    @Override
    public String getTabResource() {
        // Returns a resource key, not display text.
        return ("tab.maintenance");
    }

    /**
     * Combo box item that wraps a number of seconds. equals and hashCode depend only on the
     * multiplier, so a freshly built instance matches the entry already in the list.
     */
    public static class TimeUnitMaintenance {

        /**
         * These come to 86400, 3600 and 60 seconds.
         */
        public static final long MULTIPLIER_DAY = TimeUnit.DAYS.toSeconds(1);
        public static final long MULTIPLIER_HOUR = TimeUnit.HOURS.toSeconds(1);
        public static final long MULTIPLIER_MINUTE = TimeUnit.MINUTES.toSeconds(1);
        private final long multiplier;

        public TimeUnitMaintenance(long multiplier) {
            this.multiplier = multiplier;
        }

        @Override
        public String toString() {
            // The combo box shows this text. A multiplier that is not one of the three constants
            // shows as "Unknown value" plus the number, e.g. 120 gives "Unknown value 120".
            if (this.getMultiplier() == MULTIPLIER_DAY) {
                return (rb.getResourceString("maintenancemultiplier.day"));
            } else if (this.getMultiplier() == MULTIPLIER_HOUR) {
                return (rb.getResourceString("maintenancemultiplier.hour"));
            } else if (this.getMultiplier() == MULTIPLIER_MINUTE) {
                return (rb.getResourceString("maintenancemultiplier.minute"));
            }
            return ("Unknown value " + this.getMultiplier());
        }

        @Override
        public boolean equals(Object anObject) {
            if (anObject == this) {
                return true;
            }
            // The null check is also covered by instanceof, which is false for null.
            if (anObject == null || !(anObject instanceof TimeUnitMaintenance)) {
                return false;
            }
            TimeUnitMaintenance entry = (TimeUnitMaintenance) anObject;
            return (entry.getMultiplier() == this.getMultiplier());
        }

        @Override
        public int hashCode() {
            int hash = 7;
            // Folds the high and low 32 bits of the long into the hash. For 3600 the high bits are
            // zero, so the hash is 53*7+3600 = 3971.
            hash = 53 * hash + (int) (this.getMultiplier() ^ (this.getMultiplier() >>> 32));
            return hash;
        }

        public long getMultiplier() {
            return multiplier;
        }
    }
}
