/*
 * Supplies the English message texts of the maintenance poll as key and pattern pairs. The {0},
 * {1} and {2} slots take the arguments passed with each key, and {2,date,yyyy-MM-dd HH:mm:ss}
 * formats a date argument.
 */
package de.dalladex.comm.oftp2.server.poll;

import de.dalladex.util.MecResourceBundle;

/**
 * English texts of the system maintenance of the server
 */
public class ResourceBundleSystemMaintenance extends MecResourceBundle {

    private static final long serialVersionUID = 1L;

    @Override
    public Object[][] getContents() {
        // Returns the shared array itself, the table that keys are looked up in.
        return (CONTENTS);
    }

    static final Object[][] CONTENTS = new Object[][]{
        {"transmission.waittime.exceeded", "[Maintenance] No EERP/NERP has been received within {0} hours, the transmission has been set to failed."},
        {"transmission.deleted", "[Maintenance] The transmission {0} {1} of {2,date,yyyy-MM-dd HH:mm:ss} is older than the set age and has been deleted with its log and its temporary files."},
        {"file.delete.failed", "[Maintenance] The file \"{0}\" could not be deleted: {1}"},
        {"logdir.deleted", "[Maintenance] The log directory \"{0}\" is older than {1} days and has been deleted."},
        {"logdir.delete.failed", "[Maintenance] The log directory \"{0}\" could not be deleted: {1}"}
    };
}
