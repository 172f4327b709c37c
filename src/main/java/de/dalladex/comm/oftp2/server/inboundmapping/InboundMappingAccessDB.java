/*
 * Reads and writes rows of the inboundmapping table, each mapping a sending partner and virtual
 * filename to an inbox directory. Every method opens its own connection in try-with-resources, so
 * connection, statement and result set are closed on return and on exceptions. lookupDirectory
 * reports any failure to the system event manager and returns null, while the list, insert, update
 * and delete methods pass exceptions to the caller. getMappingList joins rows to partners in
 * memory, and insert and update share execute, which binds the entry values in the same order.
 */
package de.dalladex.comm.oftp2.server.inboundmapping;

import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.partner.PartnerAccessDB;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to the table inboundmapping of the config database
 */
public class InboundMappingAccessDB {

    private final IDBDriverManager dbDriverManager;

    public InboundMappingAccessDB(IDBDriverManager dbDriverManager) {
        this.dbDriverManager = dbDriverManager;
    }

    /**
     * Returns the inbox subdirectory for files of this virtual filename from this sender, null if
     * there is no mapping (or the lookup fails)
     */
    public String lookupDirectory(Partner sender, String virtualFilename) {
        try (Connection configConnection = this.dbDriverManager.getConnectionWithoutErrorHandling(1);
                PreparedStatement statement = configConnection.prepareStatement(
                        "SELECT directory FROM inboundmapping WHERE partnerid=? AND virtualfilename=?")) {
            statement.setInt(1, sender.getDBId());
            statement.setString(2, virtualFilename);
            try (ResultSet result = statement.executeQuery()) {
                // Only the first matching row is used; if several rows share partner and filename,
                // which one comes first is up to the database.
                if (result.next()) {
                    return (result.getString("directory"));
                }
            }
        } catch (Exception e) {
            // Any exception, including a null sender at setInt, is reported and falls through to
            // null, so callers cannot tell a failed lookup from a missing mapping.
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        }
        return (null);
    }

    /**
     * Returns all stored mappings, those of partners that no longer exist are left out
     */
    public List<InboundMappingEntry> getMappingList() throws Exception {
        List<InboundMappingEntry> list = new ArrayList<InboundMappingEntry>();
        // Partners are loaded once before the mapping query, not per row.
        List<Partner> partnerList = new PartnerAccessDB(this.dbDriverManager).getAllPartner();
        try (Connection configConnection = this.dbDriverManager.getConnectionWithoutErrorHandling(1);
                PreparedStatement statement = configConnection.prepareStatement("SELECT * FROM inboundmapping");
                ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                // Each row is checked against every partner; a row whose partnerid matches no
                // partner adds nothing to the list.
                for (Partner partner : partnerList) {
                    if (partner.getDBId() == result.getInt("partnerid")) {
                        InboundMappingEntry entry = new InboundMappingEntry();
                        entry.setDBId(result.getInt("id"));
                        entry.setPartner(partner);
                        entry.setVirtualFilename(result.getString("virtualfilename"));
                        entry.setDirectory(result.getString("directory"));
                        list.add(entry);
                    }
                }
            }
        }
        // No ORDER BY is used, so the list follows whatever order the database returns.
        return (list);
    }

    public void insertMapping(InboundMappingEntry entry) throws Exception {
        this.execute("INSERT INTO inboundmapping(partnerid,virtualfilename,directory)VALUES(?,?,?)", entry);
    }

    public void updateMapping(InboundMappingEntry entry) throws Exception {
        // The id in the WHERE clause is bound as parameter 4 by execute, which recognises the
        // update by its "UPDATE" prefix.
        this.execute("UPDATE inboundmapping SET partnerid=?,virtualfilename=?,directory=? WHERE id=?", entry);
    }

    public void deleteMapping(InboundMappingEntry entry) throws Exception {
        // Deletes by id alone; the other entry values are ignored, and an id with no row deletes
        // nothing without an error.
        try (Connection configConnection = this.dbDriverManager.getConnectionWithoutErrorHandling(1);
                PreparedStatement statement = configConnection.prepareStatement("DELETE FROM inboundmapping WHERE id=?")) {
            statement.setInt(1, entry.getDBId());
            statement.executeUpdate();
        }
    }

    /**
     * Runs an insert or update of the entry values, the id is the 4th parameter of an update
     */
    private void execute(String query, InboundMappingEntry entry) throws Exception {
        try (Connection configConnection = this.dbDriverManager.getConnectionWithoutErrorHandling(1);
                PreparedStatement statement = configConnection.prepareStatement(query)) {
            // The entry must have a partner set, since its database id fills the first parameter
            // for both insert and update.
            statement.setInt(1, entry.getPartner().getDBId());
            statement.setString(2, entry.getVirtualFilename());
            statement.setString(3, entry.getDirectory());
            // The fourth parameter is bound only for queries starting with "UPDATE", so an insert
            // query must not start that way.
            if (query.startsWith("UPDATE")) {
                statement.setInt(4, entry.getDBId());
            }
            statement.executeUpdate();
        }
    }

}
