/*
 * Reads and writes partners in the config database (connection 1), each public call opening its
 * own connection with auto-commit off and running as one transaction. Reads fetch the partner rows
 * first, then for each partner its certificate rows and, through the shared PartnerEventAccessDB,
 * its events over the same connection; any failure is reported to the system event manager and
 * yields an empty result. Writes lock the partner, partnercertificate and partnerevent tables,
 * write the partner row, replace its certificate rows and store its events before one commit; a
 * failure rolls back and is rethrown.
 */
package de.dalladex.comm.oftp2.partner;

import de.dalladex.comm.oftp2.cert.PartnerCertificateInformation;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to the tables partner and partnercertificate of the config database, the
 * events of a partner are stored by PartnerEventAccessDB in the same transaction
 */
public class PartnerAccessDB {

    /**
     * Source of the connections and of the transaction and lock statements, so its implementation
     * decides the SQL dialect of the locks.
     */
    private final IDBDriverManager dbDriverManager;
    /**
     * Receives the open connection on each call, so its event reads and writes join the
     * transaction of the calling method.
     */
    private final PartnerEventAccessDB eventAccess = new PartnerEventAccessDB();

    public PartnerAccessDB(IDBDriverManager dbDriverManager) {
        this.dbDriverManager = dbDriverManager;
    }

    /**
     * Returns the partner with the passed SSIDCODE, null if it is unknown
     */
    public Partner getPartner(String ssidcode) {
        // Takes the first matching row; because a read failure also returns an empty list, null
        // means either unknown or not readable.
        List<Partner> list = this.getPartnerByQuery("SELECT * FROM partner WHERE ssidcode=?", ssidcode);
        return (list.isEmpty() ? null : list.get(0));
    }

    /**
     * Returns the local station, null if none is defined
     */
    public Partner getLocalStation() {
        // islocalstation is stored as 0 or 1 (see readPartner), so the parameter 1 selects the
        // flagged partner; with several flagged rows the first one returned wins, as no order is
        // set.
        List<Partner> list = this.getPartnerByQuery("SELECT * FROM partner WHERE islocalstation=?", 1);
        return (list.isEmpty() ? null : list.get(0));
    }

    /**
     * Returns all partners, ordered by name
     */
    public List<Partner> getAllPartner() {
        // Passes null so no parameter is bound, which fits a query without placeholder; a read
        // failure gives an empty list instead of an exception.
        return (this.getPartnerByQuery("SELECT * FROM partner ORDER BY name", null));
    }

