/*
 * Describes the CD command, whose whole wire form is the one octet indicator "R"; it carries no
 * reason code, so getCodeFieldName returns null and getCodeDescription an empty string.
 */
package de.dalladex.comm.oftp2.server.command;

/**
 * Implementation of the CD command
 *
 */
public class CD extends AbstractCommand implements Command {

    private static final long serialVersionUID = 1L;
    public static final String CDCMD = "CDCMD";
    private static final String INDICATOR = "R";

    /**
     * The whole command is the indicator "R"
     */
    private final Field[] FIELDS = new Field[]{
        new FieldAN(CDCMD, 1, "CD Command", INDICATOR)
    };

    @Override
    public String getName() {
        return ("CD");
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
        return ("Change Direction");
    }

    @Override
    public String[] getPhaseDescription() {
        return (new String[]{"End Session Phase          Speaker ----> Listener"});
    }

    @Override
    public String getCodeFieldName() {
        // Null tells callers there is no code field to look up; getField would throw for any name
        // other than CDCMD.
        return (null);
    }

    @Override
    public String getCodeDescription(int code) {
        return ("");
    }

}
