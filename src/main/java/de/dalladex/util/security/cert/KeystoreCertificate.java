package de.dalladex.util.security.cert;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

/**
 * A certificate of a key store, with or without its private key
 */
public class KeystoreCertificate implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String alias;
    private final X509Certificate certificate;
    private final boolean isKeyPair;
    private final String fingerPrintSHA1;

    public KeystoreCertificate(String alias, X509Certificate certificate, boolean isKeyPair) throws Exception {
        this.alias = alias;
        this.certificate = certificate;
        this.isKeyPair = isKeyPair;
        this.fingerPrintSHA1 = fingerprintBytesToStr(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
    }

    /**
     * Displays a fingerprint as hex bytes separated by colons, e.g. "37:F1:E0"
     */
    public static String fingerprintBytesToStr(byte[] fingerprint) {
        return (HexFormat.ofDelimiter(":").withUpperCase().formatHex(fingerprint));
    }

    /**
     * True if the key store holds the private key of this certificate
     */
    public boolean getIsKeyPair() {
        return (this.isKeyPair);
    }

    public String getAlias() {
        return (this.alias);
    }

    /**
     * The SHA-1 fingerprint of the certificate, in the form of fingerprintBytesToStr
     */
    public String getFingerPrintSHA1() {
        return (this.fingerPrintSHA1);
    }

    public X509Certificate getX509Certificate() {
        return (this.certificate);
    }

}
