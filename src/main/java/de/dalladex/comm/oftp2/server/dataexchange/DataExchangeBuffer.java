package de.dalladex.comm.oftp2.server.dataexchange;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * OFTP2 data exchange buffer: the indicator "D" followed by subrecords, each a header octet and
 * its data. The payload is the data of all subrecords without their headers.
 */
public class DataExchangeBuffer implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String INDICATOR = "D";
    private final List<Subrecord> records;

    public DataExchangeBuffer(List<Subrecord> records) {
        this.records = Collections.unmodifiableList(new ArrayList<Subrecord>(records));
    }

    public static String getIndicator() {
        return (INDICATOR);
    }

    /**
     * Reads a received buffer, starting with the indicator
     */
    public static DataExchangeBuffer parse(byte[] content) {
        List<Subrecord> records = new ArrayList<Subrecord>();
        int offset = 1;
        while (offset < content.length) {
            SubrecordHeader header = SubrecordHeader.parse(content[offset]);
            if (offset + 1 + header.getCount() > content.length) {
                throw new IllegalArgumentException("Data exchange buffer: subrecord of " + header.getCount()
                        + " octets exceeds the buffer at offset " + offset);
            }
            byte[] data = new byte[header.getCount()];
            System.arraycopy(content, offset + 1, data, 0, data.length);
            records.add(new Subrecord(header, data));
            offset += 1 + data.length;
        }
        return (new DataExchangeBuffer(records));
    }

    /**
     * The buffer as it is sent: indicator, then each subrecord header and data
     */
    public byte[] getContent() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(INDICATOR.getBytes());
        for (Subrecord record : this.records) {
            out.write(record.getHeader().toByte());
            out.writeBytes(record.getData());
        }
        return (out.toByteArray());
    }

    /**
     * The data of all subrecords
     */
    public byte[] getPayload() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Subrecord record : this.records) {
            out.writeBytes(record.getData());
        }
        return (out.toByteArray());
    }

    public List<Subrecord> getRecords() {
        return (this.records);
    }
}
