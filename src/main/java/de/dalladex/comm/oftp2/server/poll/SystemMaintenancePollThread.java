/*
 * Runs one maintenance pass each time run is called. On one database connection with auto-commit
 * off, it first fails the outbound and routed transmissions that waited too long for their
 * acknowledgement. If enabled, it then deletes old transmissions with their files, and it tells
 * connected clients to refresh their transmission list when either step changed something. After
 * that connection is closed, it removes old daily log directories if enabled. Settings are read
 * again on every pass, and failures in the database steps and in the log cleanup are logged, not
 * thrown.
 */
package de.dalladex.comm.oftp2.server.poll;

import de.dalladex.comm.oftp2.clientserver.message.RefreshClientTransmissionOverviewList;
import de.dalladex.comm.oftp2.preferences.PreferencesOFTP2;
import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.comm.oftp2.server.transmission.TransmissionAccessDB;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.clientserver.ClientServer;
import de.dalladex.util.database.IDBDriverManager;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Maintenance of the server as the maintenance settings say: fails the outbound transmissions
 * that wait too long for their EERP/NERP, deletes old transmissions and old daily log directories
 */
public class SystemMaintenancePollThread implements Runnable {

    private final Logger logger = Logger.getLogger("de.dalladex.oftp2");
    private final MecResourceBundle rb;
    private final ClientServer clientServer;
    private final IDBDriverManager dbDriverManager;
    /**
     * Holds the daily log directories yyyy-MM-dd
     */
    private final Path logDir;

