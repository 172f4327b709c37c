/*
 * Checks that PreferencesOFTP2 stores server settings in the database, once with the HSQL and once
 * with the PostgreSQL driver manager. roundTrip writes two settings and reads one straight from
 * the serversettings table. It then restarts the database server and reads both settings through a
 * new PreferencesOFTP2, and finally tests updating, resetting and deleting a key. clearCache is
 * called before each read so the value must come from the database and not from memory. The
 * PostgreSQL test needs a server on localhost and works in a schema it creates first and drops
 * afterwards.
 */
package de.dalladex.comm.oftp2.preferences;

import de.dalladex.comm.oftp2.database.DBDriverManager;
import de.dalladex.comm.oftp2.database.DBDriverManagerHSQL;
import de.dalladex.comm.oftp2.database.DBDriverManagerPostgreSQL;
import de.dalladex.comm.oftp2.database.IDBServer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Server side settings are stored in the table serversettings and survive a restart
 */
public class PreferencesOFTP2Test {

    /**
     * Runs the same scenario against whichever driver manager is passed in. The database server is
     * started here and shut down at the end, so the caller only supplies the manager.
     */
    private void roundTrip(DBDriverManager dbDriverManager) throws Exception {
        IDBServer dbServer = dbDriverManager.startDBServer();
        PreferencesOFTP2 preferences = new PreferencesOFTP2(dbDriverManager);
        preferences.putBoolean(PreferencesOFTP2.LOG_STATESANDSIGNALS, true);
        preferences.putInt(PreferencesOFTP2.MAX_PENDING_HOURS, 12);
        // Bypasses PreferencesOFTP2 and queries the table itself, to prove the boolean was really
        // written and stored as the text "TRUE" under the key "logstates".
        try (Connection connection = dbDriverManager.getConnectionWithoutErrorHandling(1);
                PreparedStatement statement = connection.prepareStatement("SELECT vvalue FROM serversettings WHERE vkey=?")) {
            statement.setString(1, "logstates");
            try (ResultSet result = statement.executeQuery()) {
                assertTrue(result.next());
                assertEquals("TRUE", result.getString("vvalue"));
            }
        }
        //restart
        dbServer.shutdown();
        // A new PreferencesOFTP2 on a freshly started server can only return the earlier values if
        // they were persisted before the shutdown.
        dbServer = dbDriverManager.startDBServer();
        preferences = new PreferencesOFTP2(dbDriverManager);
        preferences.clearCache();
        assertTrue(preferences.getBoolean(PreferencesOFTP2.LOG_STATESANDSIGNALS));
        assertEquals(12, preferences.getInt(PreferencesOFTP2.MAX_PENDING_HOURS));
        //the update path of an existing key
        preferences.putInt(PreferencesOFTP2.MAX_PENDING_HOURS, 13);
        preferences.clearCache();
        assertEquals(13, preferences.getInt(PreferencesOFTP2.MAX_PENDING_HOURS));
        //reset returns the default
        preferences.resetToDefaultValue(Logger.getAnonymousLogger(), PreferencesOFTP2.LOG_STATESANDSIGNALS);
        preferences.clearCache();
        assertFalse(preferences.getBoolean(PreferencesOFTP2.LOG_STATESANDSIGNALS));
        //an empty value deletes the setting
        preferences.put(PreferencesOFTP2.MAX_PENDING_HOURS, "");
        preferences.clearCache();
        assertEquals(6, preferences.getInt(PreferencesOFTP2.MAX_PENDING_HOURS));
        dbServer.shutdown();
    }

    @Test
    public void testSettingsHSQL() throws Exception {
        this.roundTrip(DBDriverManagerHSQL.instance());
    }

    @Test
    public void testSettingsPostgreSQL() throws Exception {
        //a schema of its own, so test runs at the same time do not meet
        String schema = "oftp2test" + ProcessHandle.current().pid();
        // The properties are set before the first call to DBDriverManagerPostgreSQL.instance(), so
        // the connections below use this URL and user. currentSchema points them at the
        // process-specific schema.
        System.setProperty("oftp2.postgresql.url", "jdbc:postgresql://localhost:5432/test?currentSchema=" + schema);
        System.setProperty("oftp2.postgresql.user", "postgres");
        try (Connection connection = DBDriverManagerPostgreSQL.instance().getConnectionWithoutErrorHandling(1);
                Statement statement = connection.createStatement()) {
            statement.execute("CREATE SCHEMA " + schema);
        }
        try {
            this.roundTrip(DBDriverManagerPostgreSQL.instance());
        } finally {
            try (Connection connection = DBDriverManagerPostgreSQL.instance().getConnectionWithoutErrorHandling(1);
                    Statement statement = connection.createStatement()) {
                // Runs in finally, so the schema and every table roundTrip created in it are
                // removed even when an assertion fails.
                statement.execute("DROP SCHEMA " + schema + " CASCADE");
            }
        }
    }

}
