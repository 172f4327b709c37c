/*
 * Tracks the server's live sessions in memory, keyed by session id, and decides through database
 * session locks whether a remote partner may be bound to a session. The constructor starts a
 * single-threaded scheduled watchdog that first calls refreshSessionAsTransaction for every
 * registered processing with a remote partner and then calls deleteExpiredSessionsAsTransaction
 * with a 20 second timeout. Callers register a processing with addProcessingIfNew, bind a partner
 * with assignSessionPartnerIfNoPartnerSessionExists, look it up by id or partner, and finish with
 * removeProcessing, which also deletes the database session and the partner's connection attempts.
 * The map is guarded by locking on the map itself, and partner assignment and removal also lock
 * this instance.
 */
package de.dalladex.comm.oftp2.server.session;

import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.preferences.PreferencesOFTP2;
import de.dalladex.comm.oftp2.server.ServerProcessing;
import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.util.NamedThreadFactory;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Controls active sessions on server side
 */
public class SessionControl {

    /**
     * Inner class instance, so each run can reach this object's map through getProcessingList.
     */
    private final SessionControlWatchdogThread watchdogThread;
    /**
     * One thread means watchdog runs never overlap, and with a fixed delay the 10 seconds are
     * counted from the end of the previous run.
     */
    private final ScheduledExecutorService scheduledExecutor
            = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("session-watchdog"));

    private final IDBDriverManager dbDriverManager;
    /**
     * Although the map is synchronized, check-then-put and iteration are not atomic, so every
     * method here still wraps them in a synchronized block on the map.
     */
    private final Map<String, ServerProcessing> processingMap
            = Collections.synchronizedMap(new HashMap<String, ServerProcessing>());
    private final SessionControlAccessDB sessionControlAccess;

    public SessionControl(IDBDriverManager dbDriverManager) throws Exception {
        this.dbDriverManager = dbDriverManager;
        this.sessionControlAccess = new SessionControlAccessDB(dbDriverManager);
        // The watchdog gets its own SessionControlAccessDB instance, separate from the one the
        // session methods use.
        this.watchdogThread = new SessionControlWatchdogThread(dbDriverManager);
        //every 10 seconds the database has got a new write access to register this session is still active
        this.scheduledExecutor.scheduleWithFixedDelay(this.watchdogThread, 0, 10, TimeUnit.SECONDS);
    }

    /**
     * Adds a processing to the internal list. If the session id is already
     * used it returns null
     */
    public ServerProcessing addProcessingIfNew(OFTP2Session session, ServerProcessing processing) {
        int sessionCount = 0;
        // The containsKey check and the put share one lock, so if two threads offer the same
        // session id only the first is stored and the second gets null while the first processing
        // stays in place.
        synchronized (this.processingMap) {
            if (this.processingMap.containsKey(session.getSessionId())) {
                return (null);
            }
            //first: add to active sessions
            this.processingMap.put(session.getSessionId(), processing);
            // Read inside the lock so the logged count matches the map right after this insert.
            sessionCount = this.processingMap.size();
            PreferencesOFTP2 preferences = new PreferencesOFTP2(this.dbDriverManager);
            // Logging runs only when the "logsessionvars" preference is true, and the same check
            // guards every session log in this class.
            if (preferences.getBoolean("logsessionvars")) {
                DateFormat format = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
                session.log(Level.FINEST, "[Session Manager]: Added session with id " + session.getSessionId() + ", created at "
                        + format.format(new Date(session.getCreationTime())) + ", remote address is " + session.getRemoteAddress() + ", current number of sessions: " + sessionCount);
            }
            return (processing);
        }
    }

    /**
     * Tries to find an active transfer with the given transmission and cancels
     * the transmission
     */
    public void cancelActiveTransmission(Transmission transmissionToCancel) {
        // The whole scan runs under the map lock, so sessions cannot be added or removed
        // mid-iteration, and the cancel call also runs under that lock.
        synchronized (this.processingMap) {
            Set<String> sessionSet = this.processingMap.keySet();
            for (Iterator<String> sessionIterator = sessionSet.iterator(); sessionIterator.hasNext();) {
                String sessionId = sessionIterator.next();
                ServerProcessing processing = this.processingMap.get(sessionId);
                // Transmissions are matched by equal getInfoDisplayFile values, not by identity,
                // and inbound is checked before outbound in each processing.
                if (processing.getDataTransmissionInbound() != null && processing.getDataTransmissionInbound().getTransmission() != null
                        && processing.getDataTransmissionInbound().getTransmission().getInfoDisplayFile().equals(transmissionToCancel.getInfoDisplayFile())) {
                    processing.cancelDataTransmissionInbound(null);
                    // The first match ends the search, so at most one transmission is cancelled
                    // per call.
                    break;
                }
                if (processing.getDataTransmissionOutbound() != null && processing.getDataTransmissionOutbound().getTransmission() != null
                        && processing.getDataTransmissionOutbound().getTransmission().getInfoDisplayFile().equals(transmissionToCancel.getInfoDisplayFile())) {
                    processing.cancelDataTransmissionOutbound(null);
                    break;
                }
            }
        }
    }

    /**
     * Returns a copy, so the watchdog can do its database work without holding the map lock.
     */
    protected List<ServerProcessing> getProcessingList() {
        List<ServerProcessing> processingList = new ArrayList<>();
        synchronized (this.processingMap) {
            processingList.addAll(this.processingMap.values());
        }
        return (processingList);
    }

    /**
     * Verifies that the remote partner does not own a session at the moment in
     * the database. If positive it assigns this partner to the current session.
     * If there is a session owned by the partner it will not assign the partner
     * to the session.
     */
    public synchronized boolean assignSessionPartnerIfNoPartnerSessionExists(Partner sessionPartner, OFTP2Session session) {
        PreferencesOFTP2 preferences = new PreferencesOFTP2(this.dbDriverManager);
        // The proposed lock holds the partner's SSID code, the remote address, the current time,
        // "COMMUN" and this session's id, and is later compared with the lock the database
        // returns.
        SessionControlAccessDB.SessionLock proposedSessionLock = new SessionControlAccessDB.SessionLock(sessionPartner.getSSIDCODE(), session.getRemoteAddress().toString(),
                System.currentTimeMillis(), "COMMUN", session.getSessionId());
        SessionControlAccessDB.SessionLock sessionLock = null;
        Connection runtimeConnectionNoAutoCommitAddWithPartner = null;
        try {
            // The connection has auto-commit switched off, and this method only closes it, so
            // committing is left to requestSessionLockAsTransaction.
            runtimeConnectionNoAutoCommitAddWithPartner = this.dbDriverManager.getConnectionWithoutErrorHandling(2);
            runtimeConnectionNoAutoCommitAddWithPartner.setAutoCommit(false);
            sessionLock = this.sessionControlAccess.requestSessionLockAsTransaction(proposedSessionLock, runtimeConnectionNoAutoCommitAddWithPartner);
        } catch (Exception e) {
            // Any failure, including getting the connection, is reported and refuses the
            // assignment, so the session keeps no partner.
            SystemEventManagerImplOFTP2.instance().systemFailure(e);
            return (false);
        } finally {
            if (runtimeConnectionNoAutoCommitAddWithPartner != null) {
                try {
                    // Close errors are ignored here, while the watchdog reports them.
                    runtimeConnectionNoAutoCommitAddWithPartner.close();
                } catch (Exception e) {
                }
            }
        }
        //the session lock does not match the required one, a session is running already for the remote partner
        if (!sessionLock.equals(proposedSessionLock)) {
            if (preferences.getBoolean("logsessionvars")) {
                DateFormat format = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
                session.log(Level.FINEST, "[Session Manager]: A session to the partner " + sessionPartner + " does already exist, session id is "
                        + sessionLock.getSessionId() + ", created at "
                        + format.format(new Date(sessionLock.getStartTime()))
                        + " by server instance [" + sessionLock.getInstanceId() + "]");
            }
            return (false);
        }
        // The partner is set on the session only after the lock check has passed.
        session.setSessionPartner(sessionPartner);
        if (preferences.getBoolean("logsessionvars")) {
            DateFormat format = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
            session.log(Level.FINEST, "[Session Manager]: Assigning remote partner " + sessionPartner + " to session " + session.getSessionId()
                    + ", created at "
                    + format.format(new Date(session.getCreationTime())));
        }
        return (true);
    }

    /**
     * Returns a processing with a defined partner. If there does not exist such
     * a processing (there is no active session for the partner) it returns null
     */
    public ServerProcessing getProcessingByPartner(Partner partner) {
        Collection<ServerProcessing> processingList = null;
        synchronized (this.processingMap) {
            // values() is a live view of the map, so the loop must stay inside the synchronized
            // block.
            processingList = this.processingMap.values();
            for (Iterator<ServerProcessing> iterator = processingList.iterator(); iterator.hasNext();) {
                ServerProcessing processing = iterator.next();
                Partner remotePartner = processing.getRemotePartner();
                // Processings without a remote partner are skipped, and the first one whose SSID
                // code equals the argument's is returned.
                if (remotePartner != null && remotePartner.getSSIDCODE().equals(partner.getSSIDCODE())) {
                    return (processing);
                }
            }
        }
        return (null);
    }

    /**
     * Gets a processing by session id
     */
    public ServerProcessing getProcessing(String sessionId) {
        synchronized (this.processingMap) {
            // A null id returns null without a map lookup.
            if (sessionId != null) {
                return (this.processingMap.get(sessionId));
            }
        }
        return (null);
    }

    /**
     * Searches the processing for the received session id. If there is a
     * processing registered it returns this processing. If there is no such
     * processing registered it returns null
     */
    public ServerProcessing getProcessing(OFTP2Session session) {
        // Same lookup as the String overload, using the id taken from the session.
        String sessionId = session.getSessionId();
        synchronized (this.processingMap) {
            if (sessionId != null) {
                return (this.processingMap.get(sessionId));
            }
        }
        return (null);
    }

    /**
     * Removes a processing from the internal list and deletes the session
     * from the database. Returns the removed processing
     */
    public synchronized ServerProcessing removeProcessing(OFTP2Session session) {
        PreferencesOFTP2 preferences = new PreferencesOFTP2(this.dbDriverManager);
        int sessionCount = 0;
        String sessionId = session.getSessionId();
        // A session without an id removes nothing and returns null.
        if (sessionId != null) {
            ServerProcessing removedProcessing = null;
            synchronized (this.processingMap) {
                removedProcessing = this.processingMap.remove(sessionId);
                // The count is read together with the removal so the logged number reflects the
                // map after this session left.
                sessionCount = this.processingMap.size();
            }
            // Database cleanup runs only if the session was still in the map, so a second call for
            // the same session returns null and touches nothing.
            if (removedProcessing != null) {
                if (preferences.getBoolean("logsessionvars")) {
                    DateFormat format = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
                    session.log(Level.FINEST, "[Session Manager]: Removed session " + session.getSessionId() + ", created at "
                            + format.format(new Date(session.getCreationTime())) + ", current number of sessions: " + sessionCount);
                }
                // Runs outside the map lock but inside this instance's lock, so it cannot
                // interleave with a partner assignment on the same SessionControl.
                this.sessionControlAccess.deleteSessionAsTransaction(session.getSessionId());
                //reset connection attempts
                if (session.getSessionPartner() != null) {
                    // Only sessions that got a partner have connection attempts to reset, keyed by
                    // the partner's SSID code.
                    ConnectionAttemptControl.instance(this.dbDriverManager).deleteAttemptAsTransaction(session.getSessionPartner().getSSIDCODE());
                }
                return (removedProcessing);
            }
        }
        return (null);
    }

    /**
     * Runnable given to the scheduled executor, first run at once and then every 10 seconds after
     * each run ends.
     */
    public class SessionControlWatchdogThread implements Runnable {

        private final SessionControlAccessDB sessionControlAccess;
        private final IDBDriverManager dbDriverManager;

        public SessionControlWatchdogThread(IDBDriverManager dbDriverManager) throws Exception {
            this.sessionControlAccess = new SessionControlAccessDB(dbDriverManager);
            this.dbDriverManager = dbDriverManager;
        }

        @Override
        public void run() {
            Connection runtimeConnectionNoAutoCommitWatchDog = null;
            try {
                // One auto-commit-off connection serves all refreshes and the expiry delete of a
                // run, and it is closed in the finally block.
                runtimeConnectionNoAutoCommitWatchDog = this.dbDriverManager.getConnectionWithoutErrorHandling(2);
                runtimeConnectionNoAutoCommitWatchDog.setAutoCommit(false);
                List<ServerProcessing> processingList = getProcessingList();
                for (ServerProcessing processing : processingList) {
                    Partner remotePartner = processing.getRemotePartner();
                    if (remotePartner != null) {
                        // The 20 second expiry used after this loop is twice the 10 second delay,
                        // so a session whose partner is refreshed on every run stays well inside
                        // the timeout unless a run fails or stalls.
                        this.sessionControlAccess.refreshSessionAsTransaction(remotePartner.getSSIDCODE(), runtimeConnectionNoAutoCommitWatchDog);
                    }
                }
                //delete all sessions that are older than this timeout in milliseconds
                this.sessionControlAccess.deleteExpiredSessionsAsTransaction(runtimeConnectionNoAutoCommitWatchDog, TimeUnit.SECONDS.toMillis(20));
            } catch (Throwable e) {
                // Catching Throwable keeps the task alive, because a scheduled executor suppresses
                // all later runs once a run throws.
                SystemEventManagerImplOFTP2.instance().systemFailure(e, 1000);
            } finally {
                if (runtimeConnectionNoAutoCommitWatchDog != null) {
                    try {
                        runtimeConnectionNoAutoCommitWatchDog.close();
                    } catch (Exception e) {
                        // Unlike the assignment method, a failed close here is reported.
                        SystemEventManagerImplOFTP2.instance().systemFailure(e);
                    }
                }
            }
        }

    }

}
