package de.dalladex.util.clientserver;

/**
 * Asked before a client changes a configuration. Silent: the callback must not ask or inform the
 * user.
 */
public interface AllowModificationCallback {

    public boolean allowModification(boolean silent);

}
