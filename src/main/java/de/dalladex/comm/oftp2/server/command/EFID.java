package de.dalladex.comm.oftp2.server.command;

/**
 * End File Phase, Initiator End File (EFID) control record. EFID frame
 * EFID is the last control record in the end file phase, if the speaker is the
 * initiator of the virtual file transmission.
 *
 */
public class EFID extends AbstractCommand implements Command {

    public static final String EFIDCMD = "ESIDCMD";
    public static final String EFIDRCNT = "EFITRCNT";
    public static final String EFIDUCNT = "EFIDUCNT";

    /**
     * Equals the default of the first field and is the key CommandFactory uses.
     */
    private static final String INDICATOR = "T";

    /**
     * All fields have a fixed length, so the record is always 1 + 17 + 17 = 35 bytes.
     */
    private final Field FIELDS[] = {
        new FieldAN(EFIDCMD, 1, "EFID Command", INDICATOR),
        new FieldN(EFIDRCNT, 17, "Record Count"),
        new FieldN(EFIDUCNT, 17, "Unit Count")
    };

    @Override
    public String getName() {
        return ("EFID");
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
        return ("End File");
    }

    @Override
    public String[] getPhaseDescription() {
        return (new String[]{
            "End File Phase             Speaker ----> Listener"});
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
