/*
 * German texts for the cipher set dialog, under the same keys as the English bundle.
 * ResourceBundle lookup chooses this class for German locales because of the _de suffix.
 */
package de.dalladex.comm.oftp2.client.preferences;

import de.dalladex.util.MecResourceBundle;

/**
 * Resource bundle for dialog
 *
 */
public class ResourceBundlePortCiphers_de extends MecResourceBundle {

    private static final long serialVersionUID = 1L;

    @Override
    public Object[][] getContents() {
        // Returns the shared static array itself; the keys must stay in step with the English
        // bundle.
        return (CONTENTS);
    }

    /**
     * Language constants for this locale
     */
    static final Object[][] CONTENTS = {
        {"title", "An {0} gebundene Cipher"},
        {"button.ok", "Ok"},
        {"button.cancel", "Abbruch"},
        {"label.strong", "<HTML><strong>[Stark] </strong> Empfohlene Cipher Sets</HTML>"},
        {"label.weak", "<HTML><strong>[Schwach] </strong>Cipher Sets, die als unsicher geltene Algorithmen beinhalten</HTML>"},
        {"label.info", "Bitte wählen Sie die aktivierten Cipher Sets für dieses Netzwerkinterface/Port"}
    };
}
