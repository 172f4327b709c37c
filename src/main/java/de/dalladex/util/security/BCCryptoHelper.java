package de.dalladex.util.security;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSCompressedDataGenerator;
import org.bouncycastle.cms.CMSCompressedDataParser;
import org.bouncycastle.cms.CMSCompressedDataStreamGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerId;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.ZlibCompressor;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Cryptographic message syntax (CMS) operations on Bouncy Castle: signature with encapsulated
 * content, encryption, ZLIB compression and their reverse operations. The in memory variants
 * write DER, the streamed variants (for large files) write BER.
 */
public class BCCryptoHelper {

    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public BCCryptoHelper() {
    }

    /**
     * Reads the stream to its end and returns the digest of its data
     */
    public byte[] generateFileHash(MessageDigest digest, InputStream in) throws Exception {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }
        return (digest.digest());
    }

    /**
     * Writes the data of the input as CMS signed data with encapsulated content
     *
     * @param signatureAlgorithm e.g. SHA256WITHRSA, SHA512WITHECDSA
     */
    public void signCMS(InputStream in, OutputStream out, String signatureAlgorithm, X509Certificate certificate,
            PrivateKey key, boolean inMemory) throws Exception {
        SignerInfoGenerator signerInfoGenerator = this.buildSignerInfoGenerator(signatureAlgorithm, certificate, key);
        JcaCertStore certificates = new JcaCertStore(List.of(certificate));
        if (inMemory) {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(signerInfoGenerator);
            generator.addCertificates(certificates);
            out.write(generator.generate(new CMSProcessableByteArray(in.readAllBytes()), true).getEncoded());
        } else {
            CMSSignedDataStreamGenerator generator = new CMSSignedDataStreamGenerator();
            generator.addSignerInfoGenerator(signerInfoGenerator);
            generator.addCertificates(certificates);
            try (OutputStream signedOut = generator.open(out, true)) {
                in.transferTo(signedOut);
            }
        }
    }

    /**
     * Returns a CMS signature of the data that does not hold the data itself (detached), e.g.
     * of the fields of an EERP
     */
    public byte[] signCMS(byte[] data, String signatureAlgorithm, X509Certificate certificate, PrivateKey key) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(this.buildSignerInfoGenerator(signatureAlgorithm, certificate, key));
        return (generator.generate(new CMSProcessableByteArray(data), false).getEncoded());
    }

    /**
     * Returns true if the detached CMS signature is a signature of the passed certificate over
     * the data
     */
    public boolean verifySignatureCMS(byte[] data, byte[] signature, X509Certificate certificate) throws Exception {
        Collection<SignerInformation> signers = new CMSSignedData(new CMSProcessableByteArray(data), signature)
                .getSignerInfos().getSigners(new JcaSignerId(certificate));
        if (signers.isEmpty()) {
            return (false);
        }
        try {
            return (signers.iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certificate)));
        } catch (CMSSignerDigestMismatchException e) {
            return (false);
        }
    }

    private SignerInfoGenerator buildSignerInfoGenerator(String signatureAlgorithm, X509Certificate certificate,
            PrivateKey key) throws Exception {
        return (new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(
                new JcaContentSignerBuilder(signatureAlgorithm).setProvider("BC").build(key), certificate));
    }

    /**
     * Returns true if the signed data holds a signature of the passed certificate that
     * matches the content
     */
    public boolean verifySignatureCMS(InputStream in, X509Certificate certificate) throws Exception {
        SignerInformation signer = this.getSigner(in, certificate);
        if (signer == null) {
            return (false);
        }
        try {
            return (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certificate)));
        } catch (CMSSignerDigestMismatchException e) {
            return (false);
        }
    }

    /**
     * Returns the OID of the digest algorithm the certificate's signature uses
     */
    public String getDigestAlgOIDFromSignature(InputStream in, X509Certificate certificate) throws Exception {
        SignerInformation signer = this.getSigner(in, certificate);
        if (signer == null) {
            throw new Exception("The data is not signed with the certificate " + certificate.getSubjectX500Principal());
        }
        return (signer.getDigestAlgOID());
    }

    /**
     * Returns the name of a digest OID as the partner settings write it: "sha1", "sha-256",
     * "sha-512"; an unknown OID is returned as it is
     */
    public String convertOIDToAlgorithmName(String oid) {
        if (oid.equals(CMSAlgorithm.SHA1.getId())) {
            return ("sha1");
        } else if (oid.equals(CMSAlgorithm.SHA256.getId())) {
            return ("sha-256");
        } else if (oid.equals(CMSAlgorithm.SHA512.getId())) {
            return ("sha-512");
        }
        return (oid);
    }

    /**
     * Writes the content of the signed data, without its signature. The signature is not
     * verified here.
     */
    public void removeSignatureCMS(InputStream in, OutputStream out, X509Certificate certificate) throws Exception {
        CMSSignedDataParser parser = new CMSSignedDataParser(
                new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(), new BufferedInputStream(in));
        parser.getSignedContent().getContentStream().transferTo(out);
    }

    /**
     * Parses the signed data and returns the signer information of the certificate, null if
     * there is none
     */
    private SignerInformation getSigner(InputStream in, X509Certificate certificate) throws Exception {
        CMSSignedDataParser parser = new CMSSignedDataParser(
                new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(), new BufferedInputStream(in));
        parser.getSignedContent().drain();
        Collection<SignerInformation> signers = parser.getSignerInfos().getSigners(new JcaSignerId(certificate));
        return (signers.isEmpty() ? null : signers.iterator().next());
    }

    /**
     * Writes the data of the input as CMS compressed data (ZLIB)
     */
    public void compressZLIB(InputStream in, OutputStream out, boolean inMemory) throws Exception {
        if (inMemory) {
            out.write(new CMSCompressedDataGenerator().generate(
                    new CMSProcessableByteArray(in.readAllBytes()), new ZlibCompressor()).getEncoded());
        } else {
            try (OutputStream compressedOut = new CMSCompressedDataStreamGenerator().open(out, new ZlibCompressor())) {
                in.transferTo(compressedOut);
            }
        }
    }

    /**
     * Writes the content of CMS compressed data (ZLIB)
     */
    public void decompressZLIB(InputStream in, OutputStream out) throws Exception {
        new CMSCompressedDataParser(new BufferedInputStream(in)).getContent(new ZlibExpanderProvider())
                .getContentStream().transferTo(out);
    }

    /**
     * Writes the data of the input as CMS enveloped data for the owner of the certificate
     *
     * @param cipher "aes256" for AES-256-CBC, else DES-EDE3-CBC
     */
    public void encryptCMS(InputStream in, OutputStream out, String cipher, X509Certificate certificate,
            boolean inMemory) throws Exception {
        if (inMemory) {
            out.write(this.encryptCMS(in.readAllBytes(), cipher, certificate));
        } else {
            CMSEnvelopedDataStreamGenerator generator = new CMSEnvelopedDataStreamGenerator();
            generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate).setProvider("BC"));
            try (OutputStream encryptedOut = generator.open(out, this.buildEncryptor(cipher))) {
                in.transferTo(encryptedOut);
            }
        }
    }

    /**
     * Returns the data as CMS enveloped data for the owner of the certificate
     */
    public byte[] encryptCMS(byte[] data, String cipher, X509Certificate certificate) throws Exception {
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate).setProvider("BC"));
        return (generator.generate(new CMSProcessableByteArray(data), this.buildEncryptor(cipher)).getEncoded());
    }

    private OutputEncryptor buildEncryptor(String cipher) throws Exception {
        ASN1ObjectIdentifier algorithm = "aes256".equals(cipher) ? CMSAlgorithm.AES256_CBC : CMSAlgorithm.DES_EDE3_CBC;
        return (new JceCMSContentEncryptorBuilder(algorithm).setProvider("BC").build());
    }

    /**
     * Writes the content of CMS enveloped data that has been encrypted for the certificate
     */
    public void decryptCMS(InputStream in, OutputStream out, X509Certificate certificate, PrivateKey key) throws Exception {
        CMSEnvelopedDataParser parser = new CMSEnvelopedDataParser(new BufferedInputStream(in));
        RecipientInformation recipient = parser.getRecipientInfos().get(new JceKeyTransRecipientId(certificate));
        if (recipient == null) {
            throw new Exception("The data is not encrypted for the certificate " + certificate.getSubjectX500Principal());
        }
        recipient.getContentStream(new JceKeyTransEnvelopedRecipient(key).setProvider("BC")).getContentStream().transferTo(out);
    }

    /**
     * Returns the content of CMS enveloped data that has been encrypted for the certificate
     */
    public byte[] decryptCMS(byte[] data, X509Certificate certificate, PrivateKey key) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        this.decryptCMS(new ByteArrayInputStream(data), out, certificate, key);
        return (out.toByteArray());
    }

}
