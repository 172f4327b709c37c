/*
 * Reads and writes key store blobs in the keydata table, one row per storage type number, using
 * connections from the passed driver manager. getLastChanged and getKeydata each run a single
 * SELECT by storage type. storeKeydata updates the row, or inserts it when no row matched, inside
 * one transaction with the table locked, and stamps lastchanged with the current time in
 * milliseconds. getLastChanged reports read failures as database events (type 500) and returns 0,
 * while the other two methods pass failures on to the caller.
 */
package de.dalladex.util.security.keydata;

import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Access to the key stores that are stored in the config database, one row per storage
 * (1 TLS, 2 encryption and signature)
 */
public class KeydataAccessDB {

    /**
     * Supplies connections, transaction and lock helpers, and the reader for stored blobs; every
     * method asks it for a connection with argument 1.
     */
    private final IDBDriverManager dbDriverManager;
    private final SystemEventManagerImplOFTP2 eventManager;

    public KeydataAccessDB(IDBDriverManager dbDriverManager, SystemEventManagerImplOFTP2 eventManager) {
        this.dbDriverManager = dbDriverManager;
        this.eventManager = eventManager;
    }

    /**
     * Returns the time of the last change of the passed storage, 0 if it has never been stored
     * or could not be read
     */
    public long getLastChanged(int storage) {
        // The try-with-resources closes the connection and the statement on every path, including
        // the early return inside.
        try (Connection connection = this.dbDriverManager.getConnectionWithoutErrorHandling(1);
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT lastchanged FROM keydata WHERE storagetype=?")) {
            statement.setInt(1, storage);
            try (ResultSet result = statement.executeQuery()) {
                // Only the first matching row is read. With no row the method falls through to 0,
                // the same value a failure gives, so callers cannot tell "never stored" from
                // "unreadable".
                if (result.next()) {
                    return (result.getLong("lastchanged"));
                }
            }
        } catch (Exception e) {
            // Any exception, including one from opening the connection, is logged as type 500
            // ("Database") and not thrown.
            this.eventManager.systemFailure(e, 500);
        }
        return (0);
    }

    /**
     * Returns the stored key store data of the passed storage, null if there is none
     */
    public byte[] getKeydata(int storage) throws Exception {
        try (Connection connection = this.dbDriverManager.getConnectionWithoutErrorHandling(1);
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT keystoredata FROM keydata WHERE storagetype=?")) {
            statement.setInt(1, storage);
            try (ResultSet result = statement.executeQuery()) {
                if (result.next()) {
                    // The column is read through the driver manager's helper, not
                    // ResultSet.getBytes, although storeKeydata writes it with setBytes.
                    return (this.dbDriverManager.readBytesStoredAsJavaObject(result, "keystoredata"));
                }
            }
        }
        return (null);
    }

    /**
     * Stores the key store data of the passed storage and sets its last change to now
     */
    public void storeKeydata(int storage, byte[] data) throws Exception {
        String transactionName = "Keydata_store";
        try (Connection connection = this.dbDriverManager.getConnectionWithoutErrorHandling(1);
                Statement transactionStatement = connection.createStatement()) {
            try {
                this.dbDriverManager.startTransaction(transactionStatement, transactionName);
                // The lock is taken before the UPDATE, so other writers are kept out between the
                // UPDATE finding no row and the INSERT that follows.
                this.dbDriverManager.setTableLockINSERTAndUPDATE(transactionStatement, new String[]{"keydata"});
                int rows;
                try (PreparedStatement statement = connection.prepareStatement(
                        "UPDATE keydata SET keystoredata=?,lastchanged=? WHERE storagetype=?")) {
                    statement.setBytes(1, data);
                    // The UPDATE and the INSERT each call currentTimeMillis, so the stored time is
                    // the moment that statement was prepared.
                    statement.setLong(2, System.currentTimeMillis());
                    statement.setInt(3, storage);
                    rows = statement.executeUpdate();
                }
                // Zero updated rows means no row exists for this storage yet. For example, the
                // first store of storage 1 inserts its row, and later stores update it.
                if (rows == 0) {
                    try (PreparedStatement statement = connection.prepareStatement(
                            "INSERT INTO keydata(storagetype,keystoredata,lastchanged)VALUES(?,?,?)")) {
                        statement.setInt(1, storage);
                        statement.setBytes(2, data);
                        statement.setLong(3, System.currentTimeMillis());
                        statement.executeUpdate();
                    }
                }
                this.dbDriverManager.commitTransaction(transactionStatement, transactionName);
            } catch (Exception e) {
                // Any failure rolls back and rethrows the same exception; the outer try then
                // closes the statement and the connection.
                this.dbDriverManager.rollbackTransaction(transactionStatement);
                throw e;
            }
        }
    }

}
