/*
 * Keeps one row per remote partner in the sessionlock table, so that only one session at a time
 * works with a partner. A session asks for the lock with requestSessionLockAsTransaction and gets
 * back whichever lock the partner now holds. It refreshes the lock's time while it runs and
 * deletes the lock by session id at the end, and a sweep removes rows whose refresh time is too
 * old. The request, the refresh and the sweep run on a caller's connection with auto-commit off
 * and commit or roll back themselves; the delete uses its own auto-commit connection.
 */
package de.dalladex.comm.oftp2.server.session;

import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Session locks in the database: one session per remote partner at a time. A lock is refreshed
 * while its session runs and expires if it is not refreshed.
 */
public class SessionControlAccessDB {

    private final IDBDriverManager dbDriverManager;

    public SessionControlAccessDB(IDBDriverManager dbDriverManager) {
        this.dbDriverManager = dbDriverManager;
    }

    /**
     * Stores the proposed lock if the partner holds none. Returns the lock the partner holds now:
     * the proposed one or the lock of another session.
     */
    public SessionLock requestSessionLockAsTransaction(SessionLock proposedLock, Connection runtimeConnectionNoAutoCommit) throws Exception {
        String transactionName = "SessionControl_requestSessionLock";
        Statement transactionStatement = null;
        try {
            transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
            // The named transaction and the table lock come before the select, so the check for an
            // existing lock and the insert of a new one happen in one transaction.
            this.dbDriverManager.startTransaction(transactionStatement, transactionName);
            this.dbDriverManager.setTableLockINSERTAndUPDATE(transactionStatement, new String[]{"sessionlock"});
            SessionLock foundLock = null;
            try (PreparedStatement select = runtimeConnectionNoAutoCommit.prepareStatement(
                    "SELECT * FROM sessionlock WHERE partnerssidcode=?")) {
                // The lookup is by partner only, so a lock held by any session of any instance for
                // this partner counts.
                select.setString(1, proposedLock.getPartnerSSIDCODE());
                try (ResultSet result = select.executeQuery()) {
                    if (result.next()) {
                        // The row's refresh time is not read into the returned lock.
                        foundLock = new SessionLock(result.getString("partnerssidcode"), result.getString("remoteaddress"),
                                result.getLong("startmillis"), result.getString("instanceid"), result.getString("sessionid"));
                    }
                }
            }
            // Only a free partner gets the proposed lock. refreshmillis starts at the current
            // time, so the expiry sweep does not remove the new lock at once.
            if (foundLock == null) {
                try (PreparedStatement insert = runtimeConnectionNoAutoCommit.prepareStatement(
                        "INSERT INTO sessionlock(partnerssidcode,remoteaddress,startmillis,instanceid,sessionid,refreshmillis)VALUES(?,?,?,?,?,?)")) {
                    insert.setString(1, proposedLock.getPartnerSSIDCODE());
                    insert.setString(2, proposedLock.getRemoteAddress());
                    insert.setLong(3, proposedLock.getStartTime());
                    insert.setString(4, proposedLock.getInstanceId());
                    insert.setString(5, proposedLock.getSessionId());
                    insert.setLong(6, System.currentTimeMillis());
                    insert.executeUpdate();
                }
                foundLock = proposedLock;
            }
            // The transaction is committed even when nothing was inserted, which ends it.
            this.dbDriverManager.commitTransaction(transactionStatement, transactionName);
            // Because equals compares partner, session and instance, a caller can use equals to
            // tell whether the returned lock is its own proposal or the lock of another session.
            return (foundLock);
        } catch (Exception e) {
            // Any failure rolls back and is rethrown, so no uncommitted lock is ever returned.
            this.dbDriverManager.rollbackTransaction(transactionStatement);
            throw e;
        } finally {
            // The statement is closed whether the transaction committed or rolled back.
            if (transactionStatement != null) {
                transactionStatement.close();
            }
        }
    }

