/*
 * Turns a transmission's stored send state code and message into a display category and an
 * optional detail line. analyze splits the code and looks up the category text in its bundle. It
 * then combines a reason text for the command with the stored message. The results stay in the
 * fields until the next analyze call.
 */
package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.comm.oftp2.server.command.EFNA;
import de.dalladex.comm.oftp2.server.command.ESID;
import de.dalladex.comm.oftp2.server.command.NERP;
import de.dalladex.comm.oftp2.server.command.SFNA;
import de.dalladex.util.MecResourceBundle;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Explains why a transmission failed, from its send state code (e.g. "PREPROCESSING", "SFNA.20")
 * and its send state message
 */
public class ErrorAnalysis {

    private final MecResourceBundle rb;
    /**
     * Both are null until analyze has run once.
     */
    private String categoryText = null;
    private String detailsText = null;

    public ErrorAnalysis() {
        try {
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundleErrorAnalysis.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
    }

    /**
     * The part of the code before '.' selects the category, a reason code after it is explained
     * by the command it came with
     */
    public void analyze(Transmission transmission) {
        String code = transmission.getSendStateCode() == null ? "UNKNOWN" : transmission.getSendStateCode();
        String category = code;
        String reasonText = null;
        int dotIndex = code.indexOf('.');
        // Only a dot after at least one character splits the code: SFNA.20 gives category SFNA and
        // reason 20. PREPROCESSING, or a code starting with a dot, is taken whole as the category.
        if (dotIndex > 0) {
            category = code.substring(0, dotIndex);
            try {
                int reason = Integer.parseInt(code.substring(dotIndex + 1));
                if (category.equals("SFNA")) {
                    reasonText = SFNA.getMessageByReasonCode(reason);
                } else if (category.equals("ESID")) {
                    reasonText = ESID.getMessageByReasonCode(reason);
                } else if (category.equals("EFNA")) {
                    reasonText = EFNA.getMessageByReasonCode(reason);
                } else if (category.equals("NERP")) {
                    reasonText = NERP.getMessageByReasonCode(reason);
                }
            } catch (NumberFormatException e) {
                //no reason code
            }
        }
        try {
            this.categoryText = this.rb.getResourceString(category);
        } catch (MissingResourceException e) {
            this.categoryText = this.rb.getResourceString("UNKNOWN");
        }
        String message = transmission.getSendStateMessage();
        // A blank message counts as none, so the details never end in an empty message.
        if (message != null && message.trim().isEmpty()) {
            message = null;
        }
        // Example: reason text A and message B give "A: B". If one of them is missing the other is
        // used alone, and if both are missing the details stay null.
        if (reasonText != null && message != null) {
            this.detailsText = reasonText + ": " + message;
        } else {
            this.detailsText = reasonText != null ? reasonText : message;
        }
    }

    public String getCategoryText() {
        return (this.categoryText);
    }

    /**
     * Null if there are no details
     */
    public String getDetailsText() {
        return (this.detailsText);
    }

}
