package de.dalladex.comm.oftp2.portlistener.gui;

import de.dalladex.util.MecResourceBundle;

/**
 * English texts of the dialog that selects the TLS protocols of a port listener
 */
public class ResourceBundlePortProtocols extends MecResourceBundle {

    @Override
    public Object[][] getContents() {
        return (CONTENTS);
    }

    static final Object[][] CONTENTS = {
        {"button.ok", "Ok"},
        {"button.cancel", "Cancel"},};

}
