/*
 * Stores OFTP2 transmission records in the transmission table and reads them back as Transmission
 * objects, using the virtual file name, date and time together as the key. Each read flows through
 * getTransmissionByQuery, which binds parameters, turns rows into Transmission objects and
 * resolves partner ids with a per-call cache. Methods without a Connection parameter open their
 * own connection, switch auto-commit off and close it afterwards; methods with one use the
 * caller's connection. Most of them wrap their work in a named transaction from the driver
 * manager, lock tables, commit, and roll back on error. The claim methods select a waiting row and
 * advance its process state in the same locked transaction. Most errors are reported to the system
 * event manager and turned into a default result of 0, null, false or an empty list.
 */
package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.partner.PartnerAccessDB;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * Class to work on the transmission table
 */
public class TransmissionAccessDB {

    /**
     * Supplies connections and the start, commit, rollback and table-lock helpers. It is also
     * passed to every Transmission built here, to the partner accessor and to the log and
     * acknowledgement accessors used when deleting.
     */
    private final IDBDriverManager dbDriverManager;
    /**
     * Shares this class's driver manager. getTransmissionByQuery uses it to turn the partner ids
     * stored in a row into Partner objects.
     */
    private final PartnerAccessDB partnerAccess;
    private final Logger logger = Logger.getLogger("de.dalladex.oftp2");

    public TransmissionAccessDB(IDBDriverManager dbDriverManager) {
        this.dbDriverManager = dbDriverManager;
        this.partnerAccess = new PartnerAccessDB(this.dbDriverManager);
    }

    /**
     * Returns if the passed transmission exists in the database
     *
     * @param virtualFilename
     * @param virtualFiledate
     * @param virtualFiletime
     * @param runtimeConnectionNoAutoCommit
     * @return
     * @throws java.lang.Exception
     */
    private boolean transmissionExists(String virtualFilename, String virtualFiledate, String virtualFiletime, Connection runtimeConnectionNoAutoCommit) throws Exception {
        // Counts the rows that carry the three-part key on the caller's connection, without
        // starting a transaction of its own, so it sees the caller's locks and uncommitted writes.
        // COUNT always returns one row, so counter stays 0 only if the driver returns none. Errors
        // while closing are reported rather than thrown, so they cannot replace the query's own
        // result or exception.
        int counter = 0;
        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            // The three key values are bound as strings in the same order as the WHERE clause. A
            // null value makes the comparison unknown under SQL rules, so such a row is not
            // counted.
            statement = runtimeConnectionNoAutoCommit.prepareStatement("SELECT COUNT(1) AS transactioncount FROM transmission WHERE virtualfilename=? AND virtualfiledate=? AND virtualfiletime=?");
            statement.setString(1, virtualFilename);
            statement.setString(2, virtualFiledate);
            statement.setString(3, virtualFiletime);
            result = statement.executeQuery();
            if (result.next()) {
                counter = result.getInt("transactioncount");
            }
            return (counter > 0);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
    }

    /**
     * Returns the database-id of the passed transmission entry
     *
     * @param virtualFilename
     * @param virtualFiledate
     * @param virtualFiletime
     * @param runtimeConnectionNoAutoCommit
     * @return
     * @throws java.lang.Exception
     */
    public int getDBId(String virtualFilename, String virtualFiledate, String virtualFiletime, Connection runtimeConnectionNoAutoCommit) throws Exception {
        // Starts at -1, and -1 is returned when no row matches the key. insertTransmission stores
        // whatever comes back here with setDBId. If several rows share the key, the id of the
        // first row the database returns is used, since the query has no ORDER BY.
        int dbId = -1;
        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            statement = runtimeConnectionNoAutoCommit.prepareStatement("SELECT id FROM transmission WHERE virtualfilename=? AND virtualfiledate=? AND virtualfiletime=?");
            statement.setString(1, virtualFilename);
            statement.setString(2, virtualFiledate);
            statement.setString(3, virtualFiletime);
            result = statement.executeQuery();
            if (result.next()) {
                dbId = result.getInt("id");
            }
            return (dbId);
        } finally {
            // Unlike transmissionExists, close errors here propagate. Because this happens in a
            // finally block, a close exception would replace any exception thrown by the query.
            if (result != null) {
                result.close();
            }
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Returns the number of transmissions in the table
     *
     * @return
     */
    public int getTransmissionCount() {
        // Opens a connection of its own for this single count and closes it in the finally block
        // whether the count succeeds or fails.
        Connection runtimeConnectionNoAutoCommit = null;
        try {
            runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(2);
            // Auto-commit is turned off before the connection is handed to the transaction helper,
            // which starts and commits its own named transaction on it.
            runtimeConnectionNoAutoCommit.setAutoCommit(false);
            return (this.getTransmissionCountAsTransaction(runtimeConnectionNoAutoCommit));
        } catch (Exception e) {
            SystemEventManagerImplOFTP2.instance().systemFailure(e);
        } finally {
            if (runtimeConnectionNoAutoCommit != null) {
                try {
                    runtimeConnectionNoAutoCommit.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e);
                }
            }
        }
        // Reached only when getting the connection or switching auto-commit throws. Callers
        // therefore get 0 both for an empty table and for a failure, and cannot tell the two
        // apart.
        return (0);
    }

