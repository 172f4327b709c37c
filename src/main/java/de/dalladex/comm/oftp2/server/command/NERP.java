/*
 * Describes the negative end response as fixed-width fields naming the virtual file, its date and
 * time stamps, destination, originator and creator. These are followed by a reason code with
 * optional text, a file hash and a signature. Each of the three variable parts is sized by a
 * preceding length field, which the constructor links after the field initializers have run. The
 * static helpers map reason strings to ints and ints to texts, exposed for the NERPREAS field
 * through getCodeFieldName and getCodeDescription. getPhaseDescription lists two phases because
 * the command appears in both start file and end file.
 */
package de.dalladex.comm.oftp2.server.command;

/*
 * Implementation of the NERP command
 *
 */
public class NERP extends AbstractCommand implements Command {

	public static final String NERPCMD = "NERPCMD";
	public static final String NERPDSN = "NERPDSN";
	public static final String NERPRSV1 = "NERPRSV1";
	public static final String NERPDATE = "NERPDATE";
	public static final String NERPTIME = "NERPTIME";
	public static final String NERPUSER = "NERPUSER";
	public static final String NERPDEST = "NERPDEST";
	public static final String NERPORIG = "NERPORIG";
	public static final String NERPCREA = "NERPCREA";
	public static final String NERPHSHL = "NERPHSHL";
	public static final String NERPHSH = "NERPHSH";
	public static final String NERPSIGL = "NERPSIGL";
	public static final String NERPSIG = "NERPSIG";
	public static final String NERPREAS = "NERPREAS";
	public static final String NERPREASL = "NERPREASL";
	public static final String NERPREAST = "NERPREAST";

	// reason by ESID
	public static final String NERPREAS_ESID_03 = "03";
	/**
	 * ESID-derived reasons keep the ESID code for 03 and 04, while NERPREAS_ESID_99 holds "09",
	 * which getMessageByReasonCode maps to the text for ESID code 99.
	 */
	public static final String NERPREAS_ESID_04 = "04";
	public static final String NERPREAS_ESID_99 = "09";

	// reason by SFNA
	public static final String NERPREAS_SFNA_01 = "11";
	/**
	 * SFNA-derived reasons add ten to the SFNA code: SFNA 02 becomes "12" and SFNA 20 becomes
	 * "30"; SFNA codes 07 to 09 have no constant here.
	 */
	public static final String NERPREAS_SFNA_02 = "12";
	public static final String NERPREAS_SFNA_03 = "13";
	public static final String NERPREAS_SFNA_04 = "14";
	public static final String NERPREAS_SFNA_05 = "15";
	public static final String NERPREAS_SFNA_06 = "16";
	public static final String NERPREAS_SFNA_10 = "20";
	public static final String NERPREAS_SFNA_11 = "21";
	public static final String NERPREAS_SFNA_12 = "22";
	public static final String NERPREAS_SFNA_13 = "23";
	public static final String NERPREAS_SFNA_14 = "24";
	public static final String NERPREAS_SFNA_15 = "25";
	public static final String NERPREAS_SFNA_16 = "26";
	public static final String NERPREAS_SFNA_17 = "27";
	public static final String NERPREAS_SFNA_18 = "28";
	public static final String NERPREAS_SFNA_19 = "29";
	public static final String NERPREAS_SFNA_20 = "30";

	/**
	 * Codes from 31 upward are not derived from an ESID or SFNA code; each has its own text in
	 * getMessageByReasonCode.
	 */
	public static final String NERPREAS_FILE_SIGNATURE_NOT_VALID = "31";
	public static final String NERPREAS_FILE_DECOMPRESSION_FAILED = "32";
	public static final String NERPREAS_FILE_DECRYPTION_FAILED = "33";
	public static final String NERPREAS_FILE_PROCESSING_FAILED = "34";

	public static final String NERPREAS_NOT_DELIVERED_TO_RECIPIENT = "35";

	public static final String NERPREAS_NOT_ACKNOWLEDGED_BY_RECIPIENT = "36";

	public static final String NERPREAS_TRANSMISSION_STOPPED_BY_OPERATOR = "50";
	public static final String NERPREAS_FILE_SIZE_INCOMPATIBLE = "90";
	public static final String NERPREAS_UNSPECIFIC_REASON = "99";

	/**
	 * Two bytes of binary length, defaulting through the int constructor to the single byte 0x00;
	 * it sizes hash.
	 */
	private final Field hashLength = new FieldBIN(NERPHSHL, 2, "Virtual File Hash Length", 0);
	/**
	 * Capped at MAX_LENGTH_2, 65536 bytes, the range a two-byte length field spans; signature uses
	 * the same cap with its own length field.
	 */
	private final FieldBIN hash = new FieldBIN(NERPHSH, FieldBIN.MAX_LENGTH_2, "Virtual File Hash");
	private final Field signatureLength = new FieldBIN(NERPSIGL, 2, "NERP signature length", 0);
	private final Field signature = new FieldBIN(NERPSIG, FieldBIN.MAX_LENGTH_2, "NERP signature");
	/**
	 * Unlike the ESID counterpart, this length field has no default value.
	 */
	private final Field reasonTextLength = new FieldN(NERPREASL, 3, "Reason Text Length");
	private final Field reasonText = new FieldTXT(NERPREAST, 999, "Reason Text");

