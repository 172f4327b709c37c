/*
 * Supplies the English texts for the transmission's life cycle as key and text pairs returned by
 * getContents. These are the process state labels, the log line for a state change and the
 * messages for deleting the outbound transfer file, checking a directory and moving a file.
 */
package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.util.MecResourceBundle;

/**
 * English texts of the transmission: the process states (state 5 per direction as process.5.n,
 * process.4 takes the progress as {0}) and the file handling between the states, {0} is the
 * caller there
 */
public class ResourceBundleTransmission extends MecResourceBundle {

    private static final long serialVersionUID = 1L;

    @Override
    public Object[][] getContents() {
        return (CONTENTS);
    }

    /**
     * The process labels run from process.0 to process.8 in process order. state.changed takes the
     * caller and the old and new labels, and file.move.failed adds the error as {3}.
     */
    static final Object[][] CONTENTS = {
        {"process.0", "Waiting for preprocessing"},
        {"process.1", "Preprocessing"},
        {"process.2", "Waiting for outbound transmission"},
        {"process.3", "Preparing transmission"},
        {"process.4", "In transfer ({0})"},
        {"process.5.1", "Waiting for postprocessing"},
        {"process.5.2", "Waiting for inbound acknowledgement (EERP/NERP)"},
        {"process.5.3", "Acknowledgement routing (EERP/NERP)"},
        {"process.6", "Postprocessing"},
        {"process.7", "Waiting for outbound acknowledgement (EERP/NERP)"},
        {"process.8", "Finished"},
        {"state.changed", "{0}: Process state changed from \"{1}\" to \"{2}\""},
        {"data.deleted", "{0}: Outbound transfer file deleted [{1}]"},
        {"data.delete.failed", "Failed to delete outbound transfer file [{0}]: {1}"},
        {"ensured.directory.exists", "{0}: Directory [{1}] exists"},
        {"file.move.start", "{0}: Moving file [{1}] to [{2}]"},
        {"file.move.success", "{0}: File moved"},
        {"file.move.skipped", "{0}: File is already in place, not moved"},
        {"file.move.failed", "{0}: The system is unable to move the file \"{1}\" to \"{2}\": {3}"},};

}
