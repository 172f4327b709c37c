/*
 * Holds one server event. Severity, origin and type are fixed at construction; subject and body
 * start empty, and user and origin host start null. The shared resource bundle is loaded once when
 * the class initialises, and typeToTextLocalized turns the type into display text through it.
 * SystemEventManagerImplOFTP2 builds its log line from that text and the other fields.
 */
package de.dalladex.util.systemevents;

import de.dalladex.util.MecResourceBundle;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Something the server reports: severity (1 info, 2 warning, 3 error), origin (1 system, 2 user)
 * and type (e.g. 100 shutdown, 117 port listener, 500 database, 1201 file delete).
 */
public class SystemEvent {

    public static final int SEVERITY_INFO = 1;
    public static final int SEVERITY_WARNING = 2;
    public static final int SEVERITY_ERROR = 3;
    public static final int ORIGIN_SYSTEM = 1;
    public static final int ORIGIN_USER = 2;

    /**
     * Loaded once for all instances. If the bundle cannot be found, class initialisation fails
     * with a RuntimeException, and no SystemEvent can then be created.
     */
    private static final MecResourceBundle rb;

    static {
        try {
            rb = (MecResourceBundle) ResourceBundle.getBundle(ResourceBundleSystemEvent.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
    }

    private final int severity;
    private final int origin;
    private final int type;
    /**
     * Subject and body default to "" so their getters return no null until set. User and host
     * default to null, which the event manager treats as not given.
     */
    private String subject = "";
    private String body = "";
    private String user = null;
    private String processOriginHost = null;

    public SystemEvent(int severity, int origin, int type) {
        this.severity = severity;
        this.origin = origin;
        this.type = type;
    }

    public int getSeverity() {
        return (this.severity);
    }

    public int getType() {
        return (this.type);
    }

    public String getSubject() {
        return (this.subject);
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return (this.body);
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getUser() {
        return (this.user);
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getProcessOriginHost() {
        return (this.processOriginHost);
    }

    public void setProcessOriginHost(String processOriginHost) {
        this.processOriginHost = processOriginHost;
    }

    /**
     * Returns the type as localized text, e.g. "File delete"
     */
    public String typeToTextLocalized() {
        try {
            // Type 1201 becomes key "type.1201" and the text "File delete". If the lookup throws
            // MissingResourceException, the bare number is returned instead, for example "42".
            return (rb.getResourceString("type." + this.type));
        } catch (MissingResourceException e) {
            return (String.valueOf(this.type));
        }
    }

}
