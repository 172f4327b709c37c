/*
 * Runs the helper's CMS sign, ZLIB compress and CMS encrypt steps, and their reverses, on
 * in-memory streams. It uses the certificate and private key loaded once from the database key
 * storage. Each step is wrapped as a Step lambda, so apply can chain byte arrays from one step to
 * the next. The round trip covers three pairs of digest and cipher. A further test covers a
 * tampered byte, a foreign certificate and a decryption with the wrong key. A 4 MiB file goes
 * through the same chain with the last flag false.
 */
package de.dalladex.util.security;

import de.dalladex.comm.oftp2.database.DBDriverManagerHSQL;
import de.dalladex.util.security.cert.CertificateManager;
import de.dalladex.util.security.cert.KeystoreStorageImplDB;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Random;
import java.util.logging.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A file is signed, compressed and encrypted as the pre-processing does it, and comes back
 * through decryption, decompression and signature check as the post-processing does it. The
 * key is the one a new database is seeded with.
 */
public class BCCryptoHelperTest {

    private static final BCCryptoHelper helper = new BCCryptoHelper();
    private static X509Certificate certificate;
    private static PrivateKey key;

    /**
     * This interface lets stream methods that throw checked exceptions be passed as lambdas or
     * method references.
     */
    private interface Step {

        void apply(InputStream in, OutputStream out) throws Exception;
    }

