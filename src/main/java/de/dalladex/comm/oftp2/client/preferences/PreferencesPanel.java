package de.dalladex.comm.oftp2.client.preferences;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * A tab of the preferences dialog
 */
public abstract class PreferencesPanel extends JPanel {

    /**
     * Reads the settings and displays them; called once when the dialog is built
     */
    public abstract void loadPreferences();

    /**
     * Writes the displayed settings; called when the dialog is closed with OK
     */
    public abstract void savePreferences();

    public abstract ImageIcon getIcon();

    /**
     * Resource key of the tab title in ResourceBundlePreferences
     */
    public abstract String getTabResource();

}
