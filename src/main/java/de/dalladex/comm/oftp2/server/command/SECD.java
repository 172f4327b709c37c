/*
 * Models the Security Change Direction command, whose whole content is the single indicator field
 * "J". It carries no reason code, so getCodeFieldName yields null and getCodeDescription an empty
 * string.
 */
package de.dalladex.comm.oftp2.server.command;

public class SECD extends AbstractCommand implements Command {

  //The command itself is represented by a "J"
  public static final String SECDCMD = "SECDCMD";
  private static final String INDICATOR = "J";

  /**
   * Per-instance array that holds only the width-1 command field, set to the indicator.
   */
  private final Field[] FIELDS = {
    new FieldAN(SECDCMD, 1, "SECD Command", INDICATOR),};

  public SECD() {
  }

  @Override
  public String getName() {
    return ("SECD");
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
    return ("Security Change Direction");
  }

  @Override
  public String[] getPhaseDescription() {
    return (new String[]{
      "Start Session Phase     Initiator <---> Responder",});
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