    private static byte[] apply(byte[] data, Step step) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        step.apply(new ByteArrayInputStream(data), out);
        return (out.toByteArray());
    }

    @BeforeAll
    public static void loadKey() throws Exception {
        // The keystore of storage 2 is loaded and its first certificate is taken. Its SHA-1
        // fingerprint over the DER encoding is then used to look up both certificate and key, the
        // same way the processing finds them.
        DBDriverManagerHSQL.instance().startDBServer();
        CertificateManager manager = new CertificateManager(Logger.getAnonymousLogger());
        manager.loadKeystoreCertificates(new KeystoreStorageImplDB(SystemEventManagerImplOFTP2.instance(),
                DBDriverManagerHSQL.instance(), 2, "PKCS12"));
        X509Certificate seeded = manager.getKeyStoreCertificateList().get(0).getX509Certificate();
        byte[] fingerprint = MessageDigest.getInstance("SHA-1").digest(seeded.getEncoded());
        certificate = manager.getKeystoreCertificateByFingerprintSHA1NonNull(fingerprint).getX509Certificate();
        key = manager.getPrivateKeyByFingerprintSHA1(fingerprint);
    }

    /**
     * Signed, compressed, encrypted and back: the original bytes, the signature verifies and
     * its digest has the name the partner setting uses
     */
    @Test
    public void testRoundTrip() throws Exception {
        // 400 copies of the 23-byte segment make 9200 bytes of highly repetitive text. That is
        // what lets the compression check below demand less than a quarter of the signed size.
        byte[] original = "UNH+1+INVOIC:D:96A:UN'\n".repeat(400).getBytes();
        // Each case holds the signature algorithm, the digest name expected back, and the
        // encryption algorithm.
        String[][] cases = {{"SHA1WITHRSA", "sha1", "3des"}, {"SHA256WITHRSA", "sha-256", "aes256"},
            {"SHA512WITHRSA", "sha-512", "aes256"}};
        for (String[] c : cases) {
            byte[] signed = apply(original, (in, out) -> helper.signCMS(in, out, c[0], certificate, key, true));
            byte[] compressed = apply(signed, (in, out) -> helper.compressZLIB(in, out, true));
            assertTrue(compressed.length < signed.length / 4);
            byte[] encrypted = apply(compressed, (in, out) -> helper.encryptCMS(in, out, c[2], certificate, true));
            // The parser reads the content encryption OID from the envelope: "aes256" must give
            // AES-256-CBC and "3des" must give DES-EDE3-CBC.
            assertEquals(c[2].equals("aes256") ? CMSAlgorithm.AES256_CBC.getId() : CMSAlgorithm.DES_EDE3_CBC.getId(),
                    new CMSEnvelopedDataParser(encrypted).getEncryptionAlgOID());
            byte[] decrypted = apply(encrypted, (in, out) -> helper.decryptCMS(in, out, certificate, key));
            byte[] decompressed = apply(decrypted, helper::decompressZLIB);
            assertTrue(helper.verifySignatureCMS(new ByteArrayInputStream(decompressed), certificate));
            // The digest OID is taken from the signature and turned into a name; for example,
            // SHA256WITHRSA must give "sha-256".
            assertEquals(c[1], helper.convertOIDToAlgorithmName(
                    helper.getDigestAlgOIDFromSignature(new ByteArrayInputStream(decompressed), certificate)));
            // Removing the signature must yield the payload byte for byte, which proves that
            // decompression restored the signed data intact.
            assertArrayEquals(original, apply(decompressed, (in, out) -> helper.removeSignatureCMS(in, out, certificate)));
        }
    }

    /**
     * A changed byte breaks the signature, a signature of another key does not count, and
     * data encrypted for another key does not decrypt
     */
    @Test
    public void testTamperedAndWrongKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair otherPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=other");
        // The certificate is self-signed, valid from now for 86400000 ms (one day), and has the
        // same name as subject and issuer.
        X509Certificate other = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name,
                otherPair.getPublic()).build(new JcaContentSignerBuilder("SHA256WITHRSA").build(otherPair.getPrivate())));
        byte[] original = "ORDERS 4711 delivery Monday".getBytes();
        byte[] signed = apply(original, (in, out) -> helper.signCMS(in, out, "SHA256WITHRSA", certificate, key, true));
        // A signature made with the seeded key must not verify against an unrelated certificate.
        assertFalse(helper.verifySignatureCMS(new ByteArrayInputStream(signed), other));
        // ISO-8859-1 maps every byte to one character, so the string index of the payload is its
        // byte index inside the signed data.
        int index = new String(signed, StandardCharsets.ISO_8859_1).indexOf(new String(original, StandardCharsets.ISO_8859_1));
        // Index 7 of "ORDERS 4711..." is '4', and flipping its lowest bit turns it into '5'. The
        // signed bytes then no longer match the signature.
        signed[index + 7] ^= 1;
        assertFalse(helper.verifySignatureCMS(new ByteArrayInputStream(signed), certificate));
        //the challenge of the session authentication, encrypted as byte array
        byte[] challenge = new byte[20];
        new Random().nextBytes(challenge);
        // The byte array variants are checked here as a round trip with 3DES, on 20 random bytes.
        assertArrayEquals(challenge, helper.decryptCMS(helper.encryptCMS(challenge, "3des", certificate), certificate, key));
        byte[] encryptedForOther = helper.encryptCMS(challenge, "aes256", other);
        // Data encrypted for the other certificate has no recipient that matches the seeded key,
        // so decryption must fail.
        assertThrows(Exception.class, () -> helper.decryptCMS(encryptedForOther, certificate, key));
    }

    /**
     * A file above the in memory limit goes through the streamed variants
     */
    @Test
    public void testLargeFileStreamed() throws Exception {
        byte[] original = new byte[4 * 1024 * 1024];
        // The fixed seed 5 makes the 4 MiB input the same on every run. Random bytes hardly
        // compress, so no size check is made here.
        new Random(5).nextBytes(original);
        byte[] signed = apply(original, (in, out) -> helper.signCMS(in, out, "SHA256WITHRSA", certificate, key, false));
        byte[] compressed = apply(signed, (in, out) -> helper.compressZLIB(in, out, false));
        byte[] encrypted = apply(compressed, (in, out) -> helper.encryptCMS(in, out, "aes256", certificate, false));
        byte[] decompressed = apply(apply(encrypted, (in, out) -> helper.decryptCMS(in, out, certificate, key)),
                helper::decompressZLIB);
        assertTrue(helper.verifySignatureCMS(new ByteArrayInputStream(decompressed), certificate));
        assertArrayEquals(original, apply(decompressed, (in, out) -> helper.removeSignatureCMS(in, out, certificate)));
    }

}
