/*
 * Stores and reads the OFTP2 server's settings by string key, sending each key to one of three
 * places. Keys in the constant list always answer with their coded default, and writes to them are
 * ignored. Server-side keys live in the serversettings database table behind a cache shared by all
 * instances. Every other key goes to the Java user preferences node of the OFTP2ServerVersion
 * package. The getters call readSetting and fall back to getDefaultValue when nothing is stored;
 * writes and deletes go through writeSetting and deleteSetting, and the database driver manager is
 * either passed in or chosen on first database access.
 */
package de.dalladex.comm.oftp2.preferences;

import de.dalladex.comm.oftp2.OFTP2ServerVersion;
import de.dalladex.comm.oftp2.database.DBDriverManagerHSQL;
import de.dalladex.comm.oftp2.database.DBDriverManagerPostgreSQL;
import de.dalladex.comm.oftp2.server.OFTP2Server;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.preferences.PreferencesCache;
import de.dalladex.util.systemevents.SystemEvent;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.nio.file.FileSystems;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Preferences: Manage settings for the OFTP2 server<br>
 * Server side settings are stored in the database, all other settings in the
 * user preferences.
 */
public class PreferencesOFTP2 {

    /**
     * Resource bundle to localize the output
     */
    private static final MecResourceBundle rb;

    static {
        //load the default resourcebundles
        try {
            // The cast needs the loaded bundle to be a MecResourceBundle. Loading happens once, at
            // class initialization, so every later rb lookup can assume the bundle is present.
            rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundlePreferencesOFTP2.class.getName());
        } catch (MissingResourceException e) {
            // Thrown from a static initializer, this reaches the first user of the class as an
            // ExceptionInInitializerError, and the class is then unusable.
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
    }
    /**
     * Cache for the server side settings, shared by all instances
     */
    private static final PreferencesCache SERVERSIDE_PREFERENCES_CACHE = new PreferencesCache(
            TimeUnit.SECONDS.toMillis(5));

    /**
     * These string values are the names under which settings are stored in both the table and the
     * user preferences. Changing a value orphans anything already stored under the old name.
     */
    public static final String FRAME_X = "frameguix";
    public static final String FRAME_Y = "frameguiy";
    public static final String FRAME_HEIGHT = "frameguiheight";
    public static final String FRAME_WIDTH = "frameguiwidth";
    public static final String LANGUAGE = "language";
    public static final String COUNTRY = "country";
    public static final String DIR_MSG = "dirmsg";
    public static final String LOG_STATESANDSIGNALS = "logstates";
    public static final String LOG_MESSAGEDETAILS = "logmessagedetails";
    public static final String LOG_MESSAGES = "logmessages";
    public static final String LOG_BYTES = "logbytes";
    public static final String LOG_SESSIONVARS = "logsessionvars";
    public static final String LOG_DATAEXCHANGEBUFFER = "logdataexchangebuffer";
    public static final String LOG_TRANSMISSIONPROCESSING = "logprepostprocessing";
    public static final String AUTO_MSG_DELETE = "automsgdelete";
    public static final String AUTO_MSG_DELETE_OLDERTHAN = "automsgdeleteolderthan";
    public static final String AUTO_MSG_DELETE_OLDERTHAN_MULTIPLIER_S = "automsgdeleteolderthanmults";
    public static final String MAX_PENDING_HOURS = "maxpendinghours";
    public static final String LAST_UPDATE_CHECK = "lastupdatecheck";
    public static final String INTERFACE_DISPLAY_PROTOCOL_FIELDS = "displayprotocolfields";
    public static final String DATASHEET_HOST = "datasheethost";
    public static final String DATASHEET_IP = "datasheetip";
    public static final String DATASHEET_PORT = "datasheetport";
    public static final String RECEIPT_PARTNER_SUBDIR = "receiptpartnersubdir";
    public static final String CONNECTION_RETRY_WAIT_TIME_IN_S = "retrywaittime";
    public static final String COLOR_BLINDNESS = "colorblindness";
    public static final String AUTO_LOGDIR_DELETE = "autologdirdelete";
    public static final String AUTO_LOGDIR_DELETE_OLDERTHAN = "autologdirdeleteolderthan";
    public static final String DISPLAY_MODE_CLIENT = "displaymodeclient";
    public static final String NOTIFICATION_SMTP_TIMEOUT = "notificationsmtptimeout";
    public static final String NOTIFICATION_SMTP_CONNECTION_TIMEOUT = "notificationsmtpconnectiontimeout";

