/*
 * Supplies the English log texts for an inbound data transfer as key and text pairs returned by
 * getContents. They include the module prefix and the messages for a finished, rejected,
 * interrupted, declined or canceled transfer.
 */
package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.util.MecResourceBundle;

/**
 * English texts of the inbound data transfer
 */
public class ResourceBundleTransmissionInbound extends MecResourceBundle {

    @Override
    public Object[][] getContents() {
        return (CONTENTS);
    }

    /**
     * The true and false keys turn a boolean's text into yes or no. inbound.transmission.ha
     * differs from inbound.transmission only by the node as a seventh argument.
     */
    static final Object[][] CONTENTS = {
        {"module.name", "[Inbound transfer]"},
        {"message.certexchange", "This is a certificate exchange"},
        {"true", "yes"},
        {"false", "no"},
        {"encrypted", "Encrypted: {0} ({1})"},
        {"signed", "Signed: {0} ({1})"},
        {"compressed", "Compressed: {0}"},
        {"inbound.transmission", "Inbound transmission from {0} to {1}, virtual filename \"{2}\", record format {3}\n{4}\nStored to {5}"},
        {"inbound.transmission.ha", "Inbound transmission from {0} to {1}, virtual filename \"{2}\", record format {3}\n{4}\nStored to {5} (node {6})"},
        {"file.description", "File description: {0}"},
        {"transmission.finished", "All data received: {0} bytes in {1} s ({2} kB/s)"},
        {"transfer.rejected", "The end of the file was rejected: {0}"},
        {"transfer.interrupted", "The transfer has been interrupted"},
        {"transfer.declined", "The file has been declined: {0} ({1})"},
        {"transfer.canceled", "The transfer has been canceled: {0}"},};

}
