/*
 * Models the Start File Positive Answer a listener sends back to accept a file. It holds the
 * indicator "2" followed by a 17-digit answer count and carries no reason code.
 */
package de.dalladex.comm.oftp2.server.command;

public class SFPA extends AbstractCommand implements Command {

  //The command itself is represented by a "2"
  public final static String SFPACMD = "SFPACMD";
  //Answer Count
  public final static String SFPAACNT = "SFPAACNT";
  private static final String INDICATOR = "2";

  /**
   * The answer count defaults to "0" and has the same 17-digit width as the restart position in
   * SFID.
   */
  private final Field[] FIELDS = {
    new FieldAN(SFPACMD, 1, "SFPA Command", INDICATOR),
    new FieldN(SFPAACNT, 17, "Answer Count", "0"),};

  public SFPA() {
  }

  @Override
  public String getName() {
    return ("SFPA");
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
    return ("Start File Positive Answer");
  }

  @Override
  public String[] getPhaseDescription() {
    return (new String[]{
      "Start File Phase           Speaker <---- Listener",});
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
