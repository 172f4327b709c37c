package de.dalladex.comm.oftp2.portlistener;

import java.util.List;

/**
 * Starts, stops, deletes and lists the inbound port listeners of the server
 */
public interface PortListenerResourceManager {

    public void startPortListener(PortListenerResource resource) throws Exception;

    public void stopPortListener(PortListenerResource resource) throws Exception;

    public void delPortListener(PortListenerResource resource) throws Exception;

    public List<PortListenerResource> listPortListener();

    public String getCurrentTLSKeyAlias();

    public String getCurrentTLSKeyFingerPrintSHA1();
}
