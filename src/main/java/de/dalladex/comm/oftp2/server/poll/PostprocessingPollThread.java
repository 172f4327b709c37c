/*
 * Hands received transmissions that wait for postprocessing from the database to a pool of six
 * worker threads. Each run first waits until a worker is free. It then takes up to six
 * transmissions one by one on a single runtime connection without auto commit, and hands each to a
 * Postprocessing task with a refresh broadcast to clients. Any failure ends the run with a
 * warning, and an opened connection is closed in every case.
 */
package de.dalladex.comm.oftp2.server.poll;

import de.dalladex.comm.oftp2.clientserver.message.RefreshClientTransmissionOverviewList;
import de.dalladex.comm.oftp2.server.transmission.Postprocessing;
import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.comm.oftp2.server.transmission.TransmissionAccessDB;
import de.dalladex.util.NamedThreadFactory;
import de.dalladex.util.clientserver.ClientServer;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.security.cert.CertificateManager;

import java.sql.Connection;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Logger;

/**
 * Thread to read the received transmissions to postprocess out of the database and hand them
 * over to the postprocessing executor
 */
public class PostprocessingPollThread implements Runnable {

    private final IDBDriverManager dbDriverManager;
    private final Logger logger = Logger.getLogger("de.dalladex.oftp2");
    /**
     * The same number sizes the pool and caps the transmissions taken per run.
     */
    private final int MAX_PROCESSED_TRANSMISSIONS_PER_RUN = 6;
    private final CertificateManager certificateManagerEncSign;
    private final CertificateManager certificateManagerTLS;
    private final ClientServer clientServer;
    /**
     * The cast to ThreadPoolExecutor gives access to getActiveCount, which the wait below uses.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(MAX_PROCESSED_TRANSMISSIONS_PER_RUN,
            new NamedThreadFactory("postprocessing-poll"));

    public PostprocessingPollThread(ClientServer clientServer, CertificateManager certificateManagerEncSign,
            CertificateManager certificateManagerTLS, IDBDriverManager dbDriverManager) {
        this.clientServer = clientServer;
        this.certificateManagerEncSign = certificateManagerEncSign;
        this.certificateManagerTLS = certificateManagerTLS;
        this.dbDriverManager = dbDriverManager;
    }

    @Override
    public void run() {
        //wait to take a thread
        while (this.executor.getActiveCount() == MAX_PROCESSED_TRANSMISSIONS_PER_RUN) {
            try {
                // Checks every 250 ms while all six workers are busy. An interrupt is swallowed
                // and the wait goes on.
                Thread.sleep(250);
            } catch (Exception dismiss) {
            }
        }
        TransmissionAccessDB transmissionAccess = new TransmissionAccessDB(this.dbDriverManager);
        Connection runtimeConnectionNoAutoCommit = null;
        try {
            runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(2);
            runtimeConnectionNoAutoCommit.setAutoCommit(false);
            // A run can take more transmissions than there are free workers. The extra tasks wait
            // in the executor's queue.
            for (int i = 0; i < MAX_PROCESSED_TRANSMISSIONS_PER_RUN; i++) {
                //the transmission is set to process state 6 in the database when it is taken
                Transmission transmission = transmissionAccess.getNextTransmissionToPostprocessAsTransaction(runtimeConnectionNoAutoCommit);
                // When no transmission is waiting, the run ends early.
                if (transmission == null) {
                    break;
                }
                this.clientServer.broadcastToClients(new RefreshClientTransmissionOverviewList());
                // The broadcast comes before the task is queued, so clients can see the taken
                // transmission before its work starts.
                this.executor.execute(new Postprocessing(this.logger, transmission, this.clientServer,
                        this.certificateManagerEncSign, this.certificateManagerTLS, this.dbDriverManager));
            }
        } catch (Throwable e) {
            // Only the class name and the message are logged. Transmissions taken before the
            // failure keep their queued tasks.
            this.logger.warning("Postprocessing: [" + e.getClass().getSimpleName() + "]: " + e.getMessage());
        } finally {
            if (runtimeConnectionNoAutoCommit != null) {
                try {
                    runtimeConnectionNoAutoCommit.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

}
