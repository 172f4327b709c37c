/*
 * Imports the X.509 certificates that a partner sends in an inbound transmission and, when the
 * file is a request, answers with the local station's certificates.
 * processInboundCertificateExchangeRequest parses the file and hands the same certificates to
 * importCertificates twice, once for the encryption and signature key store (storage 2) and once
 * for the TLS key store (storage 1). Each import loads its key store from the database, adds only
 * new entries, writes it back and makes its manager reread it. The static KEYSTORE_LOCK is shared
 * by every instance, so imports from parallel transmissions run one after another. A request then
 * goes through deliverLocalCertificates, which writes a PKCS#7 file, queues an outbound
 * transmission and tells the clients to refresh.
 */
package de.dalladex.comm.oftp2.cert.exchange;

import de.dalladex.comm.oftp2.clientserver.message.RefreshClientTransmissionOverviewList;
import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.server.command.FieldAN;
import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.comm.oftp2.server.transmission.TransmissionAccessDB;
import de.dalladex.util.OFTP2Tools;
import de.dalladex.util.clientserver.ClientServer;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.security.cert.CertificateManager;
import de.dalladex.util.security.cert.KeystoreStorageImplDB;
import de.dalladex.util.security.keydata.KeydataAccessDB;
import de.dalladex.util.systemevents.SystemEvent;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Certificate exchange: a partner sends its certificates in a file with one of the virtual
 * filenames below (X.509 certificates as DER, PEM or PKCS#7, never signed, compressed or
 * encrypted). They are added to the key stores; a request is answered with the certificates of
 * the local station.
 */
public class CertificateExchange {

    public static final String VIRTUAL_FILENAME_REQUEST = "ODETTE-CERTIFICATE-REQUEST";
    public static final String VIRTUAL_FILENAME_DELIVER = "ODETTE-CERTIFICATE-DELIVER";
    public static final String VIRTUAL_FILENAME_REPLACE = "ODETTE-CERTIFICATE-REPLACE";
    private static final List<String> VIRTUAL_FILENAMES = List.of(VIRTUAL_FILENAME_REQUEST,
            VIRTUAL_FILENAME_DELIVER, VIRTUAL_FILENAME_REPLACE);
    /**
     * Several postprocessings run at once: an import loads, changes and stores a key store under
     * this lock, else the last store drops the certificates of the others
     */
    private static final Object KEYSTORE_LOCK = new Object();

    private final Logger logger;
    private final CertificateManager certificateManagerEncSign;
    private final CertificateManager certificateManagerTLS;
    private final ClientServer clientServer;
    private final IDBDriverManager dbDriverManager;

    public CertificateExchange(Logger logger, CertificateManager certificateManagerEncSign,
            CertificateManager certificateManagerTLS, ClientServer clientServer, IDBDriverManager dbDriverManager) {
        this.logger = logger;
        this.certificateManagerEncSign = certificateManagerEncSign;
        this.certificateManagerTLS = certificateManagerTLS;
        this.clientServer = clientServer;
        this.dbDriverManager = dbDriverManager;
    }

    /**
     * True if the virtual filename is one of the certificate exchange, as sent (e.g.
     * "ODETTE_CERTIFICATE_DELIVER") or as stored in the transmission
     */
    public static boolean virtualFilenameIndicatesCertificateTransmission(String virtualFilename) {
        // A null name gives false without normalizing anything. Otherwise the trimmed name is
        // passed through FieldAN.replaceToBecomeValid before the comparison, so the sent form and
        // the stored form of a name end up matching the same list entry.
        return (virtualFilename != null
                && VIRTUAL_FILENAMES.contains(FieldAN.replaceToBecomeValid(virtualFilename.trim())));
    }

