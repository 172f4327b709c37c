/*
 * Describes the end-file positive answer as two one-character fields: the command character "4"
 * and a change-direction flag preset to "N". No reason code field exists, so the code lookup
 * methods return null and "".
 */
package de.dalladex.comm.oftp2.server.command;

/**
 * Implementation of the EFPA command
 *
 */
public class EFPA extends AbstractCommand implements Command{
    
    public static final String EFPACMD = "EFPACMD";
    public static final String EFPACD = "EFPACD";
    
    /**
     * Built while the instance initializes; getIndicator only returns a constant, so the command
     * field already gets "4" at this point.
     */
    private final Field[] FIELDS = new Field[] {
        new FieldAN( EFPACMD, 1, "EFPA Command", this.getIndicator()),
        new FieldAN( EFPACD, 1, "Change Direction Indicator", "N")
    };

    @Override
    public String getName() {
        return( "EFPA");
    }

    @Override
    public String getIndicator() {
        return( "4");
    }

    @Override
    public Field[] getFields() {
        return( this.FIELDS );
    }

    @Override
    public String getDescription() {
        return "End File Positive Answer";
    }

    @Override
    public String[] getPhaseDescription(){
        return( new String[] { "End File Phase             Speaker <---- Listener" } );
    }

    /**
     * Null tells callers this command has no reason code field, so getCodeDescription has nothing
     * to decode and gives "" for every code.
     */
    @Override
    public String getCodeFieldName() {
        return null;
    }
    
    @Override
    public String getCodeDescription(final int code) {
        return "";
    }     
    
}
