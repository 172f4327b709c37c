/*
 * Walks one partner's session lock through request, refusal, release, refresh and expiry on a
 * single connection with auto-commit off. requestSessionLockAsTransaction returns the lock that
 * ends up holding the partner: the requested lock when it is granted, the existing one otherwise.
 * So each assertEquals checks which lock won.
 */
package de.dalladex.comm.oftp2.server.session;

import de.dalladex.comm.oftp2.database.DBDriverManagerHSQL;
import de.dalladex.comm.oftp2.server.session.SessionControlAccessDB.SessionLock;
import de.dalladex.util.database.IDBDriverManager;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A partner has one session at a time: its lock is held until the session ends or is no longer
 * refreshed
 */
public class SessionControlAccessDBTest {

    @Test
    public void testOneSessionPerPartner() throws Exception {
        IDBDriverManager db = DBDriverManagerHSQL.instance();
        DBDriverManagerHSQL.instance().startDBServer();
        SessionControlAccessDB access = new SessionControlAccessDB(db);
        try (Connection connection = db.getConnectionWithoutErrorHandling(2)) {
            connection.setAutoCommit(false);
            SessionLock first = new SessionLock("O0013LOCKPARTNER", "/127.0.0.1:1", System.currentTimeMillis(), "COMMUN", "lock1");
            SessionLock second = new SessionLock("O0013LOCKPARTNER", "/127.0.0.1:2", System.currentTimeMillis(), "COMMUN", "lock2");
            assertEquals(first, access.requestSessionLockAsTransaction(first, connection));
            //the partner is in a session already
            assertEquals(first, access.requestSessionLockAsTransaction(second, connection));
            // Releases by lock id, after which the second lock can be granted.
            access.deleteSessionAsTransaction("lock1");
            assertEquals(second, access.requestSessionLockAsTransaction(second, connection));
            access.refreshSessionAsTransaction("O0013LOCKPARTNER", connection);
            // With 60,000 ms allowed, the freshly refreshed second lock survives, so the first
            // request is refused again.
            access.deleteExpiredSessionsAsTransaction(connection, 60000);
            assertEquals(second, access.requestSessionLockAsTransaction(first, connection));
            //a lock that is not refreshed expires
            Thread.sleep(50);
            // After 50 ms without refresh, a 10 ms limit expires the second lock, so the first can
            // be granted.
            access.deleteExpiredSessionsAsTransaction(connection, 10);
            assertEquals(first, access.requestSessionLockAsTransaction(first, connection));
            // Removes the lock again, so the shared database holds no session for this partner
            // afterwards.
            access.deleteSessionAsTransaction("lock1");
        }
    }
}
