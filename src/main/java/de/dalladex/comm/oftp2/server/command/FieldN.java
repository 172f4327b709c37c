/*
 * A numeric field of type 2 whose default may be given as a string, an int or raw bytes. It can
 * also hold a byte sequence to be skipped when parsing finds it; ESID sets one on its reason text
 * length field.
 */
package de.dalladex.comm.oftp2.server.command;

/**
 * OFTP: field=2 = numeric data
 *
 */
public class FieldN extends Field {

	/**
	 * Null means nothing is skipped; the setter keeps the given array reference, so later changes
	 * to that array show through.
	 */
	private byte[] skipOnParsingForFoundContent = null;

	public FieldN(final String NAME, final int MAX_LENGTH, final String DESCRIPTION) {
		super(NAME, MAX_LENGTH, DESCRIPTION);
	}

	public FieldN(final String NAME, final int MAX_LENGTH, final String DESCRIPTION, final String DEFAULT_VALUE) {
		super(NAME, MAX_LENGTH, DESCRIPTION, DEFAULT_VALUE);
	}

	public FieldN(final String NAME, final int MAX_LENGTH, final String DESCRIPTION, final int DEFAULT_VALUE) {
		// The int is written as decimal digits in the platform default charset, so 42 becomes the
		// two bytes of "42"; no padding to MAX_LENGTH happens here.
		super(NAME, MAX_LENGTH, DESCRIPTION, String.valueOf(DEFAULT_VALUE).getBytes());
	}

	public FieldN(final String NAME, final int MAX_LENGTH, final String DESCRIPTION, final byte[] DEFAULT_VALUE) {
		super(NAME, MAX_LENGTH, DESCRIPTION, DEFAULT_VALUE);
	}

	/**
	 * Sets a byte sequence that is skipped if it is found while parsing this
	 * field.
	 */
	public void setSkipOnParsingForFoundContent(final byte[] skipOnParsingForFoundContent) {
		this.skipOnParsingForFoundContent = skipOnParsingForFoundContent;
	}

	public byte[] getSkipOnParsingForFoundContent() {
		return skipOnParsingForFoundContent;
	}

	@Override
	public int getType() {
		return (2);
	}
}
