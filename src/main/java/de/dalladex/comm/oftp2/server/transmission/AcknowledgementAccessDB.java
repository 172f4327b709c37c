/*
 * Stores OFTP2 end-to-end acknowledgements (EERP and NERP) in the acknowledgement table and reads
 * back the ones still waiting for a session partner. Positive and negative acknowledgements share
 * one table and differ only in the ispositive column and in which waiting table (waitingeerp or
 * waitingnerp) is queried. Most public methods open their own non-autocommit connection, run a
 * named transaction through the driver manager, and close every JDBC resource in finally blocks.
 * The overloads that take a Connection leave it open for the caller. Failures are reported to the
 * system event manager and swallowed, except in deleteAcknowledgement, which throws them to its
 * caller.
 */
package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Every lookup identifies a transmission by the triple virtual file name, date and time, using a
 * subquery against the transmission table, except the processed update, which uses the
 * transmission's database id.
 */
public class AcknowledgementAccessDB{

    /**
     * Used only by the two getNext methods, to rebuild the Transmission for a waiting
     * acknowledgement from its three file columns on the same connection.
     */
    private final TransmissionAccessDB transmissionAccess;
    private final IDBDriverManager dbDriverManager;
    
    /**
     * The transmission accessor is built from the same driver manager, so both classes draw
     * connections from one source.
     */
    public AcknowledgementAccessDB( IDBDriverManager dbDriverManager ){
        this.dbDriverManager = dbDriverManager;
        this.transmissionAccess = new TransmissionAccessDB( this.dbDriverManager );
    }
    
