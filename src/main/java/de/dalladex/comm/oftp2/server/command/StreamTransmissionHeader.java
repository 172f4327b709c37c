package de.dalladex.comm.oftp2.server.command;

import de.dalladex.comm.oftp2.server.dataexchange.DataExchangeBuffer;

import java.math.BigInteger;

/**
 * OFTP2 Data Stream Header
 *
 * Written as 4 bits version, 4 bits flags and 24 bits length.
 * The length includes the length of the stream transmission header (always 4)
 */
public class StreamTransmissionHeader {
    
    /**
     * The header is always four bytes, and that count is part of the length it carries.
     */
    public static final int LENGTH_IN_BYTES = 4;
    
    /* Version (decimal 1) */
    private int version = 1;
    /* Flags -> stored as decimal 0 */
    private int flags = 0;
    /* Length */
    private long length = 0L;

    /**
     * Creates a new instance of the stream transmission header related to
     * "CommandExchangeBuffer".
     *
     * @param buffer
     */
    public StreamTransmissionHeader(final CommandExchangeBuffer buffer) {
        /* Header length itself has always a length of 4 bytes */
        this.length = buffer.getContent().length + StreamTransmissionHeader.LENGTH_IN_BYTES;
    }

    /**
     * Creates a new instance of the stream transmission header related to
     * "DataExchangeBuffer".
     *
     * @param buffer
     */
    public StreamTransmissionHeader(final DataExchangeBuffer buffer) {
        this.length = buffer.getContent().length + StreamTransmissionHeader.LENGTH_IN_BYTES;
    }

    /**
     * Create a new instance without data, the data has to be loaded while
     * invoking "parse"
     */
    private StreamTransmissionHeader() {
    }

    /**
     * Parses the header and returns a new instance of this class
     */
    public static StreamTransmissionHeader parseHeader(final byte[] data) {
        // Expects the four raw header bytes. The instance starts empty and is filled entirely by
        // parse.
        StreamTransmissionHeader header = new StreamTransmissionHeader();
        header.parse(data);
        return (header);
    }

    /**
     * Returns the bytes as a binary string, filled with leading zeros up to the target length
     */
    private String toBinStr(final byte[] data, final int targetLength) {
        // BigInteger drops leading zero bits, so the loop below pads back to the full width. For
        // example, a first byte of 0x10 gives a 29-digit string, which is padded to 32.
        BigInteger value = new BigInteger(data);
        StringBuilder valueAsBinary = new StringBuilder(value.toString(2));
        while (valueAsBinary.length() < targetLength) {
            valueAsBinary.insert(0, "0");
        }
        return (valueAsBinary.toString());
    }

    /**
     * Convert a decimal value to a binary and fill the binary with leading zeros if the length of the target is unequal
     * to the binary length
     */
    private String convertDecValueToBin(final long decValue, final int targetLength) {
        // Any value wider than targetLength is returned unshortened. The length must stay below
        // 16,777,216 to keep the header at 32 bits.
        BigInteger value = new BigInteger(String.valueOf(decValue));
        StringBuilder valueAsBinary = new StringBuilder(value.toString(2));
        while (valueAsBinary.length() < targetLength) {
            valueAsBinary.insert(0, "0");
        }
        return (valueAsBinary.toString());
    }

    /**
     * Returns this stream transmission header as an array of bytes
     */
    public byte[] toArray() {
        // Layout is version (4 bits), then flags (4 bits), then length (24 bits). With version 1,
        // flags 0 and length 104 the bits are 0001 0000 followed by 104 in 24 bits, which gives
        // the bytes 0x10 0x00 0x00 0x68.
        StringBuilder binaryStr = new StringBuilder();
        binaryStr.append(this.convertDecValueToBin(this.version, 4));
        binaryStr.append(this.convertDecValueToBin(this.flags, 4));
        binaryStr.append(this.convertDecValueToBin(this.length, 24));
        /* Needs be in a BigInteger object to convert the binary string to the decimal */
        BigInteger value = new BigInteger(binaryStr.toString(), 2);
        // Because the version is 1, the top nibble is 0001. toByteArray then needs no extra sign
        // byte and yields exactly four bytes.
        return (value.toByteArray());
    }

    /**
     * Returns the binary of this stream transmission header
     */
    public String toBinDisplay() {
        // Same bit layout as toArray, split with " | " for log output only.
        StringBuilder binaryStr = new StringBuilder();
        binaryStr.append(this.convertDecValueToBin(this.version, 4));
        binaryStr.append(" | ");
        binaryStr.append(this.convertDecValueToBin(this.flags, 4));
        binaryStr.append(" | ");
        binaryStr.append(this.convertDecValueToBin(this.length, 24));
        return (binaryStr.toString());
    }

    /**
     * Reads a binary stream transmission header and fills this object with the
     * parsed data
     */
    public void parse(final byte[] data) {
        String valueAsBinary = this.toBinStr(data, 32);
        String versionBin = valueAsBinary.substring(0, 4);
        this.version = new BigInteger(versionBin, 2).intValue();
        String flagsBin = valueAsBinary.substring(5, 9);
        this.flags = new BigInteger(flagsBin, 2).intValue();
        String lengthBin = valueAsBinary.substring(9);
        this.length = new BigInteger(lengthBin, 2).intValue();
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
    
}
