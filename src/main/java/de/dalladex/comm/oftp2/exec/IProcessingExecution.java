/*
 * Declares one action for a sent transmission and one for a received transmission, each given the
 * triggering processing event and allowed to throw.
 */
package de.dalladex.comm.oftp2.exec;

import de.dalladex.comm.oftp2.server.transmission.Transmission;

/**
 * Executes processes
 *
 *
 */
public interface IProcessingExecution {

    public void executeProcessOnSend(Transmission transmission, ProcessingEvent event) throws Exception;

    public void executeProcessOnReceipt(Transmission transmission, ProcessingEvent event) throws Exception;

}
