package de.dalladex.util.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Access to the databases of the program, independent of the database product.
 * Database 1 holds the configuration, database 2 the runtime data.
 */
public interface IDBDriverManager {

    /**
     * Returns a new connection to the passed database, the caller has to close it
     */
    public Connection getConnectionWithoutErrorHandling(int db) throws SQLException;

    public void startTransaction(Statement statement, String transactionName) throws SQLException;

    public void commitTransaction(Statement statement, String transactionName) throws SQLException;

    /**
     * Rolls back the transaction of the statement, a null statement is ignored
     */
    public void rollbackTransaction(Statement statement) throws SQLException;

    public void setTableLockINSERTAndUPDATE(Statement statement, String[] tables) throws SQLException;

    public void setTableLockDELETE(Statement statement, String[] tables) throws SQLException;

    public byte[] readBytesStoredAsJavaObject(ResultSet result, String column) throws SQLException;

    public String readTextStoredAsJavaObject(ResultSet result, String column) throws SQLException;

    public void setTextParameterAsJavaObject(PreparedStatement statement, int index, String text) throws SQLException;

}
