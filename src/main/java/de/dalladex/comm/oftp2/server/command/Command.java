package de.dalladex.comm.oftp2.server.command;

import java.io.Serializable;

/**
 * An OFTP2 command: its indicator and its fields in wire order
 */
public interface Command extends Serializable {

    public String getName();

    /**
     * The first byte of the command on the wire
     */
    public String getIndicator();

    /**
     * All fields of the command, the array order is the wire order
     */
    public Field[] getFields();

    public String getDescription();

    public String[] getPhaseDescription();

    /**
     * Name of the field that holds a reason code, null if the command has none
     */
    public String getCodeFieldName();

    public String getCodeDescription(int code);

    /**
     * Returns the field of the passed name, throws a runtime exception if the command has none
     */
    public Field getField(String name);

}
