/*
 * Starts the server process and keeps it running. main first takes an exclusive lock on the lock
 * file, then sets up logging and starts the database. After that it builds the services that share
 * the database in a fixed order, and at the end it holds the main thread until inShutdownProcess
 * is set. Logging depends on two system properties being set before any logger exists, and
 * ServerLogManager keeps the handlers open during the shutdown hooks. A failure during startup is
 * reported, the lock file is removed and the process exits with status 1.
 */
package de.dalladex.comm.oftp2.server;

import de.dalladex.comm.oftp2.OFTP2ServerVersion;
import de.dalladex.comm.oftp2.database.DBDriverManager;
import de.dalladex.comm.oftp2.database.DBDriverManagerHSQL;
import de.dalladex.comm.oftp2.database.DBDriverManagerPostgreSQL;
import de.dalladex.comm.oftp2.database.IDBServer;
import de.dalladex.comm.oftp2.portlistener.PortListenerHandler;
import de.dalladex.comm.oftp2.server.session.ConnectionAttemptControl;
import de.dalladex.comm.oftp2.server.session.SessionControl;
import de.dalladex.comm.oftp2.server.poll.DirPollManager;
import de.dalladex.comm.oftp2.server.poll.PostprocessingPollThread;
import de.dalladex.comm.oftp2.server.poll.PreprocessingPollThread;
import de.dalladex.comm.oftp2.server.poll.SystemMaintenancePollThread;
import de.dalladex.comm.oftp2.server.transmission.TransmissionLoggingHandlerDB;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.NamedThreadFactory;
import de.dalladex.util.clientserver.ClientServer;
import de.dalladex.util.security.cert.CertificateManager;
import de.dalladex.util.security.cert.KeystoreStorageImplDB;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * Start of the OFTP2 server. It works in the current directory: the database in db, the
 * messages in messages, the log files in log (one directory per day) and a lock file that
 * keeps a second server out of the directory.
 */
public class OFTP2Server {

    /**
     * Plugins of the server, none is activated
     */
    public static final Plugins PLUGINS = new Plugins();
    /**
     * TLS protocols the port listeners offer, the first one selects the SSL context
     */
    public static final String[] SSL_PROTOCOL_LIST = new String[]{"TLSv1.3", "TLSv1.2"};
    /**
     * Set as soon as the server shuts down
     */
    public static volatile boolean inShutdownProcess = false;

    /**
     * The path is relative, so the lock applies to the working directory.
     */
    private static final Path LOCK_FILE = Paths.get("oftp2server.lock");
    /**
     * The channel stays open for the life of the process, since closing it would drop the lock.
     */
    private static FileChannel lockChannel = null;
    private static FileLock lock = null;
    /**
     * The running OFTP2 sessions, set at the start before any listener or connection
     */
    private static SessionControl sessionControl = null;

