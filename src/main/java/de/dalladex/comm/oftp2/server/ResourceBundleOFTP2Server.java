/*
 * Supplies the message patterns, keyed by name, for the log lines of server start, shutdown and
 * port listeners. The placeholders follow java.text.MessageFormat, where {0,number,#} prints a
 * port without grouping separators, for example 6619 instead of 6,619.
 */
package de.dalladex.comm.oftp2.server;

import de.dalladex.util.MecResourceBundle;

/**
 * English texts of the server start, shutdown and inbound port listeners
 */
public class ResourceBundleOFTP2Server extends MecResourceBundle {

    @Override
    public Object[][] getContents() {
        return (CONTENTS);
    }

    /**
     * Each row pairs a key with its pattern. Positional arguments fill the numbered braces, and
     * the quote inside listen.ssl is escaped for Java, not for MessageFormat.
     */
    static final Object[][] CONTENTS = {
        {"server.startup", "Starting {0} {1}"},
        {"server.started", "{0} is up and running, clients connect on port {1,number,#}"},
        {"server.already.running", "{0} is already running in this directory (lock file {1}), exiting"},
        {"server.shutdown", "{0} has been shut down"},
        {"module.name.inboundport", "[Inbound port]"},
        {"listen.failure", "Unable to listen on {0}:{1}: {2}"},
        {"port.already.bound", "The port {0} is already in use"},
        {"listen.stop", "Stopped listening on {0}"},
        {"listen.del", "Listener on port {0,number,#} deleted"},
        {"listen.nonssl", "Listening on {0} (no TLS)"},
        {"listen.ssl", "Listening on {0} (TLS, client authentication: {1}, protocols: {2}, key: \"{3}\")"},
        {"clientauthentication.none", "none"},
        {"clientauthentication.wanted", "wanted"},
        {"clientauthentication.required", "required"},
        {"tls.init.failed", "Unable to set up TLS for port {0}"},
        {"tlskey.change.detected", "The TLS key has changed to \"{0}\", the TLS listeners use it now"},
        {"tlskey.not.found.changed", "There is no TLS key anymore, the TLS listeners have been stopped"},};

}
