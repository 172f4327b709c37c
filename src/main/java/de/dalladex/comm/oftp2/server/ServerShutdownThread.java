/*
 * Thread that runs the server's stop steps in order. It first raises the server's shutting-down
 * flag, then stops the database server if one was given, ignoring any failure. It then records an
 * info system event and prints a console line with the product name, and finally deletes the lock
 * file.
 */
package de.dalladex.comm.oftp2.server;

import de.dalladex.comm.oftp2.OFTP2ServerVersion;
import de.dalladex.comm.oftp2.database.IDBServer;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.systemevents.SystemEvent;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ServerShutdownThread extends Thread {

    private IDBServer dbServer = null;
    private MecResourceBundle rb = null;

    public ServerShutdownThread(IDBServer dbServer) {
        this.dbServer = dbServer;
        try {
            this.rb
                    = (MecResourceBundle) ResourceBundle.getBundle(
                            ResourceBundleOFTP2Server.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle "
                    + e.getClassName() + " not found.");
        }
    }

    @Override
    public void run() {
        // The flag is raised before anything is stopped.
        OFTP2Server.inShutdownProcess = true;
        if (dbServer != null) {
            // Any Throwable here is swallowed, so the event, the console line and the lock file
            // removal still happen.
            try {
                dbServer.shutdown();
            } catch (Throwable e) {
                //nop
            }
        }
        SystemEventManagerImplOFTP2.instance().newEvent(SystemEvent.SEVERITY_INFO, SystemEvent.ORIGIN_SYSTEM,
                100,
                rb.getResourceString("server.shutdown", OFTP2ServerVersion.getProductName()), "");
        System.out.println(rb.getResourceString("server.shutdown", OFTP2ServerVersion.getProductName()));
        OFTP2Server.deleteLockFile();
    }

}
