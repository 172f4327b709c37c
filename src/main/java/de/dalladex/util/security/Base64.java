package de.dalladex.util.security;

/**
 * Base64 encoding of binary data to text
 */
public class Base64 {

    public static String encode(byte[] data) {
        return (java.util.Base64.getEncoder().encodeToString(data));
    }

    /**
     * Returns the decoded data, null if the text is no valid Base64
     */
    public static byte[] decode(String text) {
        try {
            return (java.util.Base64.getDecoder().decode(text));
        } catch (IllegalArgumentException e) {
            return (null);
        }
    }

}
