package de.dalladex.comm.oftp2.server.dataexchange;

import java.io.Serializable;

/**
 * A subrecord of a data exchange buffer: its header octet and up to 63 data octets
 */
public class Subrecord implements Serializable {

    private static final long serialVersionUID = 1L;
    private final SubrecordHeader header;
    private final byte[] data;

    public Subrecord(SubrecordHeader header, byte[] data) {
        this.header = header;
        this.data = data;
    }

    public SubrecordHeader getHeader() {
        return (this.header);
    }

    public byte[] getData() {
        return (this.data);
    }
}
