/*
 * Supplies German texts for the same eight acknowledgement keys as
 * ResourceBundleAcknowledgementBuilder, through a getContents that returns one static key/text
 * table.
 */
package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.util.MecResourceBundle;

public class ResourceBundleAcknowledgementBuilder_de extends MecResourceBundle {

	private static final long serialVersionUID = 1L;

	@Override
	public Object[][] getContents() {
		return( CONTENTS );
	}

	/**
	 * Each key matches a key of the English table, so callers use one key for both languages. The
	 * German sentence may put {0} anywhere, and it is still filled by the first argument: the
	 * algorithm name in the signing rows and the error text in the error rows.
	 */
	static final Object[][] CONTENTS = { 
		{ "signed.eerp.requested","Es wurde eine digital signierte Empfangsbestätigung angefordert (EERP)" },
		{ "unsigned.eerp.requested","Es wurde eine unsignierte Empfangsbestätigung angefordert (EERP)" },
		{ "eerp.signed","Die Empfangsbestätigung wurde mit dem Algorithmus {0} digital signiert, zusätzlich wurde ein Hashwert der Übertragungsdaten hinzugefügt (EERP)" },
		{ "nerp.signed","Die negative Empfangsbestätigung wurde mit dem Algorithmus {0} digital signiert, zusätzlich wurde ein Hashwert der Übertragungsdaten hinzugefügt (NERP)" },
		{ "eerp.sign.error","Es trat ein Fehler beim Signieren der Empfangsbestätigung auf (EERP): {0}" },
		{ "nerp.sign.error","Es trat ein Fehler beim Signieren der negativen Empfangsbestätigung auf (NERP): {0}" },
		{ "signed.nerp.requested","Es wurde eine digital signierte negative Empfangsbestätigung angefordert (NERP)" },
		{ "unsigned.nerp.requested","Es wurde eine unsignierte negative Empfangsbestätigung angefordert (NERP)" }
	};
	
}
