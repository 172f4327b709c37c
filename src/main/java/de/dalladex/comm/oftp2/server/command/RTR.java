/*
 * Describes the ready-to-receive command, which consists of a single one-character field holding
 * "P" and carries no reason code.
 */
package de.dalladex.comm.oftp2.server.command;

/*
 * Implementation of the RTR command
 *
 */
public class RTR extends AbstractCommand implements Command
{
	public static final String RTRCMD = "RTRCMD";
	private static final String INDICATOR = "P";

	/**
	 * Uses the static INDICATOR directly, so the field value does not depend on getIndicator.
	 */
	private final Field[] FIELDS = new Field[]{
		new FieldAN( RTRCMD, 1, "RTR Command", INDICATOR)
	};

	@Override
	public String getName()
	{
		return( "RTR" );
	}

	@Override
	public String getIndicator()
	{
		return( INDICATOR );
	}

	@Override
	public Field[] getFields()
	{
		return( FIELDS );
	}

	@Override
    public String getDescription() {
        return "Ready To Receive";
    }

	@Override
    public String[] getPhaseDescription(){
        return( new String[] { "Start File Phase         Initiator <---- Responder", "End File Phase           Initiator <---- Responder" } );
    }

	/**
	 * Null tells callers there is no reason code field; getCodeDescription therefore returns ""
	 * for any code.
	 */
	@Override
    public String getCodeFieldName()
    {
        return null;
    }

	@Override
    public String getCodeDescription( final int CODE )
    {
        return "";
    }
}
