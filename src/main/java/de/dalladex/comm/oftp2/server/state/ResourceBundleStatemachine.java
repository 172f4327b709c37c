/*
 * Supplies the English texts that the session state machines log, as key and pattern pairs. The
 * {0}, {1} and {2} slots take the arguments given with each key. The texts cover received signals
 * and data with their state, and the outcomes of identifying the remote partner.
 */
package de.dalladex.comm.oftp2.server.state;

import de.dalladex.util.MecResourceBundle;

/**
 * English texts of the session state machines
 */
public class ResourceBundleStatemachine extends MecResourceBundle {

    @Override
    public Object[][] getContents() {
        return (CONTENTS);
    }

    static final Object[][] CONTENTS = {
        {"signal.received", "[{0}] {1} received in state {2}"},
        {"data.received", "[{0}] Data received in state {1}"},
        {"partner.identification.failure", "The partner with the ODETTE ID \"{0}\" is unknown, the session is refused"},
        {"partner.identification.gatewaypartner", "The partner \"{0}\" is reached through a gateway and may not open a session directly, the session is refused"},
        {"partner.identification.wrongpartner", "Connected to partner \"{0}\" ({1}) but the remote station identifies itself as \"{2}\", the session is refused"},
        {"partner.identification.success", "Remote partner identified: {0}"},};

}
