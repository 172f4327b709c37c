package de.dalladex.util.modulelock;

import de.dalladex.util.clientserver.messages.ClientServerResponse;

/**
 * Client-server communication: if the client holds the lock of the module now, and who holds it
 */
public class ModuleLockResponse extends ClientServerResponse {

    private static final long serialVersionUID = 1L;
    private boolean lockGranted = false;
    private LockClientInformation lockKeeper = null;

    public ModuleLockResponse(ModuleLockRequest request) {
        super(request);
    }

    public boolean isLockGranted() {
        return (this.lockGranted);
    }

    public void setLockGranted(boolean lockGranted) {
        this.lockGranted = lockGranted;
    }

    /**
     * The holder of the lock, null if nobody holds it
     */
    public LockClientInformation getLockKeeper() {
        return (this.lockKeeper);
    }

    public void setLockKeeper(LockClientInformation lockKeeper) {
        this.lockKeeper = lockKeeper;
    }

}
