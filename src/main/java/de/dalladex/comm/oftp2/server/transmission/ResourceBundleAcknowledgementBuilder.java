/*
 * Supplies the English messages logged while building acknowledgements (EERP and NERP).
 * getContents returns one static table of key/text pairs, and in the signing and error rows the
 * {0} is filled with an argument such as the signing algorithm or the error message.
 */
package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.util.MecResourceBundle;

public class ResourceBundleAcknowledgementBuilder extends MecResourceBundle{

	private static final long serialVersionUID = 1L;

	@Override
	public Object[][] getContents() {
		return( CONTENTS );
	}

	static final Object[][] CONTENTS = { 
		{ "signed.eerp.requested","A signed acknowledgement (EERP) has been requested" },
		{ "unsigned.eerp.requested","An unsigned acknowledgement (EERP) has been requested" },
		{ "eerp.signed","The acknowledgement (EERP) has been signed using the algorithm {0}, transmission file hash has been added" },
		{ "nerp.signed","The negative acknowledgement (NERP) has been signed using the algorithm {0}, transmission file hash has been added" },
		{ "eerp.sign.error","An error occured during signing the acknowledgement (EERP): {0}" },
		{ "nerp.sign.error","An error occured during signing the negative acknowledgement (NERP): {0}" },
		{ "signed.nerp.requested","A signed negative acknowledgement (NERP) has been requested" },
		{ "unsigned.nerp.requested","An unsigned negative acknowledgement (NERP) has been requested" }
	};
	
}
