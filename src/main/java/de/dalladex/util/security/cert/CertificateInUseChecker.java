package de.dalladex.util.security.cert;

/**
 * Finds out where a certificate of a key store is used
 */
public interface CertificateInUseChecker {

    /**
     * Returns the usage of the certificate, without usage entries if it is not used
     */
    public CertificateInUseInfo checkUsed(KeystoreCertificate certificate);

}
