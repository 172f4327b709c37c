/*
 * Maps the client window's keys to English texts through getContents. The numbered placeholders
 * are filled from the arguments passed with each key, such as the product, host and port for the
 * title.
 */
package de.dalladex.comm.oftp2.client;

import de.dalladex.util.MecResourceBundle;

/**
 * English texts of the client main window
 */
public class ResourceBundleOFTP2Client extends MecResourceBundle {

    @Override
    public Object[][] getContents() {
        return (CONTENTS);
    }

    static final Object[][] CONTENTS = {
        {"title", "{0} Client - {1}:{2}"},
        {"menu.file", "File"},
        {"menu.file.preferences", "Preferences"},
        {"menu.file.partner", "Partner"},
        {"menu.file.exit", "Exit"},
        {"connected", "Connected to the server {0}:{1}"},
        {"connection.failed", "Unable to connect to the server {0}:{1} ({2}), is the server running?"},};

}
