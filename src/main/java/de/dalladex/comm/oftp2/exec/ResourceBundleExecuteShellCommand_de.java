/*
 * German-language log messages for the shell command runner, found by ResourceBundle through the
 * _de suffix of the class name.
 */
package de.dalladex.comm.oftp2.exec;

import de.dalladex.util.MecResourceBundle;

/**
 * Resource bundle to log events in ShellExecution
 *
 *
 */
public class ResourceBundleExecuteShellCommand_de extends MecResourceBundle {

    /**
     * Version UID for this class: 1
     */
    private static final long serialVersionUID = 1L;

    @Override
    public Object[][] getContents() {
        return (CONTENTS);
    }

    /**
     * Keys match the five names ExecuteShellCommand looks up; {0} takes the file shown in the log
     * and {1} the command text or the return code.
     */
    static final Object[][] CONTENTS = {
        {"executing.receipt", "{0}: F\u00fchre Shell Kommando nach Datenempfang aus."},
        {"executing.send", "{0}: F\u00fchre Shell Kommando nach Datenversand aus."},
        {"executing.command.display", "{0}: Shell Kommando: \"{1}\"."},
        {"executing.command.parameter", "{0}: Die folgenden Parameter sind f\u00fcr diesen Aufruf verf\u00fcgbar:"},
        {"executed.command", "{0}: Shell Kommando ausgef\u00fchrt, returncode={1}."}
    };

}