    /**
     * Adds the received certificates to both key stores and answers a request with the
     * certificates of the local station. Throws an exception if the file holds no certificate.
     */
    public void processInboundCertificateExchangeRequest(Transmission transmission,
            Connection runtimeConnectionNoAutoCommit) throws Exception {
        Collection<? extends Certificate> certificates;
        try (InputStream in = Files.newInputStream(transmission.getFile())) {
            // generateCertificates reads every certificate in the stream, whether it is a single
            // DER or PEM certificate, several PEM blocks or a PKCS#7 bundle. Parse errors
            // propagate as exceptions, and the stream is closed by try-with-resources.
            certificates = CertificateFactory.getInstance("X.509").generateCertificates(in);
        }
        // A file that parses but holds no certificate is rejected here, before either key store is
        // touched.
        if (certificates.isEmpty()) {
            throw new Exception("The certificate exchange file " + transmission.getFile().toAbsolutePath()
                    + " contains no certificate");
        }
        // The lowercased sender name becomes the first part of every new alias. For example,
        // sender "PartnerA" and serial 255 give the alias "partnera_ff".
        String aliasPrefix = transmission.getTransmissionSender().getName().toLowerCase();
        // Both imports run under a single hold of the lock, so another transmission can't
        // interleave its own load and store between them. The encryption and signature store is
        // handled first; if it throws, the TLS store is not changed.
        synchronized (KEYSTORE_LOCK) {
            this.importCertificates(this.certificateManagerEncSign, 2, certificates, aliasPrefix, transmission);
            this.importCertificates(this.certificateManagerTLS, 1, certificates, aliasPrefix, transmission);
        }
        // Only the request name triggers an answer; deliver and replace files are just imported.
        // This check runs after both imports, so a failed import means no answer is sent.
        if (FieldAN.replaceToBecomeValid(transmission.getVirtualFilename()).equals(VIRTUAL_FILENAME_REQUEST)) {
            this.deliverLocalCertificates(transmission);
        }
    }

    /**
     * Adds the certificates that the key store does not hold yet, stores the key store and
     * rereads it
     *
     * @param storage 1 = TLS, 2 = encryption and signature
     */
    private void importCertificates(CertificateManager manager, int storage, Collection<? extends Certificate> certificates,
            String aliasPrefix, Transmission transmission) throws Exception {
        // A new storage object is built on each call, so the key store is loaded fresh from the
        // database while the lock is held and includes what earlier imports stored.
        KeystoreStorageImplDB keystoreStorage = new KeystoreStorageImplDB(SystemEventManagerImplOFTP2.instance(),
                this.dbDriverManager, storage, "PKCS12");
        KeyStore keystore = keystoreStorage.loadKeystore();
        StringBuilder imported = new StringBuilder();
        for (Certificate certificate : certificates) {
            X509Certificate x509Certificate = (X509Certificate) certificate;
            // getCertificateAlias returns the alias of an entry that holds an equal certificate.
            // Certificates that are already present are skipped, so resending the same file adds
            // nothing.
            if (keystore.getCertificateAlias(x509Certificate) == null) {
                String alias = aliasPrefix + "_" + x509Certificate.getSerialNumber().toString(16);
                keystore.setCertificateEntry(alias, x509Certificate);
                imported.append(alias).append(": ").append(x509Certificate.getSubjectX500Principal()).append("\n");
            }
        }
        // When nothing is new, the key store is not written, the manager does not reread and no
        // system event is raised.
        if (imported.length() == 0) {
            this.logger.log(Level.INFO, "Certificate exchange: the key store " + storage
                    + " already holds the received certificates", transmission);
            return;
        }
        ByteArrayOutputStream keystoreOut = new ByteArrayOutputStream();
        // The key store is serialized with the same password it was loaded with.
        keystore.store(keystoreOut, keystoreStorage.getKeystorePass());
        // The database copy is written first and the manager rereads afterwards, so the reread
        // comes after the new entries exist.
        new KeydataAccessDB(this.dbDriverManager, SystemEventManagerImplOFTP2.instance()).storeKeydata(storage,
                keystoreOut.toByteArray());
        manager.rereadKeystoreCertificates();
        this.logger.log(Level.INFO, "Certificate exchange: certificates imported into the key store " + storage
                + ":\n" + imported, transmission);
        // The event's detail text holds one "alias: subject" line for each certificate that was
        // added.
        SystemEventManagerImplOFTP2.instance().newEvent(SystemEvent.SEVERITY_INFO, SystemEvent.ORIGIN_SYSTEM, 199, "Certificates of "
                + transmission.getTransmissionSender().getName() + " imported into the key store " + storage,
                imported.toString());
    }

