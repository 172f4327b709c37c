/*
 * English texts of the transmission overview: the five column titles and one text for each
 * transmission direction.
 */
package de.dalladex.comm.oftp2.client.transmission;

import de.dalladex.util.MecResourceBundle;

/**
 * English texts of the transmission overview of the main window
 */
public class ResourceBundleTransmissionOverview extends MecResourceBundle {

    private static final long serialVersionUID = 1L;

    @Override
    public Object[][] getContents() {
        return (CONTENTS);
    }

    /**
     * TableModelTransmission builds the direction keys as "direction." plus getDirection(); for
     * example, direction 2 yields direction.2, shown as Outbound. A direction without a row here
     * has no text.
     */
    static final Object[][] CONTENTS = {
        {"header.direction", "Direction"},
        {"header.sender", "Sender"},
        {"header.receiver", "Receiver"},
        {"header.virtualfilename", "Virtual file name"},
        {"header.state", "State"},
        {"direction.1", "Inbound"},
        {"direction.2", "Outbound"},
        {"direction.3", "Routing"},};

}
