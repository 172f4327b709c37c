/*
 * German texts of the transmission details dialog. The _de suffix makes ResourceBundle.getBundle
 * choose this class for a German locale when it loads the ResourceBundleTransmissionLog family.
 * Keys missing here are looked up in the base class.
 */
package de.dalladex.comm.oftp2.client.transmission.log;

import de.dalladex.util.MecResourceBundle;

/**
 * German texts of the transmission details dialog; {0} of transmission.ok.* is the partner
 */
public class ResourceBundleTransmissionLog_de extends MecResourceBundle {

    private static final long serialVersionUID = 1L;

    @Override
    public Object[][] getContents() {
        return (CONTENTS);
    }

    static final Object[][] CONTENTS = {
        {"title.inbound", "Details der eingehenden \u00dcbertragung"},
        {"title.outbound", "Details der ausgehenden \u00dcbertragung"},
        {"label.transmission", "\u00dcbertragung"},
        {"label.virtualfilenamedatetime", "Virtueller Dateiname|Datum|Zeit"},
        {"label.filedescription", "Dateibeschreibung"},
        {"label.filedescription.none", "Keine Dateibeschreibung"},
        {"label.state", "Status"},
        {"label.datasignature", "Datensignatur"},
        {"label.dataencryption", "Datenverschl\u00fcsselung"},
        {"button.ok", "Ok"},
        {"transmission.ok.inbound", "Daten erfolgreich von {0} empfangen"},
        {"transmission.ok.outbound", "Daten erfolgreich an {0} gesendet"},
        {"warning.postprocessing.problem.inbound", "Die benutzerdefinierte Nachverarbeitung der empfangenen Daten meldet ein Problem"},
        {"warning.postprocessing.problem.outbound", "Die benutzerdefinierte Nachverarbeitung der gesendeten Daten meldet ein Problem"},
        {"state.certificateexchange", "Zertifikataustausch"},
        {"state.routing", "Weiterleitung"},
        {"state.preprocessing", "Vorverarbeitung"},
        {"state.transmission", "\u00dcbertragung"},
        {"state.postprocessing", "Nachverarbeitung"},
        {"state.ack", "Empfangsbest\u00e4tigung (EERP/NERP)"},
        {"state.finish", "Abschluss"},};

}
