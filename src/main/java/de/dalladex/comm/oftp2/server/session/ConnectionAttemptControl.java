/*
 * Keeps a database table of pending outgoing connection attempts, one row per partner SSID code
 * with its start time in milliseconds, so a second attempt to a partner is refused while a row
 * exists. connectionAttemptIsPossibleWithAdd checks for a row and inserts one under a table lock
 * in a single transaction. deleteAttemptAsTransaction removes a partner's row. A watchdog,
 * scheduled with a 10 second delay between runs, deletes rows older than 10 seconds. The
 * process-wide instance is created on first use and owns the single scheduler thread.
 */
package de.dalladex.comm.oftp2.server.session;

import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.util.NamedThreadFactory;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Controls connection attempts in a watchdog thread. If there is a pending
 * connection attempt to a specific partner then it is not possible to add
 * additional ones.
 */
public class ConnectionAttemptControl {

  private final IDBDriverManager dbDriverManager;
  /**
   * This 10 second value is both the watchdog delay and the age after which an attempt row is
   * deleted.
   */
  private final long CONNECTION_TIMEOUT_IN_MS = TimeUnit.SECONDS.toMillis(10);
  private final ConnectionAttemptWatchdogThread watchdogThread;
  /**
   * With a single thread, watchdog runs never overlap.
   */
  private final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("connectionattempt-watchdog"));
  /**
   * Set only inside the synchronized instance(), so concurrent first calls still create just one
   * object.
   */
  private static ConnectionAttemptControl instance;

  /**
   * Returns the single instance of this system, initializes it at the first
   * call
   */
  public synchronized static ConnectionAttemptControl instance(IDBDriverManager dbDriverManager) {
    // Only the driver manager from the first call is kept; the argument is ignored on every later
    // call.
    if (ConnectionAttemptControl.instance == null) {
      ConnectionAttemptControl.instance = new ConnectionAttemptControl(dbDriverManager);
    }
    return (ConnectionAttemptControl.instance);
  }

  /**
   * Creates a new instance (singleton)
   */
  private ConnectionAttemptControl(IDBDriverManager dbDriverManager) {
    this.dbDriverManager = dbDriverManager;
    watchdogThread = new ConnectionAttemptWatchdogThread();
    // The first watchdog run comes 10 s after construction and each later one 10 s after the
    // previous one finishes. A row inserted just after a run can therefore outlive two runs.
    this.scheduledExecutor.scheduleWithFixedDelay(watchdogThread, CONNECTION_TIMEOUT_IN_MS, CONNECTION_TIMEOUT_IN_MS, TimeUnit.MILLISECONDS);
  }

  /**
   * Deletes a remote partner per SSID from the connection attempt history
   */
  public void deleteAttemptAsTransaction(String remotePartnerSSID) {
    Connection runtimeConnectionNoAutoCommit = null;
    PreparedStatement preparedStatementUpdate = null;
    Statement statement = null;
    String transactionName = "ConnectionAttemptControl_deleteAttempt";
    try {
      // Uses a runtime connection with auto-commit off, like the other methods here. Any exception
      // rolls back the transaction and is reported to the system event manager rather than thrown.
      runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(2);
      runtimeConnectionNoAutoCommit.setAutoCommit(false);
      statement = runtimeConnectionNoAutoCommit.createStatement();
      this.dbDriverManager.startTransaction(statement, transactionName);
      //delete the attempt for the given remote partner
      preparedStatementUpdate = runtimeConnectionNoAutoCommit.prepareStatement("DELETE FROM connectionattemptcontrol WHERE sessionpartner=?");
      // Removes every row for this SSID code whether or not it has timed out; if there is none,
      // nothing changes.
      preparedStatementUpdate.setString(1, remotePartnerSSID);
      preparedStatementUpdate.executeUpdate();
      this.dbDriverManager.commitTransaction(statement, transactionName);
    } catch (Exception e) {
      try {
        this.dbDriverManager.rollbackTransaction(statement);
      } catch (Exception ex) {
        SystemEventManagerImplOFTP2.instance().systemFailure(ex, 500);
      }
      SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
    } finally {
      // Each resource is closed in its own try, so one failed close does not stop the others.
      if (statement != null) {
        try {
          statement.close();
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
   * Deletes a all attempts that are taking longer as the connection timeout as
   * transaction
   */
  public void deleteOldAttemptsAsTransaction() {
    Connection runtimeConnectionNoAutoCommit = null;
    PreparedStatement preparedStatementUpdate = null;
    Statement statement = null;
    String transactionName = "ConnectionAttemptControl_deleteOldAttempts";
    try {
      runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(2);
      runtimeConnectionNoAutoCommit.setAutoCommit(false);
      statement = runtimeConnectionNoAutoCommit.createStatement();
      this.dbDriverManager.startTransaction(statement, transactionName);

      //delete the attempts
      preparedStatementUpdate = runtimeConnectionNoAutoCommit.prepareStatement("DELETE FROM connectionattemptcontrol WHERE startmillis<?");
      // The cutoff is strict: at now=100000 the cutoff is 90000, so a row started at 89999 is
      // deleted and one started at 90000 stays until the next run.
      preparedStatementUpdate.setLong(1, System.currentTimeMillis() - CONNECTION_TIMEOUT_IN_MS);
      preparedStatementUpdate.executeUpdate();

      this.dbDriverManager.commitTransaction(statement, transactionName);
    } catch (Exception e) {
      try {
        this.dbDriverManager.rollbackTransaction(statement);
      } catch (Exception ex) {
        SystemEventManagerImplOFTP2.instance().systemFailure(ex, 500);
      }
      SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
    } finally {
      if (statement != null) {
        try {
          statement.close();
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
   * Is is possible to make an attempt to connect to the passed partner. Returns
   * false if there has been an attempt in short time now to the passed partner
   */
  public boolean connectionAttemptIsPossibleWithAdd(Partner sessionPartner) {
    // Declared outside the inner try so its finally can close whatever was opened.
    PreparedStatement preparedStatementSelect;
    PreparedStatement preparedStatementInsert;
    ResultSet result;
    Connection runtimeConnectionNoAutoCommit = null;
    Statement transactionStatement = null;
    String transactionName = "ConnectionAttemptControl_connectionAttemptIsPossible";
    try {
      runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(2);
      runtimeConnectionNoAutoCommit.setAutoCommit(false);
      preparedStatementSelect = null;
      preparedStatementInsert = null;
      result = null;

      try {
        transactionStatement = runtimeConnectionNoAutoCommit.createStatement();
        //create a table lock and start the transaction
        this.dbDriverManager.startTransaction(transactionStatement, transactionName);
        // The lock is taken before the SELECT, so the check and any insert that follows happen
        // within the same locked transaction.
        this.dbDriverManager.setTableLockINSERTAndUPDATE(transactionStatement,
                new String[]{"connectionattemptcontrol"});
        //check if there is already a pending attempt
        preparedStatementSelect = runtimeConnectionNoAutoCommit.prepareStatement("SELECT * FROM connectionattemptcontrol WHERE sessionpartner=?");
        preparedStatementSelect.setString(1, sessionPartner.getSSIDCODE());
        result = preparedStatementSelect.executeQuery();
        // An existing row means an attempt is pending; committing ends the transaction, and false
        // refuses the new attempt.
        if (result.next()) {
          this.dbDriverManager.commitTransaction(transactionStatement, transactionName);
          return (false);
        } else {
          //there is no pending remote partner, add it as pending remote partner.
          preparedStatementInsert = runtimeConnectionNoAutoCommit.prepareStatement("INSERT INTO connectionattemptcontrol(sessionpartner,startmillis)VALUES(?,?)");
          preparedStatementInsert.setString(1, sessionPartner.getSSIDCODE());
          // The start time is now. The row blocks further attempts until
          // deleteAttemptAsTransaction removes it or the watchdog finds it older than the timeout.
          preparedStatementInsert.setLong(2, System.currentTimeMillis());
          preparedStatementInsert.executeUpdate();
          this.dbDriverManager.commitTransaction(transactionStatement, transactionName);
          return (true);
        }
      } catch (Exception e) {
        // An error inside the transaction is rolled back and reported, and the method returns
        // true, so the attempt is allowed.
        try {
          this.dbDriverManager.rollbackTransaction(transactionStatement);
        } catch (Exception ex) {
          SystemEventManagerImplOFTP2.instance().systemFailure(ex, 500);
        }
        SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
        return (true);
      } finally {
        if (transactionStatement != null) {
          try {
            transactionStatement.close();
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
        if (preparedStatementInsert != null) {
          try {
            preparedStatementInsert.close();
          } catch (Exception e) {
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
          }
        }
      }
    } catch (Exception e) {
      // Failures while getting the connection or turning off auto-commit land here and return
      // false, so the attempt is refused; errors inside the transaction return true instead.
      SystemEventManagerImplOFTP2.instance().systemFailure(e, 500);
      return (false);
    } finally {
      // The connection is closed last, after the inner finally has closed the statements.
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
   * Watchdog thread that checks for old or outdated pending remote partners and
   * deletes them from the list
   */
  public class ConnectionAttemptWatchdogThread implements Runnable {

    @Override
    public void run() {
      // Being a non-static inner class, it calls the cleanup on the enclosing instance. That
      // method catches its own exceptions, so a failing run does not stop later scheduled runs.
      deleteOldAttemptsAsTransaction();
    }

  }
}
