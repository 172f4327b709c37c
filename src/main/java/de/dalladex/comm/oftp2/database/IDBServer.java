package de.dalladex.comm.oftp2.database;

/**
 * A started database: the server start gets it back from its driver manager and closes it on
 * shutdown.
 */
public interface IDBServer {

    /**
     * Closes the database cleanly, no connection may be used afterwards
     */
    public void shutdown() throws Exception;

}
