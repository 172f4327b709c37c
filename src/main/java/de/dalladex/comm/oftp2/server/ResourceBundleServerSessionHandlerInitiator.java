/*
 * Holds the two outbound log patterns; the failure text takes the target in {0} and the cause in
 * {1}.
 */
package de.dalladex.comm.oftp2.server;

import de.dalladex.util.MecResourceBundle;

/**
 * English texts of the outbound connections
 */
public class ResourceBundleServerSessionHandlerInitiator extends MecResourceBundle {

    @Override
    public Object[][] getContents() {
        return (CONTENTS);
    }

    static final Object[][] CONTENTS = {
        {"connection.established", "Outbound connection established to {0}"},
        {"connection.failed", "Outbound connection to {0} failed: {1}"},};

}
