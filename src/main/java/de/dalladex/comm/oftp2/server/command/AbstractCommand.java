package de.dalladex.comm.oftp2.server.command;

/**
 * Superclass of all OFTP2 commands, finds a field by its name
 */
public abstract class AbstractCommand implements Command {

    private static final long serialVersionUID = 1L;

    @Override
    public Field getField(String name) {
        for (Field field : this.getFields()) {
            if (field.getName().equals(name)) {
                return (field);
            }
        }
        throw new IllegalArgumentException("Field " + name + " is not defined in the command " + this.getName());
    }

}
