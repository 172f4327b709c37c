package de.dalladex.comm.oftp2.portlistener;

import java.io.Serializable;

/**
 * A TLS protocol of a port listener, e.g. TLSv1.3, and whether it is enabled
 */
public class TLSProtocolEntry implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String protocol;
    private boolean selected;

    public TLSProtocolEntry(String protocol, boolean selected) {
        this.protocol = protocol;
        this.selected = selected;
    }

    public String getProtocol() {
        return (this.protocol);
    }

    public boolean isSelected() {
        return (this.selected);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Entries are equal by their protocol name
     */
    @Override
    public boolean equals(Object object) {
        return (object instanceof TLSProtocolEntry && ((TLSProtocolEntry) object).protocol.equals(this.protocol));
    }

    @Override
    public int hashCode() {
        return (this.protocol.hashCode());
    }
}
