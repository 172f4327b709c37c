/*
 * German texts for the inbound port dialog, using the same keys as the English base bundle: port,
 * network adapter, TLS, client authentication modes, and the headers and labels for ciphers and
 * protocols. The help entries are HTML strings that Swing renders with formatting. ResourceBundle
 * picks this class for German locales because of the _de suffix.
 */
package de.dalladex.comm.oftp2.client.preferences;

import de.dalladex.util.MecResourceBundle;

/**
 * Language constants for content this locale
 *
 */
public class ResourceBundlePortResource_de extends MecResourceBundle {

    /**
     * A fixed version number for Java serialization of this bundle class.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public Object[][] getContents() {
        // Returns the shared static array itself. Through ResourceBundle's parent chain, a key
        // that is missing here is looked up in the base-name bundle, so the English text would
        // appear instead.
        return (CONTENTS);
    }

    /**
     * Language constants for this locale
     */
    static final Object[][] CONTENTS = {
        {"title", "Eingangsport"},
        {"button.ok", "Ok"},
        {"button.cancel", "Abbrechen"},
        {"label.port", "Port"},
        {"label.port.help",
            "<HTML><strong>Port</strong><br><br>"
            + "Dies ist der Port, auf dem das System auf eingehende Verbindungen wartet. "
            + "Prinzipiell kann hier jeder Port verwendet werden, es gibt jedoch zwei Standardports:"
            + "<ul>"
            + "<li>3305 (ungesichert)</li>"
            + "<li>6619 (gesichert, TLS)</li>"
            + "</ul>"
            + "</HTML>"
        },
        {"label.adapter", "Netzwerkadapter"},
        {"label.adapter.help",
            "<HTML><strong>Netzwerkadapter</strong><br><br>"
            + "Dies ist IP Adresse des Netwerkadapters, an den der Port gebunden ist. "
            + "Bitte geben Sie hier \"0.0.0.0\" ein, wenn der Port an alle verfügbaren Netzwerkadapter "
            + "gebunden werden soll."
            + "</HTML>"
        },
        {"label.tls", "TLS"},
        {"label.tls.help",
            "<HTML><strong>TLS</strong><br><br>"
            + "Bei eingehenden Verbindungen fungiert das System als Server und bietet dem Client "
            + "eine Auswahl von TLS Protokollen an, die möglich sind. Der Client sollte "
            + "das Protokoll auswählen, was er als am sichersten bewertet. Es kann jedoch "
            + "eingehend jedes der angebotenen TLS Protokolle verwendet werden."
            + "</HTML>"
        },
        {"invalid.port", "Ungültiger Port"},
        {"label.clientauthentication", "Client Authentication"},
        {"clientauthentication.none", "Keine"},
        {"clientauthentication.wanted", "Wenn verfügbar"},
        {"clientauthentication.required", "Benötigt"},
        {"header.enabledcipher", "Aktivierte Verschlüsselung"},
        {"header.enabledprotocol", "Aktiviertes Protokoll"},
        {"label.cipher", "Verschlüsselung"},
        {"label.protocols", "Protokolle"},
        {"label.info", "Bitte wählen Sie die aktivierten Protokolle für diesen Netwerkadapter und Port"}
    };
}
