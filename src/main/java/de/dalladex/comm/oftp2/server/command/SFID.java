/*
 * Models the Start File command a speaker sends to a listener. It is a fixed sequence of typed
 * fields naming the virtual file, its date and time stamps, routing, format, sizes, restart point
 * and its security, compression and envelope settings, followed by a free-text description. The
 * public constants give the field names and the allowed codes for each coded field. The
 * constructor ties the description's length to the preceding length field, so the field table and
 * that link must refer to the same Field objects. No reason code is carried, so the code lookup
 * methods return null and an empty string.
 */
package de.dalladex.comm.oftp2.server.command;

public class SFID extends AbstractCommand implements Command {

  //the file has a fixed format binary structure
  public final static String SFIDFMT_FIXED_FORMAT_BINARY_FILE = "F";
  //the file has a variable format binary structure
  public final static String SFIDFMT_VARIABLE_FORMAT_BINARY_FILE = "V";
  //the file has a unstructured binary structure
  public final static String SFIDFMT_UNSTRUCTURED_BINARY_FILE = "U";
  //the file has a text structure of records terminated by Character Return (CR)
  public final static String SFIDFMT_TEXT = "T";

  //security level definitions
  //no Security
  public final static String SFIDSEC_NO_SECURITY = "00";
  //file is encrypted
  public final static String SFIDSEC_ENCRYPTED = "01";
  //file is signed
  public final static String SFIDSEC_SIGNED = "02";
  //file is encrypted and signed
  public final static String SFIDSEC_ENCRYPTED_SIGNED = "03";

  //crypto settings
  public final static String SFIDCIPH_NO_SECURITYSERVICE = "00";
  /**
   * Cipher suite codes are two-digit strings that fit the width-2 SFIDCIPH field.
   */
  public final static String SFIDCIPH_3DES_SHA1 = "01";
  public final static String SFIDCIPH_AES256_SHA1 = "02";
  public final static String SFIDCIPH_3DES_SHA256 = "03";
  public final static String SFIDCIPH_AES256_SHA256 = "04";
  public final static String SFIDCIPH_3DES_SHA512 = "05";
  public final static String SFIDCIPH_AES256_SHA512 = "06";

  //compression settings
  public final static String SFIDCOMP_NO_COMPRESSION = "0";
  public final static String SFIDCOMP_ZLIB = "1";

  //enveloping format
  public final static String SFIDENV_NO_ENVELOPE = "0";
  public final static String SFIDENV_CMS = "1";

  public final static String SFIDCMD = "SFIDCMD";
  public final static String SFIDDSN = "SFIDDSN";
  public final static String SFIDCDSV1 = "SFIDCDSV1";
  public final static String SFIDDATE = "SFIDDATE";
  public final static String SFIDTIME = "SFIDTIME";
  public final static String SFIDUSER = "SFIDUSER";
  public final static String SFIDDEST = "SFIDDEST";
  public final static String SFIDORIG = "SFIDORIG";
  public final static String SFIDFMT = "SFIDFMT";
  public final static String SFIDLRECL = "SFIDLRECL";
  public final static String SFIDFSIZ = "SFIDFSIZ";
  public final static String SFIDOSIZ = "SFIDOSIZ";
  public final static String SFIDREST = "SFIDREST";
  public final static String SFIDSEC = "SFIDSEC";
  public final static String SFIDCIPH = "SFIDCIPH";
  public final static String SFIDCOMP = "SFIDCOMP";
  public final static String SFIDENV = "SFIDENV";
  public final static String SFIDSIGN = "SFIDSIGN";
  public final static String SFIDDESCL = "SFIDDESCL";
  public final static String SFIDDESC = "SFIDDESC";

  /**
   * Kept as a separate field so the constructor can bind the description to it. Its three digits
   * allow a count from 0 to 999, which matches the 999 maximum width of the description below.
   */
  private final Field fileDescriptionLength = new FieldN(SFIDDESCL, 3, "Virtual File Description Length", "0");
  private final Field fileDescription = new FieldTXT(SFIDDESC, 999, "Virtual File Description", "");

  //The command itself is represented by a "H"
  private static final String INDICATOR = "H";

  /**
   * Instance initializers run in textual order, so both description fields already exist here and
   * the array holds those same objects. The declared widths before the description add up to 165
   * (1+26+3+8+10+8+25+25+1+5+13+13+17+2+2+1+1+1+3).
   */
  private final Field[] FIELDS = {
    new FieldAN(SFIDCMD, 1, "SFID Command", INDICATOR),
    new FieldAN(SFIDDSN, 26, "Virtual File Dataset Name"),
    new FieldAN(SFIDCDSV1, 3, "Reserved"),
    new FieldN(SFIDDATE, 8, "Virtual File Date Stamp"),
    new FieldN(SFIDTIME, 10, "Virtual File Time Stamp"),
    new FieldAN(SFIDUSER, 8, "User Data"),
    new FieldAN(SFIDDEST, 25, "Destination"),
    new FieldAN(SFIDORIG, 25, "Originator"),
    new FieldAN(SFIDFMT, 1, "File Format", SFIDFMT_UNSTRUCTURED_BINARY_FILE),
    new FieldN(SFIDLRECL, 5, "Maximum Record Size"),
    new FieldN(SFIDFSIZ, 13, "File Size, 1K Blocks"),
    new FieldN(SFIDOSIZ, 13, "Original File Size, 1K Blocks"),
    new FieldN(SFIDREST, 17, "Restart Position"),
    new FieldN(SFIDSEC, 2, "Security Level", SFIDSEC_NO_SECURITY),
    new FieldN(SFIDCIPH, 2, "Cipher Suite Selection", SFIDCIPH_NO_SECURITYSERVICE),
    new FieldN(SFIDCOMP, 1, "File Compression Algorithm", SFIDCOMP_NO_COMPRESSION),
    //one digit: 0=no envelope, 1=cms
    new FieldN(SFIDENV, 1, "File Enveloping Format", SFIDENV_NO_ENVELOPE),
    new FieldAN(SFIDSIGN, 1, "Signed EERP Request", "N"),
    this.fileDescriptionLength,
    this.fileDescription
  };

  /**
   * Runs after FIELDS is built, so the link set here reaches the description entry inside the
   * array. Each SFID has its own Field objects, so binding one instance leaves the others
   * unaffected.
   */
  public SFID() {
    //set the "fileDescription" length given by "fileDescriptionLength"
    this.fileDescription.setLengthGivenByField(this.fileDescriptionLength);
  }

  @Override
  public String getName() {
    return ("SFID");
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
    return ("Start File");
  }

  @Override
  public String[] getPhaseDescription() {
    return (new String[]{
      "Start File Phase           Speaker ----> Listener",});
  }

  @Override
  public String getCodeFieldName() {
    return (null);
  }

  /**
   * Always empty because SFID has no code field.
   */
  @Override
  public String getCodeDescription(int code) {
    return ("");
  }

}
