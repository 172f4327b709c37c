/*
 * Models the Start Session Ready Message a responder sends to the initiator. It holds the
 * indicator "I", a ready text and a carriage return, and carries no reason code.
 */
package de.dalladex.comm.oftp2.server.command;

public class SSRM extends AbstractCommand implements Command {

  //The command itself is represented by a "I"
  public final static String SSRMCMD = "SSRMCMD";
  //Ready Message
  public final static String SSRMMSG = "SSRMMSG";
  //Carriage Return
  public final static String SSRMCR = "SSRMCR";
  private static final String INDICATOR = "I";

  /**
   * Three fields of widths 1, 17 and 1. The ready text defaults to "ODETTE FTP READY" and the last
   * field to byte 13, a carriage return.
   */
  private final Field[] FIELDS = {
    new FieldAN(SSRMCMD, 1, "SSRM Command", INDICATOR),
    new FieldAN(SSRMMSG, 17, "Ready Message", "ODETTE FTP READY"),
    new FieldAN(SSRMCR, 1, "Carriage Return", new byte[]{(byte) 13})
  };

  public SSRM() {
  }

  @Override
  public String getName() {
    return ("SSRM");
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
    return ("Start Session Ready Message");
  }

  @Override
  public String[] getPhaseDescription() {
    return (new String[]{
      "Start Session Phase     Initiator <---- Responder",});
  }

  @Override
  public String getCodeFieldName() {
    return (null);
  }

  @Override
  public String getCodeDescription(int code) {
    return ("");
  }

}
