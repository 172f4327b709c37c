/*
 * Holds the German texts for the upper-case outcome codes of ResourceBundleErrorAnalysis, from
 * UNKNOWN and SUCCESS to the partner rejection codes, returned as one static key/text table by
 * getContents.
 */
package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.util.MecResourceBundle;

public class ResourceBundleErrorAnalysis_de extends MecResourceBundle {

	private static final long serialVersionUID = 1L;

	@Override
	public Object[][] getContents() {
		return( contents );
	}

	/**
	 * The comma after the last row is allowed in a Java array initializer and adds no empty row.
	 */
	static final Object[][] contents = {
		{ "UNKNOWN", "Allgemeiner Verarbeitungsfehler"},
		{ "SUCCESS", "Erfolg"},
		{ "EFID", "Protokollfehler: Falscher Zähler in Protokollstruktur"},
		{ "POSTPROCESSING","Fehler bei der Nachbearbeitung empfangener Daten"},
		{ "PREPROCESSING","Fehler bei der Vorbearbeitung zu sendener Daten"},
		{ "USER_CANCEL","Abbruch durch Benutzer"},
		{ "WAIT_TIME_EXCEEDED","Wartezeit auf Empfangsbestätigung überschritten"},
		{ "SFNA","Partner weisst Sendeanfrage zurück"},
		{ "EFNA","Partner weisst Übertragung zurück"},
		{ "NERP","Negative Empfangsbestätigung vom Partner erhalten"},
		{ "ESID","Session wurde mit Fehler beendet"},

	};
	
}
