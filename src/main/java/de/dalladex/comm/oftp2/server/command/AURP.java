package de.dalladex.comm.oftp2.server.command;

/**
 * Implementation of the AURP command: the decrypted challenge of the secure authentication
 *
 */
public class AURP extends AbstractCommand implements Command {

    private static final long serialVersionUID = 1L;
    public static final String AURPCMD = "AURPCMD";
    public static final String AURPRSP = "AURPRSP";
    private static final String INDICATOR = "S";

    /**
     * 21 bytes on the wire: the indicator "S" and the 20 bytes of the challenge
     */
    private final Field[] FIELDS = new Field[]{
        new FieldAN(AURPCMD, 1, "AURP Command", INDICATOR),
        new FieldBIN(AURPRSP, 20, "Challenge Response")
    };

    @Override
    public String getName() {
        return ("AURP");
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
        return ("Authentication Response");
    }

    @Override
    public String[] getPhaseDescription() {
        return (new String[]{"Start Session Phase     Initiator <---> Responder"});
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
