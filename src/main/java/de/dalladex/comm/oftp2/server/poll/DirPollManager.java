/*
 * Runs one scheduled poll per directory poll row on a two-thread scheduler, and keeps the polls in
 * a map keyed by the row's DB id. start loads all stored rows, while startOrUpdatePoll and
 * stopPoll replace or cancel the poll of a single row. All three are synchronized because they
 * share the map. Each run looks up the partners again, builds the directory from the dirmsg
 * preference, the receiver name, "outbox" and the subdirectory, and takes files whose size stayed
 * the same over two runs. A taken file goes to the waiting-for-pick-up state and is inserted as an
 * outbound transmission.
 */
package de.dalladex.comm.oftp2.server.poll;

import de.dalladex.comm.oftp2.cert.exchange.CertificateExchange;
import de.dalladex.comm.oftp2.clientserver.message.RefreshClientTransmissionOverviewList;
import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.partner.PartnerAccessDB;
import de.dalladex.comm.oftp2.preferences.PreferencesOFTP2;
import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.comm.oftp2.server.transmission.TransmissionAccessDB;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.NamedThreadFactory;
import de.dalladex.util.clientserver.ClientServer;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Polls the directories of the poll rows, one poll per row at its interval over
 * <dirmsg>/<receiver>/outbox/<subdir>. Each file found is moved to the pending directory of the
 * outbox and becomes an outbound transmission that waits for the preprocessing. The file that a
 * routed transmission leaves in the outbox has been sent and stays.
 */
public class DirPollManager {

    /**
     * Module name recorded with the process step of each transmission created here.
     */
    private static final String MODULE_NAME = "Directory poll";
    private final Logger logger;
    private final IDBDriverManager dbDriverManager;
    private final ClientServer clientServer;
    private final MecResourceBundle rb;
    /**
     * All polls share these two threads. With a fixed delay, a poll never runs in parallel with
     * itself.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2,
            new NamedThreadFactory("dirpoll"));
    /**
     * The running polls by the DB id of their row
     */
    private final Map<Integer, DirPoll> pollMap = new HashMap<Integer, DirPoll>();

    public DirPollManager(Logger logger, IDBDriverManager dbDriverManager, ClientServer clientServer) {
        try {
            // The bundle is looked up by the bundle class name and cast, since getResourceString
            // belongs to MecResourceBundle.
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundleDirPollManager.class.getName());
        } catch (MissingResourceException e) {
            // A missing bundle ends construction with a RuntimeException.
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
        this.logger = logger;
        this.dbDriverManager = dbDriverManager;
        this.clientServer = clientServer;
    }

    /**
     * Starts a poll for each stored row
     */
    public synchronized void start() throws Exception {
        // Rows whose receiver no longer exists are not in this list, so they get no poll.
        for (DirPollRow row : new DirPollAccessDB(this.dbDriverManager).getPollList()) {
            this.schedule(row, "poll.started");
        }
        // Logs the number of polls now in the map.
        this.logger.info(this.rb.getResourceString("manager.started", String.valueOf(this.pollMap.size())));
    }

    /**
     * Starts the poll of a new or changed row, the poll of an unchanged row keeps running
     */
    public synchronized void startOrUpdatePoll(DirPollRow row) {
        DirPoll runningPoll = this.pollMap.get(row.getDBId());
        // Relies on DirPollRow.equals, which compares every stored value. An identical row
        // therefore keeps its poll and its record of file sizes.
        if (runningPoll != null && runningPoll.row.equals(row)) {
            return;
        }
        if (runningPoll != null) {
            // cancel(false) lets a run in progress finish. The replacement starts with empty size
            // records, so its files are taken at the earliest on its second run.
            runningPoll.future.cancel(false);
        }
        // The put in schedule replaces the old map entry under the same id.
        this.schedule(row, runningPoll == null ? "poll.started" : "poll.updated");
        this.logger.info(this.rb.getResourceString("manager.status.modified", String.valueOf(this.pollMap.size())));
    }

    public synchronized void stopPoll(DirPollRow row) {
        // The entry is removed first, so stopping an unknown row only logs a warning.
        DirPoll runningPoll = this.pollMap.remove(row.getDBId());
        if (runningPoll == null) {
            this.logger.warning(this.rb.getResourceString("poll.stopped.notscheduled", this.describe(row)));
            return;
        }
        runningPoll.future.cancel(false);
        // Describes the row of the running poll, which may differ from the passed row in values
        // other than the id.
        this.logger.info(this.rb.getResourceString("poll.stopped", this.describe(runningPoll.row)));
        this.logger.info(this.rb.getResourceString("manager.status.modified", String.valueOf(this.pollMap.size())));
    }

