/*
 * Runs a partner-configured post-processing action on a background thread after a transmission has
 * been sent or received. execute chooses the event from the partner's event settings, based on
 * direction and send state. The event's process type picks one of two IProcessingExecution
 * implementations, and the send or receipt method of that implementation is called. If that call
 * fails, the outbound or inbound post-processing state of the transmission is set to an execution
 * problem, written through TransmissionAccessDB, and a system event is raised. Database
 * connections from the injected manager are opened only on that failure path.
 */
package de.dalladex.comm.oftp2.exec;

import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.comm.oftp2.server.transmission.TransmissionAccessDB;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.sql.Connection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handle user defined processings on transmissions
 */
public class UserDefinedPostProcessing {

    /**
     * Direction codes passed to execute; they select which partner's events are read, which
     * execution method runs and which state field is set on failure.
     */
    public static final int DIRECTION_ON_SEND = 1;
    public static final int DIRECTION_ON_RECEIPT = 2;
    private final Logger logger = Logger.getLogger("de.dalladex.oftp2");
    /**
     * Used only to open connections after a post-processing run has failed.
     */
    private final IDBDriverManager dbDriverManager;

    /**
     * @param dbDriverManager Access to the database connections
     */
    public UserDefinedPostProcessing(IDBDriverManager dbDriverManager) {
        this.dbDriverManager = dbDriverManager;
    }

