package de.dalladex.comm.oftp2.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * PostgreSQL database, only used with the PostgreSQL plugin. The server is set by the system
 * properties oftp2.postgresql.url, oftp2.postgresql.user and oftp2.postgresql.password.
 */
public class DBDriverManagerPostgreSQL extends DBDriverManager {

    private static final DBDriverManagerPostgreSQL INSTANCE = new DBDriverManagerPostgreSQL();

    private DBDriverManagerPostgreSQL() {
    }

    public static DBDriverManagerPostgreSQL instance() {
        return (INSTANCE);
    }

    @Override
    public Connection getConnectionWithoutErrorHandling(int db) throws SQLException {
        return (DriverManager.getConnection(
                System.getProperty("oftp2.postgresql.url", "jdbc:postgresql://localhost/oftp2"),
                System.getProperty("oftp2.postgresql.user", "postgres"),
                System.getProperty("oftp2.postgresql.password", "")));
    }

    @Override
    protected String getSchemaResource() {
        return ("schema_postgresql.sql");
    }

    @Override
    protected String getTableLockStatement(String[] tables) {
        return ("LOCK TABLE " + String.join(",", tables) + " IN EXCLUSIVE MODE");
    }

    @Override
    protected void shutdownDB() {
        //connections are closed after each use, nothing is left open
    }

}
