/*
 * Checks how a key storage behaves when it is loaded, changed and read again. When its rows are
 * deleted, loading seeds it with one key pair and sets a last-changed time greater than zero.
 * Storing a different keystore raises that time. After a reread, the manager no longer knows the
 * seeded pair. Storage 1 is deleted both before and after the test, so other tests see a freshly
 * seeded storage.
 */
package de.dalladex.util.security.cert;

import de.dalladex.comm.oftp2.database.DBDriverManagerHSQL;
import de.dalladex.util.security.keydata.KeydataAccessDB;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.Statement;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A key store that was never stored starts with the shipped key pair; a stored key store
 * changes the time of the last change, and a reread sees its content
 */
public class CertificateManagerTest {

    /**
     * This deletes every keydata row of the given storage type; the type is an int, so it is
     * concatenated into the SQL directly.
     */
    private static void deleteStorage(int storage) throws Exception {
        try (Connection connection = DBDriverManagerHSQL.instance().getConnectionWithoutErrorHandling(1);
                Statement statement = connection.createStatement()) {
            statement.execute("DELETE FROM keydata WHERE storagetype=" + storage);
        }
    }

    @Test
    public void testSeedStoreAndReread() throws Exception {
        DBDriverManagerHSQL.instance().startDBServer();
        KeydataAccessDB access = new KeydataAccessDB(DBDriverManagerHSQL.instance(), SystemEventManagerImplOFTP2.instance());
        //the TLS storage as in a new database
        deleteStorage(1);
        try {
            // A storage without rows reports 0 as its last change, which is why the later check
            // can demand a value above 0.
            assertEquals(0, access.getLastChanged(1));
            CertificateManager manager = new CertificateManager(Logger.getAnonymousLogger());
            manager.loadKeystoreCertificates(new KeystoreStorageImplDB(SystemEventManagerImplOFTP2.instance(),
                    DBDriverManagerHSQL.instance(), 1, "PKCS12"));
            long seeded = access.getLastChanged(1);
            assertTrue(seeded > 0);
            assertEquals(1, manager.getKeyStoreCertificateList().size());
            KeystoreCertificate certificate = manager.getKeyStoreCertificateList().get(0);
            assertTrue(certificate.getIsKeyPair());
            byte[] fingerprint = MessageDigest.getInstance("SHA-1").digest(certificate.getX509Certificate().getEncoded());
            // The stored fingerprint string must match the SHA-1 digest computed here over the
            // certificate's DER encoding.
            assertEquals(certificate.getFingerPrintSHA1(), KeystoreCertificate.fingerprintBytesToStr(fingerprint));
            assertEquals(certificate.getAlias(), manager.getAliasByFingerprint(fingerprint));
            // Alias and private key must both be found by that same fingerprint.
            assertNotNull(manager.getPrivateKeyByFingerprintSHA1(fingerprint));
            //a key store without the key pair is stored
            KeyStore empty = KeyStore.getInstance("PKCS12");
            // Loading with a null stream creates an empty PKCS12 store, which is then serialised
            // with the password "test".
            empty.load(null, null);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            empty.store(data, "test".toCharArray());
            // The short sleep lets the clock move on, so that the new last-change time can be
            // strictly greater than the seeded one.
            Thread.sleep(5);
            access.storeKeydata(1, data.toByteArray());
            assertTrue(access.getLastChanged(1) > seeded);
            // Rereading replaces the list with the content just stored. With an empty store, the
            // list becomes empty.
            manager.rereadKeystoreCertificates();
            assertTrue(manager.getKeyStoreCertificateList().isEmpty());
            assertNull(manager.getAliasByFingerprint(fingerprint));
            // Unlike the alias lookup, which returns null, these two lookups must throw when the
            // fingerprint is unknown.
            assertThrows(Exception.class, () -> manager.getPrivateKeyByFingerprintSHA1(fingerprint));
            assertThrows(Exception.class, () -> manager.getKeystoreCertificateByFingerprintSHA1NonNull(fingerprint));
        } finally {
            //the next load seeds the storage again
            deleteStorage(1);
        }
    }

}
