/*
 * English display names of the system event types, keyed "type." plus the type number, for example
 * "type.1201" to "File delete".
 */
package de.dalladex.util.systemevents;

import de.dalladex.util.MecResourceBundle;

/**
 * English texts of the system event types
 */
public class ResourceBundleSystemEvent extends MecResourceBundle {

    @Override
    public Object[][] getContents() {
        return (CONTENTS);
    }

    /**
     * Key and text pairs that getContents returns; SystemEvent shows a type that has no entry here
     * as its bare number.
     */
    static final Object[][] CONTENTS = {
        {"type.100", "Server shutdown"},
        {"type.117", "Port listener"},
        {"type.199", "Certificate"},
        {"type.200", "TLS session"},
        {"type.500", "Database"},
        {"type.701", "Configuration change"},
        {"type.1000", "Processing"},
        {"type.1200", "File I/O"},
        {"type.1201", "File delete"},
        {"type.100000", "System"},};

}