    private void schedule(DirPollRow row, String logKey) {
        DirPoll poll = new DirPoll(row);
        // The interval in seconds serves as both the initial delay and the delay. With 30, the
        // first run comes 30 s after scheduling, and each later run 30 s after the previous one
        // ends. An interval of zero or less makes scheduleWithFixedDelay throw
        // IllegalArgumentException.
        poll.future = this.scheduler.scheduleWithFixedDelay(poll, row.getPollInterval(), row.getPollInterval(), TimeUnit.SECONDS);
        this.pollMap.put(row.getDBId(), poll);
        this.logger.info(this.rb.getResourceString(logKey, this.describe(row)));
    }

    /**
     * Receiver, subdirectory, virtual filename, ignore list and interval for the texts
     */
    private Object[] describe(DirPollRow row) {
        // Positions 0 to 4 fill the placeholders {0} to {4} of the poll texts. A blank virtual
        // filename or ignore list shows as the "none" text.
        String virtualFilename = row.getVirtualfilename();
        String ignoreList = row.getPollIgnoreListAsString();
        return (new Object[]{
            row.getTransmissionReceiver().getName(),
            row.getSubdir(),
            virtualFilename == null || virtualFilename.trim().isEmpty() ? this.rb.getResourceString("none") : virtualFilename,
            ignoreList == null || ignoreList.trim().isEmpty() ? this.rb.getResourceString("none") : ignoreList,
            String.valueOf(row.getPollInterval())
        });
    }

    /**
     * The poll of one row. A file is taken when it is readable and writable and its size has not
     * changed since the last run, so a file that is still written waits.
     */
    private class DirPoll implements Runnable {

        private final DirPollRow row;
        /**
         * Set by schedule right after the poll is created, and used to cancel it.
         */
        private ScheduledFuture<?> future = null;
        /**
         * The sizes of the files that the last run found and did not take
         */
        private Map<Path, Long> lastSizeMap = new HashMap<Path, Long>();

        DirPoll(DirPollRow row) {
            this.row = row;
        }

        @Override
        public void run() {
            try {
                this.poll();
            } catch (Throwable e) {
                //an exception would end the schedule of this poll
                SystemEventManagerImplOFTP2.instance().systemFailure(e);
            }
        }

        private void poll() throws Exception {
            // Receiver and sender are looked up again by SSID code on each run, so partner changes
            // apply without a restart. If any of the three partners is missing, the run does
            // nothing.
            PartnerAccessDB partnerAccess = new PartnerAccessDB(DirPollManager.this.dbDriverManager);
            Partner localStation = partnerAccess.getLocalStation();
            Partner receiver = partnerAccess.getPartner(this.row.getTransmissionReceiver().getSSIDCODE());
            // A row without a sender sends as the local station.
            Partner sender = this.row.getTransmissionSender() == null ? localStation
                    : partnerAccess.getPartner(this.row.getTransmissionSender().getSSIDCODE());
            if (localStation == null || receiver == null || sender == null) {
                return;
            }
            PreferencesOFTP2 preferences = new PreferencesOFTP2(DirPollManager.this.dbDriverManager);
            // Example: dirmsg "/srv/msg", a receiver named R1 and subdir "in" give
            // /srv/msg/R1/outbox/in, with the receiver name converted to a valid filename. A null
            // subdir polls the outbox itself.
            Path dir = Paths.get(preferences.get("dirmsg"), Partner.convertToValidFilename(receiver.getName()), "outbox",
                    this.row.getSubdir() == null ? "" : this.row.getSubdir());
            if (!Files.exists(dir)) {
                // A missing directory is created. If that fails, the run ends and the next run
                // tries again.
                try {
                    Files.createDirectories(dir);
                    DirPollManager.this.logger.info(DirPollManager.this.rb.getResourceString("directory.created", dir.toString()));
                } catch (Exception e) {
                    DirPollManager.this.logger.warning(DirPollManager.this.rb.getResourceString("directory.created.error",
                            dir.toString(), e.getMessage()));
                    return;
                }
            }
            // Becomes the size record for the next run, so it holds only the files found and not
            // taken in this run.
            Map<Path, Long> sizeMap = new HashMap<Path, Long>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
                for (Path file : stream) {
                    // Non-regular and ignored files are skipped without a warning.
                    if (!Files.isRegularFile(file) || this.isIgnored(file)) {
                        continue;
                    }
                    if (!Files.isReadable(file)) {
                        DirPollManager.this.logger.warning(DirPollManager.this.rb.getResourceString("warning.noread", file.toString()));
                        continue;
                    }
                    if (!Files.isWritable(file)) {
                        DirPollManager.this.logger.warning(DirPollManager.this.rb.getResourceString("warning.ro", file.toString()));
                        continue;
                    }
                    long size = Files.size(file);
                    Long lastSize = this.lastSizeMap.get(file);
                    // A file is taken only when this run sees the same size as the last one.
                    // Example: run one sees 100 bytes and records it; run two sees 250, warns and
                    // records 250; run three sees 250 and takes the file. A file seen for the
                    // first time is recorded without a warning.
                    if (lastSize == null || lastSize.longValue() != size) {
                        if (lastSize != null) {
                            DirPollManager.this.logger.warning(DirPollManager.this.rb.getResourceString("warning.notcomplete", file.toString()));
                        }
                        sizeMap.put(file, size);
                    } else if (!new TransmissionAccessDB(DirPollManager.this.dbDriverManager).isFileOfRoutedTransmission(file)) {
                        this.createTransmission(file, localStation, sender, receiver);
                    }
                }
            }
            // Replacing the map drops the entries of taken, deleted and ignored files. If the
            // listing throws, this line is not reached and the old sizes stay.
            this.lastSizeMap = sizeMap;
        }

