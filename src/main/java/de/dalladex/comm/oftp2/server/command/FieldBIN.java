/*
 * A binary field of type 4 that can hold a default value and carries a flag telling whether its
 * content may be shown in logs. The flag stays off unless set.
 */
package de.dalladex.comm.oftp2.server.command;

import java.math.BigInteger;

/*
 * Field BIN, field[type=4] = binary data
 *
 */
public class FieldBIN extends Field 
{
	private boolean displayContentInLog = false;
	/**
	 * 2 to the 16th is 65536, the count of values a two-byte length can express; MAX_LENGTH_3 is 2
	 * to the 24th, 16777216.
	 */
	public final static int MAX_LENGTH_2 = (int) Math.pow(2, 2*8);
	public final static int MAX_LENGTH_3 = (int) Math.pow(2, 3*8);
	public final static int MAX_LENGTH_4 = BigInteger.valueOf(2L).pow(4*8).intValue();

	public FieldBIN( final String NAME, final int MAX_LENGTH, final String DESCRIPTION ){
		super( NAME, MAX_LENGTH, DESCRIPTION );
	}
	
	public FieldBIN( final String NAME, final int MAX_LENGTH, final String DESCRIPTION, final int DEFAULT_VALUE ){
		// The int becomes its two's-complement big-endian bytes including a sign bit, so 0 gives
		// the single byte 0x00, 127 gives 0x7F, and 255 gives the two bytes 0x00 0xFF.
		super( NAME, MAX_LENGTH, DESCRIPTION, new BigInteger(String.valueOf(DEFAULT_VALUE)).toByteArray() );
	}
	
	public FieldBIN( final String NAME, final int MAX_LENGTH, final String DESCRIPTION, final byte[] DEFAULT_VALUE ){
		super( NAME, MAX_LENGTH, DESCRIPTION, DEFAULT_VALUE );
	}

    //binary field type
    @Override
    public int getType(){
        return( 4 );
    }
	
	public void setDisplayContentInLog( final boolean displayContentInLog )
	{
		this.displayContentInLog = displayContentInLog;
	}
	
	public boolean displayContentInLog()
	{
		return( this.displayContentInLog );
	}
}
