/*
 * Describes the CDT command as 3 octets on the wire: the indicator "C" and two reserved AN octets.
 * The reserved field has no default, so getDefaultValue pads an empty value with trailing spaces
 * to "  ".
 */
package de.dalladex.comm.oftp2.server.command;

/**
 * Implementation of the CDT command
 *
 */
public class CDT extends AbstractCommand implements Command {

    private static final long serialVersionUID = 1L;
    public static final String CDTCMD = "CDTCMD";
    public static final String CDTRSV1 = "CDTRSV1";
    private static final String INDICATOR = "C";

    /**
     * 3 bytes on the wire: the indicator "C" and two reserved bytes
     */
    private final Field[] FIELDS = new Field[]{
        new FieldAN(CDTCMD, 1, "CDT Command", INDICATOR),
        new FieldAN(CDTRSV1, 2, "Reserved")
    };

    @Override
    public String getName() {
        return ("CDT");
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
        return ("Set Credit");
    }

    @Override
    public String[] getPhaseDescription() {
        return (new String[]{"Data Transfer Phase        Speaker <---- Listener"});
    }

    @Override
    public String getCodeFieldName() {
        // CDT has no reason code field, so callers get null here and an empty code description.
        return (null);
    }

    @Override
    public String getCodeDescription(int code) {
        return ("");
    }

}
