/*
 * Tests the outbound pre-processing poll and the inbound post-processing poll end to end against
 * the HSQL database. setUp picks the first key pair in the encryption/signature key store (storage
 * 2) and gives its SHA-1 fingerprint to both the local station and the partner for categories 1 to
 * 3. Because both sides share the key pair, a file pre-processed for the partner can be fed back
 * as one received from it. Each test stores a transmission, calls the poll's run() directly, then
 * polls the database until the state or acknowledgement appears. Tests that change key stores save
 * their raw data first and restore and reread it in finally.
 */
package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.comm.oftp2.cert.exchange.CertificateExchange;
import de.dalladex.comm.oftp2.database.DBDriverManagerHSQL;
import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.partner.PartnerAccessDB;
import de.dalladex.comm.oftp2.server.command.CommandExchangeBuffer;
import de.dalladex.comm.oftp2.server.command.EERP;
import de.dalladex.comm.oftp2.server.command.NERP;
import de.dalladex.comm.oftp2.server.poll.PostprocessingPollThread;
import de.dalladex.comm.oftp2.server.poll.PreprocessingPollThread;
import de.dalladex.util.clientserver.ClientServer;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.security.BCCryptoHelper;
import de.dalladex.util.security.cert.CertificateManager;
import de.dalladex.util.security.cert.KeystoreCertificate;
import de.dalladex.util.security.cert.KeystoreStorageImplDB;
import de.dalladex.util.security.keydata.KeydataAccessDB;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.logging.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Outbound files are pre-processed by the poll of the server, received ones post-processed by
 * the post-processing poll, which stores an EERP or a NERP for them. The local station and the
 * partner use the key pair a new database is seeded with.
 */
public class PostprocessingTest {

    /**
     * Static, so one temporary directory is shared by the whole class and holds every test's
     * inbound and outbound files.
     */
    @TempDir
    static Path dir;
    private static final IDBDriverManager db = DBDriverManagerHSQL.instance();
    private static final BCCryptoHelper helper = new BCCryptoHelper();
    /**
     * Loaded from key storage 2. It supplies the shared key pair and the private keys for
     * decrypting and signing.
     */
    private static CertificateManager certificateManagerEncSign;
    /**
     * Loaded from key storage 1. The certificate exchange tests check that delivered certificates
     * land here too.
     */
    private static CertificateManager certificateManagerTLS;
    /**
     * The certificate of the shared key pair. It is used both to decrypt and to verify what the
     * local station signs.
     */
    private static X509Certificate certificate;
    private static Partner local;
    private static Partner partner;
    private static PreprocessingPollThread preprocessingPoll;
    private static PostprocessingPollThread postprocessingPoll;
    /**
     * True only when setUp inserted the local station itself, so tearDown leaves a station created
     * elsewhere untouched.
     */
    private static boolean createdLocalStation;

    @BeforeAll
    public static void setUp() throws Exception {
        DBDriverManagerHSQL.instance().startDBServer();
        certificateManagerEncSign = new CertificateManager(Logger.getAnonymousLogger());
        certificateManagerEncSign.loadKeystoreCertificates(new KeystoreStorageImplDB(SystemEventManagerImplOFTP2.instance(), db, 2, "PKCS12"));
        certificateManagerTLS = new CertificateManager(Logger.getAnonymousLogger());
        certificateManagerTLS.loadKeystoreCertificates(new KeystoreStorageImplDB(SystemEventManagerImplOFTP2.instance(), db, 1, "PKCS12"));
        // Takes the first entry that is a key pair. get() throws if the store holds none, which
        // fails the whole class in setUp.
        KeystoreCertificate keyPair = certificateManagerEncSign.getKeyStoreCertificateList().stream()
                .filter(KeystoreCertificate::getIsKeyPair).findFirst().get();
        certificate = keyPair.getX509Certificate();
        // The SHA-1 fingerprint is taken over the DER encoding, the same value later used to look
        // up private keys by fingerprint.
        byte[] fingerprint = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
        PartnerAccessDB access = new PartnerAccessDB(db);
        createdLocalStation = access.getLocalStation() == null;
        if (createdLocalStation) {
            Partner station = Partner.generate();
            station.setName("local");
            station.setSSIDCODE("O0013POSTLOCAL");
            station.setLocalStation(true);
            access.insertPartner(station);
        }
        local = access.getLocalStation();
        partner = TransmissionAccessDBTest.storedPartner("O0013POSTPARTNER");
        // Categories 1 to 3 get the same fingerprint. The tests later fetch the decryption key
        // through category 3 and the signing key through category 2.
        for (int category = 1; category <= 3; category++) {
            local.setCertificateFingerprintSHA1(category, fingerprint);
            partner.setCertificateFingerprintSHA1(category, fingerprint);
        }
        partner.setOutboundSignature(true);
        partner.setOutboundCompression(true);
        partner.setOutboundEncryption(true);
        partner.setCipher("aes256");
        partner.setSignatureAlgorithm("sha-256");
        // Both partners are written back, because the polls read partner settings from the
        // database and not from these objects.
        access.updatePartner(local);
        access.updatePartner(partner);
        ClientServer clientServer = new ClientServer(Logger.getAnonymousLogger(), 0);
        preprocessingPoll = new PreprocessingPollThread(clientServer, certificateManagerEncSign, db);
        postprocessingPoll = new PostprocessingPollThread(clientServer, certificateManagerEncSign, certificateManagerTLS, db);
    }