    /**
     * Stays null until a manager is passed in or the first database access calls
     * setDBDriverManagerByPluginCheck. Keys outside the server-side list never use it.
     */
    private IDBDriverManager dbDriverManager = null;

    /**
     * Creates new PreferencesOFTP2
     */
    public PreferencesOFTP2() {
    }

    /**
     * Creates new PreferencesOFTP2 that uses the passed DB driver manager
     */
    public PreferencesOFTP2(IDBDriverManager dbDriverManager) {
        // Passing a manager in means the plugin check never runs for this instance.
        this.dbDriverManager = dbDriverManager;
    }

    /**
     * Static, so display names can be looked up without an instance; the settings key itself is
     * the bundle key.
     */
    public static String getLocalizedName(String key) {
        return (rb.getResourceString(key));
    }

    /**
     * Membership here decides storage: listed keys are read from and written to serversettings and
     * are cached, and all others use user preferences. Moving a key into this list makes any value
     * already in user preferences invisible.
     */
    private final List<String> SERVER_SIDE_PROPERTIES
            = Arrays.asList(DIR_MSG,
                    LOG_STATESANDSIGNALS,
                    LOG_MESSAGEDETAILS,
                    LOG_MESSAGES,
                    LOG_BYTES,
                    LOG_SESSIONVARS,
                    LOG_DATAEXCHANGEBUFFER,
                    LOG_TRANSMISSIONPROCESSING,
                    AUTO_MSG_DELETE,
                    AUTO_MSG_DELETE_OLDERTHAN,
                    AUTO_MSG_DELETE_OLDERTHAN_MULTIPLIER_S,
                    MAX_PENDING_HOURS,
                    LAST_UPDATE_CHECK,
                    RECEIPT_PARTNER_SUBDIR,
                    CONNECTION_RETRY_WAIT_TIME_IN_S,
                    AUTO_LOGDIR_DELETE,
                    AUTO_LOGDIR_DELETE_OLDERTHAN);

    /**
     * Keys listed here are never stored. readSetting returns their default and writeSetting skips
     * them, so they cannot be changed at run time.
     */
    private final List<String> CONSTANT_PROPERTIES
            = Arrays.asList(NOTIFICATION_SMTP_CONNECTION_TIMEOUT,
                    NOTIFICATION_SMTP_TIMEOUT);

    private boolean isConstantProperty(final String key) {
        return (this.CONSTANT_PROPERTIES.contains(key));
    }

