package de.dalladex.comm.oftp2.server.command;

/**
 * OFTP: field type 1 = alphanumeric data, upper case letters, digits, space and / - . & ( )
 */
public class FieldAN extends Field {

    private static final long serialVersionUID = 1L;
    private static final String VALID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 /-.&()";

    public FieldAN(final String NAME, final int MAX_LENGTH, final String DESCRIPTION) {
        super(NAME, MAX_LENGTH, DESCRIPTION);
    }

    public FieldAN(final String NAME, final int MAX_LENGTH, final String DESCRIPTION, final String DEFAULT_VALUE) {
        super(NAME, MAX_LENGTH, DESCRIPTION, DEFAULT_VALUE);
    }

    public FieldAN(final String NAME, final int MAX_LENGTH, final String DESCRIPTION, final byte[] DEFAULT_VALUE) {
        super(NAME, MAX_LENGTH, DESCRIPTION, DEFAULT_VALUE);
    }

    @Override
    public int getType() {
        return (1);
    }

    /**
     * Upper cases the value and replaces every character that is not allowed in an AN field by
     * '-', e.g. "my_file.txt" becomes "MY-FILE.TXT"
     */
    public static String replaceToBecomeValid(String value) {
        StringBuilder builder = new StringBuilder(value.toUpperCase());
        for (int i = 0; i < builder.length(); i++) {
            if (VALID_CHARS.indexOf(builder.charAt(i)) < 0) {
                builder.setCharAt(i, '-');
            }
        }
        return (builder.toString());
    }

    public static boolean containsValidChars(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (VALID_CHARS.indexOf(value.charAt(i)) < 0) {
                return (false);
            }
        }
        return (true);
    }

}