    /**
     * Other tests add their own local station
     */
    @AfterAll
    public static void tearDown() throws Exception {
        // Only the local-station flag is cleared. The partner row itself stays in the database.
        if (createdLocalStation) {
            local.setLocalStation(false);
            new PartnerAccessDB(db).updatePartner(local);
        }
    }

    /**
     * Stores a transmission received from the partner that holds the data, as the inbound data
     * transfer leaves it (transmitted, pending); the cipher suite is AES-256 with SHA-256
     */
    private static Transmission inbound(byte[] data, String virtualFilename, boolean encrypted, boolean signed,
            boolean compressed, boolean signedEERP) throws Exception {
        // Each call writes a new uniquely named temp file, so several inbound transmissions can
        // coexist in the shared directory.
        Path file = Files.write(Files.createTempFile(dir, "inbound", ".data"), data);
        Transmission transmission = new Transmission(db, file, null, partner, local, Transmission.PROCESS_STATE_TRANSMITTED,
                Transmission.DIRECTION_INBOUND, virtualFilename, null, partner, local);
        // Type 2 is chosen when CertificateExchange recognises the virtual filename as a
        // certificate transmission, type 1 otherwise.
        transmission.setTransmissionType(CertificateExchange.virtualFilenameIndicatesCertificateTransmission(virtualFilename) ? 2 : 1);
        transmission.setEncrypted(encrypted);
        transmission.setSigned(signed);
        transmission.setCompressed(compressed);
        transmission.setRequestSignedEERP(signedEERP);
        transmission.setCiphersuite("04");
        transmission.setSendState(db, Transmission.SEND_STATE_PENDING);
        assertTrue(new TransmissionAccessDB(db).insertTransmission(transmission));
        return (transmission);
    }

    private static Transmission reload(Transmission transmission) {
        return (new TransmissionAccessDB(db).getTransmissionAsTransaction(transmission.getVirtualFilename(),
                transmission.getVirtualFileDate(), transmission.getVirtualFileTime()));
    }

    /**
     * Runs the post-processing poll and returns the acknowledgement stored for the transmission
     */
    private static CommandExchangeBuffer postprocess(Transmission transmission) throws Exception {
        // The poll runs once. Then the acknowledgement table is checked up to 300 times, 100 ms
        // apart, so the wait is at most about 30 seconds.
        postprocessingPoll.run();
        for (int i = 0; i < 300; i++) {
            try (Connection connection = db.getConnectionWithoutErrorHandling(2);
                    PreparedStatement statement = connection.prepareStatement(
                            "SELECT ispositive,acknowledgementdata FROM acknowledgement WHERE transmissionid=?")) {
                statement.setInt(1, transmission.getDBId());
                try (ResultSet result = statement.executeQuery()) {
                    if (result.next()) {
                        // ispositive 1 selects an EERP, any other value a NERP. The stored bytes
                        // are then parsed into that command's fields.
                        CommandExchangeBuffer acknowledgement = new CommandExchangeBuffer(
                                result.getInt("ispositive") == 1 ? new EERP() : new NERP());
                        acknowledgement.setContent(result.getBytes("acknowledgementdata"));
                        return (acknowledgement);
                    }
                }
            }
            Thread.sleep(100);
        }
        // fail throws, so the return only satisfies the method's return type.
        return (fail("No acknowledgement stored for " + transmission.getVirtualFilename()));
    }