    /**
     * Returns the number of transmissions in the table
     *
     * @return
     */
    public int getTransmissionCountAsTransaction(Connection runtimeConnectionNoAutoCommit) {
        // Stays 0 unless the count row is read. If the commit fails after the read, the value
        // already read is still returned after rollback and reporting.
        int counter = 0;
        PreparedStatement preparedStatement = null;
        ResultSet result = null;
        Statement statement = null;
        // The same name is passed to startTransaction and commitTransaction. Both count overloads
        // use this name.
        String transactionName = "Transmission_count";
        try {
            statement = runtimeConnectionNoAutoCommit.createStatement();
            // No table lock is taken for the plain count, unlike the list readers below, which
            // lock transmission for insert and update.
            this.dbDriverManager.startTransaction(statement, transactionName);
            preparedStatement = runtimeConnectionNoAutoCommit.prepareStatement("SELECT COUNT(1) AS transmissioncount FROM transmission");
            result = preparedStatement.executeQuery();
            if (result.next()) {
                counter = result.getInt("transmissioncount");
            }
            this.dbDriverManager.commitTransaction(statement, transactionName);
        } catch (Exception e) {
            try {
                // The rollback is tried first and its own failure is reported separately, so the
                // original exception is still reported on the next line.
                this.dbDriverManager.rollbackTransaction(statement);
            } catch (Exception ex) {
                SystemEventManagerImplOFTP2.instance().systemFailure(ex, 500);
            }
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
        return (counter);
    }

    /**
     * Returns the number of transmissions in the table with a special send
     * state
     *
     * @return
     */
    public int getTransmissionCountAsTransaction(Connection runtimeConnectionNoAutoCommit, int SEND_STATE) {
        // Counts only the rows whose sendstate equals the passed value, for example
        // Transmission.SEND_STATE_PENDING. Apart from the extra bound parameter, the transaction,
        // reporting and closing follow the same steps as the unfiltered overload.
        int counter = 0;
        PreparedStatement preparedStatement = null;
        ResultSet result = null;
        Statement statement = null;
        String transactionName = "Transmission_count";
        try {
            statement = runtimeConnectionNoAutoCommit.createStatement();
            this.dbDriverManager.startTransaction(statement, transactionName);
            preparedStatement = runtimeConnectionNoAutoCommit.prepareStatement("SELECT COUNT(1) AS transmissioncount FROM transmission WHERE sendstate=?");
            preparedStatement.setInt(1, SEND_STATE);
            result = preparedStatement.executeQuery();
            if (result.next()) {
                counter = result.getInt("transmissioncount");
            }
            this.dbDriverManager.commitTransaction(statement, transactionName);
        } catch (Exception e) {
            try {
                this.dbDriverManager.rollbackTransaction(statement);
            } catch (Exception ex) {
                SystemEventManagerImplOFTP2.instance().systemFailure(ex, 500);
            }
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
        return (counter);
    }

    /**
     * Returns a list of transmissions filtered with a special query
     *
     * @param filter
     * @param runtimeConnectionNoAutoCommit
     * @return
     */
    public List<Transmission> getTransmissionsAsTransaction(TransmissionFilter filter, Connection runtimeConnectionNoAutoCommit) {
        // Starts as an empty list and is replaced only by the query result. Callers therefore get
        // an empty list, never null, when building or running the query fails.
        List<Transmission> transmissionList = new ArrayList<Transmission>();
        Statement transactionStatement = null;
        String transactionName = "Transmission_getTransmissionsAsTransaction";
        try {
            transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
            this.dbDriverManager.startTransaction(transactionStatement, transactionName);
            // Locks the transmission table for insert and update while the filtered read runs
            // inside this transaction.
            this.dbDriverManager.setTableLockINSERTAndUPDATE(transactionStatement, new String[]{
                "transmission"});
            // Values in parameterList are bound by position. Their order must match the order of
            // the ? placeholders the conditions below add: first the partner's four ids, then the
            // two time stamps. The state and direction conditions add no placeholders.
            List<Object> parameterList = new ArrayList<Object>();
            StringBuilder queryCondition = new StringBuilder();
            // Matches a row if the partner appears as session sender, session receiver, originator
            // or destination. The same SSIDCODE is therefore added four times, once for each
            // placeholder.
            if (filter.getShowPartner() != null) {
                Partner partner = filter.getShowPartner();
                // Every condition block uses the same rule: the first condition to be appended
                // opens with WHERE and each later one joins with AND, so the conditions can be
                // switched on in any combination.
                if (queryCondition.length() == 0) {
                    queryCondition.append(" WHERE");
                } else {
                    queryCondition.append(" AND");
                }
                queryCondition.append("(senderodetteid=? OR receiverodetteid=? OR originator=? OR destination=?)");
                parameterList.add(partner.getSSIDCODE());
                parameterList.add(partner.getSSIDCODE());
                parameterList.add(partner.getSSIDCODE());
                parameterList.add(partner.getSSIDCODE());
            }
            // The send-state exclusions are written into the SQL as literal numbers taken from the
            // Transmission constants, not as placeholders, so they do not shift parameter
            // positions. With showFinished, showPending and showFailed all false, three "sendstate
            // <>" conditions are chained with AND.
            if (!filter.isShowFinished()) {
                if (queryCondition.length() == 0) {
                    queryCondition.append(" WHERE");
                } else {
                    queryCondition.append(" AND");
                }
                queryCondition.append(" sendstate <>").append(Transmission.SEND_STATE_OK);
            }
            if (!filter.isShowPending()) {
                if (queryCondition.length() == 0) {
                    queryCondition.append(" WHERE");
                } else {
                    queryCondition.append(" AND");
                }
                // Drops pending rows when the filter hides pending transmissions, using the same
                // literal-number form as the other state exclusions.
                queryCondition.append(" sendstate <>").append(Transmission.SEND_STATE_PENDING);
            }
            if (!filter.isShowFailed()) {
                if (queryCondition.length() == 0) {
                    queryCondition.append(" WHERE");
                } else {
                    queryCondition.append(" AND");
                }
                // Drops failed rows when the filter hides failed transmissions.
                queryCondition.append(" sendstate <>").append(Transmission.SEND_STATE_FAILED);
            }
            // A direction of -1 means no direction filter. Any other value is appended as a
            // literal equality on the direction column.
            if (filter.getShowDirection() != -1) {
                if (queryCondition.length() == 0) {
                    queryCondition.append(" WHERE");
                } else {
                    queryCondition.append(" AND");
                }
                queryCondition.append(" direction=").append(filter.getShowDirection());
            }
            //the time filter is only used if both start and end time are set (0 means not set)
            boolean useTimeFilter = filter.getStartTime() != 0L && filter.getEndTime() != 0L;
            // The time window is closed on both ends, inittime>= start and inittime<= end, and
            // adds two Long parameters, which getTransmissionByQuery binds with setLong.
            if (useTimeFilter) {
                if (queryCondition.length() == 0) {
                    queryCondition.append(" WHERE");
                } else {
                    queryCondition.append(" AND");
                }
                queryCondition.append(" inittime>=? AND inittime<=?");
                // Uses the default time zone's calendar and moves the start back to midnight of
                // its own day. For example, a start at 10:15 on some day becomes 00:00 of that
                // day.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(filter.getStartTime());
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                //add the starting time stamp
                parameterList.add(calendar.getTimeInMillis());
                // The end moves to midnight at the start of the following day, so the whole end
                // day is included. For example, an end at 14:30 becomes 00:00 of the next day, and
                // a transmission started at 23:59 on the end day still matches.
                calendar.setTimeInMillis(filter.getEndTime());
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                //add the end time stamp
                parameterList.add(calendar.getTimeInMillis());
            }
            // Sorting newest first is what makes the LIMIT below keep the most recent rows. For
            // example, with a limit of 100 and 500 matching rows, the 100 newest are returned.
            String query = "SELECT * FROM transmission " + queryCondition.toString() + " ORDER BY inittime DESC";
            // The row limit applies only without a time window. With a window, every matching row
            // is returned, however many there are. The limit is concatenated as a number from the
            // filter.
            if (!useTimeFilter) {
                query += " LIMIT " + String.valueOf(filter.getLimit());
            }
            transmissionList = this.getTransmissionByQuery(query, parameterList, runtimeConnectionNoAutoCommit);
            // The commit comes after the rows are read. The list is then reversed, so callers
            // receive the rows oldest first.
            this.dbDriverManager.commitTransaction(transactionStatement, transactionName);
            //list was descending, reverse it
            Collections.reverse(transmissionList);
        } catch (Exception e) {
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
            try {
                this.dbDriverManager.rollbackTransaction(transactionStatement);
            } catch (Exception ex) {
                SystemEventManagerImplOFTP2.instance().systemFailure(ex, 500);
            }
        } finally {
            if (transactionStatement != null) {
                try {
                    transactionStatement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
        return (transmissionList);
    }

    /**
     * Returns the passed transmission from the database. As transaction
     *
     * @param virtualFilename
     * @param virtualFiledate
     * @param virtualFiletime
     */
    public Transmission getTransmissionAsTransaction(String virtualFilename, String virtualFiledate, String virtualFiletime) {
        // Opens its own connection, sets auto-commit off, delegates to the four-argument overload
        // and closes the connection in the finally block. The returned Transmission is fully built
        // before the close, because getTransmissionByQuery reads every column eagerly.
        Connection runtimeConnectionNoAutoCommit = null;
        try {
            runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(2);
            runtimeConnectionNoAutoCommit.setAutoCommit(false);
            return (this.getTransmissionAsTransaction(virtualFilename, virtualFiledate, virtualFiletime, runtimeConnectionNoAutoCommit));
        } catch (Exception e) {
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
            // Reached only when opening or configuring the connection throws. The delegate reports
            // and absorbs its own failures.
            return (null);
        } finally {
            if (runtimeConnectionNoAutoCommit != null) {
                try {
                    runtimeConnectionNoAutoCommit.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
    }

    /**
     * Returns the passed transmission from the database. As transaction
     *
     * @param virtualFilename
     * @param virtualFiledate
     * @param virtualFiletime
     */
    public Transmission getTransmissionAsTransaction(String virtualFilename, String virtualFiledate, String virtualFiletime, Connection runtimeConnectionNoAutoCommit) {
        // Runs the key lookup inside a named transaction on the caller's connection, without a
        // table lock. Throwable is caught, so errors as well as exceptions end in a reported
        // failure. In both the failure case and the not-found case, null is returned.
        Statement transactionStatement = null;
        String transactionName = "Transmission_getTransmissionAsTransaction";
        try {
            transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
            this.dbDriverManager.startTransaction(transactionStatement, transactionName);
            Transmission transmission = this.getTransmission(virtualFilename, virtualFiledate, virtualFiletime, runtimeConnectionNoAutoCommit);
            this.dbDriverManager.commitTransaction(transactionStatement, transactionName);
            return (transmission);
        } catch (Throwable e) {
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
            try {
                this.dbDriverManager.rollbackTransaction(transactionStatement);
            } catch (Exception ex) {
                SystemEventManagerImplOFTP2.instance().systemFailure(ex, 500);
            }
            return (null);
        } finally {
            if (transactionStatement != null) {
                try {
                    transactionStatement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
    }

    /**
     * Accesses the DB and returns a transmission object for the given DB id.
     *
     * @param dbId
     * @param runtimeConnectionNoAutoCommit
     * @return
     * @throws Exception
     */
    private Transmission getTransmissionByDbId(int dbId, Connection runtimeConnectionNoAutoCommit) throws Exception {
        // The id is added as an Integer, so getTransmissionByQuery binds it with setInt. Returns
        // null when no row has that id, otherwise the first, normally only, match.
        String query = "SELECT * FROM transmission WHERE id=?";
        List<Object> parameterList = new ArrayList<Object>();
        parameterList.add(dbId);
        List<Transmission> transmissionList = this.getTransmissionByQuery(query, parameterList, runtimeConnectionNoAutoCommit);
        if (transmissionList.isEmpty()) {
            return (null);
        }
        return (transmissionList.get(0));
    }

    /**
     * Accesses the DB and returns a transmission object.
     *
     * @param virtualFilename
     * @param virtualFiledate
     * @param virtualFiletime
     * @param runtimeConnectionNoAutoCommit
     * @return
     * @throws Exception
     */
    public Transmission getTransmission(String virtualFilename, String virtualFiledate, String virtualFiletime, Connection runtimeConnectionNoAutoCommit) throws Exception {
        // Looks up a transmission by its three-part key on the caller's connection, without a
        // transaction of its own. Unlike the AsTransaction wrappers, it lets database errors
        // propagate to the caller. It returns null when nothing matches and the first row when
        // several do.
        String query = "SELECT * FROM transmission WHERE virtualfilename=? AND virtualfiledate=? AND virtualfiletime=?";
        List<Object> parameterList = new ArrayList<Object>();
        parameterList.add(virtualFilename);
        parameterList.add(virtualFiledate);
        parameterList.add(virtualFiletime);
        List<Transmission> transmissionList = this.getTransmissionByQuery(query, parameterList, runtimeConnectionNoAutoCommit);
        if (transmissionList.isEmpty()) {
            return (null);
        }
        return (transmissionList.get(0));
    }

    /**
     * Accesses the DB and returns a list of transmission objects.
     *
     * @param query DB query - update or insert is not allowed here
     * @param parameterList Query parameters - can contain Integer, Long or
     * String
     * @return
     * @throws Exception
     */
    private List<Transmission> getTransmissionByQuery(String query, List<Object> parameterList, Connection runtimeConnectionNoAutoCommit) throws Exception {
        // Every reader here builds its Transmission objects through this method. Precondition: the
        // query must be a SELECT returning all transmission columns, because each row is read by
        // column name. The list is always non-null, and it keeps the order of the query.
        List<Transmission> transmissionList = new ArrayList<Transmission>();
        //cache the partners used during this query
        Map<String, Partner> partnerCache = new HashMap<String, Partner>();
        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            statement = runtimeConnectionNoAutoCommit.prepareStatement(query);
            //set query parameters
            for (int i = 0; i < parameterList.size(); i++) {
                if (parameterList.get(i) instanceof Integer) {
                    statement.setInt(i + 1, (Integer) parameterList.get(i));
                } else if (parameterList.get(i) instanceof Long) {
                    statement.setLong(i + 1, (Long) parameterList.get(i));
                } else {
                    statement.setString(i + 1, (String) parameterList.get(i));
                }
            }
            //process result
            result = statement.executeQuery();
            while (result.next()) {
                // The stored filename is an absolute path string, as written by insertTransmission
                // and updateTransmission, and is turned back into a Path.
                Path file = Paths.get(result.getString("filename"));
                String originalFilename = result.getString("originalfilename");
                //get sender partner
                String senderOdetteId = result.getString("senderodetteid");
                // The cache is checked first. A miss leads to one partner lookup, and the result
                // is cached under the same id for the rest of this call.
                Partner sessionSender = partnerCache.get(senderOdetteId);
                if (sessionSender == null) {
                    sessionSender = this.partnerAccess.getPartner(senderOdetteId);
                    // If the partner row no longer exists, a placeholder Partner is made with the
                    // id as both code and name. It is cached too, so the placeholder is made only
                    // once per id and call.
                    if (sessionSender == null) {
                        //fall back values - partner does no longer exist
                        sessionSender = Partner.generate();
                        sessionSender.setSSIDCODE(senderOdetteId);
                        sessionSender.setName(senderOdetteId);
                    }
                    partnerCache.put(senderOdetteId, sessionSender);
                }
                //get receiver partner
                String receiverOdetteId = result.getString("receiverodetteid");
                // The session receiver is resolved exactly like the session sender: cache first,
                // then partner lookup, then a generated placeholder.
                Partner sessionReceiver = partnerCache.get(receiverOdetteId);
                if (sessionReceiver == null) {
                    sessionReceiver = this.partnerAccess.getPartner(receiverOdetteId);
                    if (sessionReceiver == null) {
                        //fall back values - partner does no longer exist
                        sessionReceiver = Partner.generate();
                        sessionReceiver.setSSIDCODE(receiverOdetteId);
                        sessionReceiver.setName(receiverOdetteId);
                    }
                    partnerCache.put(receiverOdetteId, sessionReceiver);
                }
                int processState = result.getInt("processstate");
                int direction = result.getInt("direction");
                String fileDescription = result.getString("filedescription");
                // wasNull refers to the column read just before it, so the check must stay
                // directly after the getString for filedescription.
                if (result.wasNull()) {
                    fileDescription = null;
                }

                String originatorSFIDCODE = result.getString("originator");
                Partner transmissionSender = null;
                // A NULL originator falls back to the session sender's id. The transmission sender
                // therefore always resolves to a Partner, either from the cache, from the lookup
                // or as a placeholder.
                if (result.wasNull()) {
                    //no originator stored: Copy sender value as originator
                    originatorSFIDCODE = senderOdetteId;
                }
                transmissionSender = partnerCache.get(originatorSFIDCODE);
                if (transmissionSender == null) {
                    transmissionSender = this.partnerAccess.getPartner(originatorSFIDCODE);
                    if (transmissionSender == null) {
                        //fall back values - partner does no longer exist
                        transmissionSender = Partner.generate();
                        transmissionSender.setSSIDCODE(originatorSFIDCODE);
                        transmissionSender.setName(originatorSFIDCODE);
                    }
                    partnerCache.put(originatorSFIDCODE, transmissionSender);
                }

                String destinationSFIDCODE = result.getString("destination");
                Partner transmissionReceiver = null;
                // A NULL destination falls back to the session receiver's id. For example, a row
                // with receiver B and no destination gets B as both session and transmission
                // receiver.
                if (result.wasNull()) {
                    //no destination stored: Copy receiver value as destination
                    destinationSFIDCODE = receiverOdetteId;
                }
                transmissionReceiver = partnerCache.get(destinationSFIDCODE);
                if (transmissionReceiver == null) {
                    transmissionReceiver = this.partnerAccess.getPartner(destinationSFIDCODE);
                    if (transmissionReceiver == null) {
                        //fall back values - partner does no longer exist
                        transmissionReceiver = Partner.generate();
                        transmissionReceiver.setSSIDCODE(destinationSFIDCODE);
                        transmissionReceiver.setName(destinationSFIDCODE);
                    }
                    partnerCache.put(destinationSFIDCODE, transmissionReceiver);
                }
                String virtualFilename = result.getString("virtualfilename");
                String virtualFiledate = result.getString("virtualfiledate");
                String virtualFiletime = result.getString("virtualfiletime");
                // The constructor takes the identity, partner, state and direction fields. Every
                // other column is applied through setters afterwards.
                Transmission transmission = new Transmission(this.dbDriverManager, file, originalFilename, sessionSender, sessionReceiver, processState, direction,
                        virtualFilename, virtualFiledate, virtualFiletime, fileDescription, transmissionSender, transmissionReceiver);
                // The send state, its code and its text are read together and handed to
                // initializeSendState in one call.
                int sendState = result.getInt("sendstate");
                String statecode = result.getString("statecode");
                String statecodeText = result.getString("statecodetext");
                //sets sendstate, statecode and statecodetext
                transmission.initializeSendState(sendState, statecode, statecodeText);
                // The flag columns are stored as integers. Only the value 1 maps to true; 0 or any
                // other value maps to false.
                transmission.setCompressed(result.getInt("compressed") == 1);
                transmission.setEncrypted(result.getInt("encrypted") == 1);
                transmission.setSigned(result.getInt("signed") == 1);
                transmission.setRequestSignedEERP(result.getInt("requestsignedeerp") == 1);
                transmission.setFullsize(result.getLong("fullsize"));
                transmission.setPosition(result.getLong("transferpos"));
                transmission.setSsl(result.getInt("ssl") == 1);
                // Sets the database id that the claim methods later use as the key for their
                // UPDATE.
                transmission.setDBId(result.getInt("id"));
                transmission.setInitTime(result.getLong("inittime"));
                transmission.setVirtualFileHash(result.getBytes("virtualfilehash"));
                transmission.setTransmissionType(result.getInt("transmissiontype"));
                transmission.setUserdefinedId(result.getString("userdefinedid"));
                transmission.setRecordFormat(result.getString("recordformat"));
                transmission.setRecordFormatLength(result.getInt("recordformatlength"));
                transmission.setCiphersuite(result.getString("ciphersuite"));
                transmission.setUserdefinedPostprocessStateInbound(result.getInt("userdefinedpostprocessstateinbound"));
                transmission.setUserdefinedPostprocessStateOutbound(result.getInt("userdefinedpostprocessstateoutbound"));
                transmission.setOriginalFilename(result.getString("originalfilename"));

                String transmissionFilenameOutboundRaw = result.getString("filenameoutraw");
                // The outbound raw filename is set only when the column is not NULL. Otherwise the
                // Transmission keeps whatever value it had after construction.
                if (!result.wasNull()) {
                    transmission.setTransmissionFilenameOutboundRaw(transmissionFilenameOutboundRaw);
                }
                transmission.setPreprocessing(result.getInt("preprocessing"));
                transmission.setPostprocessing(result.getInt("postprocessing"));
                transmissionList.add(transmission);
            }
        } finally {
            // Close errors are reported rather than thrown, so a read that has already completed
            // still returns its list.
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
        return (transmissionList);
    }

    /**
     * Returns an entry that should be pre-processed. Only one entry is
     * returned; its process state is set to 1 by this call
     *
     * @param localPartner
     * @param runtimeConnectionNoAutoCommit
     * @return
     */
    public Transmission getNextTransmissionToPreprocessAsTransaction(Partner localPartner, Connection runtimeConnectionNoAutoCommit) {
        // Claims one outbound transmission that is waiting for pick-up, pending, and has the
        // passed local partner as session sender. The select, the full reload by id and the
        // process-state update run in one transaction under locks on three tables. Returns null
        // when nothing is waiting or anything fails.
        PreparedStatement preparedStatementSelect = null;
        PreparedStatement preparedStatementUpdate = null;
        ResultSet result = null;
        Transmission transmission = null;
        Statement transactionStatement = null;
        String transactionName = "Transmission_getNextPreprocessingAsTransaction";
        try {
            transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
            this.dbDriverManager.startTransaction(transactionStatement, transactionName);
            //lock the tables so that only one concurrent trx is allowed to access
            this.dbDriverManager.setTableLockINSERTAndUPDATE(transactionStatement, new String[]{
                "transmission", "transmissionlog", "acknowledgement"
            });

            // Only the id is selected. The full row is then reloaded through getTransmissionByDbId
            // on the same connection, so one mapping path serves every reader. The query has no
            // ORDER BY, so which waiting row comes first is up to the database.
            preparedStatementSelect = runtimeConnectionNoAutoCommit.prepareStatement("SELECT id FROM transmission WHERE direction=? AND processstate=? AND sendstate=? AND senderodetteid=?");
            preparedStatementSelect.setInt(1, Transmission.DIRECTION_OUTBOUND);
            preparedStatementSelect.setInt(2, Transmission.PROCESS_STATE_WAITING_FOR_PICK_UP);
            preparedStatementSelect.setInt(3, Transmission.SEND_STATE_PENDING);
            preparedStatementSelect.setString(4, localPartner.getSSIDCODE());
            result = preparedStatementSelect.executeQuery();
            // Only the first matching row is taken. Each call claims at most one transmission.
            if (result.next()) {
                int id = result.getInt("id");
                transmission = this.getTransmissionByDbId(id, runtimeConnectionNoAutoCommit);
            }
            if (transmission != null) {
                //found preprocess entry: update its process state
                preparedStatementUpdate = runtimeConnectionNoAutoCommit.prepareStatement("UPDATE transmission set processstate=? WHERE id=?");
                // Moves the claimed row to PROCESS_STATE_PICKED_UP_FOR_PREPROCESSING. A later call
                // in the same state query then no longer selects it.
                preparedStatementUpdate.setInt(1, Transmission.PROCESS_STATE_PICKED_UP_FOR_PREPROCESSING);
                preparedStatementUpdate.setInt(2, transmission.getDBId());
                preparedStatementUpdate.executeUpdate();
            }
            this.dbDriverManager.commitTransaction(transactionStatement, transactionName);
        } catch (Exception e) {
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
            try {
                this.dbDriverManager.rollbackTransaction(transactionStatement);
            } catch (Exception ex) {
                SystemEventManagerImplOFTP2.instance().systemFailure(ex, 500);
            }
            // Even if a row was already loaded before the failure, null is returned, and the
            // rollback undoes any state update.
            transmission = null;
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (preparedStatementSelect != null) {
                try {
                    preparedStatementSelect.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (preparedStatementUpdate != null) {
                try {
                    preparedStatementUpdate.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (transactionStatement != null) {
                try {
                    transactionStatement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
        return (transmission);
    }

    /**
     * Returns an entry that should be post-processed. Only one entry is
     * returned, the oldest one; its process state is set to 6 by this call
     *
     * @param runtimeConnectionNoAutoCommit
     * @return
     */
    public Transmission getNextTransmissionToPostprocessAsTransaction(Connection runtimeConnectionNoAutoCommit) {
        // Claims the oldest inbound transmission that has been transmitted and is still pending,
        // sorted by inittime ascending, under a lock on the transmission table. It marks the row
        // as picked up for postprocessing both in the database and on the returned object.
        PreparedStatement preparedStatementSelect = null;
        PreparedStatement preparedStatementUpdate = null;
        ResultSet result = null;
        Transmission transmission = null;
        Statement transactionStatement = null;
        String transactionName = "Transmission_getNextPreprocessingAsTransaction";
        try {
            transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
            this.dbDriverManager.startTransaction(transactionStatement, transactionName);
            //lock the table so that only one concurrent trx is allowed to access
            this.dbDriverManager.setTableLockINSERTAndUPDATE(transactionStatement, new String[]{
                "transmission"
            });

            preparedStatementSelect = runtimeConnectionNoAutoCommit.prepareStatement("SELECT id FROM transmission WHERE direction=? AND processstate=? AND sendstate=? ORDER BY inittime");
            preparedStatementSelect.setInt(1, Transmission.DIRECTION_INBOUND);
            preparedStatementSelect.setInt(2, Transmission.PROCESS_STATE_TRANSMITTED);
            preparedStatementSelect.setInt(3, Transmission.SEND_STATE_PENDING);
            result = preparedStatementSelect.executeQuery();
            if (result.next()) {
                int dbId = result.getInt("id");
                transmission = this.getTransmissionByDbId(dbId, runtimeConnectionNoAutoCommit);
            }
            if (transmission != null) {
                //found postprocess entry: update its process state
                preparedStatementUpdate = runtimeConnectionNoAutoCommit.prepareStatement("UPDATE transmission SET processstate=? WHERE id=?");
                preparedStatementUpdate.setInt(1, Transmission.PROCESS_STATE_PICKED_UP_FOR_POSTPROCESSING);
                preparedStatementUpdate.setInt(2, transmission.getDBId());
                preparedStatementUpdate.executeUpdate();
                // The in-memory object gets the same process state that was just written, so the
                // caller sees the claimed state without reloading.
                transmission.setProcessState(Transmission.PROCESS_STATE_PICKED_UP_FOR_POSTPROCESSING);
            }
            this.dbDriverManager.commitTransaction(transactionStatement, transactionName);
        } catch (Throwable e) {
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
            try {
                this.dbDriverManager.rollbackTransaction(transactionStatement);
            } catch (Exception ex) {
                SystemEventManagerImplOFTP2.instance().systemFailure(ex, 500);
            }
            transmission = null;
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (preparedStatementSelect != null) {
                try {
                    preparedStatementSelect.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (preparedStatementUpdate != null) {
                try {
                    preparedStatementUpdate.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (transactionStatement != null) {
                try {
                    transactionStatement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
        return (transmission);
    }

    /**
     * Returns a new transmission that should be sent to the passed receiver.
     * This sets the process state of the found transmission to 3. If none is
     * found null is returned.
     *
     * @param sessionReceiver
     * @return
     */
    public Transmission getNextOutboundTransmissionAsTransaction(Partner sessionReceiver) {
        // Claims the next transmission to send to the passed session receiver, on a connection of
        // its own. It takes the first outbound or routed (DIRECTION_BOTH) row that is preprocessed
        // and pending, under locks on three tables. It sets PROCESS_STATE_PREPARE_TRANSFER and
        // writes the row back through updateTransmission in the same transaction. Returns null
        // when none is found.
        Statement transactionStatement = null;
        String transactionName = "Transmission_getNextOutbound";
        Transmission foundTransmission = null;
        Connection runtimeConnectionNoAutoCommit = null;
        try {
            runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(2);
            runtimeConnectionNoAutoCommit.setAutoCommit(false);
            transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
            this.dbDriverManager.startTransaction(transactionStatement, transactionName);
            this.dbDriverManager.setTableLockINSERTAndUPDATE(transactionStatement, new String[]{
                "transmission", "transmissionlog", "acknowledgement"
            });
            // SELECT * is used so that getTransmissionByQuery can map the full row. The parameters
            // are added in placeholder order: the two directions, then the process state, the send
            // state and the receiver id.
            String query = "SELECT * FROM transmission WHERE(direction=? OR direction=?) AND processstate=? AND sendstate=? AND receiverodetteid=?";
            List<Object> parameterList = new ArrayList<Object>();
            parameterList.add(Transmission.DIRECTION_OUTBOUND);
            parameterList.add(Transmission.DIRECTION_BOTH);
            parameterList.add(Transmission.PROCESS_STATE_PREPROCESSED);
            parameterList.add(Transmission.SEND_STATE_PENDING);
            parameterList.add(sessionReceiver.getSSIDCODE());
            List<Transmission> transmissionList = this.getTransmissionByQuery(query, parameterList, runtimeConnectionNoAutoCommit);
            if (transmissionList != null && !transmissionList.isEmpty()) {
                //found a transmission to send: update its process state
                foundTransmission = transmissionList.get(0);
                // The state is changed on the object first, because updateTransmission writes all
                // of the object's updatable fields, process state included.
                foundTransmission.setProcessState(Transmission.PROCESS_STATE_PREPARE_TRANSFER);
                this.updateTransmission(foundTransmission, runtimeConnectionNoAutoCommit);
            }
            this.dbDriverManager.commitTransaction(transactionStatement, transactionName);
        } catch (Exception e) {
            try {
                this.dbDriverManager.rollbackTransaction(transactionStatement);
            } catch (Exception ex) {
                SystemEventManagerImplOFTP2.instance().systemFailure(ex, 500);
            }
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        } finally {
            if (transactionStatement != null) {
                try {
                    transactionStatement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (runtimeConnectionNoAutoCommit != null) {
                try {
                    runtimeConnectionNoAutoCommit.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
        return (foundTransmission);
    }

    /**
     * Returns if a transmission is waiting with the passed session receiver and
     * destination combination (its pending).
     *
     * @param sessionReceiver
     * @param transmissionReceiver
     * @param runtimeConnectionNoAutoCommit
     * @return
     */
    public boolean isOutboundTransmissionWaitingFor(Partner sessionReceiver, Partner transmissionReceiver, Connection runtimeConnectionNoAutoCommit) {
        // Applies the same selection as getNextOutboundTransmissionAsTransaction, plus a match on
        // the destination, but only counts the rows and claims nothing. Returns false both when
        // nothing is waiting and when the query fails.
        Statement transactionStatement = null;
        PreparedStatement preparedStatement = null;
        ResultSet result = null;
        String transactionName = "Transmission_isOutboundWaiting";
        int counter = 0;
        try {
            transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
            this.dbDriverManager.startTransaction(transactionStatement, transactionName);
            this.dbDriverManager.setTableLockINSERTAndUPDATE(transactionStatement, new String[]{
                "transmission"
            });
            String query = "SELECT COUNT(1) AS waitingcount FROM transmission WHERE(direction=? OR direction=?) AND processstate=? AND sendstate=? AND receiverodetteid=? AND destination=?";
            preparedStatement = runtimeConnectionNoAutoCommit.prepareStatement(query);
            preparedStatement.setInt(1, Transmission.DIRECTION_OUTBOUND);
            preparedStatement.setInt(2, Transmission.DIRECTION_BOTH);
            preparedStatement.setInt(3, Transmission.PROCESS_STATE_PREPROCESSED);
            preparedStatement.setInt(4, Transmission.SEND_STATE_PENDING);
            // The session receiver is matched against receiverodetteid and the transmission
            // receiver against destination. A row stored with a NULL destination therefore never
            // matches here.
            preparedStatement.setString(5, sessionReceiver.getSSIDCODE());
            preparedStatement.setString(6, transmissionReceiver.getSSIDCODE());
            result = preparedStatement.executeQuery();
            if (result.next()) {
                counter = result.getInt("waitingcount");
            }
            this.dbDriverManager.commitTransaction(transactionStatement, transactionName);
        } catch (Exception e) {
            try {
                this.dbDriverManager.rollbackTransaction(transactionStatement);
            } catch (Exception ex) {
                SystemEventManagerImplOFTP2.instance().systemFailure(ex, 500);
            }
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (transactionStatement != null) {
                try {
                    transactionStatement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
        return (counter > 0);
    }

    /**
     * Returns if the file is that of a routed transmission: a routed transmission ends with its
     * file in the outbox of the receiver, where it must not be sent again
     */
    public boolean isFileOfRoutedTransmission(Path file) throws Exception {
        // Runs on a plain connection without switching auto-commit off or starting a transaction.
        // Exceptions are passed to the caller. Try-with-resources closes the result set, the
        // statement and the connection in that order.
        try (Connection runtimeConnection = this.dbDriverManager.getConnectionWithoutErrorHandling(2);
                PreparedStatement statement = runtimeConnection.prepareStatement(
                        "SELECT COUNT(1) AS routedcount FROM transmission WHERE direction=? AND filename=?")) {
            statement.setInt(1, Transmission.DIRECTION_BOTH);
            // The path is made absolute before it is compared, because insertTransmission and
            // updateTransmission store filename in absolute form. A relative path is resolved
            // against the working directory first.
            statement.setString(2, file.toAbsolutePath().toString());
            try (ResultSet result = statement.executeQuery()) {
                // false when the count row is missing or the count is 0, true for one or more
                // routed rows with this file.
                return (result.next() && result.getInt("routedcount") > 0);
            }
        }
    }

    /**
     * Updates the position of the transmission in the database. Uses an own
     * connection
     *
     * @param transmission
     */
    public void updateTransmissionTransferPosAsTransaction(Transmission transmission) {
        // Writes only transferpos and lasttransferupdate for the row with the transmission's key,
        // on a connection of its own. All other columns are left as they are. Only SQLException is
        // caught here; any other exception propagates after the finally block has closed the
        // resources.
        PreparedStatement statementUpdate = null;
        Statement statement = null;
        String transactionName = "Transmission_updateTransferPos";
        Connection runtimeConnectionNoAutoCommit = null;
        try {
            runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(2);
            runtimeConnectionNoAutoCommit.setAutoCommit(false);
            statement = runtimeConnectionNoAutoCommit.createStatement();
            this.dbDriverManager.startTransaction(statement, transactionName);
            statementUpdate = runtimeConnectionNoAutoCommit.prepareStatement("UPDATE transmission SET transferpos=?,lasttransferupdate=? WHERE virtualfilename=? AND virtualfiledate=? AND virtualfiletime=?");
            statementUpdate.setLong(1, transmission.getPosition());
            // Stamps the update with the current time in milliseconds.
            // getTransmissionsLastPosUpdateOlderThanAsTransaction compares this column with its
            // threshold.
            statementUpdate.setLong(2, System.currentTimeMillis());
            statementUpdate.setString(3, transmission.getVirtualFilename());
            statementUpdate.setString(4, transmission.getVirtualFileDate());
            statementUpdate.setString(5, transmission.getVirtualFileTime());
            statementUpdate.executeUpdate();
            this.dbDriverManager.commitTransaction(statement, transactionName);
        } catch (SQLException e) {
            try {
                this.dbDriverManager.rollbackTransaction(statement);
            } catch (Exception ex) {
                SystemEventManagerImplOFTP2.instance().systemFailure(ex, 500);
            }
            // This overload also receives the update statement, along with the exception and the
            // code, when the failure is reported.
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500,
                    statementUpdate);
        } finally {
            if (statementUpdate != null) {
                try {
                    statementUpdate.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (runtimeConnectionNoAutoCommit != null) {
                try {
                    runtimeConnectionNoAutoCommit.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
    }

    /**
     * Notify that the passed transmission has been failed
     *
     * @param transmission
     */
    private void notifyTransmissionFailed(Transmission transmission) {
        // The anonymous task captures the transmission and this instance's driver manager and
        // raises the transmission-error event. Its exceptions are only printed, so they never
        // reach the thread that caller updateTransmission runs on.
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    SystemEventManagerImplOFTP2.instance().newEventTransmissionError(
                            transmission, dbDriverManager);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        //send the notification in a separate thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Each call creates a new single-thread executor, so the caller returns without waiting
        // for the event handling.
        executor.submit(myRunnable);
        // shutdown lets the task already submitted run to completion and then ends the executor's
        // thread. It cancels nothing.
        executor.shutdown();
    }

    /**
     * Updates an existing transmission in the database. This is done in an own
     * connection
     *
     * @param transmission
     */
    public void updateTransmissionAsTransaction(Transmission transmission) {
        // Opens a connection of its own, switches auto-commit off, delegates to the two-argument
        // overload and closes the connection afterwards. Failures inside the delegate are reported
        // and absorbed there.
        Connection runtimeConnectionNoAutoCommit = null;
        try {
            runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(2);
            runtimeConnectionNoAutoCommit.setAutoCommit(false);
            this.updateTransmissionAsTransaction(transmission, runtimeConnectionNoAutoCommit);
        } catch (Exception e) {
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        } finally {
            if (runtimeConnectionNoAutoCommit != null) {
                try {
                    runtimeConnectionNoAutoCommit.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
    }

    /**
     * Updates an existing transmission in the database
     *
     * @param transmission
     */
    public void updateTransmissionAsTransaction(Transmission transmission, Connection runtimeConnectionNoAutoCommit) {
        // Wraps updateTransmission in a named transaction with locks on transmission,
        // transmissionlog and acknowledgement. A missing row makes updateTransmission throw, which
        // leads to a rollback and a reported failure, not an exception to the caller.
        Statement transactionStatement = null;
        String transactionName = "Transmission_updateAsTransaction";
        try {
            transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
            this.dbDriverManager.startTransaction(transactionStatement, transactionName);
            this.dbDriverManager.setTableLockINSERTAndUPDATE(transactionStatement, new String[]{
                "transmission",
                "transmissionlog",
                "acknowledgement"
            });
            this.updateTransmission(transmission, runtimeConnectionNoAutoCommit);
            this.dbDriverManager.commitTransaction(transactionStatement, transactionName);
        } catch (Exception e) {
            try {
                this.dbDriverManager.rollbackTransaction(transactionStatement);
            } catch (Exception ex) {
                SystemEventManagerImplOFTP2.instance().systemFailure(ex, 500);
            }
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        } finally {
            if (transactionStatement != null) {
                try {
                    transactionStatement.close();
                } catch (Exception e1) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e1, 500);
                }
            }
        }
    }

    /**
     * Updates an existing transmission in the database
     *
     * @param transmission
     */
    public void updateTransmission(Transmission transmission, Connection runtimeConnectionNoAutoCommit) throws Exception {
        // Runs on the caller's connection with no transaction of its own, and throws to the
        // caller. Precondition: a row with the transmission's three-part key must already exist.
        // The stored send state is read first so that the failure event fires only on the change
        // into failed.
        PreparedStatement statementUpdate = null;
        PreparedStatement statementSendState = null;
        ResultSet result = null;
        // The starting value is never used in the check below: a missing row throws before that
        // point, and otherwise the stored value replaces it.
        int existingTransmissionSendState = Transmission.SEND_STATE_FAILED;
        try {
            //get actual send state: We need the current state to tell that a transmission has been failed only once
            statementSendState = runtimeConnectionNoAutoCommit.prepareStatement("SELECT sendstate FROM transmission WHERE virtualfilename=? AND virtualfiledate=? AND virtualfiletime=?");
            statementSendState.setString(1, transmission.getVirtualFilename());
            statementSendState.setString(2, transmission.getVirtualFileDate());
            statementSendState.setString(3, transmission.getVirtualFileTime());
            result = statementSendState.executeQuery();
            // A missing row is an error here, not an insert. insertTransmission checks existence
            // itself before choosing between update and insert.
            if (!result.next()) {
                String message = "Unable to update transmission " + transmission.getVirtualFilename() + " " + transmission.getVirtualFileDate() + " " + transmission.getVirtualFileTime() + ": Transmission does not exist";
                throw new Exception(message);
            } else {
                existingTransmissionSendState = result.getInt("sendstate");
            }
            // The statement has 25 SET columns plus the 3 key columns, 28 placeholders in all.
            // inittime, the encrypted, signed, compressed and requestsignedeerp flags, fullsize
            // and lasttransferupdate are not written, so an update keeps their stored values.
            statementUpdate = runtimeConnectionNoAutoCommit.prepareStatement("UPDATE transmission SET senderodetteid=?,receiverodetteid=?,processstate=?,sendstate=?,filename=?,transferpos=?,ssl=?,virtualfilehash=?,filedescription=?,originator=?,destination=?,transmissiontype=?,direction=?,userdefinedid=?,recordformat=?,recordformatlength=?,statecode=?,statecodetext=?,ciphersuite=?,originalfilename=?,userdefinedpostprocessstateinbound=?,userdefinedpostprocessstateoutbound=?,filenameoutraw=?,preprocessing=?,postprocessing=? WHERE virtualfilename=? AND virtualfiledate=? AND virtualfiletime=?");
            // The session sender and receiver are dereferenced without a check, so both must be
            // set. The transmission sender and receiver below may be null.
            statementUpdate.setString(1, transmission.getSessionSender().getSSIDCODE());
            statementUpdate.setString(2, transmission.getSessionReceiver().getSSIDCODE());
            statementUpdate.setInt(3, transmission.getProcessState());
            statementUpdate.setInt(4, transmission.getSendState());
            // The file is stored as an absolute path. isFileOfRoutedTransmission and the reader
            // rely on this form.
            statementUpdate.setString(5, transmission.getFile().toAbsolutePath().toString());
            statementUpdate.setLong(6, transmission.getPosition());
            statementUpdate.setInt(7, transmission.isSsl() ? 1 : 0);
            if (transmission.getVirtualFileHash() != null) {
                statementUpdate.setBytes(8, transmission.getVirtualFileHash());
            } else {
                statementUpdate.setNull(8, java.sql.Types.VARBINARY);
            }
            if (transmission.getFileDescription() != null) {
                // Descriptions longer than 2048 characters are cut. A 3000-character description
                // is stored as its first 2047 characters, while one of exactly 2048 characters is
                // stored unchanged.
                if (transmission.getFileDescription().length() > 2048) {
                    statementUpdate.setString(9, transmission.getFileDescription().substring(0, 2047));
                } else {
                    statementUpdate.setString(9, transmission.getFileDescription());
                }
            } else {
                statementUpdate.setNull(9, java.sql.Types.VARCHAR);
            }
            // A missing originator or destination is stored as NULL. On reading,
            // getTransmissionByQuery replaces NULL with the session sender's or receiver's id.
            if (transmission.getTransmissionSender() != null) {
                statementUpdate.setString(10, transmission.getTransmissionSender().getSSIDCODE());
            } else {
                statementUpdate.setNull(10, java.sql.Types.VARCHAR);
            }
            if (transmission.getTransmissionReceiver() != null) {
                statementUpdate.setString(11, transmission.getTransmissionReceiver().getSSIDCODE());
            } else {
                statementUpdate.setNull(11, java.sql.Types.VARCHAR);
            }
            statementUpdate.setInt(12, transmission.getTransmissionType());
            statementUpdate.setInt(13, transmission.getDirection());
            statementUpdate.setString(14, transmission.getUserdefinedId());
            statementUpdate.setString(15, transmission.getRecordFormat());
            statementUpdate.setInt(16, transmission.getRecordFormatLength());
            statementUpdate.setString(17, transmission.getSendStateCode());
            String codeText = transmission.getSendStateMessage();
            //the statecode text might not be set
            if (codeText == null || codeText.trim().isEmpty()) {
                statementUpdate.setNull(18, java.sql.Types.VARCHAR);
            } else {
                statementUpdate.setString(18, codeText);
            }
            statementUpdate.setString(19, transmission.getCiphersuite());
            if (transmission.getOriginalFilename() == null) {
                statementUpdate.setNull(20, java.sql.Types.VARCHAR);
            } else {
                statementUpdate.setString(20, transmission.getOriginalFilename());
            }
            statementUpdate.setInt(21, transmission.getUserdefinedPostprocessStateInbound());
            statementUpdate.setInt(22, transmission.getUserdefinedPostprocessStateOutbound());
            if (transmission.getTransmissionFilenameOutboundRaw() == null) {
                statementUpdate.setNull(23, java.sql.Types.VARCHAR);
            } else {
                statementUpdate.setString(23, transmission.getTransmissionFilenameOutboundRaw());
            }
            statementUpdate.setInt(24, transmission.getPreprocessing());
            statementUpdate.setInt(25, transmission.getPostprocessing());

            // The key values fill the last three placeholders, matching the WHERE clause. The key
            // columns themselves are never changed by this update.
            statementUpdate.setString(26, transmission.getVirtualFilename());
            statementUpdate.setString(27, transmission.getVirtualFileDate());
            statementUpdate.setString(28, transmission.getVirtualFileTime());
            statementUpdate.executeUpdate();
        } finally {
            // Close errors propagate here. Because the close happens in a finally block, such an
            // error would replace an exception thrown by the update.
            if (statementUpdate != null) {
                statementUpdate.close();
            }
            if (statementSendState != null) {
                statementSendState.close();
            }
            if (result != null) {
                result.close();
            }
        }
        //notify only if the send state has just changed to failed
        if (existingTransmissionSendState != Transmission.SEND_STATE_FAILED
                && transmission.getSendState() == Transmission.SEND_STATE_FAILED
                && transmission.getDirection() != Transmission.DIRECTION_BOTH) {
            // Reached only when the update statement ran without throwing. Example: a row stored
            // as pending that is now failed, with direction outbound, triggers one event. A row
            // already stored as failed triggers none, and routed (DIRECTION_BOTH) transmissions
            // never trigger one here.
            this.notifyTransmissionFailed(transmission);
        }
    }

    /**
     * Inserts a new transmission to the database or updates it if it already
     * exists. This commits the transaction.
     *
     * @param transmission
     * @return
     */
    public boolean insertTransmission(Transmission transmission) {
        // Upserts by the three-part key on a connection of its own, under locks on three tables.
        // The existence check, the write and the id read-back run in one transaction, and the
        // resulting id is set on the object. Returns true on commit and false after a rollback.
        PreparedStatement preparedStatement = null;
        Statement transactionStatement = null;
        Connection runtimeConnectionNoAutoCommit = null;
        String transactionName = "TransmissionAccessDB_insertTransmission";

        try {
            runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(2);
            runtimeConnectionNoAutoCommit.setAutoCommit(false);
            transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
            this.dbDriverManager.startTransaction(transactionStatement, transactionName);
            this.dbDriverManager.setTableLockINSERTAndUPDATE(transactionStatement, new String[]{
                "transmission", "transmissionlog", "acknowledgement"
            });
            //if the transmission already exists just update it
            if (transmissionExists(transmission.getVirtualFilename(), transmission.getVirtualFileDate(),
                    transmission.getVirtualFileTime(), runtimeConnectionNoAutoCommit)) {
                // An existing row is overwritten through updateTransmission. That keeps the stored
                // inittime, flags and fullsize, and it can raise the failure event.
                this.updateTransmission(transmission, runtimeConnectionNoAutoCommit);
            } else {
                // The statement has 32 columns and 32 placeholders, bound in the same order below.
                // The id column is not supplied; getDBId reads it back afterwards within this
                // transaction.
                preparedStatement = runtimeConnectionNoAutoCommit.prepareStatement("INSERT INTO transmission(inittime,processstate,sendstate,direction,"
                        + "senderodetteid,receiverodetteid,filename,encrypted,signed,compressed,requestsignedeerp,virtualfilename,virtualfiledate,virtualfiletime,"
                        + "fullsize,transferpos,ssl,virtualfilehash,filedescription,originator,destination,transmissiontype,userdefinedid,recordformat,recordformatlength,"
                        + "statecode,statecodetext,ciphersuite,originalfilename,filenameoutraw,preprocessing,postprocessing)"
                        + "VALUES("
                        + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                preparedStatement.setLong(1, transmission.getInitTime());
                preparedStatement.setInt(2, transmission.getProcessState());
                preparedStatement.setInt(3, transmission.getSendState());
                preparedStatement.setInt(4, transmission.getDirection());
                // The session sender and receiver must be set, since they are dereferenced without
                // a check. The same holds for the file path bound next.
                preparedStatement.setString(5, transmission.getSessionSender().getSSIDCODE());
                preparedStatement.setString(6, transmission.getSessionReceiver().getSSIDCODE());
                preparedStatement.setString(7, transmission.getFile().toAbsolutePath().toString());
                preparedStatement.setInt(8, transmission.isEncrypted() ? 1 : 0);
                preparedStatement.setInt(9, transmission.isSigned() ? 1 : 0);
                preparedStatement.setInt(10, transmission.isCompressed() ? 1 : 0);
                preparedStatement.setInt(11, transmission.isRequestSignedEERP() ? 1 : 0);
                preparedStatement.setString(12, transmission.getVirtualFilename());
                preparedStatement.setString(13, transmission.getVirtualFileDate());
                preparedStatement.setString(14, transmission.getVirtualFileTime());
                preparedStatement.setLong(15, transmission.getFullsize());
                preparedStatement.setLong(16, transmission.getPosition());
                preparedStatement.setInt(17, transmission.isSsl() ? 1 : 0);
                if (transmission.getVirtualFileHash() != null) {
                    preparedStatement.setBytes(18, transmission.getVirtualFileHash());
                } else {
                    preparedStatement.setNull(18, java.sql.Types.VARBINARY);
                }
                if (transmission.getFileDescription() != null) {
                    preparedStatement.setString(19, transmission.getFileDescription());
                } else {
                    preparedStatement.setNull(19, java.sql.Types.VARCHAR);
                }
                if (transmission.getTransmissionSender() != null) {
                    preparedStatement.setString(20, transmission.getTransmissionSender().getSSIDCODE());
                } else {
                    preparedStatement.setNull(20, java.sql.Types.VARCHAR);
                }
                if (transmission.getTransmissionReceiver() != null) {
                    preparedStatement.setString(21, transmission.getTransmissionReceiver().getSSIDCODE());
                } else {
                    preparedStatement.setNull(21, java.sql.Types.VARCHAR);
                }
                preparedStatement.setInt(22, transmission.getTransmissionType());
                preparedStatement.setString(23, transmission.getUserdefinedId());
                preparedStatement.setString(24, transmission.getRecordFormat());
                preparedStatement.setInt(25, transmission.getRecordFormatLength());
                preparedStatement.setString(26, transmission.getSendStateCode());
                String codeText = transmission.getSendStateMessage();
                //this might not be set
                if (codeText == null || codeText.trim().isEmpty()) {
                    preparedStatement.setNull(27, java.sql.Types.VARCHAR);
                } else {
                    preparedStatement.setString(27, codeText);
                }
                preparedStatement.setString(28, transmission.getCiphersuite());
                if (transmission.getOriginalFilename() == null) {
                    preparedStatement.setNull(29, java.sql.Types.VARCHAR);
                } else {
                    preparedStatement.setString(29, transmission.getOriginalFilename());
                }
                if (transmission.getTransmissionFilenameOutboundRaw() == null) {
                    preparedStatement.setNull(30, java.sql.Types.VARCHAR);
                } else {
                    preparedStatement.setString(30, transmission.getTransmissionFilenameOutboundRaw());
                }
                preparedStatement.setInt(31, transmission.getPreprocessing());
                preparedStatement.setInt(32, transmission.getPostprocessing());
                preparedStatement.executeUpdate();
            }
            // Runs after either branch, on the same connection, so it sees the row inserted or
            // updated above before the commit. If no row were found, -1 would be set on the
            // object.
            int dbId = getDBId(transmission.getVirtualFilename(), transmission.getVirtualFileDate(),
                    transmission.getVirtualFileTime(), runtimeConnectionNoAutoCommit);
            transmission.setDBId(dbId);
            this.dbDriverManager.commitTransaction(transactionStatement, transactionName);
        } catch (Exception e) {
            try {
                this.dbDriverManager.rollbackTransaction(transactionStatement);
            } catch (Exception ex) {
                SystemEventManagerImplOFTP2.instance().systemFailure(ex, 500);
            }
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
            // The finally block still closes the statements and the connection after this return.
            return (false);
        } finally {
            if (transactionStatement != null) {
                try {
                    transactionStatement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (runtimeConnectionNoAutoCommit != null) {
                try {
                    runtimeConnectionNoAutoCommit.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
        return (true);
    }

    /**
     * Deletes a transmission record in the table together with its log entries
     * and acknowledgement. The virtualfilename, virtualfiledate and
     * virtualfiletime are used as combined key.
     *
     * @param transmission
     * @param runtimeConnectionNoAutoCommit
     * @return
     */
    public int deleteTransmissionAsTransaction(Transmission transmission, Connection runtimeConnectionNoAutoCommit) {
        // Deletes the log entries, the acknowledgement and then the transmission row. All three
        // run on the caller's connection between startTransaction and commitTransaction, under
        // delete locks on the three tables. Returns the number of transmission rows removed: 0
        // when nothing matched or the deletion failed.
        Statement transactionStatement = null;
        String transactionName = "deleteTransmission";
        PreparedStatement preparedStatement = null;
        int deletedTransmissionCount = 0;
        // New accessors are built on each call from this instance's driver manager, so all of them
        // work against the same database source.
        TransmissionLogAccessDB logAccess = new TransmissionLogAccessDB(this.dbDriverManager);
        AcknowledgementAccessDB ackAccess = new AcknowledgementAccessDB(this.dbDriverManager);
        try {
            transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
            this.dbDriverManager.startTransaction(transactionStatement, transactionName);
            this.dbDriverManager.setTableLockDELETE(transactionStatement, new String[]{
                "transmission",
                "transmissionlog",
                "acknowledgement"
            });
            // Dependent records are removed before the transmission row itself, which is deleted
            // last.
            logAccess.deleteAllLogEntries(transmission, runtimeConnectionNoAutoCommit);
            ackAccess.deleteAcknowledgement(transmission, runtimeConnectionNoAutoCommit);
            //delete the transmission itself
            preparedStatement = runtimeConnectionNoAutoCommit.prepareStatement("DELETE FROM transmission WHERE virtualfilename=? AND virtualfiledate=? AND virtualfiletime=?");
            preparedStatement.setString(1, transmission.getVirtualFilename());
            preparedStatement.setString(2, transmission.getVirtualFileDate());
            preparedStatement.setString(3, transmission.getVirtualFileTime());
            //this is the number of deleted transmissions
            deletedTransmissionCount = preparedStatement.executeUpdate();
            this.dbDriverManager.commitTransaction(transactionStatement, transactionName);
        } catch (Exception e) {
            try {
                this.dbDriverManager.rollbackTransaction(transactionStatement);
            } catch (Exception ex) {
                SystemEventManagerImplOFTP2.instance().systemFailure(ex, 500);
            }
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
            if (transactionStatement != null) {
                try {
                    transactionStatement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
        return (deletedTransmissionCount);
    }

    /**
     * Returns a list of all transmissions that are older than the passed date.
     * Note that this is the initialization time, not the finishing time.
     *
     * @param initTimestamp
     * @param runtimeConnectionNoAutoCommit
     * @return
     */
    public List<Transmission> getTransmissionsOlderThanAsTransaction(long initTimestamp, Connection runtimeConnectionNoAutoCommit) {
        // Returns every transmission whose inittime is strictly earlier than the passed timestamp,
        // with no limit or ordering, under a lock on transmission. An empty list is returned on
        // failure.
        Statement transactionStatement = null;
        List<Transmission> transmissionList = new ArrayList<Transmission>();
        String transactionName = "Transmission_getOlderThan";
        try {
            transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
            this.dbDriverManager.startTransaction(transactionStatement, transactionName);
            this.dbDriverManager.setTableLockINSERTAndUPDATE(transactionStatement, new String[]{
                "transmission"
            });
            // The comparison is strict. A row whose inittime equals the passed timestamp is not
            // returned.
            String query = "SELECT * FROM transmission WHERE inittime < ?";
            List<Object> parameterList = new ArrayList<Object>();
            parameterList.add(initTimestamp);
            transmissionList = this.getTransmissionByQuery(query, parameterList, runtimeConnectionNoAutoCommit);
            this.dbDriverManager.commitTransaction(transactionStatement, transactionName);
        } catch (Exception e) {
            try {
                this.dbDriverManager.rollbackTransaction(transactionStatement);
            } catch (Exception ex) {
                SystemEventManagerImplOFTP2.instance().systemFailure(ex, 500);
            }
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        } finally {
            if (transactionStatement != null) {
                try {
                    transactionStatement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
        return (transmissionList);
    }

    /**
     * Returns a list of all transmissions in pending state (means the send
     * state='2') that are older than the passed date.
     *
     * @param initTimestamp
     * @param runtimeConnectionNoAutoCommit
     * @return
     */
    public List<Transmission> getTransmissionsPendingOlderThanAsTransaction(long initTimestamp, Connection runtimeConnectionNoAutoCommit) {
        // Like the older-than query, but also limited to rows still in SEND_STATE_PENDING. The
        // Long timestamp and the Integer state are bound with setLong and setInt in that order.
        Statement transactionStatement = null;
        List<Transmission> transmissionList = new ArrayList<Transmission>();
        String transactionName = "Transmission_getPendingOlderThan";
        try {
            transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
            this.dbDriverManager.startTransaction(transactionStatement, transactionName);
            this.dbDriverManager.setTableLockINSERTAndUPDATE(transactionStatement, new String[]{
                "transmission"
            });
            String query = "SELECT * FROM transmission WHERE inittime < ? AND sendstate=?";
            List<Object> parameterList = new ArrayList<Object>();
            parameterList.add(initTimestamp);
            parameterList.add(Transmission.SEND_STATE_PENDING);
            transmissionList = this.getTransmissionByQuery(query, parameterList, runtimeConnectionNoAutoCommit);
            this.dbDriverManager.commitTransaction(transactionStatement, transactionName);
        } catch (Exception e) {
            try {
                this.dbDriverManager.rollbackTransaction(transactionStatement);
            } catch (Exception ex) {
                SystemEventManagerImplOFTP2.instance().systemFailure(ex, 500);
            }
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        } finally {
            if (transactionStatement != null) {
                try {
                    transactionStatement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
        return (transmissionList);
    }

    /**
     * Returns a list of all transmissions in process state 4 and send state 2
     * whose last transfer position update is older than the passed timestamp.
     *
     * @param lastUpdateTimestamp
     * @param runtimeConnectionNoAutoCommit
     * @return
     */
    public List<Transmission> getTransmissionsLastPosUpdateOlderThanAsTransaction(long lastUpdateTimestamp, Connection runtimeConnectionNoAutoCommit) {
        // Finds pending rows in PROCESS_STATE_IN_TRANSFER whose last position update is older than
        // the threshold. The lasttransferupdate > 0 condition drops rows whose column is 0, and
        // NULL values fail both comparisons. updateTransmissionTransferPosAsTransaction is the
        // method here that writes this column, using the current time in milliseconds.
        Statement transactionStatement = null;
        List<Transmission> transmissionList = new ArrayList<Transmission>();
        String transactionName = "Transmission_getLastPosOlderThan";
        try {
            transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
            this.dbDriverManager.startTransaction(transactionStatement, transactionName);
            this.dbDriverManager.setTableLockINSERTAndUPDATE(transactionStatement, new String[]{
                "transmission"
            });
            // Example: with a threshold of now minus five minutes, a row updated ten minutes ago
            // matches and one updated two minutes ago does not.
            String query = "SELECT * FROM transmission WHERE lasttransferupdate < ? AND lasttransferupdate > 0 AND processstate=? AND sendstate=?";
            List<Object> parameterList = new ArrayList<Object>();
            parameterList.add(lastUpdateTimestamp);
            parameterList.add(Transmission.PROCESS_STATE_IN_TRANSFER);
            parameterList.add(Transmission.SEND_STATE_PENDING);
            transmissionList = this.getTransmissionByQuery(query, parameterList, runtimeConnectionNoAutoCommit);
            this.dbDriverManager.commitTransaction(transactionStatement, transactionName);
        } catch (Exception e) {
            try {
                this.dbDriverManager.rollbackTransaction(transactionStatement);
            } catch (Exception ex) {
                SystemEventManagerImplOFTP2.instance().systemFailure(ex, 500);
            }
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        } finally {
            if (transactionStatement != null) {
                try {
                    transactionStatement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
        return (transmissionList);
    }

    /**
     * Returns a list of all transmissions that are younger than the passed date
     *
     * @param initTimestamp
     * @param runtimeConnectionNoAutoCommit
     * @return
     */
    public List<Transmission> getTransmissionsYoungerThanAsTransaction(long initTimestamp, Connection runtimeConnectionNoAutoCommit) {
        // Returns every transmission whose inittime is strictly later than the passed timestamp,
        // under a lock on transmission. Throwable is caught, so any failure leaves an empty list
        // after rollback and reporting.
        Statement transactionStatement = null;
        List<Transmission> transmissionList = new ArrayList<Transmission>();
        String transactionName = "Transmission_getYoungerThan";
        try {
            transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
            this.dbDriverManager.startTransaction(transactionStatement, transactionName);
            this.dbDriverManager.setTableLockINSERTAndUPDATE(transactionStatement, new String[]{
                "transmission"
            });
            String query = "SELECT * FROM transmission WHERE inittime > ?";
            List<Object> parameterList = new ArrayList<Object>();
            parameterList.add(initTimestamp);
            transmissionList = this.getTransmissionByQuery(query, parameterList, runtimeConnectionNoAutoCommit);
            this.dbDriverManager.commitTransaction(transactionStatement, transactionName);
        } catch (Throwable e) {
            try {
                this.dbDriverManager.rollbackTransaction(transactionStatement);
            } catch (Exception ex) {
                SystemEventManagerImplOFTP2.instance().systemFailure(ex, 500);
            }
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        } finally {
            if (transactionStatement != null) {
                try {
                    transactionStatement.close();
                } catch (Exception e) {
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
                }
            }
        }
        return (transmissionList);
    }

}
