package de.dalladex.util.security.cert;

import java.security.KeyStore;

/**
 * A place where a key store is kept
 */
public interface KeystoreStorage {

    /**
     * Reads the key store from the storage
     */
    public KeyStore loadKeystore() throws Exception;

    /**
     * Password of the key store and of its private keys
     */
    public char[] getKeystorePass();

}