    /**
     * Removes the lock of the passed session
     */
    public void deleteSessionAsTransaction(String sessionId) {
        // Uses its own connection with auto-commit on, so the delete stands alone and needs no
        // caller transaction. Failures are reported as a system failure and not thrown.
        try (Connection connection = this.dbDriverManager.getConnectionWithoutErrorHandling(2);
                PreparedStatement statement = connection.prepareStatement("DELETE FROM sessionlock WHERE sessionid=?")) {
            connection.setAutoCommit(true);
            statement.setString(1, sessionId);
            statement.executeUpdate();
        } catch (Exception e) {
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        }
    }

    /**
     * Marks the lock of the partner as still in use
     */
    public void refreshSessionAsTransaction(String partnerSSIDCODE, Connection runtimeConnectionNoAutoCommit) throws Exception {
        // If the partner's lock row is gone, the update changes no row, and no error results.
        this.executeAsTransaction("UPDATE sessionlock SET refreshmillis=? WHERE partnerssidcode=?",
                System.currentTimeMillis(), partnerSSIDCODE, runtimeConnectionNoAutoCommit);
    }

    /**
     * Removes all locks that have not been refreshed for the passed time
     */
    public void deleteExpiredSessionsAsTransaction(Connection runtimeConnectionNoAutoCommit, long maxAgeMillis) throws Exception {
        // Example: a maxAgeMillis of 300,000 removes every lock that was not refreshed within the
        // last five minutes.
        this.executeAsTransaction("DELETE FROM sessionlock WHERE refreshmillis<?",
                System.currentTimeMillis() - maxAgeMillis, null, runtimeConnectionNoAutoCommit);
    }

    /**
     * Binds millis to the first placeholder and, when partnerSSIDCODE is not null, binds it to the
     * second. Pass null only with SQL that has a single placeholder. The method commits on success
     * and rolls back and rethrows on failure, so the connection must have auto-commit off, since
     * JDBC commit fails in auto-commit mode.
     */
    private void executeAsTransaction(String sql, long millis, String partnerSSIDCODE, Connection connection) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, millis);
            if (partnerSSIDCODE != null) {
                statement.setString(2, partnerSSIDCODE);
            }
            statement.executeUpdate();
            connection.commit();
        } catch (Exception e) {
            connection.rollback();
            throw e;
        }
    }

    /**
     * The lock a session holds on its remote partner
     */
    public static class SessionLock {

        private final String partnerSSIDCODE;
        private final String remoteAddress;
        private final long startMillis;
        private final String instanceId;
        private final String sessionId;

        public SessionLock(String partnerSSIDCODE, String remoteAddress, long startMillis, String instanceId, String sessionId) {
            this.partnerSSIDCODE = partnerSSIDCODE;
            this.remoteAddress = remoteAddress;
            this.startMillis = startMillis;
            this.instanceId = instanceId;
            this.sessionId = sessionId;
        }

        public String getPartnerSSIDCODE() {
            return (this.partnerSSIDCODE);
        }

        public String getRemoteAddress() {
            return (this.remoteAddress);
        }

        public long getStartTime() {
            return (this.startMillis);
        }

        public String getInstanceId() {
            return (this.instanceId);
        }

        public String getSessionId() {
            return (this.sessionId);
        }

        /**
         * Two locks are equal if they are held by the same session of the same instance
         */
        @Override
        public boolean equals(Object object) {
            // Remote address and start time are not compared.
            if (!(object instanceof SessionLock)) {
                return (false);
            }
            SessionLock lock = (SessionLock) object;
            return (this.partnerSSIDCODE.equals(lock.partnerSSIDCODE) && this.sessionId.equals(lock.sessionId)
                    && this.instanceId.equals(lock.instanceId));
        }

        @Override
        public int hashCode() {
            // Uses the session id alone, which stays consistent with equals because equal locks
            // always share it.
            return (this.sessionId.hashCode());
        }
    }
}
