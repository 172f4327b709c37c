/*
 * English texts of the transmission details dialog: titles by direction, field labels, success and
 * postprocessing messages by direction, and the names of the processing states. Its keys match
 * those of ResourceBundleTransmissionLog_de, which holds the German texts.
 */
package de.dalladex.comm.oftp2.client.transmission.log;

import de.dalladex.util.MecResourceBundle;

/**
 * English texts of the transmission details dialog; {0} of transmission.ok.* is the partner
 */
public class ResourceBundleTransmissionLog extends MecResourceBundle {

    private static final long serialVersionUID = 1L;

    @Override
    public Object[][] getContents() {
        return (CONTENTS);
    }

    /**
     * Texts come in pairs by direction, with the suffix .inbound or .outbound, so the code can
     * pick one by the direction of the transmission. The {0} in the transmission.ok texts is
     * filled with the partner. The state keys name the steps from certificate exchange through to
     * finish.
     */
    static final Object[][] CONTENTS = {
        {"title.inbound", "Inbound transmission details"},
        {"title.outbound", "Outbound transmission details"},
        {"label.transmission", "Transmission"},
        {"label.virtualfilenamedatetime", "Virtual file name|date|time"},
        {"label.filedescription", "File description"},
        {"label.filedescription.none", "No file description"},
        {"label.state", "State"},
        {"label.datasignature", "Data signature"},
        {"label.dataencryption", "Data encryption"},
        {"button.ok", "Ok"},
        {"transmission.ok.inbound", "Data received from {0} successfully"},
        {"transmission.ok.outbound", "Data sent to {0} successfully"},
        {"warning.postprocessing.problem.inbound", "The user defined postprocessing of the received data reported a problem"},
        {"warning.postprocessing.problem.outbound", "The user defined postprocessing of the sent data reported a problem"},
        {"state.certificateexchange", "Certificate exchange"},
        {"state.routing", "Routing"},
        {"state.preprocessing", "Preprocessing"},
        {"state.transmission", "Transmission"},
        {"state.postprocessing", "Postprocessing"},
        {"state.ack", "Acknowledgement (EERP/NERP)"},
        {"state.finish", "Finish"},};

}
