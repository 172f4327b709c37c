package de.dalladex.util;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a command line in the shell of the system (sh -c, on Windows cmd /c)
 */
public class Exec {

    /**
     * Runs the command, copies its output to out and its error output to err and returns its
     * exit code when it has ended. The command refers to the arguments as ${1}, ${2}... (sh only)
     */
    public int start(String command, List<String> arguments, PrintStream out, PrintStream err) throws Exception {
        boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
        List<String> shellCommand = new ArrayList<String>(windows
                ? List.of("cmd", "/c", command) : List.of("/bin/sh", "-c", command, "sh"));
        if (!windows) {
            shellCommand.addAll(arguments);
        }
        Process process = new ProcessBuilder(shellCommand).start();
        Thread errThread = new Thread(() -> this.copy(process.getErrorStream(), err));
        errThread.start();
        this.copy(process.getInputStream(), out);
        int returnCode = process.waitFor();
        errThread.join();
        return (returnCode);
    }

    private void copy(InputStream in, PrintStream out) {
        try (in) {
            in.transferTo(out);
            out.flush();
        } catch (Exception e) {
            //the process has ended
        }
    }

}
