/*
 * Describes the end-session command as five fields: the command character "F", a two-digit reason
 * code, a three-digit text length, a reason text sized by that length, and a closing carriage
 * return. The static helpers turn a reason constant into an int and an int into text.
 * getCodeFieldName and getCodeDescription expose that pair for the ESIDREAS field.
 */
package de.dalladex.comm.oftp2.server.command;

/*
 * Implementation of the ESID command
 *
 */
public class ESID extends AbstractCommand implements Command {

	public static final String ESIDREAS_NORMAL_SESSION_TERMINATION = "00";
	public static final String ESIDREAS_COMMAND_NOT_RECOGNIZED = "01";
	public static final String ESIDREAS_PROTOCOL_VIOLATION = "02";
	public static final String ESIDREAS_USER_CODE_NOT_KNOWN = "03";
	public static final String ESIDREAS_INVALID_PASSWORD = "04";
	public static final String ESIDREAS_LOCAL_SIDE_EMERGENCY_CLOSE_DOWN = "05";
	public static final String ESIDREAS_COMMAND_CONTAINED_INVALID_DATA = "06";
	public static final String ESIDREAS_EXCHANGE_BUFFER_SIZE_ERROR = "07";
	public static final String ESIDREAS_RESOURCE_NOT_AVAILABLE = "08";
	public static final String ESIDREAS_TIME_OUT = "09";
	public static final String ESIDREAS_MODE_OR_CAPABILITIES_INCOMPATIBLE = "10";
	public static final String ESIDREAS_INVALID_CHALLENGE_RESPONSE = "11";
	public static final String ESIDREAS_SECURE_AUTHENTICATION_REQUIREMENTS_INCOMPATIBLE = "12";
	public static final String ESIDREAS_UNSPECIFIED_ABORT_CODE = "99";

	public static final String ESIDCMD = "ESIDCMD";
	public static final String ESIDREAS = "ESIDREAS";
	public static final String ESIDREASL = "ESIDREASL";
	public static final String ESIDREAST = "ESIDREAST";
	public static final String ESIDCR = "ESIDCR";

	/**
	 * Three digits allow lengths 0 to 999, matching the 999 cap of reasonText; the default "0"
	 * declares an empty reason.
	 */
	private final FieldN reasonTextLength = new FieldN(ESIDREASL, 3, "Reason Text Length", "0");
	private final Field reasonText = new FieldTXT(ESIDREAST, 999, "Reason Text");

	public ESID() {
		// Lets the text field take its size from reasonTextLength; this runs after every field
		// initializer, FIELDS included, so the linked objects are the ones in that array.
		this.reasonText.setLengthGivenByField(this.reasonTextLength);
		// the byte sequence 0x0d 0x8d is skipped when found while parsing the
		// reason text length field
		this.reasonTextLength.setSkipOnParsingForFoundContent(new byte[] { 13, -115 });
	}

	/**
	 * Parses in decimal, so "08" gives 8 and "12" gives 12; a null or non-numeric input such as
	 * "AB" raises NumberFormatException, rethrown as IllegalArgumentException naming the input.
	 */
	public static int reasonConstAsInt(final String REASON_CODE) {
		final int REASON;
		try {
			REASON = Integer.parseInt(REASON_CODE);
		} catch (final NumberFormatException e) {
			throw new IllegalArgumentException("ESID: unrecognized reason code " //$NON-NLS-1$
					+ REASON_CODE);
		}
		return REASON;
	}

	public static String getMessageByReasonCode(final int REASON) {
		switch (REASON) {
			// 00 to 07 are octal literals equal to 0 to 7; 8 and 9 lack the leading zero because
			// 08 and 09 are not valid octal literals. Any other value, negatives included, gives
			// "Unknown".
			case 00:
				return ("Normal session termination");
			case 01:
				return ("Command not recognized");
			case 02:
				return ("Protocol violation");
			case 03:
				return ("ODETTE id (user code) not known");
			case 04:
				return ("Invalid password");
			case 05:
				return ("Local side emergency close down");
			case 06:
				return ("Command contained invalid data");
			case 07:
				return ("Exchange buffer size error");
			case 8:
				return ("Resource not available");
			case 9:
				return ("Timeout");
			case 10:
				return ("Mode or capabilities incompatible");
			case 11:
				return ("Invalid challenge response");
			case 12:
				return ("Secure authentication requirements incompatible");
			case 99:
				return ("Unspecified");
			default:
				return ("Unknown");
		}
	}

	@Override
	public String getName() {
		return ("ESID");
	}

	@Override
	public String getIndicator() {
		return ("F");
	}

	@Override
	public Field[] getFields() {
		return (FIELDS);
	}

	@Override
	public String getDescription() {
		return "End Session";
	}

	@Override
	public String[] getPhaseDescription() {
		return (new String[] { "End Session Phase          Speaker ----> Listener" });
	}

	@Override
	public String getCodeFieldName() {
		return ESIDREAS;
	}

	@Override
	public String getCodeDescription(final int code) {
		return getMessageByReasonCode(code);
	}

	/**
	 * Declared after the constructor yet built before its body runs, since field initializers run
	 * first; each length field sits directly before the field it sizes.
	 */
	private final Field[] FIELDS = new Field[] { new FieldAN(ESIDCMD, 1, "ESID Command", this.getIndicator()),
			new FieldN(ESIDREAS, 2, "Reason Code", ESIDREAS_NORMAL_SESSION_TERMINATION), this.reasonTextLength,
			this.reasonText, new FieldAN(ESIDCR, 1, "Carriage Return", new byte[] { 13 }) };
}
