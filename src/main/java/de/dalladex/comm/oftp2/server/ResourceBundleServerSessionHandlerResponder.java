/*
 * Holds a single pattern for an accepted connection: the listener goes in {0} and the remote side
 * in {1}.
 */
package de.dalladex.comm.oftp2.server;

import de.dalladex.util.MecResourceBundle;

/**
 * English texts of the inbound connections
 */
public class ResourceBundleServerSessionHandlerResponder extends MecResourceBundle {

    @Override
    public Object[][] getContents() {
        return (CONTENTS);
    }

    static final Object[][] CONTENTS = {
        {"incoming.connection", "Inbound connection on {0} from {1}"},};

}
