package de.dalladex.util.security.cert;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the certificates and keys of one key store. Partners refer to them by their SHA-1
 * fingerprint.
 */
public class CertificateManager {

    private final Logger logger;
    private KeystoreStorage storage = null;
    private volatile KeyStore keystore = null;
    private volatile List<KeystoreCertificate> certificateList = Collections.emptyList();

    public CertificateManager(Logger logger) {
        this.logger = logger;
    }

    /**
     * Loads the key store of the passed storage, a later reread reads the same storage
     */
    public void loadKeystoreCertificates(KeystoreStorage storage) throws Exception {
        this.storage = storage;
        this.rereadKeystoreCertificates();
    }

    /**
     * Reads the key store again from its storage, it might have been changed
     */
    public void rereadKeystoreCertificates() throws Exception {
        if (this.storage == null) {
            throw new Exception("No key store storage has been loaded");
        }
        KeyStore newKeystore = this.storage.loadKeystore();
        List<KeystoreCertificate> newList = new ArrayList<KeystoreCertificate>();
        for (String alias : Collections.list(newKeystore.aliases())) {
            if (newKeystore.getCertificate(alias) instanceof X509Certificate) {
                newList.add(new KeystoreCertificate(alias, (X509Certificate) newKeystore.getCertificate(alias),
                        newKeystore.isKeyEntry(alias)));
            }
        }
        this.keystore = newKeystore;
        this.certificateList = Collections.unmodifiableList(newList);
        this.logger.log(Level.FINE, "Key store loaded with " + newList.size() + " certificate(s)");
    }

    public List<KeystoreCertificate> getKeyStoreCertificateList() {
        return (this.certificateList);
    }

    public KeyStore getKeystore() {
        return (this.keystore);
    }

    /**
     * Returns the private key of the certificate with the passed fingerprint, throws an
     * exception if the key store holds no such key
     */
    public PrivateKey getPrivateKeyByFingerprintSHA1(byte[] fingerprintSHA1) throws Exception {
        KeystoreCertificate certificate = this.getKeystoreCertificateByFingerprintSHA1NonNull(fingerprintSHA1);
        if (!certificate.getIsKeyPair()) {
            throw new Exception("There is no private key for the certificate \"" + certificate.getAlias() + "\"");
        }
        return ((PrivateKey) this.keystore.getKey(certificate.getAlias(), this.storage.getKeystorePass()));
    }

    /**
     * Returns the certificate with the passed fingerprint, throws an exception if the key
     * store holds no such certificate
     */
    public KeystoreCertificate getKeystoreCertificateByFingerprintSHA1NonNull(byte[] fingerprintSHA1) throws Exception {
        KeystoreCertificate certificate = this.getKeystoreCertificateByFingerprintSHA1(fingerprintSHA1);
        if (certificate == null) {
            throw new Exception("There is no certificate with the fingerprint "
                    + (fingerprintSHA1 == null ? "null" : KeystoreCertificate.fingerprintBytesToStr(fingerprintSHA1))
                    + " in the key store");
        }
        return (certificate);
    }

    /**
     * Returns the alias of the certificate with the passed fingerprint, null if it is unknown
     */
    public String getAliasByFingerprint(byte[] fingerprintSHA1) {
        KeystoreCertificate certificate = this.getKeystoreCertificateByFingerprintSHA1(fingerprintSHA1);
        return (certificate == null ? null : certificate.getAlias());
    }

    private KeystoreCertificate getKeystoreCertificateByFingerprintSHA1(byte[] fingerprintSHA1) {
        if (fingerprintSHA1 == null) {
            return (null);
        }
        String fingerprint = KeystoreCertificate.fingerprintBytesToStr(fingerprintSHA1);
        for (KeystoreCertificate certificate : this.certificateList) {
            if (certificate.getFingerPrintSHA1().equals(fingerprint)) {
                return (certificate);
            }
        }
        return (null);
    }

}
