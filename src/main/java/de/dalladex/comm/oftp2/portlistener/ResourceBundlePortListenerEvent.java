/*
 * Maps each message key to its English text through getContents, which returns the static table
 * itself and not a copy. Texts holding {0} or {1} are patterns whose placeholders are filled with
 * arguments given along with the key; in listen.stop, for example, {0} is the port number.
 */
package de.dalladex.comm.oftp2.portlistener;

import de.dalladex.util.MecResourceBundle;

/**
 * English texts of the system events of the port listeners
 */
public class ResourceBundlePortListenerEvent extends MecResourceBundle {

    @Override
    public Object[][] getContents() {
        return (CONTENTS);
    }

    static final Object[][] CONTENTS = {
        {"subject.listener.started", "Inbound port listeners started"},
        {"info.listener.started", "These inbound port listeners have been started:"},
        {"subject.listener.restarted.configchange", "Inbound port listener restarted"},
        {"info.listener.restarted", "The TLS key has changed, this port listener uses the new key:"},
        {"subject.listener.stopped.notlskey", "TLS port listener stopped, there is no TLS key"},
        {"listen.stop", "The listener on port {0} has been stopped"},
        {"subject.listener.changed", "Inbound port listeners changed"},
        {"info.listener.added", "Added:"},
        {"info.listener.deleted", "Deleted:"},
        {"info.listener.summary", "The inbound port listeners are now:"},
        {"info.port", "Port {0}, TLS protocols: {1}"},
        {"info.adapter", "Adapter {0}"},
        {"info.tlskey", "TLS key \"{0}\" ({1})"},};

}