    /**
     * Stores an EERP: the content of the EERP command becomes the acknowledgement data and the
     * positive flag is true.
     */
    public void insertAcknowledgementAsTransaction( final AcknowledgementPositive ack ){
        Connection runtimeConnectionNoAutoCommit = null;
        try{
            runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling( 2 );
            // Autocommit must be off so that the private overload's named commit or rollback alone
            // decides whether the insert persists.
            runtimeConnectionNoAutoCommit.setAutoCommit( false );
            // Errors inside the insert are reported and swallowed there, so this catch only sees
            // failures to obtain or configure the connection.
            insertAcknowledgementAsTransaction( ack.getTransmission(), ack.getEERP().getContent(), true, runtimeConnectionNoAutoCommit);
        }
        catch( final Exception e ){
            // Nothing is rethrown, so the caller cannot tell a failed insert from a successful
            // one.
            SystemEventManagerImplOFTP2.instance().systemFailure( e, 500 );
        }
        finally{
           if (runtimeConnectionNoAutoCommit != null) {    // close connection in any case!!!
               try {
                   runtimeConnectionNoAutoCommit.close();
               } catch (final Exception e) {
                   SystemEventManagerImplOFTP2.instance().systemFailure( e, 500 );
               }
           }    
        }
    }

    
    /**
     * Same flow as the EERP overload, but stores the NERP command content and writes ispositive as
     * 0.
     */
    public void insertAcknowledgementAsTransaction( final AcknowledgementNegative ack ){
        Connection runtimeConnectionNoAutoCommit = null;
        try{
            runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling( 2 );
            runtimeConnectionNoAutoCommit.setAutoCommit( false );
            insertAcknowledgementAsTransaction( ack.getTransmission(), ack.getNERP().getContent(), false, runtimeConnectionNoAutoCommit);
        }
        catch( final Exception e ){
            SystemEventManagerImplOFTP2.instance().systemFailure( e, 500 );
        }
        finally{
           if (runtimeConnectionNoAutoCommit != null) {    // close connection in any case!!!
               try {
                   runtimeConnectionNoAutoCommit.close();
               } catch (final Exception e) {
                   SystemEventManagerImplOFTP2.instance().systemFailure( e, 500 );
               }
           }    
        }
    }

    
     /**
      * Runs the insert as one named transaction on a connection the caller has already switched to
      * non-autocommit; the caller keeps ownership and closes the connection afterwards.
      */
     private void insertAcknowledgementAsTransaction(final Transmission transmission, final byte[] data,
            final boolean isPositive,
            final Connection runtimeConnectionNoAutoCommit){
        Statement transactionStatement = null;
        PreparedStatement statementInsert = null;
        // The name is passed to both startTransaction and commitTransaction, so the two calls must
        // use the same value.
        final String transactionName = "ack_insert";
        try {
            transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
            this.dbDriverManager.startTransaction(transactionStatement, transactionName);
            // The locks are taken after the transaction starts and before the insert, so no other
            // transaction can write these tables between the id lookup and the insert.
            this.dbDriverManager.setTableLockINSERTAndUPDATE(transactionStatement, new String[]{"transmission",
                "transmissionlog", "acknowledgement"});
            // The transmissionid value comes from a scalar subquery on the three virtual file
            // fields, so the transmission row has to exist before its acknowledgement is inserted.
            statementInsert = runtimeConnectionNoAutoCommit.prepareStatement("INSERT INTO acknowledgement"
                    + "(transmissionid,acknowledgementdata,processed,ispositive)"
                    + "VALUES("
                    + "(SELECT id FROM transmission WHERE virtualfilename=? AND virtualfiledate=? AND virtualfiletime=?),"
                    + "?,?,?"
                    + ")");
            statementInsert.setString(1, transmission.getVirtualFilename());
            statementInsert.setString(2, transmission.getVirtualFileDate());
            statementInsert.setString(3, transmission.getVirtualFileTime());
            // The raw command bytes are stored as they are; the getNext methods read them back
            // through the driver manager's readBytesStoredAsJavaObject helper.
            statementInsert.setBytes(4, data);
            // Every new acknowledgement starts unprocessed (0); the getNext methods later set it
            // to 1.
            statementInsert.setInt(5, 0);
            // Boolean stored as an integer: 1 for an EERP, 0 for a NERP.
            statementInsert.setInt(6, isPositive ? 1 : 0);
            statementInsert.executeUpdate();
            // Commit is reached only if executeUpdate did not throw; any exception goes to the
            // rollback below.
            this.dbDriverManager.commitTransaction(transactionStatement, transactionName);
        } catch (final Exception e) {
            // The rollback gets its own try so that a failing rollback is reported as well and
            // does not hide the original exception, which is reported next.
            try {
                this.dbDriverManager.rollbackTransaction(transactionStatement);
            } catch (final Exception e1) {
                SystemEventManagerImplOFTP2.instance().systemFailure(e1, 500);
            }
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        } finally {
            // Statements are closed here, but the connection belongs to the public caller, which
            // closes it in its own finally block.
            if (transactionStatement != null) {
                try {
                    transactionStatement.close();
                } catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (statementInsert != null) {
                try {
                    statementInsert.close();
                } catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
    }
    
    /**
     * Deletes an acknowledgement for a specified transmission from the DB, use a runtime connection (non autocommit)
     * @param transmission
     * @param runtimeConnectionNoAutoCommit
     * @throws Exception
     */
    public void deleteAcknowledgement( final Transmission transmission, final Connection runtimeConnectionNoAutoCommit  ) throws Exception{
        // No transaction is started or committed here: the delete joins whatever transaction the
        // caller has open, and the caller must commit it.
        PreparedStatement preparedStatement = null;
        try{
                // Removes every acknowledgement row of the transmission, positive and negative
                // alike, because the WHERE clause does not filter on ispositive.
                preparedStatement = runtimeConnectionNoAutoCommit.prepareStatement( "DELETE FROM acknowledgement" + 
                " WHERE transmissionid=(SELECT id FROM transmission"
                + " WHERE virtualfilename=? AND virtualfiledate=? AND virtualfiletime=?)");
                preparedStatement.setString( 1, transmission.getVirtualFilename() );
                preparedStatement.setString( 2, transmission.getVirtualFileDate() );
                preparedStatement.setString( 3, transmission.getVirtualFileTime() );                
                // The affected-row count is ignored, so deleting for a transmission that has no
                // acknowledgement ends quietly.
                preparedStatement.executeUpdate();
        }
        finally{
            // Only the statement is closed; unlike the other methods, close errors and query
            // errors propagate to the caller through the throws clause.
            if( preparedStatement != null ){
                preparedStatement.close();
            }        
        }
    }
    
    /**
     * Returns if there is an EERP available for the specified sender (partner
     * may send or receive)
     *
     *
     * @param sessionSender Session partner (partner you are connected with) to
     * handle
     * @return
     */
    public boolean isEERPWaitingFor(final Partner sessionSender) {
        //check if there is a waiting EERP
        PreparedStatement preparedStatementSelect = null;
        ResultSet result = null;
        Statement transactionStatement = null;
        final String transactionName = "Ack_isEERPWaitingForSingle";
        // Starts at 0 so that any failure before the count is read makes the method return false,
        // the same answer as no waiting EERP.
        int counter = 0;
        Connection runtimeConnectionNoAutoCommit = null;
        try {
            // Opens its own connection, so this variant can be called without a surrounding
            // transaction; it is closed in the finally block.
            runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling( 2 );
            runtimeConnectionNoAutoCommit.setAutoCommit( false );            
            transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
            // The query only reads, yet it still runs inside a named transaction so that the same
            // commit and rollback handling applies as for the writes.
            this.dbDriverManager.startTransaction(transactionStatement, transactionName );
            // COUNT(1) always yields exactly one row, so result.next() is true whenever the query
            // succeeds.
            preparedStatementSelect = runtimeConnectionNoAutoCommit.prepareStatement("SELECT COUNT(1) AS "
                    + "eerpcounter FROM waitingeerp"
                    + " WHERE (direction=? OR direction=?)"
                    + " AND senderodetteid=?");
            // Rows marked inbound or both count, so an acknowledgement waiting in either of these
            // directions is reported for the partner.
            preparedStatementSelect.setInt(1, Transmission.DIRECTION_INBOUND);
            preparedStatementSelect.setInt(2, Transmission.DIRECTION_BOTH);
            // The session partner's SSID code is matched against senderodetteid, the only partner
            // filter in this variant.
            preparedStatementSelect.setString(3, sessionSender.getSSIDCODE());
            result = preparedStatementSelect.executeQuery();
            if (result.next()) {
                counter = result.getInt("eerpcounter");
            }
            // Committing a read-only transaction just ends it; the count has already been copied
            // into counter.
            this.dbDriverManager.commitTransaction(transactionStatement, transactionName );
        } catch (final Exception e) {
            try {
                this.dbDriverManager.rollbackTransaction(transactionStatement);
            } catch (final Exception e1) {
                SystemEventManagerImplOFTP2.instance().systemFailure(e1, 500);
            }
            // The error is logged and swallowed; the method then returns false because counter is
            // still 0.
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        } finally {
            // Resources are closed in reverse order of creation (result set, statements, then the
            // connection), each in its own try so one failing close does not skip the rest.
            if (result != null) {
                try {
                    result.close();
                } catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (preparedStatementSelect != null) {
                try {
                    preparedStatementSelect.close();
                } catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (transactionStatement != null) {
                try {
                    transactionStatement.close();
                } catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (runtimeConnectionNoAutoCommit != null) {    // close connection in any case!!!
                try {
                    runtimeConnectionNoAutoCommit.close();
                }
                catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }            
        }
        // For example, a count of 2 returns true and a count of 0 returns false; the number itself
        // is not exposed.
        return (counter > 0);
    }

    /**
     * Returns if there is an NERP available for the specified sender (partner
     * may send or receive)
     *
     *
     * @param sessionSender Session partner (partner you are connected with) to
     * handle
     * @return
     */
    public boolean isNERPWaitingFor(final Partner sessionSender) {
        //check if there is a waiting NERP
        PreparedStatement preparedStatementSelect = null;
        ResultSet result = null;
        // Same flow as the EERP check, but against waitingnerp; a failure also leaves counter at 0
        // and returns false.
        int counter = 0;
        Statement transactionStatement = null;
        final String transactionName = "Ack_isNERPWaitingForSingle";
        Connection runtimeConnectionNoAutoCommit = null;
        try {
            runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling( 2 );
            runtimeConnectionNoAutoCommit.setAutoCommit( false );                        
            transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
            this.dbDriverManager.startTransaction(transactionStatement, transactionName );            
            // Same direction and sender filter as the EERP check, so the two methods answer the
            // same question for the two acknowledgement kinds.
            preparedStatementSelect = runtimeConnectionNoAutoCommit.prepareStatement("SELECT COUNT(1) AS nerpcounter FROM waitingnerp"
                    + " WHERE (direction=? OR direction=?) AND senderodetteid=?");
            preparedStatementSelect.setInt(1, Transmission.DIRECTION_INBOUND);
            preparedStatementSelect.setInt(2, Transmission.DIRECTION_BOTH);
            preparedStatementSelect.setString(3, sessionSender.getSSIDCODE());
            result = preparedStatementSelect.executeQuery();
            if (result.next()) {
                counter = result.getInt("nerpcounter");
            }
            // After the commit, the finally block closes the result set, statements and the
            // private connection in that order.
            this.dbDriverManager.commitTransaction(transactionStatement, transactionName );
        } catch (final Exception e) {
            try {
                this.dbDriverManager.rollbackTransaction(transactionStatement);
            } catch (final Exception e1) {
                SystemEventManagerImplOFTP2.instance().systemFailure(e1, 500);
            }
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (preparedStatementSelect != null) {
                try {
                    preparedStatementSelect.close();
                } catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (transactionStatement != null) {
                try {
                    transactionStatement.close();
                } catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (runtimeConnectionNoAutoCommit != null)  {    // close connection in any case!!!
                try {
                    runtimeConnectionNoAutoCommit.close();
                }
                catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
        // Returns true when at least one matching NERP row exists.
        return (counter > 0);
    }

    /**
     * Returns if there is an EERP available for the specified sender (partner
     * may send or receive)
     *
     * @param sessionSender Session partner (partner you are connected with) to
     * handle
     * @param transmissionSender Sender of this transmission
     * @return
     */
    public boolean isEERPWaitingFor(final Partner sessionSender,
            final Partner transmissionSender,
            final Connection runtimeConnectionNoAutoCommit) {
        //check if there is a waiting EERP
        PreparedStatement preparedStatementSelect = null;
        ResultSet result = null;
        // Gateway variant: it uses the caller's connection, which must have autocommit off and is
        // left open for the caller.
        int counter = 0;
        Statement transactionStatement = null;
        final String transactionName = "Ack_isEERPWaitingForGW";
        try {
            transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
            // Starting and committing a named transaction on the caller's connection makes this
            // check part of the caller's transaction handling.
            this.dbDriverManager.startTransaction(transactionStatement, transactionName );            
            // Besides the session partner, the originator must equal the transmission sender, so
            // only acknowledgements for that sender's files are counted.
            preparedStatementSelect = runtimeConnectionNoAutoCommit.prepareStatement("SELECT COUNT(1) AS "
                    + "eerpcounter FROM waitingeerp"
                    + " WHERE (direction=? OR direction=?)"
                    + " AND senderodetteid=? AND originator=?");
            preparedStatementSelect.setInt(1, Transmission.DIRECTION_INBOUND);
            preparedStatementSelect.setInt(2, Transmission.DIRECTION_BOTH);
            preparedStatementSelect.setString(3, sessionSender.getSSIDCODE());
            // Position 3 takes the session partner and position 4 the transmission sender;
            // swapping them would count acknowledgements for the wrong originator.
            preparedStatementSelect.setString(4, transmissionSender.getSSIDCODE());
            result = preparedStatementSelect.executeQuery();
            if (result.next()) {
                counter = result.getInt("eerpcounter");
            }
            this.dbDriverManager.commitTransaction(transactionStatement, transactionName );
        } catch (final Exception e) {
            try {
                this.dbDriverManager.rollbackTransaction(transactionStatement);
            } catch (final Exception e1) {
                SystemEventManagerImplOFTP2.instance().systemFailure(e1, 500);
            }
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (preparedStatementSelect != null) {
                try {
                    preparedStatementSelect.close();
                } catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            // The connection is not closed here, because the caller owns it.
            if (transactionStatement != null) {
                try {
                    transactionStatement.close();
                } catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
        // As in the single-partner variant, a failure is reported and returns false.
        return (counter > 0);
    }

    /**
     * Returns if there is an NERP available for the specified sender (partner
     * may send or receive)
     *
     * @param sessionSender Session partner (partner you are connected with) to
     * handle
     * @param transmissionSender Sender of this transmission
     * @return
     */
    public boolean isNERPWaitingFor(final Partner sessionSender,
            final Partner transmissionSender,
            final Connection runtimeConnectionNoAutoCommit) {
        //check if there is a waiting NERP
        PreparedStatement preparedStatementSelect = null;
        ResultSet result = null;
        // Gateway NERP check: same as the EERP variant, but against waitingnerp, on the caller's
        // connection, which stays open.
        int counter = 0;
        Statement transactionStatement = null;
        String transactionName = "Ack_isNERPWaitingForGW";
        try {
            transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
            this.dbDriverManager.startTransaction(transactionStatement, transactionName );               
            preparedStatementSelect = runtimeConnectionNoAutoCommit.prepareStatement("SELECT COUNT(1) AS nerpcounter FROM waitingnerp"
                    + " WHERE (direction=? OR direction=?) AND senderodetteid=? AND originator=?");
            preparedStatementSelect.setInt(1, Transmission.DIRECTION_INBOUND);
            preparedStatementSelect.setInt(2, Transmission.DIRECTION_BOTH);
            preparedStatementSelect.setString(3, sessionSender.getSSIDCODE());
            preparedStatementSelect.setString(4, transmissionSender.getSSIDCODE());
            result = preparedStatementSelect.executeQuery();
            if (result.next()) {
                counter = result.getInt("nerpcounter");
            }
            this.dbDriverManager.commitTransaction(transactionStatement, transactionName );
        } catch (final Exception e) {
            try {
                this.dbDriverManager.rollbackTransaction(transactionStatement);
            } catch (final Exception e1) {
                SystemEventManagerImplOFTP2.instance().systemFailure(e1, 500);
            }
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (preparedStatementSelect != null) {
                try {
                    preparedStatementSelect.close();
                } catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (transactionStatement != null) {
                try {
                    transactionStatement.close();
                } catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
        // Returns true when at least one matching NERP row exists; a failure also returns false.
        return (counter > 0);
    }

    /**
     * Returns an EERP that is available for the specified sender. This will
     * FLAG the EERP as PROCESSED!!
     *
     *
     * @param sessionSender Session partner (partner you are connected with) to
     * handle
     * @return
     */
    public AcknowledgementPositive getNextEERPAndMarkAsProcessedAsTransaction(final Partner sessionSender) {
        PreparedStatement preparedStatementSelect = null;
        PreparedStatement preparedStatementUpdate = null;
        Statement statement = null;
        ResultSet result = null;
        String transactionName = "Ack_get_EERP";
        // Stays null when nothing is waiting, when the stored data is null, or when obtaining the
        // connection or starting the transaction fails, so callers must handle null.
        AcknowledgementPositive eerp = null;
        Connection runtimeConnectionNoAutoCommit = null;
        try {
            runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling( 2 );
            runtimeConnectionNoAutoCommit.setAutoCommit( false );            
            statement = runtimeConnectionNoAutoCommit.createStatement();
            this.dbDriverManager.startTransaction(statement, transactionName );
            // The lock is taken before the select so that no other transaction can write these
            // tables between reading the waiting row and flagging it.
            this.dbDriverManager.setTableLockINSERTAndUPDATE(statement, new String[]{"transmission",
                "transmissionlog", "acknowledgement",
                "waitingnerp"});
            // No ORDER BY is given, so which waiting EERP comes first is left to the database.
            preparedStatementSelect = runtimeConnectionNoAutoCommit.prepareStatement("SELECT virtualfilename,virtualfiledate,virtualfiletime,acknowledgementdata FROM "
                    + "waitingeerp"
                    + " WHERE (direction=? OR direction=?)"
                    + " AND senderodetteid=?");
            preparedStatementSelect.setInt(1, Transmission.DIRECTION_INBOUND);
            preparedStatementSelect.setInt(2, Transmission.DIRECTION_BOTH);
            preparedStatementSelect.setString(3, sessionSender.getSSIDCODE());
            result = preparedStatementSelect.executeQuery();
            // Only the first row is used, so each call hands out at most one EERP; repeated calls
            // drain the waiting acknowledgements one at a time.
            if (result.next()) {
                final String filename = result.getString("virtualfilename");
                final String filedate = result.getString("virtualfiledate");
                final String filetime = result.getString("virtualfiletime");
                // The same connection is passed so that the transmission lookup runs inside this
                // transaction and under its table locks.
                Transmission transmission = this.transmissionAccess.getTransmission(filename, filedate, filetime, runtimeConnectionNoAutoCommit);
                // The bytes are decoded through the driver manager helper rather than plain
                // getBytes, matching how the driver manager stores the column.
                byte[] commandBuffer = this.dbDriverManager.readBytesStoredAsJavaObject(result, "acknowledgementdata" );
                // A null buffer means no EERP is built and nothing is flagged; the transaction is
                // still committed and null is returned.
                if (commandBuffer != null) {
                    eerp = new AcknowledgementPositive(transmission, commandBuffer);
                    //set processed
                    preparedStatementUpdate = runtimeConnectionNoAutoCommit.prepareStatement("UPDATE acknowledgement SET processed=? WHERE transmissionid=?");
                    preparedStatementUpdate.setInt(1, 1);   //processed=true
                    // The database id of the Transmission rebuilt above ties the update to the
                    // same row the subqueries select by file name, date and time.
                    preparedStatementUpdate.setInt(2, transmission.getDBId());
                    preparedStatementUpdate.executeUpdate();
                }
            }
            // The select and the processed flag are committed together, so the EERP is returned
            // and flagged as one unit of work.
            this.dbDriverManager.commitTransaction(statement, transactionName );
        } catch (final Exception e) {
            try {
                this.dbDriverManager.rollbackTransaction(statement);
            } catch (final Exception e1) {
                SystemEventManagerImplOFTP2.instance().systemFailure(e1, 500);
            }
            // The error is reported and not rethrown; after the rollback the caller gets the value
            // eerp held at that point.
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (preparedStatementSelect != null) {
                try {
                    preparedStatementSelect.close();
                } catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (preparedStatementUpdate != null) {
                try {
                    preparedStatementUpdate.close();
                } catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (runtimeConnectionNoAutoCommit != null)  {    // close connection in any case!!!
                try {
                    runtimeConnectionNoAutoCommit.close();
                }
                catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
        // The finally block has already closed the result set, both statements and the private
        // connection.
        return (eerp);
    }

    /**
     * Returns an NERP that is available for the specified sender. This will
     * FLAG the NERP as PROCESSED!!
     *
     *
     * @param sessionSender Session partner (partner you are connected with) to
     * handle
     * @return
     */
    public AcknowledgementNegative getNextNERPAndMarkAsProcessedAsTransaction(final Partner sessionSender) {
        PreparedStatement preparedStatementSelect = null;
        PreparedStatement preparedStatementUpdate = null;
        Statement transactionStatement = null;
        ResultSet result = null;
        String transactionName = "Ack_get_EERP";
        // Stays null when no NERP is waiting, when the stored data is null, or when obtaining the
        // connection or starting the transaction fails.
        AcknowledgementNegative nerp = null;
        Connection runtimeConnectionNoAutoCommit = null;
        try {
            runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling( 2 );
            runtimeConnectionNoAutoCommit.setAutoCommit( false );            
            transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
            this.dbDriverManager.startTransaction(transactionStatement, transactionName );            
            // Locks are taken inside the transaction before the select, so reading and flagging
            // the NERP cannot interleave with other writers of these tables.
            this.dbDriverManager.setTableLockINSERTAndUPDATE(transactionStatement, new String[]{
                "transmission", "transmissionlog",
                "acknowledgement", "waitingnerp"});
            preparedStatementSelect = runtimeConnectionNoAutoCommit.prepareStatement("SELECT virtualfilename,virtualfiledate,virtualfiletime,acknowledgementdata FROM waitingnerp"
                    + " WHERE (direction=? OR direction=?)"
                    + " AND senderodetteid=?");
            preparedStatementSelect.setInt(1, Transmission.DIRECTION_INBOUND);
            preparedStatementSelect.setInt(2, Transmission.DIRECTION_BOTH);
            preparedStatementSelect.setString(3, sessionSender.getSSIDCODE());
            result = preparedStatementSelect.executeQuery();
            // Handles only the first matching row; a later call picks up the next waiting NERP.
            if (result.next()) {
                final String filename = result.getString("virtualfilename");
                final String filedate = result.getString("virtualfiledate");
                final String filetime = result.getString("virtualfiletime");
                Transmission transmission = this.transmissionAccess.getTransmission(filename, filedate, filetime, runtimeConnectionNoAutoCommit);
                byte[] commandBuffer = this.dbDriverManager.readBytesStoredAsJavaObject(result, "acknowledgementdata" );
                // With null data, the transaction commits without flagging anything and the method
                // returns null.
                if (commandBuffer != null) {
                    nerp = new AcknowledgementNegative(transmission, commandBuffer);
                    //set processed
                    preparedStatementUpdate = runtimeConnectionNoAutoCommit.prepareStatement("UPDATE acknowledgement"
                            + " SET processed=? WHERE transmissionid=?");
                    preparedStatementUpdate.setInt(1, 1);   //processed=true
                    // All acknowledgement rows of this transmission id are flagged, whatever their
                    // ispositive value.
                    preparedStatementUpdate.setInt(2, transmission.getDBId());
                    preparedStatementUpdate.executeUpdate();
                }
            }
            // Commits the read and the processed flag together; any exception before this point
            // rolls both back.
            this.dbDriverManager.commitTransaction(transactionStatement, transactionName );            
        } catch (final Exception e) {
            try {
                this.dbDriverManager.rollbackTransaction(transactionStatement);
            } catch (final Exception e1) {
                SystemEventManagerImplOFTP2.instance().systemFailure(e1, 500);
            }
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (preparedStatementSelect != null) {
                try {
                    preparedStatementSelect.close();
                } catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (preparedStatementUpdate != null) {
                try {
                    preparedStatementUpdate.close();
                } catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (transactionStatement != null) {
                try {
                    transactionStatement.close();
                } catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (runtimeConnectionNoAutoCommit != null)  {    // close connection in any case!!!
                try {
                    runtimeConnectionNoAutoCommit.close();
                }
                catch (final Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
        // The returned NERP carries the rebuilt Transmission and the raw command bytes read from
        // acknowledgementdata.
        return (nerp);
    }
}