    /**
     * Returns the defaults for attributes.
     */
    public String getDefaultValue(final String key) {
        // Centers the default frame horizontally. For example, a 1920 pixel wide screen and the
        // 800 pixel default width give (1920 - 800) / 2 = 560. Toolkit.getScreenSize throws
        // HeadlessException when no display is available.
        if (key.equals(FRAME_X)) {
            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension ref = new Dimension(Integer.valueOf(getDefaultValue(PreferencesOFTP2.FRAME_WIDTH)),
                    Integer.valueOf(getDefaultValue(PreferencesOFTP2.FRAME_HEIGHT)));
            return (String.valueOf((dim.width - ref.width) / 2));
        } else if (key.equals(FRAME_Y)) {
            // Same centering vertically. For example, a 1080 pixel high screen and the 600 pixel
            // default height give (1080 - 600) / 2 = 240.
            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension ref = new Dimension(Integer.valueOf(getDefaultValue(PreferencesOFTP2.FRAME_WIDTH)),
                    Integer.valueOf(getDefaultValue(PreferencesOFTP2.FRAME_HEIGHT)));
            return (String.valueOf((dim.height - ref.height) / 2));
        } else if (key.equals(FRAME_WIDTH)) {
            return ("800");
        } else if (key.equals(FRAME_HEIGHT)) {
            return ("600");
        } else if (key.equals(LANGUAGE)) {
            // Locale.equals compares the whole locale, so only German in Germany yields "de". A
            // default of German in Austria, or of German with no country, falls through to "en".
            if (Locale.getDefault().equals(Locale.GERMANY)) {
                return ("de");
            }
            return ("en");
        } else if (key.equals(COUNTRY)) {
            return (Locale.getDefault().getCountry());
        } else if (key.equals(DIR_MSG)) {
            // Resolved against the working directory at call time. For example, /opt/app gives
            // /opt/app/messages on a system whose separator is "/".
            return (new File(System.getProperty("user.dir")).getAbsolutePath()
                    + FileSystems.getDefault().getSeparator() + "messages");
        } else if (key.equals(LOG_BYTES)) {
            // Boolean settings are kept as the text "TRUE" or "FALSE". getBoolean reads them with
            // Boolean.valueOf, which ignores case.
            return ("FALSE");
        } else if (key.equals(LOG_MESSAGEDETAILS)) {
            return ("FALSE");
        } else if (key.equals(LOG_MESSAGES)) {
            return ("FALSE");
        } else if (key.equals(LOG_SESSIONVARS)) {
            return ("FALSE");
        } else if (key.equals(LOG_STATESANDSIGNALS)) {
            return ("FALSE");
        } else if (key.equals(LOG_DATAEXCHANGEBUFFER)) {
            return ("FALSE");
        } else if (key.equals(LOG_TRANSMISSIONPROCESSING)) {
            return ("FALSE");
        } else if (key.equals(PreferencesOFTP2.AUTO_MSG_DELETE)) {
            return ("TRUE");
        } else if (key.equals(PreferencesOFTP2.AUTO_MSG_DELETE_OLDERTHAN)) {
            //five days
            return ("5");
        } else if (key.equals(PreferencesOFTP2.MAX_PENDING_HOURS)) {
            return ("6");
        } else if (key.equals(PreferencesOFTP2.LAST_UPDATE_CHECK)) {
            return ("0");
        } else if (key.equals(PreferencesOFTP2.INTERFACE_DISPLAY_PROTOCOL_FIELDS)) {
            return ("FALSE");
        } else if (key.equals(PreferencesOFTP2.DATASHEET_HOST)) {
            return ("oftp2.ourcompany.com");
        } else if (key.equals(PreferencesOFTP2.DATASHEET_IP)) {
            return ("10.10.10.10");
        } else if (key.equals(PreferencesOFTP2.DATASHEET_PORT)) {
            return ("3305");
        } else if (key.equals(PreferencesOFTP2.RECEIPT_PARTNER_SUBDIR)) {
            return ("FALSE");
        } else if (key.equals(PreferencesOFTP2.CONNECTION_RETRY_WAIT_TIME_IN_S)) {
            return ("60");
        } else if (key.equals(PreferencesOFTP2.COLOR_BLINDNESS)) {
            return ("FALSE");
        } else if (key.equals(PreferencesOFTP2.AUTO_LOGDIR_DELETE)) {
            return ("FALSE");
        } else if (key.equals(PreferencesOFTP2.AUTO_LOGDIR_DELETE_OLDERTHAN)) {
            return ("180");
        } else if (key.equals(PreferencesOFTP2.AUTO_MSG_DELETE_OLDERTHAN_MULTIPLIER_S)) {
            // One day expressed in seconds: 86400.
            return (String.valueOf(TimeUnit.DAYS.toSeconds(1)));
        } else if (key.equals(PreferencesOFTP2.DISPLAY_MODE_CLIENT)) {
            return ("LIGHT");
        } else if (key.equals(PreferencesOFTP2.NOTIFICATION_SMTP_CONNECTION_TIMEOUT)) {
            // 15 seconds becomes "15000" milliseconds. As a constant property, this value is what
            // every read returns.
            return (String.valueOf(TimeUnit.SECONDS.toMillis(15)));
        } else if (key.equals(PreferencesOFTP2.NOTIFICATION_SMTP_TIMEOUT)) {
            return (String.valueOf(TimeUnit.SECONDS.toMillis(15)));
        } else {
            // get, getInt and getBoolean(key) fall back here whenever nothing is stored, so a key
            // with no branch throws instead of returning null.
            throw new IllegalArgumentException("No defaults defined for prefs key " + key
                    + " in " + this.getClass().getName());
        }
    }

