/*
 * Hands out a rolling four-digit counter kept in the runtime database. The read and the write of
 * the next value run in one transaction on a connection without auto commit, under an insert and
 * update lock on the numbers table, so two callers cannot read the same value. On any failure the
 * transaction is rolled back, the failure is reported as a system event, and the value held so far
 * is formatted and returned.
 */
package de.dalladex.comm.oftp2.server.numbers;

import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Provides access to the counters in the table numbers of the runtime database
 */
public class NumbersAccessDB {

    private final IDBDriverManager dbDriverManager;

    public NumbersAccessDB(IDBDriverManager dbDriverManager) {
        this.dbDriverManager = dbDriverManager;
    }

    /**
     * Returns the next value of the counter that ends the virtual file time, 4 digits (0000 to
     * 9999, then 0000 again). A failure is reported and gives "0000".
     */
    public String getNextVirtualFileTimeCounter() {
        String transactionName = "NumbersAccessDB_getNextVirtualFileTimeCounter";
        Statement transactionStatement = null;
        int counter = 0;
        // Connection 2 is the runtime database; try-with-resources closes it after the commit or
        // the rollback.
        try (Connection runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(2)) {
            runtimeConnectionNoAutoCommit.setAutoCommit(false);
            try {
                transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
                this.dbDriverManager.startTransaction(transactionStatement, transactionName);
                // The lock is taken before the SELECT, so no other transaction can read the
                // counter between this read and the update below.
                this.dbDriverManager.setTableLockINSERTAndUPDATE(transactionStatement, new String[]{"numbers"});
                try (PreparedStatement statement = runtimeConnectionNoAutoCommit.prepareStatement("SELECT counter FROM numbers WHERE countername=?")) {
                    statement.setString(1, "virtualfiletime");
                    try (ResultSet result = statement.executeQuery()) {
                        result.next();
                        counter = result.getInt("counter");
                    }
                }
                try (PreparedStatement statement = runtimeConnectionNoAutoCommit.prepareStatement("UPDATE numbers SET counter=? WHERE countername=?")) {
                    // The stored value wraps at 10000: a read of 9999 stores (9999+1)%10000 = 0,
                    // while this call still returns "9999".
                    statement.setInt(1, (counter + 1) % 10000);
                    statement.setString(2, "virtualfiletime");
                    statement.executeUpdate();
                }
                this.dbDriverManager.commitTransaction(transactionStatement, transactionName);
            } catch (Exception e) {
                this.dbDriverManager.rollbackTransaction(transactionStatement);
                // Rethrowing after the rollback lets the outer catch report the failure once.
                throw e;
            }
        } catch (Exception e) {
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        }
        // Returns the value that was read, not the stored next one, padded with zeros: 42 gives
        // "0042".
        return (String.format("%04d", counter));
    }

}
