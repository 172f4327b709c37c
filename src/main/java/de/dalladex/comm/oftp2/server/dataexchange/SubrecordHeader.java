/*
 * Packs the subrecord header flags and count into one octet and unpacks them; the constructor
 * rejects counts outside 0-63, so toByte can OR the count in without touching the flag bits.
 */
package de.dalladex.comm.oftp2.server.dataexchange;

import java.io.Serializable;

/**
 * The header octet of a subrecord: bit 7 end of record, bit 6 compressed, bits 0-5 the count
 * of the data octets that follow (0-63)
 */
public class SubrecordHeader implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final int MAX_COUNT = 63;
    private final boolean endOfRecord;
    private final boolean compressed;
    private final int count;

    public SubrecordHeader(boolean endOfRecord, boolean compressed, int count) {
        if (count < 0 || count > MAX_COUNT) {
            throw new IllegalArgumentException("Subrecord count " + count + " is out of the range 0-63");
        }
        this.endOfRecord = endOfRecord;
        this.compressed = compressed;
        this.count = count;
    }

    public static SubrecordHeader parse(byte header) {
        // Masks the flags and count out of the signed byte, e.g. 0xBF gives end of record true,
        // compressed false, count 63.
        return (new SubrecordHeader((header & 0x80) != 0, (header & 0x40) != 0, header & 0x3F));
    }

    public byte toByte() {
        // E.g. end of record true, compressed false, count 10 gives 0x80 | 0x0A = 0x8A.
        return ((byte) ((this.endOfRecord ? 0x80 : 0) | (this.compressed ? 0x40 : 0) | this.count));
    }

    public boolean isEndOfRecord() {
        return (this.endOfRecord);
    }

    public boolean isCompressed() {
        return (this.compressed);
    }

    public int getCount() {
        return (this.count);
    }
}
