/*
 * One test walks a partner through insert, read, clone, update and delete on the HSQL database. It
 * checks that its fields, its certificate fingerprint per category and its event settings survive
 * the round trip, and it also looks up a local station and a routed partner's gateway. The steps
 * build on each other: the update works on readPartner, and the gateway lookup relies on
 * readPartner's gateway id.
 */
package de.dalladex.comm.oftp2.partner;

import de.dalladex.comm.oftp2.database.DBDriverManagerHSQL;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Partners are stored with their certificate fingerprints and events and read back
 */
public class PartnerAccessDBTest {

    @Test
    public void testStoreAndReadBack() throws Exception {
        DBDriverManagerHSQL.instance().startDBServer();
        PartnerAccessDB access = new PartnerAccessDB(DBDriverManagerHSQL.instance());
        Partner partner = Partner.generate();
        partner.setName("Remote partner");
        partner.setSSIDCODE("O0013PARTNERTEST");
        partner.setHost("oftp.example.test");
        partner.setPort(6619);
        partner.setUseSSL(true);
        partner.setConnectionMode(2);
        partner.setOutboundEncryption(true);
        partner.setCipher("3des");
        partner.setSignatureAlgorithm("sha-512");
        partner.setGatewayOdetteId("O0013GATEWAY");
        partner.setAllowUnmappedInboundVirtualfilename(false);
        // 20 bytes is the length of a SHA-1 digest. Category 4 gets only 3 bytes, which are still
        // expected back unchanged.
        byte[] encryptionFingerprint = new byte[20];
        Arrays.fill(encryptionFingerprint, (byte) 3);
        partner.setCertificateFingerprintSHA1(3, encryptionFingerprint);
        partner.setCertificateFingerprintSHA1(4, new byte[]{4, 4, 4});
        PartnerEventInformation events = partner.getPartnerEvents();
        events.setUse(PartnerEventInformation.TYPE_SEND_SUCCESS, true);
        events.setProcess(PartnerEventInformation.TYPE_SEND_SUCCESS, PartnerEventInformation.PROCESS_EXECUTE_SHELL);
        events.setParameter(PartnerEventInformation.TYPE_SEND_SUCCESS, Arrays.asList("echo ${filename} done"));
        int id = access.insertPartner(partner);
        // The insert returns the new database id, which is non-negative on success.
        assertTrue(id >= 0);

        Partner readPartner = access.getPartner("O0013PARTNERTEST");
        assertEquals(partner, readPartner);
        assertEquals(id, readPartner.getDBId());
        assertEquals("Remote partner (O0013PARTNERTEST)", readPartner.toDisplayWithSSID());
        assertEquals("oftp.example.test", readPartner.getHost());
        assertEquals(6619, readPartner.getPort());
        assertTrue(readPartner.useSSL());
        assertEquals(2, readPartner.getConnectionMode());
        assertTrue(readPartner.usesOutboundEncryption());
        // The outbound signature was never set, so it reads back false.
        assertFalse(readPartner.usesOutboundSignature());
        assertEquals("3des", readPartner.getCipher());
        assertEquals("sha-512", readPartner.getSignatureAlgorithm());
        // usesGateway reads back true because a gateway ODETTE id was set.
        assertTrue(readPartner.usesGateway());
        assertEquals("O0013GATEWAY", readPartner.getGatewayOdetteId());
        assertFalse(readPartner.allowsUnmappedInboundVirtualfilename());
        assertArrayEquals(encryptionFingerprint, readPartner.getCertificateFingerprintSHA1(3));
        assertArrayEquals(new byte[]{4, 4, 4}, readPartner.getCertificateInformation(4).getFingerprintSHA1());
        // A category that was never set reads back as null.
        assertNull(readPartner.getCertificateFingerprintSHA1(1));
        assertEquals(events, readPartner.getPartnerEvents());
        assertTrue(readPartner.getPartnerEvents().getUseOn(PartnerEventInformation.TYPE_SEND_SUCCESS));
        assertEquals(Arrays.asList("echo ${filename} done"),
                readPartner.getPartnerEvents().getParameter(PartnerEventInformation.TYPE_SEND_SUCCESS));
        //a copy for the partner dialog is deep
        Partner clone = (Partner) readPartner.clone();
        // Clearing the fingerprint on the clone leaves the original's intact, so the clone does
        // not share its fingerprint storage.
        clone.setCertificateFingerprintSHA1(3, null);
        assertNotNull(readPartner.getCertificateFingerprintSHA1(3));

        //the local station is found
        Partner localStation = Partner.generate();
        localStation.setName("Local station");
        localStation.setSSIDCODE("O0013LOCALTEST");
        localStation.setLocalStation(true);
        access.insertPartner(localStation);
        assertEquals(localStation, access.getLocalStation());
        assertTrue(access.getLocalStation().isLocal());

        //the routed partner is sent to its gateway in the session
        Partner gateway = Partner.generate();
        gateway.setName("Gateway");
        gateway.setSSIDCODE("O0013GATEWAY");
        gateway.setIsGateway(true);
        access.insertPartner(gateway);
        // readPartner names O0013GATEWAY as its gateway, so the session receiver is the partner
        // stored under that ODETTE id.
        assertEquals(gateway, Partner.getSessionReceiverByTransmissionReceiver(DBDriverManagerHSQL.instance(), readPartner));

        //update: certificates and events are replaced
        readPartner.setCertificateFingerprintSHA1(4, null);
        readPartner.getPartnerEvents().setUse(PartnerEventInformation.TYPE_SEND_SUCCESS, false);
        readPartner.setName("Renamed partner");
        access.updatePartner(readPartner);
        Partner updated = access.getPartner("O0013PARTNERTEST");
        assertEquals("Renamed partner", updated.getName());
        assertNull(updated.getCertificateFingerprintSHA1(4));
        assertNotNull(updated.getCertificateFingerprintSHA1(3));
        assertFalse(updated.getPartnerEvents().getUseOn(PartnerEventInformation.TYPE_SEND_SUCCESS));

        access.deletePartner(updated);
        assertNull(access.getPartner("O0013PARTNERTEST"));
        access.deletePartner(gateway);
        access.deletePartner(localStation);
        // Null is expected once the local station is deleted, so no other local station may exist
        // in the shared database at this point.
        assertNull(access.getLocalStation());
    }

}
