/*
 * Reads and writes the port listener configuration held in the portlistener table. load selects
 * every row into PortListenerResource objects, turning the 1/0 flag columns into booleans and the
 * cipher and protocol columns into lists through the resource's deserialize methods. store
 * replaces the whole table in one transaction: it locks the table, deletes all rows, inserts one
 * row per resource and commits, or rolls back on failure. Errors are reported to the system event
 * manager instead of being thrown to the caller.
 */
package de.dalladex.comm.oftp2.portlistener;

import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Access the db base to retrieve the stored port listeners
 *
 */
public class PortListenerAccessDB {

    /**
     * Logger to log inforamtion to
     */
    private final Logger logger = Logger.getLogger("de.dalladex.oftp2");
    /**
     * Driver manager for the db connection
     */
    private final IDBDriverManager dbDriverManager;

    public PortListenerAccessDB(IDBDriverManager dbDriverManager) {
        this.dbDriverManager = dbDriverManager;
    }

    /**
     * Loads all port listeners that are stored in the database
     *
     * @return the loaded port listeners
     */
    public List<PortListenerResource> load() {
        List<PortListenerResource> resourceList = new ArrayList<PortListenerResource>();
        Connection configConnectionAutoCommit = null;
        try {
            // A failure to obtain the connection throws into the outer catch, and load then
            // returns the empty list.
            configConnectionAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(1);
            PreparedStatement statement = null;
            ResultSet result = null;
            try {
                statement = configConnectionAutoCommit.prepareStatement(
                        "SELECT * FROM portlistener");
                result = statement.executeQuery();
                while (result.next()) {
                    PortListenerResource resource = new PortListenerResource();
                    resource.setAdapter(result.getString("adapter"));
                    resource.setPort(result.getInt("port"));
                    // Flag columns hold integers; only the value 1 counts as true, so 0 or any
                    // other number gives false.
                    resource.setRequiresClientAuthentication(result.getInt("requireclientauthentication") == 1);
                    resource.setWantsClientAuthentication(result.getInt("wantclientauthentication") == 1);
                    // The cipher and protocol columns hold serialized lists that the resource
                    // parses back; store writes them with the matching serialize methods.
                    resource.deserializeCipherList(result.getString("enabledcipher"));
                    resource.deserializeProtocolList(result.getString("enabledprotocols"));
                    resourceList.add(resource);
                }
            } catch (Exception e) {
                this.logger.severe(e.getMessage());
                SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
            } finally {
                // Close failures here are swallowed so cleanup cannot replace the rows already
                // gathered.
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (Exception e) {
                        //nop
                    }
                }
                if (result != null) {
                    try {
                        result.close();
                    } catch (Exception e) {
                        //nop
                    }
                }
            }
        } catch (Exception e) {
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        } finally {
            if (configConnectionAutoCommit != null) {
                try {
                    configConnectionAutoCommit.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
        // Empty when the table has no rows or the connection could not be opened.
        return (resourceList);
    }

    /**
     * Generically store all port listeners to db config, doesn't matter if
     * listener configuration was changed or if a new listener port was added
     * Does NOT start/stop port listener.
     *
     * @param resourceList
     */
    public void store(List<PortListenerResource> resourceList) {
        Statement transactionStatement = null;
        String transactionName = "Portlistener_store";
        Connection configConnectionNoAutoCommit = null;
        PreparedStatement deleteStatement = null;
        try {
            configConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(1);
            // Auto-commit is switched off so the delete and all inserts form one transaction;
            // without it a failed insert would leave the table emptied or half filled.
            configConnectionNoAutoCommit.setAutoCommit(false);
            transactionStatement = configConnectionNoAutoCommit.createStatement();
            this.dbDriverManager.startTransaction(transactionStatement, transactionName);
            // Locks the table before any rows are touched, so other writers cannot interleave with
            // the replace.
            this.dbDriverManager.setTableLockDELETE(transactionStatement,
                    new String[]{"portlistener"});
            deleteStatement = configConnectionNoAutoCommit.prepareStatement(
                    "DELETE FROM portlistener");
            // Every existing row is removed first; an empty resourceList therefore leaves the
            // table empty once committed.
            deleteStatement.executeUpdate();
            for (PortListenerResource resource : resourceList) {
                PreparedStatement insertStatement = null;
                try {
                    // A fresh statement per resource, closed in the inner finally even when
                    // executeUpdate fails; a failed close is reported but does not stop the loop.
                    insertStatement = configConnectionNoAutoCommit.prepareStatement(
                            "INSERT INTO portlistener"
                            + "(adapter,port,wantclientauthentication,requireclientauthentication,enabledcipher,enabledprotocols)"
                            + "VALUES(?,?,?,?,?,?)");
                    insertStatement.setString(1, resource.getAdapter());
                    insertStatement.setInt(2, resource.getPort());
                    // Booleans go in as 1 or 0, which load reads back with its == 1 test.
                    insertStatement.setInt(3, resource.wantsClientAuthentication() ? 1 : 0);
                    insertStatement.setInt(4, resource.requiresClientAuthentication() ? 1 : 0);
                    insertStatement.setString(5, resource.serializeCipherList());
                    insertStatement.setString(6, resource.serializeProtocolList());
                    insertStatement.executeUpdate();
                } finally {
                    if (insertStatement != null) {
                        try {
                            insertStatement.close();
                        } catch (Exception e) {
                            SystemEventManagerImplOFTP2.instance().systemFailure(e,
                                    500);
                        }
                    }
                }
            }
            // Reached only when the delete and every insert succeeded; any earlier exception skips
            // this and triggers the rollback below.
            this.dbDriverManager.commitTransaction(transactionStatement, transactionName);
        } catch (Exception e) {
            try {
                // No rollback is possible when the failure came before the transaction statement
                // existed, for example when the connection could not be opened.
                if (transactionStatement != null) {
                    this.dbDriverManager.rollbackTransaction(transactionStatement);
                }
            } catch (Exception ex) {
                SystemEventManagerImplOFTP2.instance().systemFailure(ex,
                        500);
            }
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        } finally {
            // Statements are closed before the connection; each close failure is reported
            // separately so one does not stop the others.
            if (deleteStatement != null) {
                try {
                    deleteStatement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e,
                            500);
                }
            }
            if (transactionStatement != null) {
                try {
                    transactionStatement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e,
                            500);
                }
            }
            if (configConnectionNoAutoCommit != null) {
                try {
                    configConnectionNoAutoCommit.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e,
                            500);
                }
            }
        }
    }
    
}
