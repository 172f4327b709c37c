/*
 * Maps the one-character record indicator at the start of an OFTP2 command to a Command that
 * describes that record's field layout. A static block builds one instance of each of the
 * seventeen command classes when the class loads and keys it by its own getIndicator value.
 * getCommand then only looks the indicator up, so every caller gets the same shared instance for a
 * given indicator.
 */
package de.dalladex.comm.oftp2.server.command;

import java.util.HashMap;
import java.util.Map;

/**
 * This factory returns depending on a passed string representing the command
 * type the appropriate Command object.
 *
 */
public class CommandFactory {

    /**
     * Keyed by indicator; put overwrites, so a later command with an already used indicator would
     * replace the earlier one.
     */
    private final static Map<String, Command> COMMANDMAP = new HashMap<String, Command>();

    static {
        Command command = new SSID();
        COMMANDMAP.put(command.getIndicator(), command);
        command = new SSRM();
        COMMANDMAP.put(command.getIndicator(), command);
        command = new CD();
        COMMANDMAP.put(command.getIndicator(), command);
        command = new CDT();
        COMMANDMAP.put(command.getIndicator(), command);
        command = new ESID();
        COMMANDMAP.put(command.getIndicator(), command);
        command = new SFID();
        COMMANDMAP.put(command.getIndicator(), command);
        command = new SFPA();
        COMMANDMAP.put(command.getIndicator(), command);
        command = new SFNA();
        COMMANDMAP.put(command.getIndicator(), command);
        command = new EFID();
        COMMANDMAP.put(command.getIndicator(), command);
        command = new EFNA();
        COMMANDMAP.put(command.getIndicator(), command);
        command = new EFPA();
        COMMANDMAP.put(command.getIndicator(), command);
        command = new EERP();
        COMMANDMAP.put(command.getIndicator(), command);
        command = new SECD();
        COMMANDMAP.put(command.getIndicator(), command);
        command = new RTR();
        COMMANDMAP.put(command.getIndicator(), command);
        command = new AUCH();
        COMMANDMAP.put(command.getIndicator(), command);
        command = new AURP();
        COMMANDMAP.put(command.getIndicator(), command);
        command = new NERP();
        COMMANDMAP.put(command.getIndicator(), command);
    }

    /**
     * Upper-cases before the lookup, so "e" finds EERP just as "E" does, while digit indicators
     * such as "5" are unchanged. An indicator that no command registered returns null, and a null
     * argument throws NullPointerException.
     */
    public static Command getCommand(String indicator) {
        return (COMMANDMAP.get(indicator.toUpperCase()));
    }
}