    /**
     * Builds a self-signed RSA 2048 certificate valid for one day (86,400,000 ms), with a serial
     * from System.nanoTime. It is in no key store, so it serves as a foreign key.
     */
    private static X509Certificate newCertificate(String subject) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name(subject);
        return (new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(System.nanoTime()), new Date(), new Date(System.currentTimeMillis() + 86400000L), name,
                pair.getPublic()).build(new JcaContentSignerBuilder("SHA256WITHRSA").build(pair.getPrivate()))));
    }

    /**
     * The pre-processing poll signs, compresses and encrypts the file for the partner; received
     * back, the post-processing restores the original bytes and stores an EERP
     */
    @Test
    public void testPreprocessedAndPostprocessed() throws Exception {
        // 300 copies of a 23-byte line make 6,900 bytes of highly repetitive data that compresses
        // well.
        byte[] original = "UNH+1+ORDERS:D:96A:UN'\n".repeat(300).getBytes();
        Path file = Files.write(dir.resolve("orders.edi"), original);
        Transmission outbound = Transmission.createNewOutbound(db, Transmission.TRANSMISSIONTYPE_DATA, file, "orders.edi",
                local, partner, Transmission.PROCESS_STATE_WAITING_FOR_PICK_UP, "orders", null, local, partner);
        assertTrue(new TransmissionAccessDB(db).insertTransmission(outbound));
        preprocessingPoll.run();
        Transmission preprocessed = reload(outbound);
        // Waits up to 300 × 100 ms. The loop ends once the process state is 2 or the send state is
        // 3, and the assertion after it tells which one happened.
        for (int i = 0; i < 300 && preprocessed.getProcessState() != 2 && preprocessed.getSendState() != 3; i++) {
            Thread.sleep(100);
            preprocessed = reload(outbound);
        }
        assertEquals(Transmission.PROCESS_STATE_PREPROCESSED, preprocessed.getProcessState());
        assertEquals("04", preprocessed.getCiphersuite());
        byte[] processed = Files.readAllBytes(preprocessed.getFile());
        // The envelope's content algorithm must be AES-256 CBC, matching the partner's "aes256"
        // cipher.
        assertEquals(CMSAlgorithm.AES256_CBC.getId(), new CMSEnvelopedDataParser(processed).getEncryptionAlgOID());
        //decrypted it is compressed: smaller than the signed data
        assertTrue(helper.decryptCMS(processed, certificate,
                certificateManagerEncSign.getPrivateKeyByFingerprintSHA1(local.getCertificateFingerprintSHA1(3))).length < original.length / 4);

        // The pre-processed bytes come back as a file received from the partner, flagged
        // encrypted, signed and compressed.
        Transmission inbound = inbound(processed, "ORDERS", true, true, true, false);
        CommandExchangeBuffer eerp = postprocess(inbound);
        assertEquals("EERP", eerp.getCommand().getName());
        // Text fields are padded, so they are trimmed before comparing. The time field is compared
        // as it is.
        assertEquals(inbound.getVirtualFilename(), eerp.getFieldValueString(EERP.EERPDSN).trim());
        assertEquals(inbound.getVirtualFileTime(), eerp.getFieldValueString(EERP.EERPTIME));
        // The EERP goes to the partner that sent the file, and the local station is its
        // originator.
        assertEquals(partner.getSSIDCODE(), eerp.getFieldValueString(EERP.EERPDEST).trim());
        assertEquals(local.getSSIDCODE(), eerp.getFieldValueString(EERP.EERPORIG).trim());
        // No signed EERP was requested, so the signature field is empty.
        assertEquals(0, eerp.getFieldValue(EERP.EERPSIG).length);
        Transmission postprocessed = reload(inbound);
        assertEquals(Transmission.PROCESS_STATE_POSTPROCESSED, postprocessed.getProcessState());
        // Post-processing must undo encryption, signature and compression byte for byte.
        assertArrayEquals(original, Files.readAllBytes(postprocessed.getFile()));
    }

    /**
     * A file encrypted for another key and a file whose signed content has been changed fail,
     * the transmission is marked failed and a NERP with the reason is stored
     */
    @Test
    public void testWronglyKeyedAndTamperedGiveNERP() throws Exception {
        byte[] original = "ORDERS 4711 delivery Monday".getBytes();
        // The data is encrypted for a new certificate whose private key is in no key store, so
        // decryption must fail.
        Transmission wronglyKeyed = inbound(helper.encryptCMS(original, "aes256", newCertificate("CN=other")),
                "ORDERS", true, false, false, false);
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        // The original text is found inside the signed bytes below, which lets one digit be
        // changed without touching the signature.
        helper.signCMS(new ByteArrayInputStream(original), signed, "SHA256WITHRSA", certificate,
                certificateManagerEncSign.getPrivateKeyByFingerprintSHA1(partner.getCertificateFingerprintSHA1(2)), true);
        byte[] tampered = signed.toByteArray();
        // ISO-8859-1 maps each byte to one char, so the string index is the byte index. "4711"
        // becomes "5711". If the text were not found, indexOf would give -1 and the write would
        // throw.
        tampered[new String(tampered, StandardCharsets.ISO_8859_1).indexOf("4711")] = '5';
        Transmission tamperedSigned = inbound(tampered, "ORDERS", false, true, false, false);
        // Each row holds the transmission, the expected NERP reason code and the expected send
        // state message. The tampered case expects an empty message.
        Object[][] cases = {{wronglyKeyed, "33", "File decryption failed"}, {tamperedSigned, "31", ""}};
        for (Object[] c : cases) {
            CommandExchangeBuffer nerp = postprocess((Transmission) c[0]);
            assertEquals("NERP", nerp.getCommand().getName());
            assertEquals(c[1], nerp.getFieldValueString(NERP.NERPREAS));
            assertEquals(local.getSSIDCODE(), nerp.getFieldValueString(NERP.NERPCREA).trim());
            Transmission failed = reload((Transmission) c[0]);
            assertEquals(Transmission.SEND_STATE_FAILED, failed.getSendState());
            // Post-processing failures are recorded under the send state code "POSTPROCESSING".
            assertEquals("POSTPROCESSING", failed.getSendStateCode());
            assertEquals(c[2], failed.getSendStateMessage());
        }
    }

    /**
     * A signed EERP carries the hash of the received file and a signature of the local station
     * over its fields
     */
    @Test
    public void testSignedEERP() throws Exception {
        byte[] data = "DELFOR 0815".getBytes();
        CommandExchangeBuffer eerp = postprocess(inbound(data, "DELFOR", false, false, false, true));
        // The hash field carries the SHA-256 digest of exactly the received bytes.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), eerp.getFieldValue(EERP.EERPHSH));
        ByteArrayOutputStream signedFields = new ByteArrayOutputStream();
        // The signed data is the raw field values concatenated in this order, and the signature is
        // checked against it.
        for (String field : new String[]{EERP.EERPDSN, EERP.EERPDATE, EERP.EERPTIME, EERP.EERPDEST, EERP.EERPORIG, EERP.EERPHSH}) {
            signedFields.write(eerp.getFieldValue(field));
        }
        byte[] signature = eerp.getFieldValue(EERP.EERPSIG);
        assertTrue(helper.verifySignatureCMS(signedFields.toByteArray(), signature, certificate));
        byte[] changed = signedFields.toByteArray();
        // Changing a single byte of the signed data must break verification.
        changed[0] = 'X';
        assertFalse(helper.verifySignatureCMS(changed, signature, certificate));
        // A signature from the local key must not verify against an unrelated certificate.
        assertFalse(helper.verifySignatureCMS(signedFields.toByteArray(), signature, newCertificate("CN=other")));
    }

    /**
     * A certificate request adds the partner's certificate to both key stores and is answered
     * with the local certificates; a signed, encrypted or compressed one is refused with 34
     */
    @Test
    public void testCertificateExchange() throws Exception {
        KeydataAccessDB keydata = new KeydataAccessDB(db, SystemEventManagerImplOFTP2.instance());
        // The raw key store data of both storages is saved so that finally can restore it for the
        // other tests.
        byte[] keystoreTLS = keydata.getKeydata(1);
        byte[] keystoreEncSign = keydata.getKeydata(2);
        try {
            X509Certificate delivered = newCertificate("CN=partner");
            // A certificate request whose content is the partner's DER-encoded certificate.
            CommandExchangeBuffer eerp = postprocess(inbound(delivered.getEncoded(), "ODETTE_CERTIFICATE_REQUEST", false, false, false, false));
            assertEquals("EERP", eerp.getCommand().getName());
            // The in-memory certificate managers must already hold the delivered certificate after
            // post-processing.
            for (CertificateManager manager : new CertificateManager[]{certificateManagerEncSign, certificateManagerTLS}) {
                assertTrue(manager.getKeyStoreCertificateList().stream().anyMatch(c -> c.getX509Certificate().equals(delivered)));
            }
            // Looks up the answering delivery: a type 2 transmission with the deliver virtual
            // filename, addressed to the partner. Its file must contain the local certificate.
            try (Connection connection = db.getConnectionWithoutErrorHandling(2);
                    PreparedStatement statement = connection.prepareStatement("SELECT filename FROM transmission WHERE "
                            + "virtualfilename=? AND direction=2 AND transmissiontype=2 AND receiverodetteid=?")) {
                statement.setString(1, CertificateExchange.VIRTUAL_FILENAME_DELIVER);
                statement.setString(2, partner.getSSIDCODE());
                try (ResultSet result = statement.executeQuery()) {
                    assertTrue(result.next());
                    assertTrue(CertificateFactory.getInstance("X.509").generateCertificates(
                            Files.newInputStream(Path.of(result.getString("filename")))).contains(certificate));
                }
            }
            // Each row sets exactly one of encrypted, signed or compressed. Every one of them must
            // be refused with reason 34 and marked failed.
            boolean[][] refused = {{true, false, false}, {false, true, false}, {false, false, true}};
            for (boolean[] flags : refused) {
                Transmission transmission = inbound(delivered.getEncoded(), CertificateExchange.VIRTUAL_FILENAME_DELIVER,
                        flags[0], flags[1], flags[2], false);
                assertEquals("34", postprocess(transmission).getFieldValueString(NERP.NERPREAS));
                assertEquals(Transmission.SEND_STATE_FAILED, reload(transmission).getSendState());
            }
        } finally {
            // The saved key stores are written back and both managers reread, undoing the
            // certificates this test added.
            keydata.storeKeydata(1, keystoreTLS);
            keydata.storeKeydata(2, keystoreEncSign);
            certificateManagerTLS.rereadKeystoreCertificates();
            certificateManagerEncSign.rereadKeystoreCertificates();
        }
    }

    /**
     * Two deliveries post-processed at once: the key stores in the database hold both
     * certificates, as a restarted server loads them
     */
    @Test
    public void testCertificatesDeliveredTogether() throws Exception {
        KeydataAccessDB keydata = new KeydataAccessDB(db, SystemEventManagerImplOFTP2.instance());
        byte[] keystoreTLS = keydata.getKeydata(1);
        byte[] keystoreEncSign = keydata.getKeydata(2);
        try {
            X509Certificate first = newCertificate("CN=first");
            X509Certificate second = newCertificate("CN=second");
            // Both deliveries are stored before the first postprocess call, so one poll run finds
            // both at once.
            Transmission deliverFirst = inbound(first.getEncoded(), CertificateExchange.VIRTUAL_FILENAME_DELIVER, false, false, false, false);
            Transmission deliverSecond = inbound(second.getEncoded(), CertificateExchange.VIRTUAL_FILENAME_DELIVER, false, false, false, false);
            //one run of the poll takes both
            assertEquals("EERP", postprocess(deliverFirst).getCommand().getName());
            assertEquals("EERP", postprocess(deliverSecond).getCommand().getName());
            for (int storage = 1; storage <= 2; storage++) {
                // The key stores are loaded fresh from the database rather than through the
                // managers. This shows that neither delivery's write overwrote the other.
                KeyStore keystore = new KeystoreStorageImplDB(SystemEventManagerImplOFTP2.instance(), db, storage, "PKCS12").loadKeystore();
                assertNotNull(keystore.getCertificateAlias(first));
                assertNotNull(keystore.getCertificateAlias(second));
            }
        } finally {
            // The saved key store data is restored and reread, so the two test certificates do not
            // stay in the shared stores.
            keydata.storeKeydata(1, keystoreTLS);
            keydata.storeKeydata(2, keystoreEncSign);
            certificateManagerTLS.rereadKeystoreCertificates();
            certificateManagerEncSign.rereadKeystoreCertificates();
        }
    }

}
