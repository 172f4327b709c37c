/*
 * Runs the server as a separate JVM in a JUnit temporary directory, the way it is started by hand,
 * and checks what it leaves behind. startServer builds the java command from the test classpath
 * and gives it a free client port. It sends all console output to console.txt, then polls the
 * day's log until the server reports it is up. stopServer ends the process and waits for it to
 * exit. testStartStopRestart uses these helpers to check the lock file, the refusal of a second
 * instance, cleanup on shutdown and that a restart reuses the database.
 */
package de.dalladex.comm.oftp2.server;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Starts the server as a user does, in an empty directory, and stops it with SIGTERM
 */
public class OFTP2ServerTest {

    @TempDir
    Path dir;

    /**
     * Starts the server in the directory and waits until its log says it is up. The clients
     * port is a free one unless the properties set it.
     */
    public static Process startServer(Path dir, String... properties) throws Exception {
        // Under Surefire the classpath of the tests is in surefire.test.class.path. Elsewhere
        // java.class.path is used, so the child JVM sees the same classes as the test.
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        java.util.List<String> command = new java.util.ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        command.add(classpath);
        // Binding to port 0 lets the OS choose a free port, which is read and released when the
        // socket closes. The server can then bind it, so parallel servers do not collide on a
        // fixed port.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            command.add("-Doftp2.clientserver.port=" + socket.getLocalPort());
        }
        // The caller's properties follow the generated port setting. On the java command line a
        // later -D for the same name takes effect, which is how a caller overrides the port.
        command.addAll(java.util.Arrays.asList(properties));
        command.add(OFTP2Server.class.getName());
        Process process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(dir.resolve("console.txt").toFile()).start();
        // Polls every 200 ms for up to 60 seconds. A process that has already exited fails at
        // once, with its console output in the message, instead of waiting out the whole timeout.
        long end = System.currentTimeMillis() + 60000;
        while (!readLog(dir).contains("is up and running")) {
            assertTrue(process.isAlive(), () -> "Server ended: " + readConsole(dir));
            assertTrue(System.currentTimeMillis() < end, "Server did not start");
            Thread.sleep(200);
        }
        return (process);
    }

    /**
     * The log is expected at log/<today as yyyy-MM-dd>/oftp2.log below the directory. Any read
     * error, including the file not existing yet, gives an empty string, so the startup loop
     * simply keeps polling.
     */
    static String readLog(Path dir) {
        try {
            return (Files.readString(dir.resolve("log").resolve(LocalDate.now().toString()).resolve("oftp2.log")));
        } catch (Exception e) {
            return ("");
        }
    }

    static String readConsole(Path dir) {
        try {
            return (Files.readString(dir.resolve("console.txt")));
        } catch (Exception e) {
            return ("");
        }
    }

    public static void stopServer(Process process) throws Exception {
        // Process.destroy asks the process to terminate normally, which lets the server's shutdown
        // path run. The assertion fails if it has not exited within 30 seconds.
        process.destroy();
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
    }

    @Test
    public void testStartStopRestart() throws Exception {
        Process server = startServer(this.dir);
        assertTrue(Files.exists(this.dir.resolve("oftp2server.lock")));
        assertTrue(new File(this.dir.toFile(), "db").isDirectory());
        assertTrue(readLog(this.dir).contains("New database"));
        //a second server in the same directory is refused
        Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                OFTP2Server.class.getName()).directory(this.dir.toFile()).start();
        assertTrue(second.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, second.exitValue());
        stopServer(server);
        assertTrue(readLog(this.dir).contains("has been shut down"));
        assertFalse(Files.exists(this.dir.resolve("oftp2server.lock")));
        // The server's own lock file and the database lock file in db must both be removed by the
        // shutdown.
        assertFalse(Files.exists(this.dir.resolve("db").resolve("oftp2.lck")));
        //restart: the database is found again
        server = startServer(this.dir);
        stopServer(server);
        String log = readLog(this.dir);
        // Both runs write to the same day's log, and an earlier check proved "New database" occurs
        // at least once. Equal first and last positions therefore mean the restart did not create
        // the database again.
        assertEquals(log.indexOf("New database"), log.lastIndexOf("New database"));
    }

}