    /**
     * The bundle is loaded once at construction, so a missing bundle fails here with a
     * RuntimeException and not in the middle of a pass.
     */
    public SystemMaintenancePollThread(ClientServer clientServer, IDBDriverManager dbDriverManager, Path logDir) {
        try {
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundleSystemMaintenance.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
        this.clientServer = clientServer;
        this.dbDriverManager = dbDriverManager;
        this.logDir = logDir;
    }

    @Override
    public void run() {
        // A new preferences object on every pass, so changed settings take effect on the next run.
        PreferencesOFTP2 preferences = new PreferencesOFTP2(this.dbDriverManager);
        Connection runtimeConnectionNoAutoCommit = null;
        try {
            runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(2);
            // The same connection, without auto-commit, is handed to both database steps of this
            // pass.
            runtimeConnectionNoAutoCommit.setAutoCommit(false);
            boolean modified = this.failPendingTransmissions(preferences.getInt(PreferencesOFTP2.MAX_PENDING_HOURS),
                    runtimeConnectionNoAutoCommit);
            if (preferences.getBoolean(PreferencesOFTP2.AUTO_MSG_DELETE)) {
                // The cast happens before the multiplication, so it is done in long and cannot
                // overflow int; for example, 30 with a multiplier of 86400 gives 2,592,000
                // seconds.
                long olderThanSeconds = (long) preferences.getInt(PreferencesOFTP2.AUTO_MSG_DELETE_OLDERTHAN)
                        * preferences.getInt(PreferencesOFTP2.AUTO_MSG_DELETE_OLDERTHAN_MULTIPLIER_S);
                // The deletion runs whether or not the first step failed anything, and |= keeps a
                // true from either step.
                modified |= this.deleteOldTransmissions(olderThanSeconds, runtimeConnectionNoAutoCommit);
            }
            // Clients are told to refresh only when at least one transmission was failed or
            // deleted.
            if (modified) {
                this.clientServer.broadcastToClients(new RefreshClientTransmissionOverviewList());
            }
        } catch (Throwable e) {
            this.logger.warning("Maintenance: [" + e.getClass().getSimpleName() + "]: " + e.getMessage());
        } finally {
            // The connection is closed whatever happened above; an error while closing is ignored.
            if (runtimeConnectionNoAutoCommit != null) {
                try {
                    runtimeConnectionNoAutoCommit.close();
                } catch (Exception ignore) {
                }
            }
        }
        // This step is outside the try, so it does not depend on the database steps having
        // succeeded.
        if (preferences.getBoolean(PreferencesOFTP2.AUTO_LOGDIR_DELETE)) {
            this.deleteOldLogDirs(preferences.getInt(PreferencesOFTP2.AUTO_LOGDIR_DELETE_OLDERTHAN));
        }
    }

    /**
     * Sets the outbound transmissions to failed that are pending longer than the passed hours,
     * true if there was one
     */
    private boolean failPendingTransmissions(int maxPendingHours, Connection runtimeConnectionNoAutoCommit) {
        TransmissionAccessDB transmissionAccess = new TransmissionAccessDB(this.dbDriverManager);
        // Example: with 24 hours, the cutoff is the current time minus 86,400,000 ms, and pending
        // transmissions initialized before it are returned.
        long initTimestamp = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(maxPendingHours);
        boolean failed = false;
        for (Transmission transmission : transmissionAccess.getTransmissionsPendingOlderThanAsTransaction(initTimestamp, runtimeConnectionNoAutoCommit)) {
            //an inbound transmission waits for no acknowledgement, a routed one is sent on like an outbound one
            if (transmission.getDirection() != Transmission.DIRECTION_INBOUND) {
                // The transmission is passed as the log parameter, so the warning is bound to that
                // transmission.
                this.logger.log(Level.WARNING, this.rb.getResourceString("transmission.waittime.exceeded",
                        String.valueOf(maxPendingHours)), transmission);
                // The state is changed in memory and then stored by the update through the pass
                // connection.
                transmission.setSendState(this.dbDriverManager, Transmission.SEND_STATE_FAILED, "WAIT_TIME_EXCEEDED", "");
                transmissionAccess.updateTransmissionAsTransaction(transmission, runtimeConnectionNoAutoCommit);
                failed = true;
            }
        }
        return (failed);
    }

    /**
     * Deletes the transmissions that have been initialized before the passed seconds, true if
     * there was one
     */
    private boolean deleteOldTransmissions(long olderThanSeconds, Connection runtimeConnectionNoAutoCommit) {
        TransmissionAccessDB transmissionAccess = new TransmissionAccessDB(this.dbDriverManager);
        // Example: 2,592,000 seconds puts the cutoff 30 days before now.
        long initTimestamp = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(olderThanSeconds);
        List<Transmission> transmissionList = transmissionAccess.getTransmissionsOlderThanAsTransaction(initTimestamp, runtimeConnectionNoAutoCommit);
        boolean deleted = false;
        for (Transmission transmission : transmissionList) {
            // Files are touched, and the transmission is counted, only when the row delete reports
            // at least one row; a transmission already removed elsewhere keeps its files.
            if (transmissionAccess.deleteTransmissionAsTransaction(transmission, runtimeConnectionNoAutoCommit) > 0) {
                //the received data stays: a complete inbound transmission lies in its target directory; the
                //file a routed one leaves in the outbox has been sent and goes, else the poll sends it again
                if (transmission.getProcessState() != Transmission.PROCESS_STATE_COMPLETE
                        || transmission.getDirection() != Transmission.DIRECTION_INBOUND) {
                    this.deleteFile(transmission.getFile());
                }
                // The raw outbound file exists only for some transmissions, so it is deleted only
                // when its name is set.
                if (transmission.getTransmissionFilenameOutboundRaw() != null) {
                    this.deleteFile(Paths.get(transmission.getTransmissionFilenameOutboundRaw()));
                }
                //the transmission and its log are gone, so this is logged for the server only
                this.logger.log(Level.INFO, this.rb.getResourceString("transmission.deleted",
                        transmission.getInfoDisplayFile(), transmission.getInfoDisplayPartner(), new Date(transmission.getInitTime())));
                deleted = true;
            }
        }
        return (deleted);
    }

    /**
     * Deletes one file. A missing file is not an error, and any failure is logged and not thrown,
     * so the deletion loop goes on with the next transmission.
     */
    private void deleteFile(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (Exception e) {
            this.logger.warning(this.rb.getResourceString("file.delete.failed", file.toString(), e.getMessage()));
        }
    }

    /**
     * Deletes the daily log directories that are older than the passed days, never the one of
     * today
     */
    private void deleteOldLogDirs(int olderThanDays) {
        // Without a log directory, there is nothing to clean up.
        if (!Files.isDirectory(this.logDir)) {
            return;
        }
        // A negative day count is treated as 0. With 7, the bound is seven days back; because the
        // check below is strictly before, the directory of that day stays and an older one goes.
        // Today is never before the bound, even with 0.
        LocalDate bound = LocalDate.now().minusDays(Math.max(olderThanDays, 0));
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(this.logDir)) {
            for (Path dir : stream) {
                LocalDate day = null;
                try {
                    // Only names in ISO form yyyy-MM-dd parse. Any other entry is skipped.
                    day = LocalDate.parse(dir.getFileName().toString());
                } catch (DateTimeParseException e) {
                    //not a daily log directory
                    continue;
                }
                // A plain file that happens to have a date as its name is left alone.
                if (Files.isDirectory(dir) && day.isBefore(bound)) {
                    try (Stream<Path> walk = Files.walk(dir)) {
                        // In reverse path order, each entry comes before the directory that
                        // contains it, so every directory is empty when it is deleted. The list is
                        // collected before any deletion starts.
                        for (Path path : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                            Files.delete(path);
                        }
                        // This is logged only after the whole tree, including the directory
                        // itself, is gone.
                        this.logger.info(this.rb.getResourceString("logdir.deleted", dir.toString(), String.valueOf(olderThanDays)));
                    } catch (Exception e) {
                        this.logger.warning(this.rb.getResourceString("logdir.delete.failed", dir.toString(), e.getMessage()));
                    }
                }
            }
        } catch (Exception e) {
            this.logger.warning("Maintenance: [" + e.getClass().getSimpleName() + "]: " + e.getMessage());
        }
    }

}
