/*
 * Models the Start Session command exchanged by initiator and responder. It is a fixed row of
 * fields carrying the initiator's identification code and password, the protocol level, buffer
 * size, send/receive role, several one-character indicators that default to "N", the credit, user
 * data and a closing carriage return. The SSIDSR_ constants are the allowed values for the
 * one-character role field.
 */
package de.dalladex.comm.oftp2.server.command;

public class SSID extends AbstractCommand implements Command {

  //session role
  //Send Only (can only send files, can not receive files)
  public final static String SSIDSR_SEND_ONLY = "S";
  //Receive Only (can only receive files, can not send files)
  public final static String SSIDSR_RECEIVE_ONLY = "R";
  //Send Receive both directions possible (sending and receiving files)
  public final static String SSIDSR_SEND_RECEIVE = "B";

  public static final String SSIDCMD = "SSIDCMD";
  public static final String SSIDLEV = "SSIDLEV";
  public static final String SSIDCODE = "SSIDCODE";
  public static final String SSIDPSWD = "SSIDPSWD";
  public static final String SSIDSDEB = "SSIDSDEB";
  public static final String SSIDSR = "SSIDSR";
  public static final String SSIDCMPR = "SSIDCMPR";
  public static final String SSIDREST = "SSIDREST";
  public static final String SSIDSPEC = "SSIDSPEC";
  public static final String SSIDCRED = "SSIDCRED";
  public static final String SSIDAUTH = "SSIDAUTH";
  public static final String SSIDRSV1 = "SSIDRSV1";
  public static final String SSIDUSER = "SSIDUSER";
  public static final String SSIDCR = "SSIDCR";

  //The command itself is represented by a "X"
  private static final String INDICATOR = "X";

  /**
   * The declared widths total 61 (1+1+25+8+5+1+1+1+1+3+1+4+8+1). A new instance gets these
   * defaults: level "5", buffer size "1024" within the five-digit limit of 99999, role "B", and
   * credit "999", the largest value three digits can hold. The last field is given the raw byte
   * 13, a carriage return, rather than a string.
   */
  private final Field[] FIELDS = {
    new FieldAN(SSIDCMD, 1, "SSID Command", INDICATOR),
    new FieldN(SSIDLEV, 1, "Protocol Release Level", "5"),
    new FieldAN(SSIDCODE, 25, "Initiators Identification Code"),
    new FieldAN(SSIDPSWD, 8, "Initiators Password"),
    new FieldN(SSIDSDEB, 5, "Data Exchange Buffer Size", "1024"),
    new FieldAN(SSIDSR, 1, "Send/Receive Capabilities", SSID.SSIDSR_SEND_RECEIVE),
    new FieldAN(SSIDCMPR, 1, "Buffer Compression Indicator", "N"),
    new FieldAN(SSIDREST, 1, "Restart Indicator", "N"),
    new FieldAN(SSIDSPEC, 1, "Special Logic Indicator", "N"),
    new FieldN(SSIDCRED, 3, "Credit", "999"),
    new FieldAN(SSIDAUTH, 1, "Secure Authentication", "N"),
    new FieldAN(SSIDRSV1, 4, "Reserved"),
    new FieldAN(SSIDUSER, 8, "User Data"),
    new FieldAN(SSIDCR, 1, "Carriage Return", new byte[]{(byte) 13})
  };

  public SSID() {
  }

  @Override
  public String getName() {
    return ("SSID");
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
    return ("Start Session");
  }

  @Override
  public String[] getPhaseDescription() {
    return (new String[]{
      "Start Session Phase     Initiator <---> Responder",});
  }

  @Override
  public String getCodeFieldName() {
    // Null tells callers there is no reason-code field to look up.
    return (null);
  }

  @Override
  public String getCodeDescription(int code) {
    return ("");
  }

}
