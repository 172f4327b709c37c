/*
 * Supplies the message patterns, looked up by key, for logging a shell command that runs after a
 * send or after a receipt.
 */
package de.dalladex.comm.oftp2.exec;

import de.dalladex.util.MecResourceBundle;

/**
 * Resource bundle to log events in ShellExecution
 *
 *
 */
public class ResourceBundleExecuteShellCommand extends MecResourceBundle {

    /**
     * Version UID for this class: 1
     */
    private static final long serialVersionUID = 1L;

    @Override
    public Object[][] getContents() {
        return (CONTENTS);
    }

    /**
     * Each row pairs a key with its pattern; {0} and {1} are placeholders for the first and second
     * argument the caller passes.
     */
    static final Object[][] CONTENTS = {
        {"executing.receipt", "{0}: Executing shell command after receipt."},
        {"executing.send", "{0}: Executing shell command after send."},
        {"executing.command.display", "{0}: Shell command: \"{1}\"."},
        {"executing.command.parameter", "{0}: The following parameters are available for this call:"},
        {"executed.command", "{0}: Shell command executed, returncode={1}."}
    };

}
