/*
 * Reads and writes the directory poll rows of the config database, connection 1. Reading joins
 * each row to the partner list loaded once beforehand by matching partner DB ids in memory, and
 * rows whose receiver is not found are dropped. Inserts and updates share one binding for
 * parameters 1 to 8. The update adds the id as parameter 9, and the insert reads back the
 * generated id. Each method opens and closes its own connection.
 */
package de.dalladex.comm.oftp2.server.poll;

import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.partner.PartnerAccessDB;
import de.dalladex.util.database.IDBDriverManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to the table dirpoll of the config database
 */
public class DirPollAccessDB {

    private final IDBDriverManager dbDriverManager;

    public DirPollAccessDB(IDBDriverManager dbDriverManager) {
        this.dbDriverManager = dbDriverManager;
    }

    /**
     * Returns all stored polls, those of partners that no longer exist are left out
     */
    public List<DirPollRow> getPollList() throws Exception {
        List<DirPollRow> list = new ArrayList<DirPollRow>();
        // Partners are loaded once per call and matched in the loop below, so no query runs per
        // row.
        List<Partner> partnerList = new PartnerAccessDB(this.dbDriverManager).getAllPartner();
        try (Connection configConnection = this.dbDriverManager.getConnectionWithoutErrorHandling(1);
                PreparedStatement statement = configConnection.prepareStatement("SELECT * FROM dirpoll ORDER BY id");
                ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                DirPollRow row = new DirPollRow();
                row.setDBId(result.getInt("id"));
                int receiverId = result.getInt("receiverid");
                //NULL: the local station sends
                int senderId = result.getInt("senderid");
                // wasNull must be checked right after getInt, because getInt returns 0 for SQL
                // NULL. Without this check, a NULL sender could match a partner with DB id 0.
                boolean senderIsSet = !result.wasNull();
                // The whole partner list is walked for each row. If the receiver id and the sender
                // id are the same, that partner is set as both.
                for (Partner partner : partnerList) {
                    if (partner.getDBId() == receiverId) {
                        row.setTransmissionReceiver(partner);
                    }
                    if (senderIsSet && partner.getDBId() == senderId) {
                        row.setTransmissionSender(partner);
                    }
                }
                row.setSubdir(result.getString("subdir"));
                row.setVirtualfilename(result.getString("virtualfilename"));
                row.setRecordFormat(result.getString("recordformat"));
                row.setRecordFormatLength(result.getInt("recordformatlength"));
                row.setPollInterval(result.getInt("pollinterval"));
                row.setPollIgnoreListAsString(result.getString("ignorelist"));
                // A receiver id with no matching partner leaves the receiver null, and such a row
                // is skipped.
                if (row.getTransmissionReceiver() != null) {
                    list.add(row);
                }
            }
        }
        return (list);
    }

    /**
     * Stores a new poll, its new DB id is set to the row
     */
    public void insertPoll(DirPollRow row) throws Exception {
        try (Connection configConnection = this.dbDriverManager.getConnectionWithoutErrorHandling(1);
                PreparedStatement statement = configConnection.prepareStatement(
                        "INSERT INTO dirpoll(receiverid,senderid,subdir,virtualfilename,recordformat,recordformatlength,pollinterval,ignorelist)VALUES(?,?,?,?,?,?,?,?)",
                        new String[]{"id"})) {
            this.setValues(statement, row);
            statement.executeUpdate();
            try (ResultSet result = statement.getGeneratedKeys()) {
                // The first generated key column is the new id, and it replaces the -1 of an
                // unstored row.
                result.next();
                row.setDBId(result.getInt(1));
            }
        }
    }

    public void updatePoll(DirPollRow row) throws Exception {
        try (Connection configConnection = this.dbDriverManager.getConnectionWithoutErrorHandling(1);
                PreparedStatement statement = configConnection.prepareStatement(
                        "UPDATE dirpoll SET receiverid=?,senderid=?,subdir=?,virtualfilename=?,recordformat=?,recordformatlength=?,pollinterval=?,ignorelist=? WHERE id=?")) {
            this.setValues(statement, row);
            // The id in the WHERE clause is parameter 9, after the eight values bound by
            // setValues.
            statement.setInt(9, row.getDBId());
            statement.executeUpdate();
        }
    }

    public void deletePoll(DirPollRow row) throws Exception {
        try (Connection configConnection = this.dbDriverManager.getConnectionWithoutErrorHandling(1);
                PreparedStatement statement = configConnection.prepareStatement("DELETE FROM dirpoll WHERE id=?")) {
            statement.setInt(1, row.getDBId());
            statement.executeUpdate();
        }
    }

    /**
     * Sets the values of the row as parameters 1 to 8 of an insert or update
     */
    private void setValues(PreparedStatement statement, DirPollRow row) throws Exception {
        // The receiver must be set. The parameter order here must follow the column order of both
        // the INSERT and the UPDATE.
        statement.setInt(1, row.getTransmissionReceiver().getDBId());
        if (row.getTransmissionSender() == null) {
            // A missing sender is stored as SQL NULL, which getPollList reads back as "the local
            // station sends".
            statement.setNull(2, Types.INTEGER);
        } else {
            statement.setInt(2, row.getTransmissionSender().getDBId());
        }
        statement.setString(3, row.getSubdir());
        statement.setString(4, row.getVirtualfilename());
        statement.setString(5, row.getRecordFormat());
        statement.setInt(6, row.getRecordFormatLength());
        statement.setInt(7, row.getPollInterval());
        statement.setString(8, row.getPollIgnoreListAsString());
    }

}
