/*
 * Describes the older end-session command with only two fields: the command character "F" and a
 * two-digit reason code, with no reason text and no carriage return. Its helpers work like those
 * of ESID, but the reason table stops at 10 plus 99. Codes 11 and 12, which ESID describes,
 * therefore give "Unknown" here.
 */
package de.dalladex.comm.oftp2.server.command;

/** 
 * Implementation of the ESID command for protocol version v1 (e.g. without "carriage
 * return" field)
 */
public class ESIDv1 extends AbstractCommand implements Command {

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
	public static final String ESIDREAS_UNSPECIFIED_ABORT_CODE = "99";

	public static final String ESIDCMD = "ESIDCMD";
	public static final String ESIDREAS = "ESIDREAS";
	public static final String ESIDREASL = "ESIDREASL";
	public static final String ESIDREAST = "ESIDREAST";
	public static final String ESIDCR = "ESIDCR";

	private static final String INDICATOR = "F";

	/**
	 * The indicator comes from a static constant, so calling getIndicator during field
	 * initialization already yields "F".
	 */
	private final Field[] FIELDS = new Field[] { new FieldAN(ESIDCMD, 1, "ESID Command", this.getIndicator()),
			new FieldN(ESIDREAS, 2, "Reason Code", ESIDREAS_NORMAL_SESSION_TERMINATION) };

	public ESIDv1() {
	}

	/**
	 * Same decimal parse as in ESID: "09" becomes 9, while null or text that is not an integer
	 * ends in IllegalArgumentException naming the input.
	 */
	public static int reasonConstAsInt(final String REASON_CODE) {
		final int REASON;
		try {
			REASON = Integer.parseInt(REASON_CODE);
		} catch (final NumberFormatException e) {
			throw new IllegalArgumentException("ESIDv1: unrecognized reason code " //$NON-NLS-1$
					+ REASON_CODE);
		}
		return REASON;
	}

	public static String getMessageByReasonCode(final int REASON) {
		// A switch expression; 00 to 07 are octal literals equal to 0 to 7, and 8 and 9 drop the
		// leading zero because 08 and 09 would not compile as octal. Values outside 0 to 10 and 99
		// fall to "Unknown".
		return switch (REASON) {
			case 00 -> "Normal session termination";
			case 01 -> "Command not recognized";
			case 02 -> "Protocol violation";
			case 03 -> "ODETTE id (user code) not known";
			case 04 -> "Invalid password";
			case 05 -> "Local side emergency close down";
			case 06 -> "Command contained invalid data";
			case 07 -> "Exchange buffer size error";
			case 8 -> "Resource not available";
			case 9 -> "Timeout";
			case 10 -> "Mode or capabilities incompatible";
			case 99 -> "Unspecified";
			default -> "Unknown";
		};
	}

	@Override
	public String getName() {
		return ("ESID");
	}

	@Override
	public String getIndicator() {
		return (INDICATOR);
	}

	@Override
	public Field[] getFields() {
		return (FIELDS);
	}

	@Override
	public String getDescription() {
		return "End Session (OFTP 1.x)";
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
}
