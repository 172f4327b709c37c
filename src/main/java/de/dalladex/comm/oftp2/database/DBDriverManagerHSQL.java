/*
 * Supplies the embedded HSQL specifics to the shared driver logic: the connection URL, the schema
 * resource, the table lock syntax and the SHUTDOWN that closes the database.
 */
package de.dalladex.comm.oftp2.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Embedded HSQL database in file mode, its files are in the directory db of the working
 * directory.
 */
public class DBDriverManagerHSQL extends DBDriverManager {

    private static final DBDriverManagerHSQL INSTANCE = new DBDriverManagerHSQL();
    /**
     * hsqldb.tx=mvlocks selects the HSQLDB multiversion locking transaction model,
     * default_table_type=cached makes created tables disk-based cached tables.
     */
    private static final String URL = "jdbc:hsqldb:file:db/oftp2;hsqldb.tx=mvlocks;hsqldb.default_table_type=cached";

    private DBDriverManagerHSQL() {
    }

    public static DBDriverManagerHSQL instance() {
        return (INSTANCE);
    }

    @Override
    public Connection getConnectionWithoutErrorHandling(int db) throws SQLException {
        // The db number is ignored, so config and runtime reach the same files; each call opens a
        // new connection that the caller must close.
        return (DriverManager.getConnection(URL, "SA", ""));
    }

    @Override
    protected String getSchemaResource() {
        return ("schema_hsql.sql");
    }

    @Override
    protected String getTableLockStatement(String[] tables) {
        // For {"a","b"} the join gives "LOCK TABLE a WRITE,b WRITE".
        return ("LOCK TABLE " + String.join(" WRITE,", tables) + " WRITE");
    }

    @Override
    protected void shutdownDB() throws Exception {
        try (Connection connection = this.getConnectionWithoutErrorHandling(1);
                Statement statement = connection.createStatement()) {
            statement.execute("SHUTDOWN");
        }
    }

}
