/*
 * Carries one request from a client to the server to lock or release a named module, together with
 * who asks. All fields are set once in the constructor and only read afterwards.
 */
package de.dalladex.util.modulelock;

import de.dalladex.util.clientserver.messages.ClientServerMessage;

/**
 * Client-server communication: asks the server for the lock of a module or gives it back
 */
public class ModuleLockRequest extends ClientServerMessage {

    private static final long serialVersionUID = 1L;
    /**
     * Values of type. The constructor accepts any int, so callers must pass one of these two.
     */
    public static final int TYPE_LOCK = 1;
    public static final int TYPE_RELEASE = 2;
    private final int type;
    private final String moduleName;
    private final LockClientInformation lockClientInformation;

    public ModuleLockRequest(int type, String moduleName, LockClientInformation lockClientInformation) {
        this.type = type;
        this.moduleName = moduleName;
        this.lockClientInformation = lockClientInformation;
    }

    public int getType() {
        return (this.type);
    }

    public String getModuleName() {
        return (this.moduleName);
    }

    /**
     * Who asks for the lock
     */
    public LockClientInformation getLockClientInformation() {
        return (this.lockClientInformation);
    }

    @Override
    public String toString() {
        // Names only the module, so lock and release requests for one module print alike.
        return ("Module lock request " + this.moduleName);
    }

}
