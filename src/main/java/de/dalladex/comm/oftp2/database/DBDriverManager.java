package de.dalladex.comm.oftp2.database;

import de.dalladex.util.database.IDBDriverManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What the database products have in common: transactions, stored objects and the schema that
 * is run once when the database is new. Config (1) and runtime (2) share one database.
 */
public abstract class DBDriverManager implements IDBDriverManager {

    /**
     * The classpath resource that holds the schema in the SQL dialect of the product
     */
    protected abstract String getSchemaResource();

    /**
     * Statement that locks the passed tables up to the end of the transaction
     */
    protected abstract String getTableLockStatement(String[] tables);

    /**
     * Closes the database after all work is done
     */
    protected abstract void shutdownDB() throws Exception;

    /**
     * Opens the database, creates its tables if it is new and returns it as server that
     * the start closes on shutdown.
     */
    public IDBServer startDBServer() throws Exception {
        Logger logger = Logger.getLogger("de.dalladex.oftp2");
        try (Connection connection = this.getConnectionWithoutErrorHandling(1)) {
            if (this.isNewDatabase(connection)) {
                logger.info("[Database] New database, creating the tables");
                this.runSchema(connection);
            }
        }
        logger.log(Level.INFO, "[Database] {0} started", this.getClass().getSimpleName());
        return (this::shutdownDB);
    }

    private boolean isNewDatabase(Connection connection) throws SQLException {
        try (ResultSet result = connection.getMetaData().getTables(connection.getCatalog(),
                connection.getSchema(), "%", new String[]{"TABLE"})) {
            while (result.next()) {
                if (result.getString("TABLE_NAME").equalsIgnoreCase("serversettings")) {
                    return (false);
                }
            }
        }
        return (true);
    }

    /**
     * Runs the statements of the schema resource, each ends with a semicolon at the end of a line
     */
    private void runSchema(Connection connection) throws Exception {
        StringBuilder sql = new StringBuilder();
        try (InputStream in = DBDriverManager.class.getResourceAsStream(this.getSchemaResource());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                Statement statement = connection.createStatement()) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().startsWith("--")) {
                    continue;
                }
                //the port of the first inbound listener
                sql.append(line.replace("${oftp2.port}", String.valueOf(Integer.getInteger("oftp2.port", 3305)))).append('\n');
                if (line.trim().endsWith(";")) {
                    statement.execute(sql.substring(0, sql.lastIndexOf(";")));
                    sql.setLength(0);
                }
            }
        }
    }

    @Override
    public void startTransaction(Statement statement, String transactionName) throws SQLException {
        statement.getConnection().setAutoCommit(false);
    }

    @Override
    public void commitTransaction(Statement statement, String transactionName) throws SQLException {
        statement.getConnection().commit();
    }

    @Override
    public void rollbackTransaction(Statement statement) throws SQLException {
        if (statement != null && !statement.getConnection().getAutoCommit()) {
            statement.getConnection().rollback();
        }
    }

    @Override
    public void setTableLockINSERTAndUPDATE(Statement statement, String[] tables) throws SQLException {
        statement.execute(this.getTableLockStatement(tables));
    }

    @Override
    public void setTableLockDELETE(Statement statement, String[] tables) throws SQLException {
        statement.execute(this.getTableLockStatement(tables));
    }

    @Override
    public byte[] readBytesStoredAsJavaObject(ResultSet result, String column) throws SQLException {
        return (result.getBytes(column));
    }

    @Override
    public String readTextStoredAsJavaObject(ResultSet result, String column) throws SQLException {
        return (result.getString(column));
    }

    @Override
    public void setTextParameterAsJavaObject(PreparedStatement statement, int index, String text) throws SQLException {
        statement.setString(index, text);
    }

}
