/*
 * Holds the settings a datasheet is filled from. These are connection data (host, IP, port), a
 * free-text comment, four certificates as raw bytes, flags for signing, encryption, signed EERP,
 * authentication challenge and SSL, and a cipher suite name. Each value has a plain getter and
 * setter, nothing is checked or derived, and a new instance starts from the example defaults
 * written on the fields.
 */
package de.dalladex.comm.oftp2.datasheet;

/**
 * Information needed to send a datasheet
 *
 *
 */
public class DatasheetInformation {

    /**
     * Each suite name joins a symmetric cipher and a hash algorithm with a slash; these six are
     * the names defined here, though setCipherSuite stores any string it is given.
     */
    public static final String CIPHER_SUITE_3DES_SHA1 = "3DES/SHA-1";
    public static final String CIPHER_SUITE_AES256_SHA1 = "AES256/SHA-1";
    public static final String CIPHER_SUITE_3DES_SHA256 = "3DES/SHA-256";
    public static final String CIPHER_SUITE_AES256_SHA256 = "AES256/SHA-256";
    public static final String CIPHER_SUITE_3DES_SHA512 = "3DES/SHA-512";
    public static final String CIPHER_SUITE_AES256_SHA512 = "AES256/SHA-512";

    /**
     * Host, IP and port are kept as strings and never parsed here, so a port such as 3305 is not
     * range-checked and an IP is not validated.
     */
    private String host = "oftp2.company.example";
    private String ip = "10.10.10.10";
    private String port = "3305";
    /**
     * The default comment is one string holding three newline characters, giving four lines of
     * text.
     */
    private String comment
            = "Please send this document back\n"
            + "to fax no +1 123 123\n"
            + "or via mail to \n"
            + "contact@company.example";

    /**
     * The certificate fields stay null until a setter is called, so null means no certificate has
     * been given; the getters hand back the stored array reference itself.
     */
    private byte[] certVerifyEERPSignature = null;
    private byte[] certVerifyDataSignature = null;
    private byte[] certEncryptData = null;
    private byte[] certEncryptSessionAuthChallenge = null;
    /**
     * All five flags start false and the cipher suite starts as 3DES with SHA-1, so an untouched
     * instance asks for no signing, encryption, signed EERP, challenge or SSL.
     */
    private boolean requestSignedEERP = false;
    private boolean encryptData = false;
    private boolean signData = false;
    private boolean authenticationChallenge = false;
    private boolean useSSL = false;
    private String cipherSuite = CIPHER_SUITE_3DES_SHA1;

    public DatasheetInformation() {
    }

    public String getHost() {
        return (this.host);
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getIp() {
        return (this.ip);
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return (this.port);
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getComment() {
        return this.comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * @return the certVerifyEERPSignature
     */
    public byte[] getCertVerifyEERPSignature() {
        return certVerifyEERPSignature;
    }

    /**
     * @param certVerifyEERPSignature the certVerifyEERPSignature to set
     */
    public void setCertVerifyEERPSignature(byte[] certVerifyEERPSignature) {
        this.certVerifyEERPSignature = certVerifyEERPSignature;
    }

    /**
     * @return the certVerifyDataSignature
     */
    public byte[] getCertVerifyDataSignature() {
        return certVerifyDataSignature;
    }

    /**
     * @param certVerifyDataSignature the certVerifyDataSignature to set
     */
    public void setCertVerifyDataSignature(byte[] certVerifyDataSignature) {
        this.certVerifyDataSignature = certVerifyDataSignature;
    }

    /**
     * @return the certEncryptData
     */
    public byte[] getCertEncryptData() {
        return certEncryptData;
    }

    /**
     * @param certEncryptData the certEncryptData to set
     */
    public void setCertEncryptData(byte[] certEncryptData) {
        this.certEncryptData = certEncryptData;
    }    
    
   /**
     * @return the certEncryptSessionAuthChallenge
     */
    public byte[] getCertEncryptSessionAuthChallenge() {
        return certEncryptSessionAuthChallenge;
    }

    /**
     * @param certEncryptSessionAuthChallenge the certEncryptSessionAuthChallenge to set
     */
    public void setCertEncryptSessionAuthChallenge(byte[] certEncryptSessionAuthChallenge) {
        this.certEncryptSessionAuthChallenge = certEncryptSessionAuthChallenge;
    }
    
    /**
     * @return the requestSignedEERP
     */
    public boolean requestsSignedEERP() {
        return requestSignedEERP;
    }

    /**
     * @param requestSignedEERP the requestSignedEERP to set
     */
    public void setRequestSignedEERP(boolean requestSignedEERP) {
        this.requestSignedEERP = requestSignedEERP;
    }

    /**
     * @return the encryptData
     */
    public boolean encryptData() {
        return encryptData;
    }

    /**
     * @param encryptData the encryptData to set
     */
    public void setEncryptData(boolean encryptData) {
        this.encryptData = encryptData;
    }

    /**
     * @return the signData
     */
    public boolean signData() {
        return signData;
    }

    /**
     * @param signData the signData to set
     */
    public void setSignData(boolean signData) {
        this.signData = signData;
    }

    public boolean useAuthenticationChallenge() {
        return (this.authenticationChallenge);
    }

    public void setAuthenticationChallenge(boolean authenticationChallenge) {
        this.authenticationChallenge = authenticationChallenge;
    }

    public boolean useSSL() {
        return useSSL;
    }

    /**
     * The setter is named setUseSSLLocal but writes the same field that useSSL() reads.
     */
    public void setUseSSLLocal(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public String getCipherSuite() {
        return cipherSuite;
    }

    /**
     * Sets the used cipher suite.
     *
     * @param cipherSuite
     */
    public void setCipherSuite(String cipherSuite) {
        // No check against the CIPHER_SUITE constants is made; null or any other text is stored as
        // given.
        this.cipherSuite = cipherSuite;
    }

}
