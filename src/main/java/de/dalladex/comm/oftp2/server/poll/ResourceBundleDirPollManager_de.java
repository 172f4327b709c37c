/*
 * German texts for the directory poll manager, as key and message pairs served through the
 * MecResourceBundle base class; the _de suffix is the naming that ResourceBundle uses to select
 * German locales.
 */
package de.dalladex.comm.oftp2.server.poll;

import de.dalladex.util.MecResourceBundle;

/**
 * LocaleBundle for the directory poll manager
 */
public class ResourceBundleDirPollManager_de extends MecResourceBundle {

    /**
     * Fixed serialization version for this bundle class.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public Object[][] getContents() {
        // Returns the static array itself, not a copy, so every lookup shares the same entries.
        return CONTENTS;
    }

    static final Object[][] CONTENTS = new Object[][]{
        {"none", "Keine"},
        {"manager.status.modified", "Die Verzeichnis\u00fcberwachung hat Verzeichnis\u00fcberwachungen ver\u00e4ndert, es werden {0} Verzeichnisse \u00fcberwacht"},
        {"manager.started", "Verzeichnis\u00fcberwachung f\u00fcr ausgehende Auftr\u00e4ge gestartet, {0} Verzeichnisse werden \u00fcberwacht"},
        {"poll.stopped", "[Verzeichnis\u00fcberwachung] \u00dcberwachung f\u00fcr den Empf\u00e4nger \"{0}\", Unterverzeichnis \"{1}\", virtueller Dateiname [\"{2}\"] wurde gestoppt."},
        {"poll.stopped.notscheduled", "[Verzeichnis\u00fcberwachung] Es wurde versucht, die \u00dcberwachung f\u00fcr den Empf\u00e4nger \"{0}\", Unterverzeichnis \"{1}\", virtueller Dateiname [\"{2}\"] zu stoppen - hier gab es jedoch keine \u00dcberwachnung."},
        {"poll.started", "[Verzeichnis\u00fcberwachung] \u00dcberwachung f\u00fcr den Empf\u00e4nger \"{0}\", Unterverzeichnis \"{1}\", virtueller Dateiname [\"{2}\"] wurde gestartet. Ignoriere: \"{3}\". Intervall: {4}s"},
        {"poll.updated", "[Verzeichnis\u00fcberwachung] \u00dcberwachung f\u00fcr den Empf\u00e4nger \"{0}\", Unterverzeichnis \"{1}\", virtueller Dateiname [\"{2}\"] wurde aktualisiert. Ignoriere: \"{3}\". Intervall: {4}s"},
        {"warning.ro", "[Verzeichnis\u00fcberwachung] Ausgangsdatei {0} ist schreibgesch\u00fctzt, Datei wird ignoriert."},
        {"warning.noread", "[Verzeichnis\u00fcberwachung] Kein Lesezugriff m\u00f6glich f\u00fcr die Ausgangsdatei {0}, Datei wird ignoriert."},
        {"warning.notcomplete", "[Verzeichnis\u00fcberwachung] Ausgangsdatei {0} ist noch nicht vollst\u00e4ndig vorhanden, Datei wird ignoriert."},
        {"messagefile.deleted", "[Verzeichnis\u00fcberwachung] {0}: Die Datei \"{1}\" wurde gel\u00f6scht und der Verarbeitungswarteschlange des Servers \u00fcbergeben."},
        {"directory.created", "[Verzeichnis\u00fcberwachung] Das Verzeichnis \"{0}\" wurde erstellt."},
        {"directory.created.error", "[Verzeichnis\u00fcberwachung] Das Verzeichnis \"{0}\" wurde nicht erstellt: {1}"},
        {"warning.move", "[Verzeichnis\u00fcberwachung] Die Datei \"{0}\" konnte nicht nach \"{1}\" verschoben werden und wird in diesem Pollvorgang ignoriert: {2}"},
        {"title.list.polls.running", "Zusammenfassung der \u00fcberwachten Verzeichnisse:"},
        {"title.list.polls.stopped", "Die folgenden \u00dcberwachungen wurden beendet"},
        {"title.list.polls.started", "Die folgenden \u00dcberwachungen wurden gestartet/aktualisiert"}
    };
}
