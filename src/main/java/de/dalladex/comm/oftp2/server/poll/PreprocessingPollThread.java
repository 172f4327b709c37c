/*
 * Runs one poll pass that claims up to six transmissions awaiting preprocessing for the local
 * station and hands each to a fixed pool of worker threads. For each claimed transmission it
 * records the pickup step and writes it back on a runtime connection with auto-commit off. It then
 * tells connected clients to refresh their overview and submits a Preprocessing task. The pool and
 * the per-run limit have the same size, so run first waits while every worker is busy. A failure
 * on one transmission marks it failed and the loop goes on.
 */
package de.dalladex.comm.oftp2.server.poll;

import de.dalladex.comm.oftp2.clientserver.message.RefreshClientTransmissionOverviewList;
import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.partner.PartnerAccessDB;
import de.dalladex.comm.oftp2.server.transmission.Preprocessing;
import de.dalladex.comm.oftp2.server.transmission.ResourceBundlePreprocessing;
import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.comm.oftp2.server.transmission.TransmissionAccessDB;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.NamedThreadFactory;
import de.dalladex.util.clientserver.ClientServer;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.security.cert.CertificateManager;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.sql.Connection;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread to read the transmissions to preprocess out of the database and hand
 * them over to the preprocessing executor
 */
public class PreprocessingPollThread implements Runnable {

    private final IDBDriverManager dbDriverManager;
    private final Logger logger = Logger.getLogger("de.dalladex.oftp2");
    /**
     * One value sizes the executor below and caps how many transmissions one run claims, so a full
     * run can occupy every worker.
     */
    private final int MAX_PROCESSED_TRANSMISSIONS_PER_RUN = 6;
    private final CertificateManager certificateManagerEncSign;
    private final ClientServer clientServer;
    /**
     * A fixed pool queues tasks submitted while all its threads are busy rather than rejecting
     * them.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(MAX_PROCESSED_TRANSMISSIONS_PER_RUN,
            new NamedThreadFactory("preprocessing-poll"));
    /**
     * Read from the preprocessing resource bundle and recorded as the origin of the pickup process
     * step.
     */
    private final String MODULE_NAME;

    /**
     * Creates new instance of the poll thread
     */
    public PreprocessingPollThread(ClientServer clientServer, CertificateManager certificateManagerEncSign,
            IDBDriverManager dbDrivermanager) throws Exception {
        // The bundle is looked up by the class name of ResourceBundlePreprocessing, and the cast
        // expects a MecResourceBundle. A missing bundle becomes an unchecked exception, so
        // construction fails.
        MecResourceBundle rb;
        try {
            rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundlePreprocessing.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
        this.MODULE_NAME = rb.getResourceString("module.name");
        this.clientServer = clientServer;
        this.dbDriverManager = dbDrivermanager;
        this.certificateManagerEncSign = certificateManagerEncSign;
    }

    @Override
    public void run() {
        //wait to take a thread
        while (this.executor.getActiveCount() == MAX_PROCESSED_TRANSMISSIONS_PER_RUN) {
            // Sleeps in 250 ms steps while the active count equals the pool size. getActiveCount
            // is approximate, so this throttles but does not reserve a thread. An interrupt is
            // swallowed and the wait goes on.
            try {
                Thread.sleep(250);
            } catch (Exception dismiss) {
            }
        }
        TransmissionAccessDB transmissionAccess = new TransmissionAccessDB(this.dbDriverManager);
        PartnerAccessDB partnerAccess = new PartnerAccessDB(this.dbDriverManager);
        Connection runtimeConnectionNoAutoCommit = null;
        Connection configConnectionNoAutoCommit = null;
        try {
            // Every transmission read and update in the loop below goes through this connection,
            // with auto-commit switched off.
            runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(2);
            runtimeConnectionNoAutoCommit.setAutoCommit(false);
            configConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(1);
            configConnectionNoAutoCommit.setAutoCommit(false);

            //execute the run
            Partner localPartner = partnerAccess.getLocalStation();
            // Without a local station (a new database) there is nothing to send yet.
            for (int i = 0; localPartner != null && i < MAX_PROCESSED_TRANSMISSIONS_PER_RUN; i++) {
                // Declared outside the try so the catch can tell a failure on a claimed
                // transmission from one that happened while fetching.
                Transmission transmission = null;
                try {
                    transmission = transmissionAccess.getNextTransmissionToPreprocessAsTransaction(localPartner, runtimeConnectionNoAutoCommit);
                    // null means nothing is left to preprocess and ends the run early; with two
                    // waiting, iterations 0 and 1 claim them and iteration 2 breaks.
                    if (transmission == null) {
                        break;
                    }
                    // The pickup step is recorded and stored before the task is built and
                    // submitted, so the stored state already shows the pickup when a worker
                    // starts.
                    transmission.nextProcessStepPerformedTo(Transmission.PROCESS_STATE_PICKED_UP_FOR_PREPROCESSING, this.MODULE_NAME, this.dbDriverManager);
                    transmissionAccess.updateTransmissionAsTransaction(transmission, runtimeConnectionNoAutoCommit);
                    //setup the thread for processing
                    Preprocessing preprocessing = new Preprocessing(this.logger, transmission, 
                            this.certificateManagerEncSign, 
                            this.clientServer, this.dbDriverManager);
                    // Sent once for each claimed transmission, before it is handed to the pool.
                    this.clientServer.broadcastToClients(new RefreshClientTransmissionOverviewList());
                    this.executor.execute(preprocessing);
                } catch (Throwable e) {
                    // A claimed transmission that fails is logged, set to the failed send state
                    // with the exception class and message, and updated. If that update throws in
                    // turn, the exception leaves the loop and reaches the outer catch.
                    if (transmission != null) {
                        this.logger.log(Level.WARNING, "Preprocessing: [" + e.getClass().getSimpleName() + "]: " + e.getMessage(), transmission);
                        transmission.setSendState(dbDriverManager, Transmission.SEND_STATE_FAILED, "PREPROCESSING", e.getClass().getName() + ": " + e.getMessage());
                        transmissionAccess.updateTransmissionAsTransaction(transmission, runtimeConnectionNoAutoCommit);
                    } else {
                        this.logger.log(Level.SEVERE, "Preprocessing: [" + e.getClass().getSimpleName() + "]: " + e.getMessage());
                        SystemEventManagerImplOFTP2.instance().systemFailure(e);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            this.logger.warning("Preprocessing: [" + e.getClass().getSimpleName() + "]: " + e.getMessage());
        } finally {
            // Both connections are closed whatever happened, and close errors are ignored so the
            // second close still runs.
            if (runtimeConnectionNoAutoCommit != null) {
                try {
                    runtimeConnectionNoAutoCommit.close();
                } catch (Exception ignore) {
                }
            }
            if (configConnectionNoAutoCommit != null) {
                try {
                    configConnectionNoAutoCommit.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

}