	public NERP() {
		this.hash.setLengthGivenByField(this.hashLength);
		this.signature.setLengthGivenByField(this.signatureLength);
		this.reasonText.setLengthGivenByField(this.reasonTextLength);
		// Only the hash is marked for display in logs; the signature keeps the FieldBIN default of
		// false.
		this.hash.setDisplayContentInLog(true);
	}

	/**
	 * Parses in decimal, so "09" gives 9 and "35" gives 35; null or non-numeric input is rethrown
	 * as IllegalArgumentException naming the input.
	 */
	public static final int reasonConstAsInt(final String REASON_CODE) {
		final int REASON;
		try {
			REASON = Integer.parseInt(REASON_CODE);
		} catch (final NumberFormatException e) {
			throw new IllegalArgumentException("NERP: unrecognized reason code " + REASON_CODE);
		}
		return REASON;
	}

	/**
	 * Cases follow the constants: 3, 4 and 9 for ESID reasons, 11 to 16 and 20 to 30 for SFNA
	 * reasons with the SFNA code shown in the text, then 31 to 36, 50, 90 and 99. Every other
	 * value, such as 5 or 17, gives "Unknown".
	 */
	public static final String getMessageByReasonCode(final int REASON) {
		switch (REASON) {
			case 3:
				return ("ESID received with error code 03 [user code not known]");
			case 4:
				return ("ESID received with error code 04 [invalid password]");
			case 9:
				return ("ESID received with error code 99 [unspecific reason]");
			case 11:
				return ("SFNA received with reason code 01 [invalid filename]");
			case 12:
				return ("SFNA received with reason code 02 [invalid destination]");
			case 13:
				return ("SFNA received with reason code 03 [invalid origin]");
			case 14:
				return ("SFNA received with reason code 04 [invalid storage record format]");
			case 15:
				return ("SFNA received with reason code 05 [max record length not supported]");
			case 16:
				return ("SFNA received with reason code 06 [file size too big]");
			case 20:
				return ("SFNA received with reason code 10 [invalid record count]");
			case 21:
				return ("SFNA received with reason code 11 [invalid byte count]");
			case 22:
				return ("SFNA received with reason code 12 [access method failed]");
			case 23:
				return ("SFNA received with reason code 13 [dublicate file]");
			case 24:
				return ("SFNA received with reason code 14 [file direction refused]");
			case 25:
				return ("SFNA received with reason code 15 [cipher suite not supported]");
			case 26:
				return ("SFNA received with reason code 16 [encrypted file not allowed]");
			case 27:
				return ("SFNA received with reason code 17 [unencrypted file not allowed]");
			case 28:
				return ("SFNA received with reason code 18 [compression not allowed]");
			case 29:
				return ("SFNA received with reason code 19 [signed file not allowed]");
			case 30:
				return ("SFNA received with reason code 20 [unsigned file not allowed]");
			case 31:
				return ("File signature not valid");
			case 32:
				return ("File decompression failed");
			case 33:
				return ("File decryption failed");
			case 34:
				return ("File processing failed");
			case 35:
				return ("Not delivered to recipient");
			case 36:
				return ("Not acknowledged by recipient");
			case 50:
				return ("Transmission stopped by the operator");
			case 90:
				return ("File size incompatible with recipients protocol version");
			case 99:
				return ("Unspecified");
			default:
				return ("Unknown");
		}
	}

	@Override
	public String getName() {
		return ("NERP");
	}

	@Override
	public String getIndicator() {
		return ("N");
	}

	@Override
	public Field[] getFields() {
		return (FIELDS);
	}

	@Override
	public String getDescription() {
		return "Negative End Response";
	}

	@Override
	public String[] getPhaseDescription() {
		return (new String[] { "Start File Phase           Speaker ----> Listener",
				"End File Phase             Speaker ----> Listener" });
	}

	@Override
	public String getCodeFieldName() {
		return NERPREAS;
	}

	@Override
	public String getCodeDescription(final int code) {
		return getMessageByReasonCode(code);
	}

	/**
	 * Reason length and text come before the hash pair and the signature pair, and each length
	 * field directly precedes the field it sizes. The reason code defaults to "99", and the array
	 * holds the same objects the constructor links.
	 */
	private final Field[] FIELDS = new Field[] {
			new FieldAN(NERPCMD, 1, "NERP Command", this.getIndicator()),
			new FieldAN(NERPDSN, 26, "Virtual File Dataset Name"),
			new FieldAN(NERPRSV1, 6, "Reserved"),
			new FieldN(NERPDATE, 8, "Virtual File Date Stamp CCYYMMDD"),
			new FieldN(NERPTIME, 10, "Virtual File Time Stamp HHMMSScccc"),
			new FieldAN(NERPDEST, 25, "Destination"), new FieldAN(NERPORIG, 25, "Originator"),
			new FieldAN(NERPCREA, 25, "Creator of NERP"),
			new FieldN(NERPREAS, 2, "Reason Code", NERPREAS_UNSPECIFIC_REASON), this.reasonTextLength, this.reasonText,
			this.hashLength, this.hash, this.signatureLength, this.signature };
}
