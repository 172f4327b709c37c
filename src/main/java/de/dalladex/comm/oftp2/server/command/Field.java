package de.dalladex.comm.oftp2.server.command;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A field of an OFTP2 command. Fixed fields have the length getMaxLength, a field whose length is
 * given by another field has the length that field holds.
 */
public abstract class Field implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String name;
    private final int maxLength;
    private final String description;
    /**
     * Unpadded default value, null if the field has none
     */
    private final byte[] defaultValue;
    private Field lengthGivenByField = null;

    public Field(final String NAME, final int MAX_LENGTH, final String DESCRIPTION) {
        this(NAME, MAX_LENGTH, DESCRIPTION, (byte[]) null);
    }

    public Field(final String NAME, final int MAX_LENGTH, final String DESCRIPTION, final String DEFAULT_VALUE) {
        this(NAME, MAX_LENGTH, DESCRIPTION, DEFAULT_VALUE.getBytes());
    }

    public Field(final String NAME, final int MAX_LENGTH, final String DESCRIPTION, final byte[] DEFAULT_VALUE) {
        this.name = NAME;
        this.maxLength = MAX_LENGTH;
        this.description = DESCRIPTION;
        this.defaultValue = DEFAULT_VALUE;
    }

    /**
     * 1 = AN, 2 = N, 3 = TXT, 4 = BIN
     */
    public abstract int getType();

    public String getName() {
        return (this.name);
    }

    public int getMaxLength() {
        return (this.maxLength);
    }

    public String getDescription() {
        return (this.description);
    }

    /**
     * Returns the default value, padded to the field length if the length is fixed
     */
    public byte[] getDefaultValue() {
        byte[] value = this.defaultValue == null ? new byte[0] : this.defaultValue.clone();
        if (this.lengthGivenByField == null) {
            return (this.performPadding(value));
        }
        return (value);
    }

    public Field getLengthGivenByField() {
        return (this.lengthGivenByField);
    }

    public void setLengthGivenByField(Field lengthGivenByField) {
        this.lengthGivenByField = lengthGivenByField;
    }

    /**
     * Pads the value to the field length: N with leading '0', BIN with leading 0x00, AN and TXT
     * with trailing spaces
     */
    public byte[] performPadding(byte[] value) {
        if (value.length >= this.maxLength) {
            return (value);
        }
        byte[] padded = new byte[this.maxLength];
        int fillLength = this.maxLength - value.length;
        if (this.getType() == 2 || this.getType() == 4) {
            byte fill = this.getType() == 2 ? (byte) '0' : (byte) 0;
            for (int i = 0; i < fillLength; i++) {
                padded[i] = fill;
            }
            System.arraycopy(value, 0, padded, fillLength, value.length);
        } else {
            System.arraycopy(value, 0, padded, 0, value.length);
            for (int i = value.length; i < this.maxLength; i++) {
                padded[i] = (byte) ' ';
            }
        }
        return (padded);
    }

    /**
     * Date stamp of a virtual file: CCYYMMDD
     */
    public static String toDateStr(Date date) {
        return (new SimpleDateFormat("yyyyMMdd").format(date));
    }

    /**
     * Time stamp of a virtual file: HHMMSScccc, cccc is the passed counter
     */
    public static String toTimeStr(Date date, String counter) {
        return (new SimpleDateFormat("HHmmss").format(date) + counter);
    }

}
