/*
 * Marks a field as type 3, which Field.performPadding treats like AN: a short fixed-length value
 * is filled up with trailing spaces.
 */
package de.dalladex.comm.oftp2.server.command;

/**
 * OFTP2: field type 3 = text in UTF-8
 */
public class FieldTXT extends Field {

    private static final long serialVersionUID = 1L;

    public FieldTXT(final String NAME, final int MAX_LENGTH, final String DESCRIPTION) {
        super(NAME, MAX_LENGTH, DESCRIPTION);
    }

    public FieldTXT(final String NAME, final int MAX_LENGTH, final String DESCRIPTION, final String DEFAULT_VALUE) {
        super(NAME, MAX_LENGTH, DESCRIPTION, DEFAULT_VALUE);
    }

    @Override
    public int getType() {
        return (3);
    }

}
