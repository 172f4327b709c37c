/*
 * English message texts of the directory poll manager, as pairs of key and pattern with numbered
 * placeholders. The placeholders are filled from the arguments given to getResourceString.
 * getContents returns the one static table.
 */
package de.dalladex.comm.oftp2.server.poll;

import de.dalladex.util.MecResourceBundle;

/**
 * English texts of the directory poll manager, poll.started and poll.updated take receiver,
 * subdirectory, virtual filename, ignore list and interval in seconds
 */
public class ResourceBundleDirPollManager extends MecResourceBundle {

    private static final long serialVersionUID = 1L;

    @Override
    public Object[][] getContents() {
        // The same array is returned on every call, so all callers share it.
        return (CONTENTS);
    }

    /**
     * The stop texts use only the first three values of DirPollManager.describe, and the manager
     * texts take the number of polls in the map. warning.move takes the file, the target directory
     * and the error message. directory.created.error takes the directory and the message, and
     * messagefile.deleted the transmission's display text and the file path.
     */
    static final Object[][] CONTENTS = new Object[][]{
        {"none", "None"},
        {"manager.status.modified", "The directory poll manager has modified directory polls, {0} directories are polled"},
        {"manager.started", "Directory poll manager for outbound transmissions started, {0} directories are polled"},
        {"poll.stopped", "[Directory poll] The poll for the receiver \"{0}\", subdirectory \"{1}\", virtual filename [\"{2}\"] has been stopped."},
        {"poll.stopped.notscheduled", "[Directory poll] Tried to stop the poll for the receiver \"{0}\", subdirectory \"{1}\", virtual filename [\"{2}\"] - but there was no such poll."},
        {"poll.started", "[Directory poll] The poll for the receiver \"{0}\", subdirectory \"{1}\", virtual filename [\"{2}\"] has been started. Ignore: \"{3}\". Interval: {4}s"},
        {"poll.updated", "[Directory poll] The poll for the receiver \"{0}\", subdirectory \"{1}\", virtual filename [\"{2}\"] has been updated. Ignore: \"{3}\". Interval: {4}s"},
        {"warning.ro", "[Directory poll] Outbound file {0} is read-only, the file is ignored."},
        {"warning.noread", "[Directory poll] No read access to the outbound file {0}, the file is ignored."},
        {"warning.notcomplete", "[Directory poll] Outbound file {0} is not complete yet, the file is ignored."},
        {"messagefile.deleted", "[Directory poll] {0}: The file \"{1}\" has been deleted and passed to the processing queue of the server."},
        {"directory.created", "[Directory poll] The directory \"{0}\" has been created."},
        {"directory.created.error", "[Directory poll] The directory \"{0}\" has not been created: {1}"},
        {"warning.move", "[Directory poll] The file \"{0}\" could not be moved to \"{1}\" and is ignored in this poll: {2}"},
        {"title.list.polls.running", "Summary of the polled directories:"},
        {"title.list.polls.stopped", "The following polls have been stopped"},
        {"title.list.polls.started", "The following polls have been started/updated"}
    };
}
