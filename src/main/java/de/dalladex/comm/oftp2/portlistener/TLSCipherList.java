package de.dalladex.comm.oftp2.portlistener;

import java.util.ArrayList;
import java.util.List;

/**
 * The TLS cipher suites of a port listener. A list that is empty, or had every entry enabled when
 * computeIsDefault last ran, is the default: the listener then offers the cipher suites of the
 * Java runtime. A list read back from its serialized form holds the enabled entries only.
 */
public class TLSCipherList extends ArrayList<TLSCipherEntry> {

    private static final long serialVersionUID = 1L;
    private boolean isDefault = false;

    public void setSelected(int index, boolean selected) {
        this.get(index).setSelected(selected);
        this.computeIsDefault();
    }

    public void computeIsDefault() {
        boolean allSelected = true;
        for (TLSCipherEntry entry : this) {
            allSelected = allSelected && entry.isSelected();
        }
        this.isDefault = allSelected;
    }

    /**
     * The enabled cipher suites, comma separated; empty for the default
     */
    public String serialize() {
        List<String> ciphers = new ArrayList<String>();
        for (TLSCipherEntry entry : this) {
            if (entry.isSelected() && !this.isDefault) {
                ciphers.add(entry.getCipher());
            }
        }
        return (String.join(",", ciphers));
    }
}
