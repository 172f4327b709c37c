/*
 * Describes the AUCH command as its indicator "A", a 2 octet binary challenge length defaulting to
 * 0 and a binary challenge. The constructor binds the challenge to the length field, so the
 * challenge takes the length that field holds instead of a fixed one.
 */
package de.dalladex.comm.oftp2.server.command;

/**
 * Implementation of the AUCH command: the encrypted challenge of the secure authentication
 *
 */
public class AUCH extends AbstractCommand implements Command {

    private static final long serialVersionUID = 1L;
    public static final String AUCHCMD = "AUCHCMD";
    public static final String AUCHCHLL = "AUCHCHLL";
    public static final String AUCHCHAL = "AUCHCHAL";
    private static final String INDICATOR = "A";

    /**
     * Declared before FIELDS, so the array holds them
     */
    private final Field challengeLength = new FieldBIN(AUCHCHLL, 2, "Challenge Length", 0);
    private final Field challenge = new FieldBIN(AUCHCHAL, FieldBIN.MAX_LENGTH_2, "Challenge");

    /**
     * Array order is the wire order; it is built after the two fields above so it holds those same
     * instances rather than nulls.
     */
    private final Field[] FIELDS = new Field[]{
        new FieldAN(AUCHCMD, 1, "AUCH Command", INDICATOR),
        this.challengeLength,
        this.challenge
    };

    public AUCH() {
        // With the link set, Field.getDefaultValue returns the challenge default unpadded instead
        // of padding it to its maximum length.
        this.challenge.setLengthGivenByField(this.challengeLength);
    }

    @Override
    public String getName() {
        return ("AUCH");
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
        return ("Authentication Challenge");
    }

    @Override
    public String[] getPhaseDescription() {
        return (new String[]{"Start Session Phase     Initiator <---> Responder"});
    }

    @Override
    public String getCodeFieldName() {
        // No reason code field, which is why getCodeDescription returns an empty string for any
        // code.
        return (null);
    }

    @Override
    public String getCodeDescription(int code) {
        return ("");
    }

}
