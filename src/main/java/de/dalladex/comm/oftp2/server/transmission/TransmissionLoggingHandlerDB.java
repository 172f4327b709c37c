package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * This handler stores the logging information into the database. Every
 * logging attempt is wrapped into a transaction.
 * 
 * Add this handler to the oftp2 logger
 */
public class TransmissionLoggingHandlerDB extends Handler {

    private final Logger logger = Logger.getLogger("de.dalladex.oftp2");
    private TransmissionLogAccessDB access;
    /**
     * One connection serves every record for the handler's lifetime. The synchronized methods keep
     * two records from using it at once.
     */
    private Connection runtimeConnectionNoAutoCommit = null;

    /**
     * Creates a new instance of TransmissionLoggingHandlerDB
     */
    public TransmissionLoggingHandlerDB(IDBDriverManager dbDriverManager) {
        try {
            this.access = new TransmissionLogAccessDB(dbDriverManager);
            // If this fails the handler is still built. The connection stays null and every later
            // insert fails and is reported.
            this.runtimeConnectionNoAutoCommit = dbDriverManager.getConnectionWithoutErrorHandling(2);
            this.runtimeConnectionNoAutoCommit.setAutoCommit(false);
        } catch (Exception e) {
            this.logger.severe(e.getMessage());
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        }
    }

    @Override
    public void setEncoding(String encoding) throws SecurityException, UnsupportedEncodingException {
        super.setEncoding(encoding);
    }

    @Override
    public synchronized void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        try {
            // getMessage is the raw, unformatted text. The parameters are passed on so the
            // transmission can be found.
            logMessage(record.getLevel(), record.getMillis(), record.getMessage(), record.getParameters());
        } catch (Exception ex) {
            // We don't want to throw an exception here, but we
            // report the exception to any registered ErrorManager.
            reportError(null, ex, ErrorManager.WRITE_FAILURE);
        }
    }

    /**
     * Checks if a LogRecord would be logged if it was passed to this Handler for
     * publication.
     *
     * @param record a LogRecord
     * @return {@code true} if the LogRecord would be logged; {@code false} otherwise.
     */
    @Override
    public boolean isLoggable(LogRecord record) {
        return (super.isLoggable(record));
    }

    /**
     * Nothing is buffered; each record is committed when it is published.
     */
    @Override
    public synchronized void flush() {
    }

    @Override
    public synchronized void close() throws SecurityException {
        flush();
        try {
            if (this.runtimeConnectionNoAutoCommit != null) {
                this.runtimeConnectionNoAutoCommit.close();
            }
        } catch (Exception e) {
            reportError(null, e, ErrorManager.CLOSE_FAILURE);
        }
    }

    /**
     * Writes some information to the database
     *
     * @param level
     * @param millis
     * @param message
     * @param parameter
     */
    private synchronized void logMessage(final Level level, final long millis, final String message, Object[] parameter) {
        // Only records whose first parameter is a Transmission are stored; all others are ignored
        // by this handler.
        if (parameter != null && parameter.length > 0 && parameter[0] instanceof Transmission) {
            Transmission transmission = (Transmission) parameter[0];
            this.access.insertAsTransaction(transmission, level, millis, message, this.runtimeConnectionNoAutoCommit);
        }
    }

}
