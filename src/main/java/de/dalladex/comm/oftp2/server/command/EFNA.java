/*
 * Describes the negative end file answer record, indicator "5": a two-digit reason code, a
 * three-digit text length and a reason text of up to 999 bytes. The string constants give the
 * reason codes as written into the two-digit field, and getMessageByReasonCode turns the parsed
 * number back into text. Because getCodeFieldName names the reason field,
 * CommandExchangeBuffer.toDisplay reads that field as an int and appends the matching message to
 * the header, for example "Invalid origin with code '3'".
 */
package de.dalladex.comm.oftp2.server.command;

/**
 * This is a negative end of file answer
 * End File Phase, Negative End File Answer (EFNA) control record.
 *
 */
public class EFNA extends AbstractCommand implements Command {

    //Command fields
    public static final String EFNACMD = "EFNACMD";
    public static final String EFNAREAS = "EFNAREAS";
    public static final String EFNAREASL = "EFNAREASL";
    public static final String EFNAREAST = "EFNAREAST";

    //EFNAREAS (error codes)
    /**
     * Invalid filename.
     */
    public static final String EFNAREAS_INVALID_FILENAME = "01";
    /**
     * Invalid destination.
     */
    public static final String EFNAREAS_INVALID_DESTINATION = "02";
    /**
     * Invalid origin.
     */
    public static final String EFNAREAS_INVALID_ORIGIN = "03";
    /**
     * Storage format not supported.
     */
    public static final String EFNAREAS_STORAGE_FORMAT_NOT_SUPPORTED = "04";
    /**
     * Max record length not supported.
     */
    public static final String EFNAREAS_MAX_RECORD_LENGTH_NOT_SUPPORTED = "05";
    /**
     * File size is too big.
     */
    public static final String EFNAREAS_FILE_SIZE_IS_TOO_BIG = "06";
    /**
     * Invalid record count.
     */
    public static final String EFNAREAS_INVALID_RECORD_COUNT = "10";
    /**
     * Invalid byte count.
     */
    public static final String EFNAREAS_INVALID_BYTE_COUNT = "11";
    /**
     * Access method failure.
     */
    public static final String EFNAREAS_ACCESS_METHOD_FAILURE = "12";
    /**
     * Duplicate file.
     */
    public static final String EFNAREAS_DUPLICATE_FILE = "13";
    /**
     * File direction refused.
     */
    public static final String EFNAREAS_FILE_DIRECTION_REFUSED = "14";
    /**
     * Cipher suite not supported.
     */
    public static final String EFNAREAS_CIPHER_SUITE_NOT_SUPPORTED = "15";
    /**
     * Encrypted file not allowed.
     */
    public static final String EFNAREAS_ENCRYPTED_FILE_NOT_ALLOWED = "16";
    /**
     * Unencrypted file not allowed.
     */
    public static final String EFNAREAS_UNENCRYPTED_FILE_NOT_ALLOWED = "17";
    /**
     * Compression not allowed.
     */
    public static final String EFNAREAS_COMPRESSION_NOT_ALLOWED = "18";
    /**
     * Signed file not allowed.
     */
    public static final String EFNAREAS_SIGNED_FILE_NOT_ALLOWED = "19";
    /**
     * Unsigned file not allowed.
     */
    public static final String EFNAREAS_UNSIGNED_FILE_NOT_ALLOWED = "20";
    /**
     * Unspecified reason value.
     */
    public static final String EFNAREAS_UNSPECIFIED_REASON = "99";

    /**
     * A numeric length with room for three digits, matching the 999-byte limit of the text.
     * CommandExchangeBuffer fills it with the text's byte count whenever the text is set.
     */
    private final Field FIELD_ANSWER_REASON_TEXT_LENGTH = new FieldN(
            EFNAREASL,
            3,
            "Answer Reason Text Length",
            0);

    /**
     * CommandExchangeBuffer encodes this text as UTF-8, so the limit counts bytes, not characters:
     * "Größe" is 5 characters but 7 bytes, which gives a length of 7. Text longer than 999 bytes
     * makes setFieldValue throw IllegalArgumentException.
     */
    private final Field FIELD_ANSWER_REASON_TEXT = new FieldTXT(
            EFNAREAST,
            999,
            "Answer Reason Text");
    //indicator which is the first byte of the command
    private static final String INDICATOR = "5";

    /**
     * The fixed part is 1+2+3 = 6 bytes. The length field comes before the text so that parsing
     * can size the text from it.
     */
    private final Field FIELDS[] = {
        new FieldAN(EFNACMD, 1, "EFNA Command", INDICATOR),
        new FieldN(EFNAREAS, 2, "Answer Reason"),
        FIELD_ANSWER_REASON_TEXT_LENGTH,
        FIELD_ANSWER_REASON_TEXT
    };

    public EFNA() {
        // Without this link, setContent and getFieldOffset would treat the text as a fixed
        // 999-byte field.
        FIELD_ANSWER_REASON_TEXT.setLengthGivenByField(FIELD_ANSWER_REASON_TEXT_LENGTH);
    }

    /**
     * Takes the reason as an int, so the stored code "01" matches case 1 once the field has been
     * parsed to a number, and leading zeros do not matter.
     */
    public static String getMessageByReasonCode(int reasonCode) {
        switch (reasonCode) {
            case 1:
                return ("Invalid filename");
            case 2:
                return ("Invalid destination");
            case 3:
                return ("Invalid origin");
            case 4:
                return ("Storage format not supported");
            case 5:
                return ("Max record length not supported");
            case 6:
                return ("File size is too big");
            case 10:
                return ("Invalid record count");
            case 11:
                return ("Invalid byte count");
            case 12:
                return ("Access method failure");
            case 13:
                return ("Duplicate file");
            case 14:
                return ("File direction refused");
            case 15:
                return ("Cipher suite not supported");
            case 16:
                return ("Encrypted file not allowed");
            case 17:
                return ("Unencrypted file not allowed");
            case 18:
                return ("Compression not allowed");
            case 19:
                return ("Signed file not allowed");
            case 20:
                return ("Unsigned file not allowed");
            case 99:
                return ("Unspecified reason");
            // Codes without a case here, such as 7 to 9 or 21 to 98, give "Unknown".
            default:
                return ("Unknown");
        }
    }

    @Override
    public String getName() {
        return ("EFNA");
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
        return ("End File Negative Answer");
    }

    @Override
    public String[] getPhaseDescription() {
        return (new String[]{
            "End File Phase             Speaker <---- Listener"});
    }

    @Override
    public String getCodeFieldName() {
        return (EFNAREAS);
    }

    @Override
    public String getCodeDescription(int code) {
        return (getMessageByReasonCode(code));
    }
}
