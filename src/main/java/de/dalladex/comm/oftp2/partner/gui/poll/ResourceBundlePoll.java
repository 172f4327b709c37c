/*
 * Supplies the English texts of the directory poll panel as key/value pairs: labels, a tooltip,
 * table column headers, dialog titles and button captions, all looked up by key through the
 * resource bundle machinery.
 */
package de.dalladex.comm.oftp2.partner.gui.poll;

import de.dalladex.util.MecResourceBundle;

/**
 * Resource bundle for content
 */
public class ResourceBundlePoll extends MecResourceBundle {

    private static final long serialVersionUID = 1L;

    /**
     * Hands the shared CONTENTS table to the bundle; each inner pair is key then text, and the
     * label.info text is wrapped in HTML so a Swing label renders it as markup.
     */
    @Override
    public Object[][] getContents() {
        return CONTENTS;
    }

    /**
     * The content
     */
    static final Object[][] CONTENTS = {
        {"label.polldir", "Poll directory"},
        {"tooltip.polldir", "Jump to poll directory"},
        {"label.info", "<HTML>This panel allows to define directory polls. "
            + "The server will pickup files found in these directories and send "
            + "them to the trading partner. Each poll could be assigned to a "
            + "virtual filename.</HTML>"},
        {"header.subdir", "Subdirectory"},
        {"header.pollinterval", "Poll interval"},
        {"header.virtualfilename", "Virtual filename"},
        {"header.ignorelist", "Ignore list"},
        {"header.sfidorig", "Transmission sender"},
        {"header.recordformat", "Format"},
        {"title.new", "Add new directory poll"},
        {"title.edit", "Edit existing directory poll"},
        {"button.new", "New poll"},
        {"button.edit", "Edit poll"},
        {"button.delete", "Delete poll"},
    };
}
