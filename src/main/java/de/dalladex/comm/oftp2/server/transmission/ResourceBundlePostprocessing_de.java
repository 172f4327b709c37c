/*
 * Provides the German log texts for receive-side processing, keyed like
 * ResourceBundlePostprocessing so that a caller uses one key and one argument list for both
 * languages. getContents returns a single static table covering signature removal and checking,
 * decryption, decompression, virtual file hashing, conversion, routing and file moves. It also
 * holds the step names under "module." and the word shown for an unknown size. Each text keeps the
 * argument numbering of its English counterpart, even where German word order moves a placeholder.
 */
package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.util.MecResourceBundle;

/**
 * Subclass of MecResourceBundle whose only behaviour is serving the German table below.
 */
public class ResourceBundlePostprocessing_de extends MecResourceBundle {
		
	/**
	 * Version number for Java serialization of this class.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public Object[][] getContents() {
		// Hands out the static array by reference, so every caller shares the same rows.
		return( CONTENTS );
	}

	/**
	 * Arguments fill placeholders by number. For "postprocessing.uncompress.success" the old size
	 * is {0}, the new size {1} and the ratio {2}, so sizes 100 and 400 give "Vorherige Größe: 100
	 * Bytes, Größe der dekomprimierten Daten: 400 Bytes". In "routing" the receiver is {0} and the
	 * target {1}. In "postprocessing.conversion.failed" the bracketed prefix is {0}, the
	 * conversion name {1} and the error {2}.
	 */
	static final Object[][] CONTENTS = {
		{ "postprocessing.start","Starte Datennachbearbeitung [{0}], Größe: {1} Bytes"},
		{ "postprocessing.start.ha","[{2}] Starte Datennachbearbeitung [{0}], Größe: {1} Bytes"},				
		{ "postprocessing.moved","Nachbearbeitete Daten wurden verschoben nach [{0}]"},
		{ "postprocessing.success","Die Daten wurden erfolgreich nachbearbeitet, warte auf Versand der positiven Empfangsbestätigung (EERP)"},
		{ "postprocessing.failed","Die Daten konnten nicht erfolgreich nachbearbeitet werden, negative Empfangsbestätigung wird generiert (NERP)"},
		{ "postprocessing.unsign.start","Die Übertragungsdaten sind signiert, entferne Signatur"},
		{ "postprocessing.unsign.success","Die Signatur wurde mit Hilfe des Zertifikats \"{0}\" entfernt"},
		{ "postprocessing.unsign.failed","Das Entfernen der Signatur schlug fehl: {0}"},						
		{ "postprocessing.verifysignature.start","Die Übertragungsdaten sind signiert, die digitale Signatur wird überprüft"},
		{ "postprocessing.verifysignature.success","Die digitale Signatur konnte erfolgreich mit Hilfe des Zertifikats \"{0}\" überprüft werden, der verwendete Hash Algorithmus ist \"{1}\""},
		{ "postprocessing.verifysignature.failed","Die digitale Signatur passt nicht zu den Daten, die Verifikation wurde mit Hilfe des Zertifikats \"{0}\" durchgeführt"},
		{ "postprocessing.verifysignature.failed.wrong.algorithm","Die digitale Sigantur passt zu den Daten (über Zertifikat  \"{0}\"), verwendet jedoch den falschen Hash Algorithmus. Der erwartete Hash Algorithmus ist \"{1}\", die Daten wurden jedoch über \"{2}\" signiert"},
		{ "postprocessing.verifysignature.error","Es gab einen Fehler beim Überprüfen der digitalen Signatur: {0}"},		
		{ "postprocessing.decrypt.start","Entschlüsseln der Übertragungsdaten [{0}]"},		
		{ "postprocessing.decrypt.success","Die Übertragungsdaten wurden mit Hilfe des Schlüssels \"{0}\" entschlüsselt"},
		{ "postprocessing.decrypt.failed","Es trat ein Fehler beim Entschlüsseln der Übertragungsdaten auf: {0}"},		
		{ "postprocessing.decrypt.failed.alias","Es trat ein Fehler beim Entschlüsseln der Übertragungsdaten auf, der benutzte Schlüsselalias war \"{0}\": {1}"},
		{ "postprocessing.uncompress.start","Dekomprimiere Übertragungsdaten [{0}]"},
		{ "postprocessing.uncompress.success","Die Übertragungsdaten wurden erfolgreich dekomprimiert. Vorherige Größe: {0} Bytes, Größe der dekomprimierten Daten: {1} Bytes, Kompressionsrate war: {2}"},
		{ "postprocessing.uncompress.failed","Es trat ein Fehler beim Dekomprimieren der Übertragungsdaten auf: {0}"},
		{ "postprocessing.hash.start","Generiere Hashwert der virtuellen Datei [{0}]"},		
		{ "postprocessing.hash.success","Hashwert der virtuellen Datei wurde erfolgreich generiert [{0}], Algorithmus ist \"{1}\""},
		{ "postprocessing.hash.failed","Der Hashwert der virtuellen Datei konnte nicht generiert werden: {0}"},		
		{"postprocessing.cert.failed.requirements","Nachrichten für den Zertifikataustausch dürfen nicht signiert, verschlüsselt oder komprimiert sein und dürfen keine signierte Bestätigung (EERP) anfordern"},		
		{ "postprocessing.conversion.start","[{0}] Konvertiere eingehende Daten ({1})"},		
		{ "postprocessing.conversion.success","[{0}] Die Daten wurden erfolgreich konvertiert ({1})"},
		{ "postprocessing.conversion.failed","[{0}] Die Datenkonvertiernug war nicht erfolgreich ({1}): ({2})"},
		{ "routing","Gateway: Der Empfänger der Übertragung ist \"{0}\" - die Nachricht wird unbearbeitet weitergeleitet an \"{1}\"."},						
		{ "file.move.failed",		
			"Das System konnte die Datei \"{0}\" nicht nach \"{1}\" verschieben, der Grund ist unbekannt"},
			
		//all modules
		{ "module.name","Nachbearbeitung"},
		{ "filesize.unknown","Unbekannt"},
		
		//module repeating names
		{ "module.conversion","Datenkonvertierung"}
		
		};

	
}