    /**
     * Resets each server-side key in list order, opening a separate connection per key.
     * User-preference keys are left alone.
     */
    public void resetAllServerValuesToDefaultValue(Logger logger) {
        Iterator<String> settingIterator = this.SERVER_SIDE_PROPERTIES.iterator();
        while (settingIterator.hasNext()) {
            this.resetToDefaultValue(logger, settingIterator.next());
        }
    }

    //Removes a preferences entry to reset the setting to its default.
    public void resetToDefaultValue(Logger logger, String key) {
        // Becomes true only when exactly one row was deleted. A key with no stored row, or any
        // user-preference key, therefore produces no log line.
        boolean resetPerformed = false;
        if (this.isServerSideProperty(key)) {
            PreparedStatement statement = null;
            if (this.dbDriverManager == null) {
                this.setDBDriverManagerByPluginCheck();
            }
            Connection configConnection = null;
            try {
                configConnection = this.dbDriverManager.getConnectionWithoutErrorHandling(1);
                statement = configConnection.prepareStatement("DELETE FROM serversettings WHERE vkey=?");
                statement.setString(1, key);
                int rows = statement.executeUpdate();
                // The cache entry is removed only when a row was deleted. A cached default for a
                // key with no row stays cached.
                resetPerformed = (rows == 1);
                if (resetPerformed) {
                    SERVERSIDE_PREFERENCES_CACHE.remove(key);
                }
            } catch (Exception e) {
                // Failures are reported to the system event manager and not rethrown, so the
                // caller cannot tell that the reset failed.
                SystemEventManagerImplOFTP2.instance().systemFailure(e);
            } finally {
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (Exception e) {/*ignore this*/

                    }
                }
                if (configConnection != null) {
                    try {
                        configConnection.close();
                    } catch (Exception e) {/*ignore this*/

                    }
                }
            }
        } else {
            // The key is only removed from the node here. No flush is called at this point.
            Preferences preferences = Preferences.userNodeForPackage(OFTP2ServerVersion.class);
            preferences.remove(key);
        }
        if (resetPerformed) {
            String moduleName = rb.getResourceString("module.name");
            final String localizedKey = rb.getResourceString(key);
            // The message is built from the module name plus the "setting.reset" text, with the
            // key's localized name passed in.
            logger.log(Level.WARNING, moduleName + " " + rb.getResourceString("setting.reset", localizedKey));
        }
    }

    /**
     * readSetting also returns null after a database read error, so a failed read yields the
     * default. For server-side keys that default is then cached, and later reads are answered from
     * the cache without the database.
     */
    public String get(String key) {
        String value = this.readSetting(key);
        if (value == null) {
            value = this.getDefaultValue(key);
            if (this.isServerSideProperty(key)) {
                SERVERSIDE_PREFERENCES_CACHE.put(key, value);
            }
            return (value);
        } else {
            return (value);
        }
    }

    /**
     * A null or empty value deletes the stored entry, so the next get returns the default. putInt
     * and putBoolean always write.
     */
    public void put(String key, String value) {
        if (value == null || value.isEmpty()) {
            this.deleteSetting(key);
        } else {
            this.writeSetting(key, value);
        }
    }

    /**
     * Stored as decimal text. For example, 60 is written as "60".
     */
    public void putInt(String key, int value) {
        this.writeSetting(key, String.valueOf(value));
    }

    /**
     * Integer.valueOf throws NumberFormatException when the stored text is not an integer, for
     * example "abc". Every default this path can reach must therefore be numeric.
     */
    public int getInt(String key) {
        String value = this.readSetting(key);
        if (value == null) {
            value = this.getDefaultValue(key);
            if (this.isServerSideProperty(key)) {
                SERVERSIDE_PREFERENCES_CACHE.put(key, value);
            }
        }
        return (Integer.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        this.writeSetting(key, (value ? "TRUE" : "FALSE"));
    }

    /**
     * Only "true" in any letter case reads as true; any other stored text, such as "yes", reads as
     * false.
     */
    public boolean getBoolean(String key) {
        String value = this.readSetting(key);
        if (value == null) {
            value = this.getDefaultValue(key);
            if (this.isServerSideProperty(key)) {
                SERVERSIDE_PREFERENCES_CACHE.put(key, value);
            }
        }
        return (Boolean.valueOf(value));
    }

    /**
     * The caller's fallback becomes "true" or "false" in lower case and is cached for server-side
     * keys. getDefaultValue is never consulted, so this overload also works for keys that have no
     * default branch.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = this.readSetting(key);
        if (value == null) {
            value = String.valueOf(defaultValue);
            if (this.isServerSideProperty(key)) {
                SERVERSIDE_PREFERENCES_CACHE.put(key, value);
            }
        }
        return (Boolean.valueOf(value));
    }

    private boolean isServerSideProperty(final String key) {
        return (this.SERVER_SIDE_PROPERTIES.contains(key));
    }

    /**
     * The order of checks matters. Constant keys short-circuit before any storage lookup, and
     * server-side keys try the cache before the database. The result is null when there is no row,
     * when the database read fails, or when the user preference is absent.
     */
    private String readSetting(final String key) {
        if (this.isConstantProperty(key)) {
            //the default values are constant properties
            return (this.getDefaultValue(key));
        }
        if (this.isServerSideProperty(key)) {
            // A cache hit skips the database entirely. Values reach the cache from reads,
            // successful writes and cached defaults.
            String value = SERVERSIDE_PREFERENCES_CACHE.get(key);
            if (value != null) {
                return (value);
            }
            PreparedStatement statement = null;
            // Lazy choice of the driver manager on the first database access of this instance.
            if (this.dbDriverManager == null) {
                this.setDBDriverManagerByPluginCheck();
            }
            Connection configConnection = null;
            ResultSet result = null;
            try {
                configConnection = this.dbDriverManager.getConnectionWithoutErrorHandling(1);
                statement = configConnection.prepareStatement("SELECT vvalue FROM serversettings WHERE vkey=?");
                statement.setString(1, key);
                result = statement.executeQuery();
                // Only the first returned row is used. Its value is cached so that repeated reads
                // within the cache lifetime avoid a query.
                if (result.next()) {
                    value = result.getString("vvalue");
                    SERVERSIDE_PREFERENCES_CACHE.put(key, value);
                    return (value);
                } else {
                    return (null);
                }
            } catch (Exception e) {
                // The error is published as a system event. Returning null makes the public
                // getters fall back to the default value.
                SystemEvent event = new SystemEvent(SystemEvent.SEVERITY_ERROR, SystemEvent.ORIGIN_SYSTEM, 100000);
                event.setSubject("[ServerSettings] Read setting " + key);
                event.setBody("[" + e.getClass().getName() + "]: " + e.getMessage());
                SystemEventManagerImplOFTP2.instance().newEvent(event);
                return (null);
            } finally {
                // Result set, statement and connection are closed in reverse order of opening.
                // Each close has its own try block so that one failure does not leave the others
                // open.
                if (result != null) {
                    try {
                        result.close();
                    } catch (Exception e) {/*ignore this*/

                    }
                }
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (Exception e) {/*ignore this*/

                    }
                }
                if (configConnection != null) {
                    try {
                        configConnection.close();
                    } catch (Exception e) {/*ignore this*/

                    }
                }
            }
        } else {
            // The null default makes an absent key come back as null, which the public getters
            // turn into the coded default.
            Preferences preferences = Preferences.userNodeForPackage(OFTP2ServerVersion.class);
            return (preferences.get(key, null));
        }
    }

    /**
     * Writes to constant keys are dropped without notice. Server-side keys use update-then-insert
     * inside one transaction; user-preference keys are put and flushed.
     */
    private void writeSetting(final String key, String value) {
        if (!this.isConstantProperty(key)) {
            if (this.isServerSideProperty(key)) {
                Statement statementTransaction = null;
                PreparedStatement statementUpdate = null;
                PreparedStatement statementInsert = null;
                if (this.dbDriverManager == null) {
                    this.setDBDriverManagerByPluginCheck();
                }
                Connection configConnectionNoAutoCommit = null;
                try {
                    configConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(1);
                    // Turning auto-commit off keeps the update and any insert in a single
                    // transaction, which ends with commitTransaction or rollbackTransaction.
                    configConnectionNoAutoCommit.setAutoCommit(false);
                    String transactionName = "PreferencesOFTP2_writeSetting";
                    statementTransaction = configConnectionNoAutoCommit.createStatement();
                    this.dbDriverManager.startTransaction(statementTransaction, transactionName);
                    // The lock call is issued before the UPDATE, so whatever it locks is held
                    // across both the update and the insert that may follow.
                    this.dbDriverManager.setTableLockINSERTAndUPDATE(statementTransaction, new String[]{"serversettings"});
                    statementUpdate = configConnectionNoAutoCommit.prepareStatement("UPDATE serversettings SET vvalue=? WHERE vkey=?");
                    statementUpdate.setString(1, value);
                    statementUpdate.setString(2, key);
                    int updatedRows = statementUpdate.executeUpdate();
                    // Zero updated rows means the key has no row yet. For example, the first write
                    // of "retrywaittime" inserts, and later writes update that row.
                    if (updatedRows == 0) {
                        statementInsert = configConnectionNoAutoCommit.prepareStatement("INSERT INTO serversettings(vkey,vvalue)VALUES(?,?)");
                        statementInsert.setString(1, key);
                        statementInsert.setString(2, value);
                        statementInsert.executeUpdate();
                    }
                    this.dbDriverManager.commitTransaction(statementTransaction, transactionName);
                    // The cache is refreshed only after the commit, so a failed write never leaves
                    // an uncommitted value in the cache.
                    SERVERSIDE_PREFERENCES_CACHE.put(key, value);
                } catch (Exception e) {
                    try {
                        // Runs for any failure, including one before statementTransaction was
                        // created. A failure of the rollback itself is reported separately from
                        // the original error.
                        this.dbDriverManager.rollbackTransaction(statementTransaction);
                    } catch (Exception ex) {
                        SystemEventManagerImplOFTP2.instance().systemFailure(ex, 500);
                    }
                    SystemEvent event = new SystemEvent(SystemEvent.SEVERITY_ERROR, SystemEvent.ORIGIN_SYSTEM, 100000);
                    event.setSubject("[ServerSettings] Write setting " + key);
                    event.setBody("[" + e.getClass().getName() + "]: " + e.getMessage());
                    SystemEventManagerImplOFTP2.instance().newEvent(event);
                } finally {
                    // Each close is wrapped on its own, and close failures are reported rather
                    // than ignored, unlike in the read path.
                    if (statementUpdate != null) {
                        try {
                            statementUpdate.close();
                        } catch (Exception e) {
                            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                        }
                    }
                    if (statementInsert != null) {
                        try {
                            statementInsert.close();
                        } catch (Exception e) {
                            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                        }
                    }
                    if (statementTransaction != null) {
                        try {
                            statementTransaction.close();
                        } catch (Exception e) {
                            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                        }
                    }
                    if (configConnectionNoAutoCommit != null) {
                        try {
                            configConnectionNoAutoCommit.close();
                        } catch (Exception e) {
                            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                        }
                    }
                }
            } else {
                Preferences preferences = Preferences.userNodeForPackage(OFTP2ServerVersion.class);
                // flush asks the backing store to persist at once. A BackingStoreException is
                // ignored, and the value remains set in the node.
                preferences.put(key, value);
                try {
                    preferences.flush();
                } catch (BackingStoreException e) {
                }
            }
        }
    }

    /**
     * Server-side keys are deleted in a transaction whether or not a row exists, and the cache
     * entry is dropped after the commit. All other keys, constant keys included, are removed from
     * the user node and flushed.
     */
    private void deleteSetting(String key) {
        if (this.isServerSideProperty(key)) {
            Statement statementTransactionControl = null;
            if (dbDriverManager == null) {
                this.setDBDriverManagerByPluginCheck();
            }
            PreparedStatement statementDelete = null;
            Connection configConnection = null;
            try {
                configConnection = dbDriverManager.getConnectionWithoutErrorHandling(1);
                configConnection.setAutoCommit(false);
                String transactionName = "PreferencesOFTP2_deleteSetting";
                statementTransactionControl = configConnection.createStatement();
                this.dbDriverManager.startTransaction(statementTransactionControl, transactionName);
                // The delete lock is taken before the DELETE, mirroring the insert and update lock
                // used by writeSetting.
                this.dbDriverManager.setTableLockDELETE(statementTransactionControl, new String[]{"serversettings"});
                statementDelete = configConnection.prepareStatement("DELETE FROM serversettings WHERE vkey=?");
                statementDelete.setString(1, key);
                statementDelete.executeUpdate();
                this.dbDriverManager.commitTransaction(statementTransactionControl, transactionName);
                SERVERSIDE_PREFERENCES_CACHE.remove(key);
            } catch (Exception e) {
                try {
                    this.dbDriverManager.rollbackTransaction(statementTransactionControl);
                } catch (Exception ex) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(ex);
                }
                SystemEvent event = new SystemEvent(SystemEvent.SEVERITY_ERROR, SystemEvent.ORIGIN_SYSTEM, 100000);
                event.setSubject("[ServerSettings] Delete setting " + key);
                event.setBody("[" + e.getClass().getName() + "]: " + e.getMessage());
                SystemEventManagerImplOFTP2.instance().newEvent(event);
            } finally {
                if (statementDelete != null) {
                    try {
                        statementDelete.close();
                    } catch (Exception e) {/*ignore this*/

                    }
                }
                if (statementTransactionControl != null) {
                    try {
                        statementTransactionControl.close();
                    } catch (Exception e) {/*ignore this*/

                    }
                }
                if (configConnection != null) {
                    try {
                        configConnection.close();
                    } catch (Exception e) {/*ignore this*/

                    }
                }
            }
        } else {
            Preferences preferences = Preferences.userNodeForPackage(OFTP2ServerVersion.class);
            preferences.remove(key);
            try {
                preferences.flush();
            } catch (BackingStoreException e) {
            }
        }
    }

    /**
     * Determine the correct DB driver manager by plugin check
     */
    private synchronized void setDBDriverManagerByPluginCheck() {
        // Synchronized with a second null check, so concurrent first accesses on one instance
        // choose the manager once. The choice is fixed for the lifetime of the instance, so a
        // later change in plugin activation does not switch managers.
        if (this.dbDriverManager == null) {
            if (OFTP2Server.PLUGINS.isActivated("PostgreSQL")) {
                this.dbDriverManager = DBDriverManagerPostgreSQL.instance();
            } else {
                this.dbDriverManager = DBDriverManagerHSQL.instance();
            }
        }
    }

    /**
     * Call this to invalidate the cached server side values
     * <br>
     * Settings changed with these preferences update the cache themselves.
     */
    public void clearCache() {
        // The cache is static, so clearing it affects every instance. The next read of each
        // server-side key goes to the database, which picks up changes made to the table by other
        // code.
        SERVERSIDE_PREFERENCES_CACHE.clear();
    }
}
