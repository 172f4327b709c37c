package de.dalladex.comm.oftp2.portlistener;

import java.util.ArrayList;
import java.util.List;

/**
 * The TLS protocols of a port listener; a listener without protocols is a plain TCP listener
 */
public class TLSProtocolList extends ArrayList<TLSProtocolEntry> {

    private static final long serialVersionUID = 1L;

    public TLSProtocolList() {
    }

    /**
     * A list of the passed protocols, all enabled
     */
    public TLSProtocolList(String[] protocols) {
        for (String protocol : protocols) {
            this.add(new TLSProtocolEntry(protocol, true));
        }
    }

    public void setSelected(int index, boolean selected) {
        this.get(index).setSelected(selected);
    }

    /**
     * The enabled protocols, comma separated
     */
    public String serialize() {
        List<String> protocols = new ArrayList<String>();
        for (TLSProtocolEntry entry : this) {
            if (entry.isSelected()) {
                protocols.add(entry.getProtocol());
            }
        }
        return (String.join(",", protocols));
    }
}
