/*
 * English texts for the dialog that picks the enabled cipher sets of an adapter and port.
 * getContents hands out the key/text array, and the title has a {0} placeholder.
 */
package de.dalladex.comm.oftp2.client.preferences;

import de.dalladex.util.MecResourceBundle;

/**
 * Resource bundle for dialog
 *
 */
public class ResourceBundlePortCiphers extends MecResourceBundle {

    private static final long serialVersionUID = 1L;

    @Override
    public Object[][] getContents() {
        // Returns the shared static array itself, not a copy.
        return (CONTENTS);
    }

    /**
     * Language constants for this locale
     */
    static final Object[][] CONTENTS = {
        {"title", "Ciphers bound to {0}"},
        {"button.ok", "Ok"},
        {"button.cancel", "Cancel"},
        {"label.strong", "<HTML><strong>[Strong] </strong> Recommended cipher sets</HTML>"},
        {"label.weak", "<HTML><strong>[Weak] </strong>Cipher sets that contain weak or already broken algorithms</HTML>"},
        {"label.info", "Please select the enabled cipher sets for this adapter/port"}
    };
}
