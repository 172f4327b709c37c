/*
 * Supplies the German texts for the same keys as the base poll bundle; because of the _de suffix,
 * ResourceBundle.getBundle picks this class for a German locale when loading by the
 * ResourceBundlePoll base name.
 */
package de.dalladex.comm.oftp2.partner.gui.poll;

import de.dalladex.util.MecResourceBundle;

/**
 * Resource bundle for content
 */
public class ResourceBundlePoll_de extends MecResourceBundle {

    private static final long serialVersionUID = 1L;

    /**
     * Returns the shared CONTENTS table; entries are found by key, so their order, which differs
     * from the English bundle, does not matter. Umlauts are written as Unicode escapes so the
     * texts survive any source file encoding.
     */
    @Override
    public Object[][] getContents() {
        return CONTENTS;
    }

    /**
     * The content
     */
    static final Object[][] CONTENTS = {
        {"label.polldir", "Poll Verzeichnis"},
        {"tooltip.polldir", "Zu Pollverzeichnis springen"},
        {"label.info", "<HTML>Hier k\u00f6nnen Sie die Verzeichnis\u00fcberwachung definieren. "
            + "Der Server wird die entsprechenden Verzeichnisse durchsuchen und die gefundenen "
            + "Dateien an Ihre Partner versenden. Jeder Pollauftrag kann mit einem virtuellen "
            + "Dateinamen verkn\u00fcpft werden.</HTML>"},
        {"header.subdir", "Unterverzeichnis"},
        {"header.pollinterval", "Poll Intervall"},
        {"header.virtualfilename", "Virtueller Dateiname"},
        {"header.ignorelist", "Zu ignorierende Dateien"},
        {"header.recordformat", "Format"},
        {"header.sfidorig", "Sender \u00dcbertragung"},
        {"title.new", "Neue Verzeichnis\u00fcberwachung hinzuf\u00fcgen"},
        {"title.edit", "Bestehende Verzeichnis\u00fcberwachung bearbeiten"},
        {"button.new", "Neu"},
        {"button.edit", "Bearbeiten"},
        {"button.delete", "L\u00f6schen"},
    };
}
