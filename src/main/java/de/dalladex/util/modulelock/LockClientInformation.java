package de.dalladex.util.modulelock;

import java.io.Serializable;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.Date;

/**
 * Who holds the lock of a module: the user and host of the client and since when
 */
public class LockClientInformation implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String userName;
    private final String hostName;
    private final long lockStart;

    /**
     * The lock is held by this client process, from now on
     */
    public LockClientInformation() {
        this.userName = System.getProperty("user.name");
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "localhost";
        }
        this.hostName = host;
        this.lockStart = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return (this.userName + "@" + this.hostName + " ("
                + DateFormat.getDateTimeInstance().format(new Date(this.lockStart)) + ")");
    }

}