    /**
     * Reads the partners of the query, a failure is reported and gives an empty list
     */
    private List<Partner> getPartnerByQuery(String query, Object parameter) {
        List<Partner> partnerList = new ArrayList<Partner>();
        String transactionName = "PartnerAccessDB_getPartner";
        Statement transactionStatement = null;
        // The connection is closed by try-with-resources before the catch below runs.
        try (Connection configConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(1)) {
            // With auto-commit off, all reads below belong to the one transaction ended by the
            // commit at the end.
            configConnectionNoAutoCommit.setAutoCommit(false);
            transactionStatement = configConnectionNoAutoCommit.createStatement();
            this.dbDriverManager.startTransaction(transactionStatement, transactionName);
            try (PreparedStatement statement = configConnectionNoAutoCommit.prepareStatement(query)) {
                if (parameter != null) {
                    // setObject lets one helper bind both the String SSIDCODE and the Integer
                    // flag; only placeholder 1 is ever bound.
                    statement.setObject(1, parameter);
                }
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        partnerList.add(this.readPartner(result));
                    }
                }
            }
            // Certificates and events are loaded only after the partner result set is closed, so
            // just one result set is open at a time on the connection.
            for (Partner partner : partnerList) {
                this.loadCertificates(partner, configConnectionNoAutoCommit);
                this.eventAccess.loadPartnerEvents(partner, configConnectionNoAutoCommit);
            }
            this.dbDriverManager.commitTransaction(transactionStatement, transactionName);
        } catch (Exception e) {
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
            // Clearing drops partners already read before the failure, so callers get all partners
            // of the query or none.
            partnerList.clear();
        }
        return (partnerList);
    }

    /**
     * Columns stored as 0 or 1 become booleans by comparing with 1, so any other value reads as
     * false; a null gatewayodetteid leaves the partner connected directly (usesGateway false).
     */
    private Partner readPartner(ResultSet result) throws Exception {
        Partner partner = new Partner();
        partner.setDBId(result.getInt("id"));
        partner.setName(result.getString("name"));
        partner.setSSIDCODE(result.getString("ssidcode"));
        partner.setLocalStation(result.getInt("islocalstation") == 1);
        partner.setLocalIdentity(result.getInt("islocalidentity") == 1);
        partner.setIsGateway(result.getInt("isgateway") == 1);
        partner.setGatewayOdetteId(result.getString("gatewayodetteid"));
        partner.setHost(result.getString("host"));
        partner.setPort(result.getInt("port"));
        partner.setUseSSL(result.getInt("usessl") == 1);
        partner.setConnectionMode(result.getInt("connectionmode"));
        partner.setSessionAuthentication(result.getInt("sessionauthentication") == 1);
        partner.setOutboundEncryption(result.getInt("outboundencryption") == 1);
        partner.setOutboundSignature(result.getInt("outboundsignature") == 1);
        partner.setOutboundCompression(result.getInt("outboundcompression") == 1);
        partner.setRequestsSignedEERP(result.getInt("requestsignedeerp") == 1);
        partner.setCipher(result.getString("cipher"));
        partner.setSignatureAlgorithm(result.getString("signaturealgorithm"));
        partner.setPreprocessing(result.getInt("preprocessing"));
        partner.setPostprocessing(result.getInt("postprocessing"));
        partner.setAllowUnmappedInboundVirtualfilename(result.getInt("allowunmappedinbound") == 1);
        partner.setMayUseLocalstationAsGateway(result.getInt("mayuselocalstationasgateway") == 1);
        partner.setPassword(result.getString("password"));
        return (partner);
    }

    /**
     * setCertificateFingerprintSHA1 removes the category when the stored fingerprint is null, and
     * a later row of the same category replaces an earlier one.
     */
    private void loadCertificates(Partner partner, Connection configConnection) throws Exception {
        try (PreparedStatement statement = configConnection.prepareStatement("SELECT * FROM partnercertificate WHERE partnerid=?")) {
            statement.setInt(1, partner.getDBId());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    partner.setCertificateFingerprintSHA1(result.getInt("category"), result.getBytes("fingerprintsha1"));
                }
            }
        }
    }

    /**
     * Stores a new partner with its certificates and events and returns its new DB id, which is
     * also set to the partner
     */
    public int insertPartner(Partner partner) throws Exception {
        // storePartner sets the new id on the passed partner, so the return value is read back
        // from it.
        this.storePartner(partner, true);
        return (partner.getDBId());
    }

    /**
     * Updates a stored partner with its certificates and events
     */
    public void updatePartner(Partner partner) throws Exception {
        this.storePartner(partner, false);
    }

    /**
     * Shared body of insert and update, which differ only in the partner statement and the id
     * lookup; the partner row, its certificates and its events change together in one transaction
     * or not at all.
     */
    private void storePartner(Partner partner, boolean insert) throws Exception {
        String transactionName = "PartnerAccessDB_storePartner";
        Statement transactionStatement = null;
        try (Connection configConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(1)) {
            configConnectionNoAutoCommit.setAutoCommit(false);
            try {
                transactionStatement = configConnectionNoAutoCommit.createStatement();
                this.dbDriverManager.startTransaction(transactionStatement, transactionName);
                // Locks all three tables before any write; with DBDriverManagerHSQL this runs LOCK
                // TABLE partner WRITE,partnercertificate WRITE,partnerevent WRITE, so other
                // transactions cannot write them until this one ends.
                this.dbDriverManager.setTableLockINSERTAndUPDATE(transactionStatement, new String[]{
                    "partner", "partnercertificate", "partnerevent"});
                // One column list serves both statements and fixes the parameter order 1 to 22
                // used below; a new column needs an entry here, another question mark in VALUES, a
                // setter with the next index, and the id of the UPDATE moved to the new last
                // index.
                String columns = "name=?,ssidcode=?,islocalstation=?,islocalidentity=?,isgateway=?,gatewayodetteid=?,host=?,port=?,usessl=?,"
                        + "connectionmode=?,sessionauthentication=?,outboundencryption=?,outboundsignature=?,outboundcompression=?,requestsignedeerp=?,"
                        + "cipher=?,signaturealgorithm=?,preprocessing=?,postprocessing=?,allowunmappedinbound=?,mayuselocalstationasgateway=?,password=?";
                // For insert the "=?" marks are stripped, e.g. "name=?,ssidcode=?" becomes
                // "name,ssidcode", and the 22 question marks match the 22 columns; update appends
                // WHERE id=? as parameter 23.
                String query = insert
                        ? "INSERT INTO partner(" + columns.replace("=?", "") + ")VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
                        : "UPDATE partner SET " + columns + " WHERE id=?";
                try (PreparedStatement statement = configConnectionNoAutoCommit.prepareStatement(query)) {
                    statement.setString(1, partner.getName());
                    statement.setString(2, partner.getSSIDCODE());
                    statement.setInt(3, partner.isLocalStation() ? 1 : 0);
                    statement.setInt(4, partner.isLocalIdentity() ? 1 : 0);
                    statement.setInt(5, partner.isGateway() ? 1 : 0);
                    statement.setString(6, partner.getGatewayOdetteId());
                    statement.setString(7, partner.getHost());
                    statement.setInt(8, partner.getPort());
                    statement.setInt(9, partner.useSSL() ? 1 : 0);
                    statement.setInt(10, partner.getConnectionMode());
                    statement.setInt(11, partner.usesSessionAuthentication() ? 1 : 0);
                    statement.setInt(12, partner.usesOutboundEncryption() ? 1 : 0);
                    statement.setInt(13, partner.usesOutboundSignature() ? 1 : 0);
                    statement.setInt(14, partner.usesOutboundCompression() ? 1 : 0);
                    statement.setInt(15, partner.requestsSignedEERP() ? 1 : 0);
                    statement.setString(16, partner.getCipher());
                    statement.setString(17, partner.getSignatureAlgorithm());
                    statement.setInt(18, partner.getPreprocessing());
                    statement.setInt(19, partner.getPostprocessing());
                    statement.setInt(20, partner.allowsUnmappedInboundVirtualfilename() ? 1 : 0);
                    statement.setInt(21, partner.mayUseLocalstationAsGateway() ? 1 : 0);
                    statement.setString(22, partner.getPassword());
                    if (!insert) {
                        statement.setInt(23, partner.getDBId());
                    }
                    statement.executeUpdate();
                }
                // The INSERT sets no id, so the new id is read back by SSIDCODE within this
                // transaction; it must be known before the certificate rows are written with it.
                if (insert) {
                    //the SSIDCODE is unique, it finds the new id
                    try (PreparedStatement statement = configConnectionNoAutoCommit.prepareStatement("SELECT id FROM partner WHERE ssidcode=?")) {
                        statement.setString(1, partner.getSSIDCODE());
                        try (ResultSet result = statement.executeQuery()) {
                            // Positions on the row just inserted, which this transaction sees
                            // although it is not committed yet.
                            result.next();
                            partner.setDBId(result.getInt("id"));
                        }
                    }
                }
                // Certificates are replaced, not merged: all stored rows go first, then one row
                // per set category, so a category removed from the partner also disappears from
                // the table.
                this.deleteCertificates(partner, configConnectionNoAutoCommit);
                // Only categories 1 to 4 are written; a map entry under any other number is not
                // stored.
                for (int category = 1; category <= 4; category++) {
                    PartnerCertificateInformation information = partner.getCertificateInformation(category);
                    if (information != null) {
                        try (PreparedStatement statement = configConnectionNoAutoCommit.prepareStatement(
                                "INSERT INTO partnercertificate(partnerid,category,fingerprintsha1)VALUES(?,?,?)")) {
                            statement.setInt(1, partner.getDBId());
                            statement.setInt(2, category);
                            statement.setBytes(3, information.getFingerprintSHA1());
                            statement.executeUpdate();
                        }
                    }
                }
                // Events are written over the same connection, so they share this transaction and
                // its locks.
                this.eventAccess.storePartnerEvents(partner, configConnectionNoAutoCommit);
                this.dbDriverManager.commitTransaction(transactionStatement, transactionName);
            } catch (Exception e) {
                // Undoes every write above, including the partner row of an insert, and does
                // nothing if the statement was never created; unlike the reads, the exception is
                // rethrown to the caller.
                this.dbDriverManager.rollbackTransaction(transactionStatement);
                throw e;
            }
        }
    }

    /**
     * Removes all certificate rows of the partner id; on store of a new partner it affects zero
     * rows, which is normal.
     */
    private void deleteCertificates(Partner partner, Connection configConnection) throws Exception {
        try (PreparedStatement statement = configConnection.prepareStatement("DELETE FROM partnercertificate WHERE partnerid=?")) {
            statement.setInt(1, partner.getDBId());
            statement.executeUpdate();
        }
    }

    /**
     * Deletes a stored partner with its certificates and events
     */
    public void deletePartner(Partner partner) throws Exception {
        String transactionName = "PartnerAccessDB_deletePartner";
        Statement transactionStatement = null;
        try (Connection configConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(1)) {
            configConnectionNoAutoCommit.setAutoCommit(false);
            try {
                transactionStatement = configConnectionNoAutoCommit.createStatement();
                this.dbDriverManager.startTransaction(transactionStatement, transactionName);
                // Locks the same three tables as storePartner, so a store and a delete of partners
                // do not run interleaved.
                this.dbDriverManager.setTableLockDELETE(transactionStatement, new String[]{
                    "partner", "partnercertificate", "partnerevent"});
                // Rows that refer to the partner id are removed before the partner row itself, all
                // under the locks taken above.
                this.deleteCertificates(partner, configConnectionNoAutoCommit);
                this.eventAccess.deletePartnerEvents(partner, configConnectionNoAutoCommit);
                try (PreparedStatement statement = configConnectionNoAutoCommit.prepareStatement("DELETE FROM partner WHERE id=?")) {
                    statement.setInt(1, partner.getDBId());
                    statement.executeUpdate();
                }
                // The three deletes become visible together; an unknown id deletes nothing and
                // still commits.
                this.dbDriverManager.commitTransaction(transactionStatement, transactionName);
            } catch (Exception e) {
                this.dbDriverManager.rollbackTransaction(transactionStatement);
                throw e;
            }
        }
    }

}
