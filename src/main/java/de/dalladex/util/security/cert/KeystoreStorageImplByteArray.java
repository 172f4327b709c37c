package de.dalladex.util.security.cert;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;

/**
 * Key store that is kept in memory, e.g. the data of a key store the client got from the server
 */
public class KeystoreStorageImplByteArray implements KeystoreStorage {

    private final byte[] keystoreData;
    private final char[] keystorePass;
    private final String keystoreType;

    /**
     * @param keystoreType type of the key store, e.g. "PKCS12"
     */
    public KeystoreStorageImplByteArray(byte[] keystoreData, char[] keystorePass, String keystoreType) {
        this.keystoreData = keystoreData;
        this.keystorePass = keystorePass;
        this.keystoreType = keystoreType;
    }

    @Override
    public KeyStore loadKeystore() throws Exception {
        KeyStore keystore = KeyStore.getInstance(this.keystoreType);
        keystore.load(new ByteArrayInputStream(this.keystoreData), this.keystorePass);
        return (keystore);
    }

    @Override
    public char[] getKeystorePass() {
        return (this.keystorePass);
    }

}