        /**
         * The ignore list holds file name patterns (e.g. *.tmp), separated by commas
         */
        private boolean isIgnored(Path file) {
            // Example: "*.tmp, *.part" gives two trimmed globs, and empty entries such as those
            // from ",," are skipped. Each glob is matched against the file name only, not the full
            // path.
            String ignoreList = this.row.getPollIgnoreListAsString();
            if (ignoreList != null) {
                for (String pattern : ignoreList.split(",")) {
                    if (!pattern.trim().isEmpty()
                            && FileSystems.getDefault().getPathMatcher("glob:" + pattern.trim()).matches(file.getFileName())) {
                        return (true);
                    }
                }
            }
            return (false);
        }

        /**
         * Moves the file to the pending directory and stores it as outbound transmission
         */
        private void createTransmission(Path file, Partner localStation, Partner sender, Partner receiver) {
            IDBDriverManager dbDriverManager = DirPollManager.this.dbDriverManager;
            String virtualFilename = this.row.getVirtualfilename();
            // A blank virtual filename counts as none.
            if (virtualFilename != null && virtualFilename.trim().isEmpty()) {
                virtualFilename = null;
            }
            //the receiver tells a certificate exchange by the virtual filename, the file name if none is set
            int transmissionType = CertificateExchange.virtualFilenameIndicatesCertificateTransmission(
                    virtualFilename == null ? file.getFileName().toString() : virtualFilename)
                    ? Transmission.TRANSMISSIONTYPE_CERTIFICATE : Transmission.TRANSMISSIONTYPE_DATA;
            // The session receiver is derived from the transmission receiver by
            // Partner.getSessionReceiverByTransmissionReceiver.
            Transmission transmission = Transmission.createNewOutbound(dbDriverManager, transmissionType,
                    file, file.getFileName().toString(), localStation,
                    Partner.getSessionReceiverByTransmissionReceiver(dbDriverManager, receiver),
                    Transmission.PROCESS_STATE_WAITING_FOR_PICK_UP, virtualFilename, null, sender, receiver);
            // Record format and record length come from the row.
            transmission.setRecordFormat(this.row.getRecordFormat());
            transmission.setRecordFormatLength(this.row.getRecordFormatLength());
            try {
                // This step moves the file out of the polled directory. A RuntimeException logs a
                // warning and returns before the insert, so nothing is stored for this file in
                // this run.
                transmission.nextProcessStepPerformedTo(Transmission.PROCESS_STATE_WAITING_FOR_PICK_UP, MODULE_NAME, dbDriverManager);
            } catch (RuntimeException e) {
                // The target directory is computed only for the warning text, and always with the
                // data transmission type.
                Path targetDir = Transmission.generateDir(Transmission.PROCESS_STATE_WAITING_FOR_PICK_UP, Transmission.DIRECTION_OUTBOUND,
                        Transmission.TRANSMISSIONTYPE_DATA, receiver, sender, transmission.getVirtualFilename(), dbDriverManager);
                DirPollManager.this.logger.warning(DirPollManager.this.rb.getResourceString("warning.move",
                        file.toString(), targetDir.toString(), e.getMessage()));
                return;
            }
            // Clients are told to refresh only when the insert reports success.
            if (new TransmissionAccessDB(dbDriverManager).insertTransmission(transmission)) {
                DirPollManager.this.logger.log(Level.INFO, DirPollManager.this.rb.getResourceString("messagefile.deleted",
                        transmission.getInfoDisplayFile(), file.toString()), transmission);
                DirPollManager.this.clientServer.broadcastToClients(new RefreshClientTransmissionOverviewList());
            }
        }
    }

}