    /**
     * Returns right after scheduling, and the work runs on a new single-thread executor per call.
     * Certificate transmissions are skipped on the caller's thread. A direction other than the two
     * constants leaves no event selected, so nothing runs.
     */
    public void execute(final Transmission transmission, final int direction) {
        if (transmission.getTransmissionType() == Transmission.TRANSMISSIONTYPE_CERTIFICATE) {
            return;
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                Partner transmissionSender = transmission.getTransmissionSender();
                Partner transmissionReceiver = transmission.getTransmissionReceiver();
                ProcessingEvent event = null;
                // On send the receiver's event settings apply, on receipt the sender's. An event
                // is taken only when it is switched on and has parameters: a send in SEND_STATE_OK
                // whose receiver has TYPE_SEND_SUCCESS enabled but no parameter leaves event null
                // and ends the task.
                if (direction == DIRECTION_ON_SEND) {
                    if (transmission.getSendState() == Transmission.SEND_STATE_OK) {
                        if (transmissionReceiver.getPartnerEvents().getUseOn(ProcessingEvent.TYPE_SEND_SUCCESS)
                                && transmissionReceiver.getPartnerEvents().hasParameter(ProcessingEvent.TYPE_SEND_SUCCESS)) {
                            event = transmissionReceiver.getPartnerEvents().getProcessingEvent(ProcessingEvent.TYPE_SEND_SUCCESS);
                        }
                    } else if (transmission.getSendState() == Transmission.SEND_STATE_FAILED) {
                        if (transmissionReceiver.getPartnerEvents().getUseOn(ProcessingEvent.TYPE_SEND_ERROR)
                                && transmissionReceiver.getPartnerEvents().hasParameter(ProcessingEvent.TYPE_SEND_ERROR)) {
                            event = transmissionReceiver.getPartnerEvents().getProcessingEvent(ProcessingEvent.TYPE_SEND_ERROR);
                        }
                    } else {
                        //any other send state: nothing to process
                        return;
                    }
                } else if (direction == DIRECTION_ON_RECEIPT) {
                    // Receipt also reads the send state: OK maps to the receive success event and
                    // FAILED to the receive error event.
                    if (transmission.getSendState() == Transmission.SEND_STATE_OK) {
                        if (transmissionSender.getPartnerEvents().getUseOn(ProcessingEvent.TYPE_RECEIVE_SUCCESS)
                                && transmissionSender.getPartnerEvents().hasParameter(ProcessingEvent.TYPE_RECEIVE_SUCCESS)) {
                            event = transmissionSender.getPartnerEvents().getProcessingEvent(ProcessingEvent.TYPE_RECEIVE_SUCCESS);
                        }
                    } else if (transmission.getSendState() == Transmission.SEND_STATE_FAILED) {
                        if (transmissionSender.getPartnerEvents().getUseOn(ProcessingEvent.TYPE_RECEIVE_ERROR)
                                && transmissionSender.getPartnerEvents().hasParameter(ProcessingEvent.TYPE_RECEIVE_ERROR)) {
                            event = transmissionSender.getPartnerEvents().getProcessingEvent(ProcessingEvent.TYPE_RECEIVE_ERROR);
                        }
                    } else {
                        //any other send state: nothing to process
                        return;
                    }
                }
                // Null here means the matching event is off or has no parameters, or the direction
                // matched neither constant.
                if (event == null) {
                    return;
                }
                // A process type other than the two known ones throws here, before the try below,
                // so no failure state is written for it.
                IProcessingExecution execution = null;
                if (event.getProcessType() == ProcessingEvent.PROCESS_EXECUTE_SHELL) {
                    execution = new ExecuteShellCommand();
                } else if (event.getProcessType() == ProcessingEvent.PROCESS_MOVE_TO_DIR) {
                    execution = new ExecuteMoveToDir();
                } else {
                    throw new IllegalArgumentException("UserDefinedPostProcessing.execute(): Unknown process type " + event.getProcessType());
                }
                Connection configNoAutocommit = null;
                Connection runtimeNoAutocommit = null;
                Connection updateNoAutocommit = null;
                try {
                    if (direction == DIRECTION_ON_SEND) {
                        execution.executeProcessOnSend(transmission, event);
                    } else if (direction == DIRECTION_ON_RECEIPT) {
                        execution.executeProcessOnReceipt(transmission, event);
                    } else {
                        throw new IllegalArgumentException("UserDefinedPostProcessing.execute(): Unknown direction " + direction);
                    }
                } catch (final Throwable e) {
                    logger.log(Level.WARNING, e.getMessage(), transmission);
                    //in a failure case: update the transmission state (if possible) to reflect that the process has failed
                    try {
                        // The update uses its own connection with autocommit off so that
                        // TransmissionAccessDB can run it as a transaction.
                        configNoAutocommit = dbDriverManager.getConnectionWithoutErrorHandling(1);
                        runtimeNoAutocommit = dbDriverManager.getConnectionWithoutErrorHandling(2);
                        updateNoAutocommit = dbDriverManager.getConnectionWithoutErrorHandling(2);
                        updateNoAutocommit.setAutoCommit(false);
                        if (direction == DIRECTION_ON_SEND) {
                            transmission.setUserdefinedPostprocessStateOutbound(Transmission.USER_DEFINED_POSTPROCESSING_EXEC_PROBLEM);
                        } else {
                            transmission.setUserdefinedPostprocessStateInbound(Transmission.USER_DEFINED_POSTPROCESSING_EXEC_PROBLEM);
                        }
                        TransmissionAccessDB transmissionAccess = new TransmissionAccessDB(dbDriverManager);
                        transmissionAccess.updateTransmissionAsTransaction(transmission, updateNoAutocommit);
                        //generate system event
                        try {
                            // A failure to raise the system event is only printed, so it does not
                            // trigger the outer systemFailure report once the state has been
                            // stored.
                            SystemEventManagerImplOFTP2.instance().newEventUserDefinedPostprocessingError(transmission, dbDriverManager);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } catch (final Exception ex) {
                        // Any failure while opening connections or storing the state is reported
                        // as a system failure instead of being rethrown.
                        SystemEventManagerImplOFTP2.instance().systemFailure(ex);
                    } finally {
                        // Each close sits in its own try so that one failing close still lets the
                        // others run; the null checks cover connections that were never opened
                        // because an earlier step failed.
                        try {
                            if (runtimeNoAutocommit != null) {
                                runtimeNoAutocommit.close();
                            }
                        } catch (final Exception ex) {
                            //nop
                        }
                        try {
                            if (configNoAutocommit != null) {
                                configNoAutocommit.close();
                            }
                        } catch (final Exception ex) {
                            //nop
                        }
                        try {
                            if (updateNoAutocommit != null) {
                                updateNoAutocommit.close();
                            }
                        } catch (final Exception ex) {
                            //nop
                        }
                    }
                }
            }
        };
        // Calling shutdown after submit still lets the queued task run to its end, after which the
        // executor's thread finishes instead of waiting for more work.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(run);
        executor.shutdown();
    }

}
