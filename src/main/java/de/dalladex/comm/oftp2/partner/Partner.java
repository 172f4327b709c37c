package de.dalladex.comm.oftp2.partner;

import de.dalladex.comm.oftp2.cert.PartnerCertificateInformation;
import de.dalladex.util.database.IDBDriverManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An OFTP2 partner: the local station, a further local identity, a remote partner that is
 * connected directly or through a gateway, or a gateway. Certificates are referred to by their
 * SHA-1 fingerprint, per category (1 EERP signature, 2 signature, 3 encryption, 4 session
 * authentication).
 */
public class Partner implements Serializable, Comparable<Partner> {

    private static final long serialVersionUID = 1L;
    /**
     * Timeout of the partner requests of the client, in ms
     */
    public static final long TIMEOUT_PARTNER_REQUEST = 30000L;

    /**
     * Negative as long as the partner is not stored
     */
    private int dbId = -1;
    private String name = "";
    private String ssidcode = "";
    /**
     * Password this server sends to the partner in its SSID
     */
    private String password = "";
    private boolean localStation = false;
    private boolean localIdentity = false;
    private boolean gateway = false;
    /**
     * SSIDCODE of the gateway this partner is reached through, null if it is connected directly
     */
    private String gatewayOdetteId = null;
    private String host = "localhost";
    private int port = 3305;
    private boolean ssl = false;
    private int connectionMode = 1;
    private boolean sessionAuthentication = false;
    private boolean outboundEncryption = false;
    private boolean outboundSignature = false;
    private boolean outboundCompression = false;
    private boolean signedEERPRequest = false;
    /**
     * "aes256" or "3des"
     */
    private String cipher = "aes256";
    /**
     * "sha1", "sha-256" or "sha-512"
     */
    private String signatureAlgorithm = "sha-256";
    private int preprocessing = 0;
    private int postprocessing = 0;
    private boolean allowUnmappedInboundVirtualfilename = true;
    private boolean mayUseLocalstationAsGateway = false;
    private final Map<Integer, PartnerCertificateInformation> certificateMap = new HashMap<Integer, PartnerCertificateInformation>();
    private final PartnerEventInformation partnerEvents = new PartnerEventInformation();

    public Partner() {
    }

    /**
     * A new partner with the default settings, not stored yet
     */
    public static Partner generate() {
        return (new Partner());
    }

    /**
     * Returns the partner that a transmission to the passed receiver is sent to in the session:
     * its gateway if it is routed, otherwise the receiver itself
     */
    public static Partner getSessionReceiverByTransmissionReceiver(IDBDriverManager dbDriverManager, Partner transmissionReceiver) {
        if (transmissionReceiver.usesGateway()) {
            return (new PartnerAccessDB(dbDriverManager).getPartner(transmissionReceiver.getGatewayOdetteId()));
        }
        return (transmissionReceiver);
    }

    /**
     * Converts a partner name into a name that can be created within a file system, the
     * characters \/:*?"<>| become '_'
     */
    public static String convertToValidFilename(String name) {
        String invalidChars = "\\/:*?\"<>|";
        String validFilename = name;
        for (int i = 0; i < invalidChars.length(); i++) {
            validFilename = validFilename.replace(invalidChars.charAt(i), '_');
        }
        return (validFilename);
    }

    public int getDBId() {
        return (this.dbId);
    }

    public void setDBId(int dbId) {
        this.dbId = dbId;
    }

