package de.dalladex.comm.oftp2.cert;

import java.io.Serializable;

/**
 * A certificate a partner uses, referred to by its SHA-1 fingerprint. Categories: 1 EERP
 * signature, 2 signature, 3 encryption, 4 session authentication (TLS)
 */
public class PartnerCertificateInformation implements Serializable {

    private static final long serialVersionUID = 1L;
    private final byte[] fingerprintSHA1;
    private final int category;

    public PartnerCertificateInformation(byte[] fingerprintSHA1, int category) {
        this.fingerprintSHA1 = fingerprintSHA1;
        this.category = category;
    }

    public byte[] getFingerprintSHA1() {
        return (this.fingerprintSHA1);
    }

    public int getCategory() {
        return (this.category);
    }

}
