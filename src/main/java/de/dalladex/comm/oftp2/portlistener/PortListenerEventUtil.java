/*
 * Builds the system events that report port listener starts, restarts, stops and configuration
 * changes, and posts each to the system event manager. Every public method fills a subject and
 * body from the port listener bundle, and every per-listener block in a body comes from
 * summarizeSingleResourceInfo, which renders port, protocols, adapter and, when protocols are set,
 * the TLS key. Each body ends in three newlines to keep consecutive events apart.
 */
package de.dalladex.comm.oftp2.portlistener;

import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.systemevents.SystemEvent;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Collecting all events / notification that might be thrown by port listener
 * requests
 */
public class PortListenerEventUtil {

    /**
     * Loaded once in the constructor; a missing bundle fails construction with a RuntimeException
     * instead of failing later when an event is built.
     */
    private final MecResourceBundle rb;

    public PortListenerEventUtil() {
        try {
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundlePortListenerEvent.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
    }


    /**
     * Posts one info event with code 117 listing every listener in resourceList, each block
     * preceded by a dash line; an empty list yields only the intro text.
     */
    public void fireSystemEventPortListenerStarted(List<PortListenerResource> resourceList, String currentTLSKeyAlias, String currentTLSKeyFingerprintSHA1) {
        SystemEvent event = new SystemEvent(SystemEvent.SEVERITY_INFO, SystemEvent.ORIGIN_SYSTEM, 117);
        event.setSubject(this.rb.getResourceString("subject.listener.started"));
        StringBuilder body = new StringBuilder();
        body.append(this.rb.getResourceString("info.listener.started"));
        body.append("\n");
        for (PortListenerResource resource : resourceList) {
            body.append("-\n");
            body.append(this.summarizeSingleResourceInfo(resource, currentTLSKeyAlias, currentTLSKeyFingerprintSHA1));
        }
        //add some extra newlines to seperate events a bit more
        body.append("\n\n\n");
        event.setBody(body.toString());
        SystemEventManagerImplOFTP2.instance().newEvent(event);
    }

    /**
     * Wraps the single resource in a one-element list so single and multi-listener start events
     * share one format.
     */
    public void fireSystemEventPortListenerStarted(PortListenerResource resource, String currentTLSKeyAlias, String currentTLSKeyFingerprintSHA1) {
        this.fireSystemEventPortListenerStarted(Arrays.asList(resource), currentTLSKeyAlias, currentTLSKeyFingerprintSHA1);
    }

    /**
     * Like the start event but with the config-change subject and always exactly one listener
     * block.
     */
    public void fireSystemEventPortListenerRestarted(PortListenerResource resource, String currentTLSKeyAlias, String currentTLSKeyFingerprintSHA1) {
        SystemEvent event = new SystemEvent(SystemEvent.SEVERITY_INFO, SystemEvent.ORIGIN_SYSTEM, 117);
        event.setSubject(this.rb.getResourceString("subject.listener.restarted.configchange"));
        StringBuilder body = new StringBuilder();
        body.append(this.rb.getResourceString("info.listener.restarted"));
        body.append("\n");
        body.append("-\n");
        body.append(this.summarizeSingleResourceInfo(resource, currentTLSKeyAlias, currentTLSKeyFingerprintSHA1));
        //add some extra newlines to seperate events a bit more
        body.append("\n\n\n");
        event.setBody(body.toString());
        SystemEventManagerImplOFTP2.instance().newEvent(event);
    }

    public void fireSystemEventPortListenerStoppedNoTLSKey(PortListenerResource resource) {
        SystemEvent event = new SystemEvent(SystemEvent.SEVERITY_INFO, SystemEvent.ORIGIN_SYSTEM, 117);
        event.setSubject(this.rb.getResourceString("subject.listener.stopped.notlskey"));
        StringBuilder body = new StringBuilder();
        // The port number is passed as a string argument into the listen.stop text.
        body.append(this.rb.getResourceString("listen.stop", String.valueOf(resource.getPort())));
        body.append("\n");
        body.append("-\n");
        // The alias is given as -- and the fingerprint as empty, since the listener stopped for
        // lack of a TLS key; the key line still appears when the listener has protocols.
        body.append(this.summarizeSingleResourceInfo(resource, "--", ""));
        //add some extra newlines to seperate events a bit more
        body.append("\n\n\n");
        event.setBody(body.toString());
        SystemEventManagerImplOFTP2.instance().newEvent(event);
    }

    /**
     * Unlike the events above, this one is marked as user-originated with code 701 and carries the
     * user name and originating host.
     */
    public void fireSystemEventPortListenerChanged(String userName, String processOriginHost,
            List<PortListenerResource> resourceList, List<PortListenerResource> addList, List<PortListenerResource> delList,
            String currentTLSKeyAlias, String currentTLSKeyFingerprintSHA1) {
        SystemEvent event = new SystemEvent(SystemEvent.SEVERITY_INFO, SystemEvent.ORIGIN_USER, 701);
        event.setProcessOriginHost(processOriginHost);
        event.setUser(userName);
        event.setSubject(this.rb.getResourceString("subject.listener.changed"));
        StringBuilder body = new StringBuilder();
        // The added and deleted sections appear only when their lists are non-empty, while the
        // closing summary of resourceList is always written, so a change with nothing added or
        // deleted still reports the full listener set.
        if (!addList.isEmpty()) {
            body.append(this.rb.getResourceString("info.listener.added"));
            body.append("\n");
            for (PortListenerResource resource : addList) {
                body.append("-\n");
                body.append(this.summarizeSingleResourceInfo(resource, currentTLSKeyAlias, currentTLSKeyFingerprintSHA1));
            }
            body.append("\n\n\n");
        }
        if (!delList.isEmpty()) {
            body.append(this.rb.getResourceString("info.listener.deleted"));
            body.append("\n");
            for (PortListenerResource resource : delList) {
                body.append("-");
                body.append("\n");
                body.append(this.summarizeSingleResourceInfo(resource, currentTLSKeyAlias, currentTLSKeyFingerprintSHA1));
            }
            body.append("\n\n\n");
        }
        body.append(this.rb.getResourceString("info.listener.summary"));
        body.append("\n");
        for (PortListenerResource resource : resourceList) {
            body.append("-\n");
            body.append(this.summarizeSingleResourceInfo(resource, currentTLSKeyAlias, currentTLSKeyFingerprintSHA1));
        }
        body.append("\n\n\n");
        event.setBody(body.toString());
        SystemEventManagerImplOFTP2.instance().newEvent(event);
    }

    private String summarizeSingleResourceInfo(PortListenerResource resource, String currentTLSKeyAlias, String currentTLSKeyFingerprintSHA1) {
        StringBuilder info = new StringBuilder();
        // The port line combines the port number with the serialized protocol list, e.g. port 6619
        // with protocol TLSv1.3 fills the info.port text with 6619 and that list's serialized
        // form.
        info.append(this.rb.getResourceString("info.port", new Object[]{String.valueOf(resource.getPort()), resource.serializeProtocolList()}));
        info.append("\n");
        info.append(this.rb.getResourceString("info.adapter", new Object[]{resource.getAdapter()}));
        info.append("\n");
        // The TLS key line is added only for listeners with at least one protocol; with an empty
        // list the block has just the port and adapter lines.
        if (!resource.getProtocolList().isEmpty()) {
            info.append(this.rb.getResourceString("info.tlskey", new Object[]{currentTLSKeyAlias, currentTLSKeyFingerprintSHA1}));
            info.append("\n");
        }
        return (info.toString());
    }
}
