/*
 * Maps the setting keys of PreferencesOFTP2, plus a module name and a reset notice, to their
 * English display texts. getContents hands this key and text table to the bundle base class.
 */
package de.dalladex.comm.oftp2.preferences;

import de.dalladex.util.MecResourceBundle;

/**
 * English display names of the settings
 */
public class ResourceBundlePreferencesOFTP2 extends MecResourceBundle {

    @Override
    public Object[][] getContents() {
        // The static array itself is returned on each call, so a caller that changed it would
        // change every later lookup.
        return (CONTENTS);
    }

    /**
     * Each row is a key followed by its text. The keys are the constants of PreferencesOFTP2, so
     * renaming a constant keeps its text. The {0} in setting.reset is a placeholder for the first
     * argument passed when the text is formatted, here the name of the setting.
     */
    static final Object[][] CONTENTS = {
        {"module.name", "[Settings]"},
        {"setting.reset", "The setting \"{0}\" has been reset to its default value"},
        {PreferencesOFTP2.DIR_MSG, "Message directory"},
        {PreferencesOFTP2.LOG_STATESANDSIGNALS, "Log states and signals"},
        {PreferencesOFTP2.LOG_MESSAGEDETAILS, "Log message details"},
        {PreferencesOFTP2.LOG_MESSAGES, "Log messages"},
        {PreferencesOFTP2.LOG_BYTES, "Log bytes"},
        {PreferencesOFTP2.LOG_SESSIONVARS, "Log session variables"},
        {PreferencesOFTP2.LOG_DATAEXCHANGEBUFFER, "Log data exchange buffers"},
        {PreferencesOFTP2.LOG_TRANSMISSIONPROCESSING, "Log pre- and postprocessing"},
        {PreferencesOFTP2.AUTO_MSG_DELETE, "Delete old transmissions"},
        {PreferencesOFTP2.AUTO_MSG_DELETE_OLDERTHAN, "Delete transmissions older than"},
        {PreferencesOFTP2.AUTO_MSG_DELETE_OLDERTHAN_MULTIPLIER_S, "Unit of the transmission age"},
        {PreferencesOFTP2.MAX_PENDING_HOURS, "Maximum pending hours"},
        {PreferencesOFTP2.LAST_UPDATE_CHECK, "Last update check"},
        {PreferencesOFTP2.RECEIPT_PARTNER_SUBDIR, "Sender subdirectory for inbound files"},
        {PreferencesOFTP2.CONNECTION_RETRY_WAIT_TIME_IN_S, "Wait time before a connection retry"},
        {PreferencesOFTP2.AUTO_LOGDIR_DELETE, "Delete old log directories"},
        {PreferencesOFTP2.AUTO_LOGDIR_DELETE_OLDERTHAN, "Delete log directories older than (days)"},};

}
