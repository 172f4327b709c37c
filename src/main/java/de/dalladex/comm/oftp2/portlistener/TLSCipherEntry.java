/*
 * Holds one cipher suite name with a selected flag that can change. Identity rests on the name
 * only: equals and hashCode ignore the flag, so a list's contains or remove finds an entry
 * whatever its flag, and the name must not be null because both methods dereference it.
 */
package de.dalladex.comm.oftp2.portlistener;

import java.io.Serializable;

/**
 * A TLS cipher suite of a port listener and whether it is enabled
 */
public class TLSCipherEntry implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String cipher;
    private boolean selected;

    public TLSCipherEntry(String cipher, boolean selected) {
        this.cipher = cipher;
        this.selected = selected;
    }

    public String getCipher() {
        return (this.cipher);
    }

    public boolean isSelected() {
        return (this.selected);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object object) {
        return (object instanceof TLSCipherEntry && ((TLSCipherEntry) object).cipher.equals(this.cipher));
    }

    @Override
    public int hashCode() {
        return (this.cipher.hashCode());
    }
}
