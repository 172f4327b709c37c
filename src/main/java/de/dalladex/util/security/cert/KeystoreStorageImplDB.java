package de.dalladex.util.security.cert;

import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.security.keydata.KeydataAccessDB;
import de.dalladex.util.systemevents.SystemEvent;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * Key store that is kept in the config database. A storage that has never been stored (a new
 * database) starts with the key pair of the key store that ships with the program.
 */
public class KeystoreStorageImplDB implements KeystoreStorage {

    private static final String INITIAL_KEYSTORE_RESOURCE = "keystore_initial.p12";
    private final SystemEventManagerImplOFTP2 eventManager;
    private final IDBDriverManager dbDriverManager;
    private final int storage;
    private final String keystoreType;

    /**
     * @param storage 1 = TLS, 2 = encryption and signature
     * @param keystoreType type of the key store, e.g. "PKCS12"
     */
    public KeystoreStorageImplDB(SystemEventManagerImplOFTP2 eventManager, IDBDriverManager dbDriverManager,
            int storage, String keystoreType) {
        this.eventManager = eventManager;
        this.dbDriverManager = dbDriverManager;
        this.storage = storage;
        this.keystoreType = keystoreType;
    }

    @Override
    public KeyStore loadKeystore() throws Exception {
        KeydataAccessDB access = new KeydataAccessDB(this.dbDriverManager, this.eventManager);
        byte[] data = access.getKeydata(this.storage);
        if (data == null) {
            try (InputStream in = KeystoreStorageImplDB.class.getResourceAsStream(INITIAL_KEYSTORE_RESOURCE)) {
                data = in.readAllBytes();
            }
            access.storeKeydata(this.storage, data);
            this.eventManager.newEvent(SystemEvent.SEVERITY_INFO, SystemEvent.ORIGIN_SYSTEM, 199, "Key store " + this.storage + " initialized",
                    "The key store has been created with the initial key pair of the program");
        }
        KeyStore keystore = KeyStore.getInstance(this.keystoreType);
        keystore.load(new ByteArrayInputStream(data), this.getKeystorePass());
        return (keystore);
    }

    @Override
    public char[] getKeystorePass() {
        return ("test".toCharArray());
    }

}