    /**
     * Creates an outbound certificate exchange transmission to the requesting partner that holds
     * the certificates the local station uses (EERP signature, signature, encryption, TLS)
     */
    private void deliverLocalCertificates(Transmission request) throws Exception {
        // The receiver of the inbound request is the local partner whose certificates are being
        // asked for.
        Partner localPartner = request.getTransmissionReceiver();
        List<Certificate> localCertificates = new ArrayList<Certificate>();
        // Categories 1 to 3 (EERP signature, signature, encryption) are looked up in the
        // encryption and signature store; category 4 (TLS) is looked up in the TLS store on the
        // next line.
        for (int category = 1; category <= 3; category++) {
            this.addCertificate(localCertificates, this.certificateManagerEncSign,
                    localPartner.getCertificateFingerprintSHA1(category));
        }
        this.addCertificate(localCertificates, this.certificateManagerTLS, localPartner.getCertificateFingerprintSHA1(4));
        // This is reached only when none of the four fingerprints resolves to a key store alias.
        // In that case no file or transmission is created.
        if (localCertificates.isEmpty()) {
            throw new Exception("No certificate is assigned to " + localPartner.getName() + ", the request can not be answered");
        }
        Path file = OFTP2Tools.createTempFile("certificate_deliver", ".p7b");
        // The collected certificates are encoded as one PKCS#7 certificate path and written to a
        // temporary ".p7b" file.
        Files.write(file, CertificateFactory.getInstance("X.509").generateCertPath(localCertificates).getEncoded("PKCS7"));
        // The session sender and receiver are swapped, and so are the transmission sender and
        // receiver, so the answer goes from the local partner back to the partner that asked.
        Transmission deliver = Transmission.createNewOutbound(this.dbDriverManager, Transmission.TRANSMISSIONTYPE_CERTIFICATE,
                file, null, request.getSessionReceiver(), request.getSessionSender(),
                Transmission.PROCESS_STATE_WAITING_FOR_PICK_UP, VIRTUAL_FILENAME_DELIVER, null,
                localPartner, request.getTransmissionSender());
        // A failed insert is raised as an exception, and the clients are not notified.
        if (!new TransmissionAccessDB(this.dbDriverManager).insertTransmission(deliver)) {
            throw new Exception("The answer to the certificate request could not be stored");
        }
        this.logger.log(Level.INFO, "Certificate exchange: " + localCertificates.size()
                + " certificate(s) of " + localPartner.getName() + " will be delivered to "
                + request.getTransmissionSender().getName(), request);
        // The broadcast comes after the insert, so connected clients reload their overview and see
        // the new transmission.
        this.clientServer.broadcastToClients(new RefreshClientTransmissionOverviewList());
    }

    /**
     * A fingerprint without an alias is skipped. A certificate assigned to several categories is
     * added only once; for example, one certificate used for both EERP signature and signature
     * gives one list entry.
     */
    private void addCertificate(List<Certificate> list, CertificateManager manager, byte[] fingerprintSHA1) throws Exception {
        String alias = manager.getAliasByFingerprint(fingerprintSHA1);
        if (alias != null && !list.contains(manager.getKeystore().getCertificate(alias))) {
            list.add(manager.getKeystore().getCertificate(alias));
        }
    }

}
