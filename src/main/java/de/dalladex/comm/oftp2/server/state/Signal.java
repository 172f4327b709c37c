package de.dalladex.comm.oftp2.server.state;

import de.dalladex.comm.oftp2.server.command.CommandExchangeBuffer;
import de.dalladex.comm.oftp2.server.dataexchange.DataExchangeBuffer;

/**
 * A signal between the state machines and the processing of a session, e.g. F_DATA_RQ. It may
 * carry a command or a data exchange buffer.
 */
public class Signal {

    private final String name;
    private CommandExchangeBuffer command = null;
    private DataExchangeBuffer data = null;

    public Signal(String name) {
        this.name = name;
    }

    public Signal(String name, CommandExchangeBuffer command) {
        this.name = name;
        this.command = command;
    }

    public Signal(String name, DataExchangeBuffer data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return (this.name);
    }

    public CommandExchangeBuffer getCommand() {
        return (this.command);
    }

    public void setCommand(CommandExchangeBuffer command) {
        this.command = command;
    }

    public DataExchangeBuffer getData() {
        return (this.data);
    }
}