    public String getName() {
        return (this.name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSSIDCODE() {
        return (this.ssidcode);
    }

    public void setSSIDCODE(String ssidcode) {
        this.ssidcode = ssidcode;
    }

    public String getPassword() {
        return (this.password);
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }

    public String toDisplayWithSSID() {
        return (this.name + " (" + this.ssidcode + ")");
    }

    public boolean isLocalStation() {
        return (this.localStation);
    }

    public void setLocalStation(boolean localStation) {
        this.localStation = localStation;
    }

    public boolean isLocalIdentity() {
        return (this.localIdentity);
    }

    public void setLocalIdentity(boolean localIdentity) {
        this.localIdentity = localIdentity;
    }

    /**
     * The local station or a further local identity
     */
    public boolean isLocal() {
        return (this.localStation || this.localIdentity);
    }

    public boolean isGateway() {
        return (this.gateway);
    }

    public void setIsGateway(boolean gateway) {
        this.gateway = gateway;
    }

    public boolean usesGateway() {
        return (this.gatewayOdetteId != null);
    }

    public String getGatewayOdetteId() {
        return (this.gatewayOdetteId);
    }

    public void setGatewayOdetteId(String gatewayOdetteId) {
        this.gatewayOdetteId = gatewayOdetteId;
    }

    public String getHost() {
        return (this.host);
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return (this.port);
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean useSSL() {
        return (this.ssl);
    }

    public void setUseSSL(boolean ssl) {
        this.ssl = ssl;
    }

    /**
     * 1 connect if there is data, 2 connect regularly to poll, 3 no outbound connection
     */
    public int getConnectionMode() {
        return (this.connectionMode);
    }

    public void setConnectionMode(int connectionMode) {
        this.connectionMode = connectionMode;
    }

    public boolean usesSessionAuthentication() {
        return (this.sessionAuthentication);
    }

    public void setSessionAuthentication(boolean sessionAuthentication) {
        this.sessionAuthentication = sessionAuthentication;
    }

    public boolean usesOutboundEncryption() {
        return (this.outboundEncryption);
    }

    public void setOutboundEncryption(boolean outboundEncryption) {
        this.outboundEncryption = outboundEncryption;
    }

    public boolean usesOutboundSignature() {
        return (this.outboundSignature);
    }

    public void setOutboundSignature(boolean outboundSignature) {
        this.outboundSignature = outboundSignature;
    }

    public boolean usesOutboundCompression() {
        return (this.outboundCompression);
    }

    public void setOutboundCompression(boolean outboundCompression) {
        this.outboundCompression = outboundCompression;
    }

    public boolean requestsSignedEERP() {
        return (this.signedEERPRequest);
    }

    public void setRequestsSignedEERP(boolean signedEERPRequest) {
        this.signedEERPRequest = signedEERPRequest;
    }

    public String getCipher() {
        return (this.cipher);
    }

    public void setCipher(String cipher) {
        this.cipher = cipher;
    }

    public String getSignatureAlgorithm() {
        return (this.signatureAlgorithm);
    }

    public void setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    /**
     * 0 none, 1 EBCDIC to ASCII, 2 ASCII to EBCDIC
     */
    public int getPreprocessing() {
        return (this.preprocessing);
    }

    public void setPreprocessing(int preprocessing) {
        this.preprocessing = preprocessing;
    }

    /**
     * 0 none, 1 EBCDIC to ASCII, 2 ASCII to EBCDIC
     */
    public int getPostprocessing() {
        return (this.postprocessing);
    }

    public void setPostprocessing(int postprocessing) {
        this.postprocessing = postprocessing;
    }

    public boolean allowsUnmappedInboundVirtualfilename() {
        return (this.allowUnmappedInboundVirtualfilename);
    }

    public void setAllowUnmappedInboundVirtualfilename(boolean allowUnmappedInboundVirtualfilename) {
        this.allowUnmappedInboundVirtualfilename = allowUnmappedInboundVirtualfilename;
    }

    public boolean mayUseLocalstationAsGateway() {
        return (this.mayUseLocalstationAsGateway);
    }

    public void setMayUseLocalstationAsGateway(boolean mayUseLocalstationAsGateway) {
        this.mayUseLocalstationAsGateway = mayUseLocalstationAsGateway;
    }

    /**
     * Returns the fingerprint of the certificate of the passed category, null if none is set
     */
    public byte[] getCertificateFingerprintSHA1(int category) {
        PartnerCertificateInformation information = this.getCertificateInformation(category);
        return (information == null ? null : information.getFingerprintSHA1());
    }

    /**
     * Sets the certificate of the passed category, a null fingerprint removes it
     */
    public void setCertificateFingerprintSHA1(int category, byte[] fingerprintSHA1) {
        if (fingerprintSHA1 == null) {
            this.certificateMap.remove(category);
        } else {
            this.certificateMap.put(category, new PartnerCertificateInformation(fingerprintSHA1, category));
        }
    }

    public PartnerCertificateInformation getCertificateInformation(int category) {
        return (this.certificateMap.get(category));
    }

    public PartnerEventInformation getPartnerEvents() {
        return (this.partnerEvents);
    }

    /**
     * A deep copy, made by serialization; null if that fails
     */
    @Override
    public Object clone() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(byteOut)) {
                out.writeObject(this);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(byteOut.toByteArray()))) {
                return (in.readObject());
            }
        } catch (Exception e) {
            return (null);
        }
    }

    /**
     * Partners are equal if they are the same stored partner: same DB id and SSIDCODE
     */
    @Override
    public boolean equals(Object anObject) {
        if (anObject == this) {
            return (true);
        }
        if (!(anObject instanceof Partner)) {
            return (false);
        }
        Partner partner = (Partner) anObject;
        return (partner.getDBId() == this.dbId && partner.getSSIDCODE().equals(this.ssidcode));
    }

    @Override
    public int hashCode() {
        return (this.dbId);
    }

    /**
     * Orders by name, ignoring case
     */
    @Override
    public int compareTo(Partner partner) {
        return (this.name.compareToIgnoreCase(partner.getName()));
    }

    @Override
    public String toString() {
        return (this.name);
    }

}
