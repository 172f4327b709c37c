package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.server.command.CommandExchangeBuffer;
import de.dalladex.comm.oftp2.server.command.EERP;
import de.dalladex.comm.oftp2.server.command.NERP;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.security.BCCryptoHelper;
import de.dalladex.util.security.cert.CertificateManager;

import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fills the acknowledgement of a received transmission, the EERP after a successful
 * postprocessing, else the NERP. If the sender requested a signed EERP, the virtual file hash is
 * added and the acknowledgement is signed with the EERP signature key of the local station. The
 * signature of a received acknowledgement is checked over the same fields.
 */
public class AcknowledgementBuilder {

    /**
     * The fields the EERP signature is made over (RFC 5024, 5.3.6), in record order
     */
    private static final String[] EERP_SIGNED_FIELDS = {EERP.EERPDSN, EERP.EERPDATE, EERP.EERPTIME,
        EERP.EERPDEST, EERP.EERPORIG, EERP.EERPHSH};
    /**
     * The fields the NERP signature is made over (RFC 5024, 5.3.7), in record order
     */
    private static final String[] NERP_SIGNED_FIELDS = {NERP.NERPDSN, NERP.NERPDATE, NERP.NERPTIME,
        NERP.NERPDEST, NERP.NERPORIG, NERP.NERPCREA, NERP.NERPREAS, NERP.NERPHSH};
    private final MecResourceBundle rb;

    public AcknowledgementBuilder() {
        try {
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(ResourceBundleAcknowledgementBuilder.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
    }

    /**
     * Fills the EERP for the transmission; the destination is the sender of the transmission
     */
    public AcknowledgementPositive populateAndSignEERP(Logger logger, CommandExchangeBuffer eerp,
            Transmission transmission, CertificateManager certificateManagerEncSign) {
        eerp.setFieldValue(EERP.EERPDSN, transmission.getVirtualFilename());
        eerp.setFieldValue(EERP.EERPDATE, transmission.getVirtualFileDate());
        eerp.setFieldValue(EERP.EERPTIME, transmission.getVirtualFileTime());
        eerp.setFieldValue(EERP.EERPDEST, transmission.getTransmissionSender().getSSIDCODE());
        eerp.setFieldValue(EERP.EERPORIG, transmission.getTransmissionReceiver().getSSIDCODE());
        if (transmission.isRequestSignedEERP()) {
            logger.log(Level.INFO, this.rb.getResourceString("signed.eerp.requested"), transmission);
            try {
                this.sign(eerp, EERP.EERPHSH, EERP.EERPSIG, EERP_SIGNED_FIELDS, transmission,
                        certificateManagerEncSign, transmission.getTransmissionReceiver());
                logger.log(Level.INFO, this.rb.getResourceString("eerp.signed",
                        transmission.getEERPNERPSignatureAlgorithm().toUpperCase()), transmission);
            } catch (Exception e) {
                logger.log(Level.SEVERE, this.rb.getResourceString("eerp.sign.error", e.getMessage()), transmission);
            }
        } else {
            logger.log(Level.INFO, this.rb.getResourceString("unsigned.eerp.requested"), transmission);
        }
        return (new AcknowledgementPositive(transmission, eerp));
    }

    /**
     * Fills the NERP for the transmission with the reason; the local partner is its creator
     *
     * @param reasonText may be null
     */
    public AcknowledgementNegative populateAndSignNERP(Logger logger, CommandExchangeBuffer nerp,
            Transmission transmission, CertificateManager certificateManagerEncSign, String reasonCode,
            String reasonText, Partner localPartner) {
        nerp.setFieldValue(NERP.NERPDSN, transmission.getVirtualFilename());
        nerp.setFieldValue(NERP.NERPDATE, transmission.getVirtualFileDate());
        nerp.setFieldValue(NERP.NERPTIME, transmission.getVirtualFileTime());
        nerp.setFieldValue(NERP.NERPDEST, transmission.getTransmissionSender().getSSIDCODE());
        nerp.setFieldValue(NERP.NERPORIG, transmission.getTransmissionReceiver().getSSIDCODE());
        nerp.setFieldValue(NERP.NERPCREA, localPartner.getSSIDCODE());
        nerp.setFieldValue(NERP.NERPREAS, reasonCode);
        if (reasonText != null) {
            nerp.setFieldValue(NERP.NERPREAST, reasonText);
        }
        if (transmission.isRequestSignedEERP()) {
            logger.log(Level.INFO, this.rb.getResourceString("signed.nerp.requested"), transmission);
            try {
                this.sign(nerp, NERP.NERPHSH, NERP.NERPSIG, NERP_SIGNED_FIELDS, transmission,
                        certificateManagerEncSign, localPartner);
                logger.log(Level.INFO, this.rb.getResourceString("nerp.signed",
                        transmission.getEERPNERPSignatureAlgorithm().toUpperCase()), transmission);
            } catch (Exception e) {
                logger.log(Level.SEVERE, this.rb.getResourceString("nerp.sign.error", e.getMessage()), transmission);
            }
        } else {
            logger.log(Level.INFO, this.rb.getResourceString("unsigned.nerp.requested"), transmission);
        }
        return (new AcknowledgementNegative(transmission, nerp));
    }

    /**
     * Adds the virtual file hash and a detached CMS signature over the signed fields, made with
     * the key of the local partner's EERP signature certificate (category 1)
     */
    private void sign(CommandExchangeBuffer buffer, String hashField, String signatureField, String[] signedFields,
            Transmission transmission, CertificateManager certificateManager, Partner localPartner) throws Exception {
        String digest = transmission.getEERPNERPSignatureAlgorithm();
        if (digest == null) {
            throw new Exception("No signature algorithm for the cipher suite " + transmission.getCiphersuite());
        }
        if (transmission.getVirtualFileHash() != null) {
            buffer.setFieldValue(hashField, transmission.getVirtualFileHash());
        }
        byte[] fingerprint = localPartner.getCertificateFingerprintSHA1(1);
        X509Certificate certificate = certificateManager.getKeystoreCertificateByFingerprintSHA1NonNull(fingerprint).getX509Certificate();
        PrivateKey key = certificateManager.getPrivateKeyByFingerprintSHA1(fingerprint);
        //"sha-256" with an RSA key is SHA256WITHRSA
        String signatureAlgorithm = digest.replace("-", "").toUpperCase() + "WITH"
                + (certificate.getPublicKey().getAlgorithm().equals("EC") ? "ECDSA" : "RSA");
        buffer.setFieldValue(signatureField, new BCCryptoHelper().signCMS(this.getSignedContent(buffer, signedFields),
                signatureAlgorithm, certificate, key));
    }

    /**
     * Returns true if the signature of the received EERP or NERP is a signature of the passed
     * certificate (the partner's EERP signature certificate) over the signed fields
     */
    public boolean verifySignature(CommandExchangeBuffer acknowledgement, X509Certificate certificate) throws Exception {
        boolean positive = acknowledgement.getCommand().getName().equals("EERP");
        return (new BCCryptoHelper().verifySignatureCMS(
                this.getSignedContent(acknowledgement, positive ? EERP_SIGNED_FIELDS : NERP_SIGNED_FIELDS),
                acknowledgement.getFieldValue(positive ? EERP.EERPSIG : NERP.NERPSIG), certificate));
    }

    private byte[] getSignedContent(CommandExchangeBuffer buffer, String[] signedFields) throws Exception {
        ByteArrayOutputStream signedContent = new ByteArrayOutputStream();
        for (String field : signedFields) {
            signedContent.write(buffer.getFieldValue(field));
        }
        return (signedContent.toByteArray());
    }

}
