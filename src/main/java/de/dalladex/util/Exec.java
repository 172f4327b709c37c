package de.dalladex.util;

import java.io.InputStream;
import java.io.PrintStream;

/**
 * Runs a command line in the shell of the system (sh -c, on Windows cmd /c)
 */
public class Exec {

    /**
     * Runs the command, copies its output to out and its error output to err and returns its
     * exit code when it has ended
     */
    public int start(String command, PrintStream out, PrintStream err) throws Exception {
        String[] shellCommand = System.getProperty("os.name").toLowerCase().startsWith("windows")
                ? new String[]{"cmd", "/c", command} : new String[]{"/bin/sh", "-c", command};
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
