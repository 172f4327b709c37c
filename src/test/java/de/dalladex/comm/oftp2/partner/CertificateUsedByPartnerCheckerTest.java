/*
 * Loads the certificates from the key store in the database and gives three partners the
 * fingerprint of the first one, each in different categories. It then asks the checker, over a
 * client connection to a client-server endpoint, which partners use that certificate. Each usage
 * comes back as a list of strings joined with "/" for comparison. The partners are deleted in
 * finally so that a rerun starts without them.
 */
package de.dalladex.comm.oftp2.partner;

import de.dalladex.comm.oftp2.database.DBDriverManagerHSQL;
import de.dalladex.comm.oftp2.server.ClientRequestDispatcher;
import de.dalladex.util.clientserver.BaseClient;
import de.dalladex.util.clientserver.ClientServer;
import de.dalladex.util.clientserver.GUIClient;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.security.cert.CertificateManager;
import de.dalladex.util.security.cert.KeystoreCertificate;
import de.dalladex.util.security.cert.KeystoreStorageImplDB;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

import static de.dalladex.comm.oftp2.client.OFTP2ClientTest.freePort;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The checker names the partners that use a certificate, with their kind and the usage
 */
public class CertificateUsedByPartnerCheckerTest {

    /**
     * Sets the fingerprint in every category given; with no categories, the partner uses no
     * certificate at all.
     */
    private static Partner partner(String name, String ssidcode, byte[] fingerprint, int... categories) {
        Partner partner = Partner.generate();
        partner.setName(name);
        partner.setSSIDCODE(ssidcode);
        for (int category : categories) {
            partner.setCertificateFingerprintSHA1(category, fingerprint);
        }
        return (partner);
    }

    @Test
    public void testCheckUsed() throws Exception {
        IDBDriverManager db = DBDriverManagerHSQL.instance();
        DBDriverManagerHSQL.instance().startDBServer();
        CertificateManager manager = new CertificateManager(Logger.getAnonymousLogger());
        manager.loadKeystoreCertificates(new KeystoreStorageImplDB(SystemEventManagerImplOFTP2.instance(), db, 2, "PKCS12"));
        KeystoreCertificate shipped = manager.getKeyStoreCertificateList().get(0);
        // The fingerprint text is colon-separated hex, parsed into the bytes that partners store.
        byte[] fingerprint = HexFormat.ofDelimiter(":").parseHex(shipped.getFingerPrintSHA1());
        // Categories 3 and 2 are expected to be reported as Encryption and Signature, and category
        // 4 of the gateway as Session authentication.
        Partner remote = partner("checkerremote", "O0013CHECKREMOTE", fingerprint, 3, 2);
        Partner gateway = partner("checkergateway", "O0013CHECKGATEWAY", fingerprint, 4);
        // The expected usages start with 1 for the plain partner and 2 for the gateway.
        gateway.setIsGateway(true);
        Partner unused = partner("checkerunused", "O0013CHECKUNUSED", fingerprint);
        PartnerAccessDB access = new PartnerAccessDB(db);
        for (Partner partner : new Partner[]{remote, gateway, unused}) {
            access.insertPartner(partner);
        }
        try {
            int port = freePort();
            new ClientServer(Logger.getAnonymousLogger(), port).start(new ClientRequestDispatcher(db, null, null));
            BaseClient baseClient = new BaseClient();
            baseClient.connect("localhost", port);
            List<String> usages = new ArrayList<>();
            // The checker queries the partners through the GUI client that wraps the connected
            // BaseClient.
            new CertificateUsedByPartnerChecker(new GUIClient(baseClient)).checkUsed(shipped).getUsageList()
                    .forEach(usage -> usages.add(String.join("/", usage)));
            // containsAll rather than equals, so other partners in the shared database that use
            // the same certificate do not break the test. The actual list is the failure message.
            assertTrue(usages.containsAll(List.of("1/checkerremote/Encryption", "1/checkerremote/Signature",
                    "2/checkergateway/Session authentication")), usages.toString());
            // A partner with no category set must not be reported.
            assertFalse(usages.toString().contains("checkerunused"));
        } finally {
            for (Partner partner : new Partner[]{remote, gateway, unused}) {
                access.deletePartner(partner);
            }
        }
    }

}
