package de.dalladex.comm.oftp2.server.transmission;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;

/**
 * One line in the process/log for a transmission
 */
public class TransmissionLogEntry implements Serializable {

    /**
     * Used to check the version of the sender and receiver
     */
    private static final long serialVersionUID = 1L;
    private Level level = null;
    private long millis = 0;
    private String message = null;
    /**
     * Stays 4 unless setProcessState is called.
     */
    private int processState = Transmission.PROCESS_STATE_IN_TRANSFER;

    /**
     * @return the level
     */
    public Level getLevel() {
        return level;
    }

    /**
     * @param level the level to set
     */
    public void setLevel(Level level) {
        this.level = level;
    }

    public void setLevel(int levelId) {
        // Level.parse accepts a numeric string. A known value gives the standard level (800 gives
        // INFO). Any other value gives a new level with that number.
        this.level = Level.parse(String.valueOf(levelId));
    }

    /**
     * @return the timestamp
     */
    public long getMillis() {
        return millis;
    }

    /**
     * @param millis the timestamp to set
     */
    public void setMillis(long millis) {
        this.millis = millis;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param entry the entry to set
     */
    public void setMessage(String entry) {
        this.message = entry;
    }

    /**
     * @return the processState
     */
    public int getProcessState() {
        return processState;
    }

    /**
     * @param processState the processState to set
     */
    public void setProcessState(int processState) {
        this.processState = processState;
    }

    /**
     * Convert this log instance to XML
     */
    public String toXML(int amountOfTab) {
        String tab = "";
        for (int i = 0; i < amountOfTab; i++) {
            tab += "\t";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(tab).append("<logentry>\n");
        builder.append(tab).append("\t<timestamp>").append(String.valueOf(this.millis)).append("</timestamp>\n");
        // Prints the level name, e.g. "INFO", or "null" if no level was set.
        builder.append(tab).append("\t<level>").append(String.valueOf(this.level)).append("</level>\n");
        //Place the log entry as CDATA, this is human readable compared to xml encoded entries
        builder.append(tab).append("\t<message>").append(this.toCDATA(message)).append("</message>\n");
        builder.append(tab).append("</logentry>\n");
        return (builder.toString());
    }

    /**
     * Returns the given string as a cdata string
     *
     */
    private String toCDATA(String input) {
        //a contained CDATA end marker is split so it cannot close the section early
        String escaped = input == null ? null : input.replace("]]>", "]]]]><![CDATA[>");
        // Example: "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>". A null message gives
        // "<![CDATA[null]]>".
        return ("<![CDATA[" + escaped + "]]>");
    }

    /**
     * Creates a JSON array entry from this log entry
     *
     * @param arrayNode
     */
    public void addToJSON(ArrayNode arrayNode) {
        // A new formatter per call, as SimpleDateFormat instances are not thread-safe.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS' UTC'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        ObjectNode rootNode = arrayNode.addObject();
        rootNode.put("timestamp", dateFormat.format(new Date(this.getMillis())));
        rootNode.put("unixtimestamp", this.getMillis());
        // Needs level to be set; written as its integer string, e.g. "800".
        rootNode.put("level", String.valueOf(this.level.intValue()));
        rootNode.put("entry", this.message);
    }

}
