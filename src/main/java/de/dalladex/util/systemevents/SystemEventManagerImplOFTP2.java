/*
 * Turns system events into java.util.logging records on the logger "de.dalladex.oftp2", through
 * one shared instance. newEvent maps severity to a log level and builds a line from the localized
 * type, subject, body, user and host; the overload with plain values creates a SystemEvent and
 * passes it on. The systemFailure overloads log a SEVERE record that carries the throwable and its
 * stack trace. The transmission methods build subject and body texts from a Transmission and hand
 * them to newEvent.
 */
package de.dalladex.util.systemevents;

import de.dalladex.comm.oftp2.server.transmission.ErrorAnalysis;
import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.util.database.IDBDriverManager;

import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Receives the system events of the server and writes them to the server log
 */
public class SystemEventManagerImplOFTP2 {

    /**
     * Created eagerly when the class initialises; the private constructor leaves instance() as the
     * only way in.
     */
    private static final SystemEventManagerImplOFTP2 INSTANCE = new SystemEventManagerImplOFTP2();

    private final Logger logger = Logger.getLogger("de.dalladex.oftp2");

    private SystemEventManagerImplOFTP2() {
    }

    public static SystemEventManagerImplOFTP2 instance() {
        return (INSTANCE);
    }

    public void newEvent(SystemEvent event) {
        // INFO is the default, so any severity other than 2 or 3, including an out-of-range value
        // such as 7, logs at INFO.
        Level level = Level.INFO;
        if (event.getSeverity() == SystemEvent.SEVERITY_WARNING) {
            level = Level.WARNING;
        } else if (event.getSeverity() == SystemEvent.SEVERITY_ERROR) {
            level = Level.SEVERE;
        }
        // Example: a severity 2 event of type 1201 with subject "x", body "y", user "u" and host
        // "h" logs at WARNING as "[Event: File delete] x: y (u@h)".
        StringBuilder text = new StringBuilder("[Event: " + event.typeToTextLocalized() + "] " + event.getSubject());
        // A null or empty body leaves out the ": body" part; the host is shown only together with
        // a user.
        if (event.getBody() != null && !event.getBody().isEmpty()) {
            text.append(": ").append(event.getBody());
        }
        if (event.getUser() != null) {
            text.append(" (").append(event.getUser());
            if (event.getProcessOriginHost() != null) {
                text.append("@").append(event.getProcessOriginHost());
            }
            text.append(")");
        }
        this.logger.log(level, text.toString());
    }

    public void newEvent(int severity, int origin, int type, String subject, String body) {
        SystemEvent event = new SystemEvent(severity, origin, type);
        event.setSubject(subject);
        event.setBody(body);
        this.newEvent(event);
    }

    /**
     * An unexpected problem of the system, the stack trace goes to the log
     */
    public void systemFailure(Throwable throwable) {
        // 100000 is the "System" type in the resource bundle.
        this.systemFailure(throwable, 100000);
    }

    public void systemFailure(Throwable throwable, int type) {
        // The event is built only to get the localized type text. It does not go through newEvent,
        // so the level is always SEVERE and subject, body and user play no part.
        SystemEvent event = new SystemEvent(SystemEvent.SEVERITY_ERROR, SystemEvent.ORIGIN_SYSTEM, type);
        this.logger.log(Level.SEVERE, "[Event: " + event.typeToTextLocalized() + "] " + throwable, throwable);
    }

    /**
     * A failure of a database statement, the SQL of the statement is part of the event
     */
    public void systemFailure(Throwable throwable, int type, Statement statement) {
        // The statement's toString is appended in brackets; for a null statement only the
        // throwable's message is kept.
        String sql = statement == null ? "" : " [" + statement + "]";
        // The original throwable stays as the cause, so its stack trace is logged under the
        // wrapper.
        this.systemFailure(new Exception(throwable.getMessage() + sql, throwable), type);
    }

    /**
     * A transmission has failed, the event tells why
     */
    public void newEventTransmissionError(Transmission transmission, IDBDriverManager dbDriverManager) {
        ErrorAnalysis analysis = new ErrorAnalysis();
        analysis.analyze(transmission);
        // " - details" is added only when the analysis has details text. The body always starts
        // with the category text, and type 1000 is "Processing".
        String details = analysis.getDetailsText() == null ? "" : " - " + analysis.getDetailsText();
        this.newEvent(SystemEvent.SEVERITY_ERROR, SystemEvent.ORIGIN_SYSTEM, 1000,
                "Transmission failed " + transmission.getInfoDisplayFile() + " " + transmission.getInfoDisplayPartner(),
                analysis.getCategoryText() + details);
    }

    /**
     * The user defined processing (shell command or move) of a transmission has failed
     */
    public void newEventUserDefinedPostprocessingError(Transmission transmission, IDBDriverManager dbDriverManager) {
        // Uses a fixed body that points to the transmission log; unlike the transmission error
        // case, no analysis is run.
        this.newEvent(SystemEvent.SEVERITY_ERROR, SystemEvent.ORIGIN_SYSTEM, 1000,
                "User defined processing failed " + transmission.getInfoDisplayFile() + " " + transmission.getInfoDisplayPartner(),
                "See the log of the transmission");
    }

}
