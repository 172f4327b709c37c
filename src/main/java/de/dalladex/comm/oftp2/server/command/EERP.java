/*
 * Describes the layout of the end to end response record, whose first byte is the indicator "E".
 * The fixed part runs 1+26+3+8+10+8+25+25 = 106 bytes. It is followed by a 2-byte binary hash
 * length, the hash, a 2-byte binary signature length and the signature. The constructor ties each
 * variable field to its length field, so CommandExchangeBuffer sizes the hash and signature from
 * the value held in the preceding length field.
 */
package de.dalladex.comm.oftp2.server.command;

/**
 * End to end response (EERP) control record.
 *
 */
public class EERP extends AbstractCommand implements Command {

    public static final String EERPCMD = "EERPCMD";
    public static final String EERPDSN = "EERPDSN";
    public static final String EERPRSV1 = "EERPRSV1";
    public static final String EERPDATE = "EERPDATE";
    public static final String EERPTIME = "EERPTIME";
    public static final String EERPUSER = "EERPUSER";
    public static final String EERPDEST = "EERPDEST";
    public static final String EERPORIG = "EERPORIG";
    public static final String EERPHSHL = "EERPHSHL";
    public static final String EERPHSH = "EERPHSH";
    public static final String EERPSIGL = "EERPSIGL";
    public static final String EERPSIG = "EERPSIG";

    /**
     * When EERPHSH is set through CommandExchangeBuffer, the hash's byte count is written here as
     * BigInteger bytes; for example, a 32-byte hash stores the bytes of 32, padded by the field.
     */
    private final Field FIELD_HASH_LENGTH = new FieldBIN(
            EERPHSHL,
            2,
            "Virtual File Hash Length",
            0);

    private final FieldBIN FIELD_HASH = new FieldBIN(
            EERPHSH,
            FieldBIN.MAX_LENGTH_2,
            "Virtual File Hash");

    private final Field FIELD_SIGNATURE_LENGTH = new FieldBIN(
            EERPSIGL,
            2,
            "EERP signature length",
            0);

    private final Field FIELD_SIGNATURE = new FieldBIN(
            EERPSIG,
            FieldBIN.MAX_LENGTH_2,
            "EERP signature");

    private static final String INDICATOR = "E";
    /**
     * The array order is the wire order. Each length field must come before the field it sizes,
     * because setContent reads the length from a field it has already parsed.
     */
    private final Field FIELDS[] = {
        new FieldAN(EERPCMD, 1, "EERP Command", INDICATOR),
        new FieldAN(EERPDSN, 26, "Virtual File Dataset Name"),
        new FieldAN(EERPRSV1, 3, "Reserved"),
        new FieldN(EERPDATE, 8, "Virtual File Date Stamp CCYYMMDD"),
        new FieldN(EERPTIME, 10, "Virtual File Time Stamp HHMMSScccc"),
        new FieldAN(EERPUSER, 8, "User Data"),
        new FieldAN(EERPDEST, 25, "Destination"),
        new FieldAN(EERPORIG, 25, "Originator"),
        FIELD_HASH_LENGTH,
        FIELD_HASH,
        FIELD_SIGNATURE_LENGTH,
        FIELD_SIGNATURE
    };

    /**
     * Only the hash is marked for the log, so toDisplay prints the hash bytes in hex but shows
     * only the length of the signature.
     */
    public EERP() {
        FIELD_HASH.setLengthGivenByField(FIELD_HASH_LENGTH);
        FIELD_SIGNATURE.setLengthGivenByField(FIELD_SIGNATURE_LENGTH);
        FIELD_HASH.setDisplayContentInLog(true);
    }

    @Override
    public String getName() {
        return ("EERP");
    }

    @Override
    public String getIndicator() {
        return (INDICATOR);
    }

    @Override
    public Field[] getFields() {
        return (this.FIELDS);
    }

    @Override
    public String getDescription() {
        return ("End To End Response");
    }

    @Override
    public String[] getPhaseDescription() {
        return (new String[]{
            "Start File Phase           Speaker ----> Listener",
            "End File Phase             Speaker ----> Listener"});
    }

    /**
     * Returning null means toDisplay adds no return-code text to the header line.
     */
    @Override
    public String getCodeFieldName() {
        return (null);
    }

    @Override
    public String getCodeDescription(int code) {
        return ("");
    }

}
