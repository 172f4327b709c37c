/*
 * Reads, inserts and deletes the log rows of one transmission in the transmissionlog table, always
 * finding the parent row through a subselect on the transmission table by virtual filename, date
 * and time. get opens its own connection with autocommit off and hands it to getAsTransaction,
 * which runs the select inside a named transaction with insert/update locks on both tables, sorts
 * the rows by time and commits. insertAsTransaction follows the same start, lock, execute and
 * commit steps. Both report failures to the system event manager instead of throwing, while
 * deleteAllLogEntries does no transaction handling of its own and lets exceptions reach the
 * caller.
 */
package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

/**
 * Class to do the database transactions for the transmission log
 */
public class TransmissionLogAccessDB {


    /**
     * Creates a new instance of TransmissionLogAccessDB. This class uses the
     * IDBDriverManager to extract database connections
     */
    public TransmissionLogAccessDB(IDBDriverManager dbDriverManager) {
        this.dbDriverManager = dbDriverManager;
    }

    /**
     * Returns the log entries of the given transmission from the database,
     * using an own connection
     */
    public List<TransmissionLogEntry> get(final Transmission transmission) {
        Connection runtimeConnectionNoAutoCommit = null;
        try {
            // Autocommit is switched off so that the start and commit calls made in
            // getAsTransaction decide the unit of work on this private connection.
            runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(2);
            runtimeConnectionNoAutoCommit.setAutoCommit(false);
            // The finally block below still runs after this return, so the connection is closed
            // whether reading succeeded or not.
            return (this.getAsTransaction(transmission, runtimeConnectionNoAutoCommit));
        } catch (Exception e) {
            //errors are not reported here, an empty list is returned
            return (new ArrayList<TransmissionLogEntry>());
        } finally {
            // The connection stays null when obtaining it failed; the caller then only sees the
            // empty list from the catch block.
            if (runtimeConnectionNoAutoCommit != null) {
                try {
                    runtimeConnectionNoAutoCommit.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
    }



    /**
     * Returns the log entries of the given transmission from the database, is
     * supposed to be executed in a transaction
     */
    public List<TransmissionLogEntry> getAsTransaction(final Transmission transmission, final Connection runtimeConnectionNoAutoCommit) {
        // The three virtual file fields are the key used to find the transmission row; the other
        // fields of the transmission play no part in the lookup.
        return (this.getAsTransaction(transmission.getVirtualFilename(), transmission.getVirtualFileDate(),
                transmission.getVirtualFileTime(), runtimeConnectionNoAutoCommit));
    }

    /**
     * Returns the log entries of the given transmission from the database, is
     * supposed to be executed in a transaction
     */
    public List<TransmissionLogEntry> getAsTransaction(final String virtualFilename, final String virtualFiledate,
            final String virtualFiletime, final Connection runtimeConnectionNoAutoCommit) {
        List<TransmissionLogEntry> list = new ArrayList<TransmissionLogEntry>();
        Statement transactionStatement = null;
        PreparedStatement preparedStatementSelect = null;
        final String identifier = "TransmissionLog_getAsTransaction";
        //get transmission log for this transmission
        ResultSet result = null;
        try {
            transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
            // The same identifier is passed to start and commit so both calls name the same
            // transaction.
            this.dbDriverManager.startTransaction(transactionStatement, identifier);
            // Both tables are locked because the select reads transmissionlog and, through its
            // subselect, transmission.
            this.dbDriverManager.setTableLockINSERTAndUPDATE(transactionStatement, new String[]{"transmissionlog", "transmission"});
            preparedStatementSelect = runtimeConnectionNoAutoCommit.prepareStatement("SELECT * FROM transmissionlog "
                    + "WHERE transmissionid=(SELECT id FROM transmission WHERE virtualfilename=? AND virtualfiledate=? AND virtualfiletime=?)");
            // If no transmission row matches the triple, the subselect yields NULL, the comparison
            // matches nothing and the returned list stays empty.
            preparedStatementSelect.setString(1, virtualFilename);
            preparedStatementSelect.setString(2, virtualFiledate);
            preparedStatementSelect.setString(3, virtualFiletime);
            result = preparedStatementSelect.executeQuery();
            // There is no ORDER BY: the entries are sorted by their time after the read.
            while (result.next()) {
                TransmissionLogEntry entry = new TransmissionLogEntry();
                // The stored integer is turned back into a Level by setLevel(int) through
                // Level.parse, so a stored 800 becomes Level.INFO.
                entry.setLevel(result.getInt("level"));
                entry.setMillis(result.getLong("millis"));
                entry.setProcessState(result.getInt("processstate"));
                // The message column is read through the driver manager because
                // insertAsTransaction writes it with setTextParameterAsJavaObject; both sides must
                // use the matching pair.
                entry.setMessage(this.dbDriverManager.readTextStoredAsJavaObject(result, "logentry"));
                list.add(entry);
            }
            // Sorts ascending by timestamp, e.g. millis 300, 100, 200 become 100, 200, 300;
            // List.sort is stable, so entries with equal millis keep their read order.
            list.sort(Comparator.comparingLong(TransmissionLogEntry::getMillis));
            this.dbDriverManager.commitTransaction(transactionStatement, identifier);
        } catch (Exception e) {
            try {
                // After a failure the list is still returned below, holding whatever rows were
                // added before the exception, possibly unsorted.
                this.dbDriverManager.rollbackTransaction(transactionStatement);
            } catch (Exception rollbackException) {
                SystemEventManagerImplOFTP2.instance().systemFailure(rollbackException, 500);
            }
            // The original failure is reported after the rollback attempt, so a failing rollback
            // does not hide it.
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        } finally {
            // Each close has its own try so that a failure closing one resource does not skip
            // closing the others.
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (transactionStatement != null) {
                try {
                    transactionStatement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (preparedStatementSelect != null) {
                try {
                    preparedStatementSelect.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
        return (list);
    }

    /**
     * Inserts information into the database, is supposed to be executed in a
     * transaction
     *
     * @param level Level of the log entry
     * @param message
     * @param runtimeConnectionNoAutoCommit Connection without automatic commit,
     * to do the transaction handling extern - necessary for many
     * inserts/updates
     */
    public void insertAsTransaction(final Transmission transmission, final Level level, final long millis, final String message,
            final Connection runtimeConnectionNoAutoCommit) {
        Statement transactionStatement = null;
        PreparedStatement preparedStatementInsert = null;
        final String identifier = "TransmissionLog_insertAsTransaction";
        try {
            transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
            this.dbDriverManager.startTransaction(transactionStatement, identifier);
            this.dbDriverManager.setTableLockINSERTAndUPDATE(transactionStatement, new String[]{"transmissionlog", "transmission"});
            // Parameters 1 to 3 and 7 to 9 carry the same virtual file triple; the second
            // subselect copies the transmission's process state at insert time into the new row,
            // so each entry records the state at the moment it was logged.
            preparedStatementInsert = runtimeConnectionNoAutoCommit.prepareStatement("INSERT INTO transmissionlog(transmissionid,millis,"
                    + "level,logentry,processstate)VALUES((SELECT id FROM transmission WHERE virtualfilename=? AND virtualfiledate=? AND virtualfiletime=?),?,?,?,"
                    + "(SELECT processstate FROM transmission WHERE virtualfilename=? AND virtualfiledate=? AND virtualfiletime=?))");
            preparedStatementInsert.setString(1, transmission.getVirtualFilename());
            preparedStatementInsert.setString(2, transmission.getVirtualFileDate());
            preparedStatementInsert.setString(3, transmission.getVirtualFileTime());
            preparedStatementInsert.setLong(4, millis);
            // The level is stored as its integer value, e.g. Level.WARNING as 900, which
            // getAsTransaction turns back into a Level.
            preparedStatementInsert.setInt(5, level.intValue());
            this.dbDriverManager.setTextParameterAsJavaObject(preparedStatementInsert, 6, message);
            preparedStatementInsert.setString(7, transmission.getVirtualFilename());
            preparedStatementInsert.setString(8, transmission.getVirtualFileDate());
            preparedStatementInsert.setString(9, transmission.getVirtualFileTime());
            // If no transmission matches, the transmissionid subselect yields NULL and the outcome
            // depends on the column constraints; any resulting exception is handled by the catch
            // below.
            preparedStatementInsert.executeUpdate();
            this.dbDriverManager.commitTransaction(transactionStatement, identifier);
        } catch (Exception e) {
            try {
                this.dbDriverManager.rollbackTransaction(transactionStatement);
            } catch (Exception rollbackException) {
                SystemEventManagerImplOFTP2.instance().systemFailure(rollbackException, 500);
            }
            // Insert failures are reported but not thrown, so the caller carries on after a failed
            // log write.
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        } finally {
            if (transactionStatement != null) {
                try {
                    transactionStatement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (preparedStatementInsert != null) {
                try {
                    preparedStatementInsert.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
    }

    /**
     * Deletes logentries for the given transmission, it is assumed that this is
     * executed within a transaction as part of deleting an transmission
     */
    public void deleteAllLogEntries(final Transmission transmission, final Connection runtimeConnectionNoAutoCommit) throws Exception {
        PreparedStatement statement = null;
        try {
            //remove transmissionlog entries
            statement = runtimeConnectionNoAutoCommit.prepareStatement("DELETE FROM transmissionlog "
                    + "WHERE transmissionid=(SELECT id FROM transmission WHERE virtualfilename=? AND virtualfiledate=? AND virtualfiletime=?)");
            statement.setString(1, transmission.getVirtualFilename());
            statement.setString(2, transmission.getVirtualFileDate());
            statement.setString(3, transmission.getVirtualFileTime());
            // Deleting zero rows, when the transmission has no log entries or no longer exists, is
            // not treated as an error.
            statement.executeUpdate();
        } finally {
            if (statement != null) {
                // Closing in finally releases the statement even when executeUpdate throws; an
                // exception from close itself also reaches the caller.
                statement.close();
            }
        }
    }
    /**
     * Manager to get the runtime connection to the database
     */
    private final IDBDriverManager dbDriverManager;

}
