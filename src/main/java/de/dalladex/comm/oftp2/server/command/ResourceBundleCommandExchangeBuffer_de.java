/*
 * Maps two message keys to German texts about received OFTP2 protocol messages, one for an invalid
 * character in a field and one for a command too short to analyse, each with numbered placeholders
 * such as {0} that are filled in when the message is built.
 */
package de.dalladex.comm.oftp2.server.command;

import de.dalladex.util.MecResourceBundle;

public class ResourceBundleCommandExchangeBuffer_de extends MecResourceBundle {

    private static final long serialVersionUID = 1L;

    @Override
    public Object[][] getContents() {
        // Hands out the shared static table itself, so every instance returns the same array.
        return CONTENTS;
    }

    /**
     * Each row pairs a key with its text; the first text takes three arguments (field name,
     * message name, full value), the second only the command.
     */
    static final Object[][] CONTENTS = {
        {"invalid.content.an",
            "Das Feld \"{0}\" (AN) der empfangenen OFTP2 Protokollnachricht \"{1}\" "
            + "beinhaltet ein ungültiges Zeichen. Vollständiger Wert: \"{2}\". Dieses Problem wird ignoriert."},
        {"error.command.structure",
            "Das eingehende Kommando \"{0}\" konnte nicht erfolgreich analysiert "
            + "werden (Der Inhalt des Kommandos ist zu kurz). Dies ist kein Problem "
            + "Ihres Examplesoft OFTP2 Systems. "
            + "Dies ist eine Protokollverletzung durch das OFTP2 Systems Ihres Partners."
            + " Es ist möglich, dass Ihr Partner ein OFTP1 System verwendet oder im Fehlerfall "
            + "in das OFTP1 Protokoll zurückfällt, das inkompatibel zu OFTP2 ist. "
            + "Findet dieses Problem beim Verbindungsaufbau statt, prüfen Sie bitte, "
            + "ob Sie das falsche Passwort übermitteln oder falsche Einstellungen der "
            + "Authentication Challenge getätigt haben. "
            + "Bitte kontaktieren Sie auch Ihren Partner, um das zu klären."}
    };
}
