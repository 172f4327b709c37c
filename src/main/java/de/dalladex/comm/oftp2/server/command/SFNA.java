/*
 * Models the Start File Negative Answer a listener returns to refuse a file. It holds the
 * indicator "3", a two-digit answer reason, a retry flag and an optional reason text whose length
 * comes from a preceding three-digit field. Unlike the commands without a code, it names SFNAREAS
 * as its code field and maps a numeric reason to English text through getMessageByReasonCode, so a
 * caller can read that field and ask for its description.
 */
package de.dalladex.comm.oftp2.server.command;

public class SFNA extends AbstractCommand implements Command {

  //field names and answer reason constants
  public static final String SFNAREAS = "SFNAREAS";
  public static final String SFNARRTR = "SFNARRTR";
  public static final String SFNAREASL = "SFNAREASL";
  public static final String SFNAREAST = "SFNAREAST";
  /**
   * Reason codes are two-digit strings sized for the width-2 SFNAREAS field. The numbering skips
   * 07 to 09 and 21 to 98.
   */
  public static final String SFNAREAS_INVALID_FILENAME = "01";
  public static final String SFNAREAS_INVALID_DESTINATION = "02";
  public static final String SFNAREAS_INVALID_ORIGIN = "03";
  public static final String SFNAREAS_STORAGE_FORMAT_NOT_SUPPORTED = "04";
  public static final String SFNAREAS_MAX_RECORD_LENGTH_NOT_SUPPORTED = "05";
  public static final String SFNAREAS_FILE_SIZE_IS_TOO_BIG = "06";
  public static final String SFNAREAS_INVALID_RECORD_COUNT = "10";
  public static final String SFNAREAS_INVALID_BYTE_COUNT = "11";
  public static final String SFNAREAS_ACCESS_METHOD_FAILURE = "12";
  public static final String SFNAREAS_DUPLICATE_FILE = "13";
  public static final String SFNAREAS_FILE_DIRECTION_REFUSED = "14";
  public static final String SFNAREAS_CIPHER_SUITE_NOT_SUPPORTED = "15";
  public static final String SFNAREAS_ENCRYPTED_FILE_NOT_ALLOWED = "16";
  public static final String SFNAREAS_UNENCRYPTED_FILE_NOT_ALLOWED = "17";
  public static final String SFNAREAS_COMPRESSION_NOT_ALLOWED = "18";
  public static final String SFNAREAS_SIGNED_FILE_NOT_ALLOWED = "19";
  public static final String SFNAREAS_UNSIGNED_FILE_NOT_ALLOWED = "20";
  public static final String SFNAREAS_UNSPECIFIED_REASON = "99";

  //The command itself is represented by a "3"
  public final static String SFNACMD = "SFNACMD";
  private static final String INDICATOR = "3";

  /**
   * Held in its own field so the constructor can make answerReasonText take its length from this
   * count, which as three digits ranges from 0 to 999.
   */
  private final Field answerReasonTextLength = new FieldN(SFNAREASL, 3, "Answer Reason Text Length", 0);
  private final Field answerReasonText = new FieldTXT(SFNAREAST, 999, "Answer Reason Text");

  private final Field[] FIELDS = {
    new FieldAN(SFNACMD, 1, "SFNA Command", INDICATOR),
    new FieldN(SFNAREAS, 2, "Answer Reason"),
    new FieldAN(SFNARRTR, 1, "Retry Indicator", "N"),
    this.answerReasonTextLength,
    this.answerReasonText
  };

  /**
   * Switches on the numeric value, so the leading zeros in the string constants do not matter. For
   * example, "15" parsed to 15 gives "Cipher suite not supported". Any value without a case, such
   * as 7 or 50, falls through to "Unknown".
   */
  public static final String getMessageByReasonCode(int reasonCode) {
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
    }
    return ("Unknown");
  }

  /**
   * Must run after the field initializers, which have already placed these two Field objects in
   * FIELDS, so the link applies to the same entries that getFields returns.
   */
  public SFNA() {
    //apply the "length via field" rule to THIS objects instances
    this.answerReasonText.setLengthGivenByField(this.answerReasonTextLength);
  }

  @Override
  public String getName() {
    return ("SFNA");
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
    return ("Start File Negative Answer");
  }

  @Override
  public String[] getPhaseDescription() {
    return (new String[]{
      "Start File Phase           Speaker <---- Listener",});
  }

  @Override
  public String getCodeFieldName() {
    return (SFNAREAS);
  }

  /**
   * Delegates to the static lookup, so a code that has no case yields "Unknown" rather than an
   * empty string.
   */
  @Override
  public String getCodeDescription(int code) {
    return (getMessageByReasonCode(code));
  }

}
