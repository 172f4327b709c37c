/*
 * Keeps the settings of one inbound listener as plain fields, and its TLS protocols and ciphers as
 * list objects that also travel as comma-separated strings through the serialize and deserialize
 * methods. Those strings drive copying, comparing and hashing: clone rebuilds both lists from
 * them, equals compares them, and hashCode uses the protocol string. The array getters split the
 * strings, giving an empty array or null when nothing is set.
 */
package de.dalladex.comm.oftp2.portlistener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An inbound port listener: adapter and port, the TLS protocols (none = plain TCP), cipher
 * suites and client authentication, and its state (1 stopped, 2 listening). Equal resources
 * have the same settings whatever their state, so a resource stays a key while it starts and
 * stops.
 */
public class PortListenerResource implements Serializable, Comparable<PortListenerResource>, Cloneable {

    private static final long serialVersionUID = 1L;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_LISTENING = 2;
    /**
     * "0.0.0.0" listens on all interfaces
     */
    private String adapter = "0.0.0.0";
    private int port = 3305;
    private int state = STATE_STOPPED;
    private boolean wantsClientAuthentication = false;
    private boolean requiresClientAuthentication = false;
    private TLSProtocolList protocolList = new TLSProtocolList();
    private TLSCipherList cipherList = new TLSCipherList();

    public String getAdapter() {
        return (this.adapter);
    }

    public void setAdapter(String adapter) {
        this.adapter = adapter;
    }

    public int getPort() {
        return (this.port);
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getState() {
        return (this.state);
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean wantsClientAuthentication() {
        return (this.wantsClientAuthentication);
    }

    public void setWantsClientAuthentication(boolean wantsClientAuthentication) {
        this.wantsClientAuthentication = wantsClientAuthentication;
    }

    public boolean requiresClientAuthentication() {
        return (this.requiresClientAuthentication);
    }

    public void setRequiresClientAuthentication(boolean requiresClientAuthentication) {
        this.requiresClientAuthentication = requiresClientAuthentication;
    }

    public TLSProtocolList getProtocolList() {
        return (this.protocolList);
    }

    public TLSCipherList getCipherList() {
        return (this.cipherList);
    }

    /**
     * The enabled TLS protocols
     */
    public String[] getProtocolsAsArray() {
        String serialized = this.serializeProtocolList();
        // An empty string yields an empty array, not the one-element array [""] that String.split
        // would return.
        return (serialized.isEmpty() ? new String[0] : serialized.split(","));
    }

    /**
     * The enabled cipher suites, null for the defaults of the Java runtime
     */
    public String[] getEnabledCiphersAsArray() {
        String serialized = this.serializeCipherList();
        // An empty string gives null here, not an empty array; unlike the private split below, the
        // entries are not trimmed or filtered.
        return (serialized.isEmpty() ? null : serialized.split(","));
    }

    public String serializeProtocolList() {
        return (this.protocolList.serialize());
    }

    public void deserializeProtocolList(String serialized) {
        // Replaces the list object instead of changing it, so a list obtained earlier from
        // getProtocolList no longer belongs to this resource.
        this.protocolList = new TLSProtocolList(this.split(serialized));
    }

    public String serializeCipherList() {
        return (this.cipherList.serialize());
    }

    public void deserializeCipherList(String serialized) {
        // Every cipher read back is marked selected.
        this.cipherList = new TLSCipherList();
        for (String cipher : this.split(serialized)) {
            this.cipherList.add(new TLSCipherEntry(cipher, true));
        }
    }

    /**
     * Null gives an empty array; entries are trimmed and blank ones dropped, so " TLSv1.3,
     * ,TLSv1.2" becomes ["TLSv1.3", "TLSv1.2"].
     */
    private String[] split(String serialized) {
        List<String> entries = new ArrayList<String>();
        if (serialized != null) {
            for (String entry : serialized.split(",")) {
                if (!entry.trim().isEmpty()) {
                    entries.add(entry.trim());
                }
            }
        }
        return (entries.toArray(new String[0]));
    }

    @Override
    public PortListenerResource clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so both lists would still be shared; rebuilding
        // them from their strings gives the copy its own lists.
        PortListenerResource resource = (PortListenerResource) super.clone();
        resource.deserializeProtocolList(this.serializeProtocolList());
        resource.deserializeCipherList(this.serializeCipherList());
        return (resource);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof PortListenerResource)) {
            return (false);
        }
        PortListenerResource resource = (PortListenerResource) object;
        // The adapter must not be null, here and in compareTo, because it is dereferenced.
        return (this.adapter.equals(resource.adapter) && this.port == resource.port
                && this.wantsClientAuthentication == resource.wantsClientAuthentication
                && this.requiresClientAuthentication == resource.requiresClientAuthentication
                && this.serializeProtocolList().equals(resource.serializeProtocolList())
                && this.serializeCipherList().equals(resource.serializeCipherList()));
    }

    @Override
    public int hashCode() {
        // Adapter, port and protocol string are all compared by equals, so equal resources get
        // equal hashes; resources that differ only in ciphers share a hash but are not equal.
        return (Objects.hash(this.adapter, this.port, this.serializeProtocolList()));
    }

    /**
     * Sorted by port, then by adapter
     */
    @Override
    public int compareTo(PortListenerResource resource) {
        int result = Integer.compare(this.port, resource.port);
        return (result != 0 ? result : this.adapter.compareTo(resource.adapter));
    }
}
