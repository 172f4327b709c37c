package de.dalladex.comm.oftp2.util;

/**
 * Helpers for byte arrays
 */
public class ByteArrayUtil {

    /**
     * Returns the bytes as hex pairs separated by blanks, e.g. "0D 8A FF"
     */
    public static String toHexDisplay(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", data[i] & 0xFF));
        }
        return (builder.toString());
    }

}