    public static void main(String[] args) throws Exception {
        // must happen before the first logger is created
        System.setProperty("java.util.logging.manager", ServerLogManager.class.getName());
        // In the format, argument 1 is the time, 4 the level, 5 the message and 6 any thrown
        // exception.
        System.setProperty("java.util.logging.SimpleFormatter.format",
                "[%1$tF %1$tT] %4$s: %5$s%6$s%n");
        MecResourceBundle rb = (MecResourceBundle) ResourceBundle.getBundle(
                ResourceBundleOFTP2Server.class.getName());
        // A second server in the same directory fails tryLock and exits with status 1 before any
        // logging or database work.
        if (!createLockFile()) {
            System.err.println(rb.getResourceString("server.already.running",
                    OFTP2ServerVersion.getProductName(), LOCK_FILE.toAbsolutePath()));
            System.exit(1);
        }
        Logger logger = createLogger();
        logger.info(rb.getResourceString("server.startup", OFTP2ServerVersion.getProductName(),
                OFTP2ServerVersion.getVersion()));
        try {
            // PLUGINS activates nothing, so DBDriverManagerHSQL is always chosen here.
            DBDriverManager dbDriverManager = PLUGINS.isActivated("PostgreSQL")
                    ? DBDriverManagerPostgreSQL.instance() : DBDriverManagerHSQL.instance();
            IDBServer dbServer = dbDriverManager.startDBServer();
            logger.addHandler(new TransmissionLoggingHandlerDB(dbDriverManager));
            // The shutdown hook is registered as soon as the database server runs, so the
            // System.exit in the catch below also runs it.
            Runtime.getRuntime().addShutdownHook(new ServerShutdownThread(dbServer));
            new ServerStartupSequence(logger).performWork();
            // The port comes from the system property oftp2.clientserver.port; it is 1235 when the
            // property is unset or not a number.
            int clientServerPort = Integer.getInteger("oftp2.clientserver.port", 1235);
            ClientServer clientServer = new ClientServer(logger, clientServerPort);
            // getSessionControl returns null until this line has run.
            sessionControl = new SessionControl(dbDriverManager);
            ConnectionAttemptControl.instance(dbDriverManager);
            // The signing and encryption certificates (keystore 2) and the TLS certificates
            // (keystore 1) are each loaded once here and shared with the scheduler and the polls.
            CertificateManager certificateManagerEncSign = new CertificateManager(logger);
            certificateManagerEncSign.loadKeystoreCertificates(new KeystoreStorageImplDB(SystemEventManagerImplOFTP2.instance(), dbDriverManager, 2, "PKCS12"));
            CertificateManager certificateManagerTLS = new CertificateManager(logger);
            certificateManagerTLS.loadKeystoreCertificates(new KeystoreStorageImplDB(SystemEventManagerImplOFTP2.instance(), dbDriverManager, 1, "PKCS12"));
            PortListenerHandler portListenerHandler = new PortListenerHandler(logger, dbDriverManager, clientServer);
            portListenerHandler.startAllPortListener();
            new OutboundConnectionScheduler(logger, dbDriverManager, clientServer, certificateManagerEncSign,
                    certificateManagerTLS, portListenerHandler).start();
            // With two threads, pre- and postprocessing can run at the same time; each starts 5
            // seconds after the start and then 5 seconds after its previous run ends.
            ScheduledExecutorService processingPoll = Executors.newScheduledThreadPool(2, new NamedThreadFactory("processing-poll"));
            processingPoll.scheduleWithFixedDelay(new PreprocessingPollThread(clientServer, certificateManagerEncSign, dbDriverManager), 5, 5, TimeUnit.SECONDS);
            processingPoll.scheduleWithFixedDelay(new PostprocessingPollThread(clientServer, certificateManagerEncSign, certificateManagerTLS, dbDriverManager), 5, 5, TimeUnit.SECONDS);
            ScheduledExecutorService maintenance = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("system-maintenance"));
            // Maintenance runs on one thread once a minute, first after one minute, with the
            // directory log as its log root.
            maintenance.scheduleWithFixedDelay(new SystemMaintenancePollThread(clientServer, dbDriverManager, Paths.get("log")), 1, 1, TimeUnit.MINUTES);
            DirPollManager dirPollManager = new DirPollManager(logger, dbDriverManager, clientServer);
            dirPollManager.start();
            // The client server starts last, once every service it dispatches to exists.
            clientServer.start(new ClientRequestDispatcher(dbDriverManager, dirPollManager, portListenerHandler));
            logger.info(rb.getResourceString("server.started", OFTP2ServerVersion.getProductName(),
                    clientServerPort));
        } catch (Throwable e) {
            // Throwable is caught, so errors as well as exceptions end the process with the lock
            // file removed.
            SystemEventManagerImplOFTP2.instance().systemFailure(e);
            deleteLockFile();
            System.exit(1);
        }
        // The main thread checks the shutdown flag once a second while the other threads do the
        // work.
        while (!inShutdownProcess) {
            Thread.sleep(1000);
        }
    }

    /**
     * The running OFTP2 sessions
     */
    public static SessionControl getSessionControl() {
        return (sessionControl);
    }

    /**
     * Creates and locks the lock file, false if another server holds it
     */
    private static synchronized boolean createLockFile() throws Exception {
        // Mode rw creates the file if it does not exist.
        lockChannel = new RandomAccessFile(LOCK_FILE.toFile(), "rw").getChannel();
        // tryLock returns null when another process holds the lock on the file.
        lock = lockChannel.tryLock();
        if (lock == null) {
            // Only this channel is closed; the file the other server locked is left in place.
            lockChannel.close();
            return (false);
        }
        return (true);
    }

    public static synchronized void deleteLockFile() {
        try {
            // The method does nothing unless this process holds the lock, so a second call has no
            // effect. The lock is released and the channel closed before the file is deleted, and
            // lock becomes null only after all three succeed.
            if (lock != null) {
                lock.release();
                lockChannel.close();
                Files.deleteIfExists(LOCK_FILE);
                lock = null;
            }
        } catch (Exception e) {
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 1201);
        }
    }

    /**
     * The server logger writes to the console and to log/<date>/oftp2.log
     */
    private static Logger createLogger() {
        // This is the same logger name ClientRequestDispatcher passes to its certificate manager,
        // so both use the handlers set up here.
        Logger logger = Logger.getLogger("de.dalladex.oftp2");
        // Parent handlers are turned off so the root console handler does not print each record a
        // second time.
        logger.setUseParentHandlers(false);
        //all levels pass: the log settings decide which session details are written
        logger.setLevel(Level.ALL);
        ConsoleHandler consoleHandler = new ConsoleHandler();
        consoleHandler.setLevel(Level.ALL);
        // One SimpleFormatter serves both handlers and uses the format property set in main.
        Formatter formatter = new SimpleFormatter();
        consoleHandler.setFormatter(formatter);
        logger.addHandler(consoleHandler);
        DailyLogFileHandler fileHandler = new DailyLogFileHandler();
        fileHandler.setLevel(Level.ALL);
        fileHandler.setFormatter(formatter);
        logger.addHandler(fileHandler);
        // From here on ServerLogManager ignores reset.
        ServerLogManager.serverLoggerCreated = true;
        return (logger);
    }

    /**
     * Which plugins are activated: none, nothing activates one
     */
    public static class Plugins {

        /**
         * An immutable empty set, so isActivated is always false.
         */
        private final Set<String> activatedPlugins = Collections.emptySet();

        public boolean isActivated(String pluginName) {
            return (this.activatedPlugins.contains(pluginName));
        }
    }

    /**
     * Writes the log to a file in a directory of the day: log/yyyy-MM-dd/oftp2.log
     */
    private static class DailyLogFileHandler extends StreamHandler {

        /**
         * Null until the first record, which forces the first file to be opened.
         */
        private LocalDate currentDay = null;

        @Override
        public synchronized void publish(LogRecord record) {
            LocalDate today = LocalDate.now();
            // On the first record of a new day, a new directory and file are opened;
            // setOutputStream flushes and closes the previous stream.
            if (!today.equals(this.currentDay)) {
                try {
                    File dir = new File("log", today.toString());
                    dir.mkdirs();
                    // The file is opened in append mode, so a restart on the same day continues
                    // the same file.
                    this.setOutputStream(new FileOutputStream(new File(dir, "oftp2.log"), true));
                    this.currentDay = today;
                } catch (Exception e) {
                    this.reportError(e.getMessage(), e, java.util.logging.ErrorManager.OPEN_FAILURE);
                    // On failure the record is dropped and currentDay stays unchanged, so the next
                    // record tries again.
                    return;
                }
            }
            super.publish(record);
            // The stream is flushed after each record, so the file is up to date even if the
            // process ends abruptly.
            this.flush();
        }
    }

    /**
     * Keeps the log handlers open while the shutdown hooks run, so the shutdown is still logged
     */
    public static class ServerLogManager extends LogManager {

        private static volatile boolean serverLoggerCreated = false;

        @Override
        public void reset() {
            // Before the server logger exists, reset works as usual; after that it does nothing,
            // so the handlers stay open while the shutdown hooks log.
            if (!serverLoggerCreated) {
                super.reset();
            }
        }
    }

}
