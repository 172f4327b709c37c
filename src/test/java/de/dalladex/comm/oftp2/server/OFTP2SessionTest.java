/*
 * End-to-end tests in which two or three servers, started through TwoServers in a temporary
 * directory, exchange files over OFTP2. Each TwoServers constructor call gets one option list per
 * server (A, B, then C when present) to configure that server. A test drops files into a sender's
 * outbox with TwoServers.drop. It then waits, through the client-server connection of each server,
 * for transmissions to reach an end state, and checks the received bytes, target directories,
 * return receipts and log texts. One test instead talks to B over a raw socket and uses read to
 * decode the server's commands. Every test stops its servers in a finally block.
 */
package de.dalladex.comm.oftp2.server;

import de.dalladex.comm.oftp2.cert.exchange.CertificateExchange;
import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.partner.clientserver.PartnerListRequest;
import de.dalladex.comm.oftp2.partner.clientserver.PartnerListResponse;
import de.dalladex.comm.oftp2.partner.clientserver.PartnerModificationRequest;
import de.dalladex.comm.oftp2.server.command.CommandExchangeBuffer;
import de.dalladex.comm.oftp2.server.command.CommandFactory;
import de.dalladex.comm.oftp2.server.command.SSID;
import de.dalladex.comm.oftp2.server.command.StreamTransmissionHeader;
import de.dalladex.comm.oftp2.server.transmission.ErrorAnalysis;
import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.util.clientserver.BaseClient;
import de.dalladex.util.clientserver.clients.preferences.PreferencesClient;
import de.dalladex.util.security.cert.KeystoreStorageImplDB;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Two servers exchange files in OFTP2 sessions: a file dropped into the outbox of one arrives in
 * the inbox of the other, the EERP or NERP comes back
 */
public class OFTP2SessionTest {

    @TempDir
    Path dir;

    @Test
    public void testFileWithEERP() throws Exception {
        // A gets the option poll and B gets no options.
        TwoServers servers = new TwoServers(this.dir, List.of("poll"), List.of());
        servers.start();
        try {
            // Each line is 26 bytes, so the file has 2600 bytes. A zero-length file is dropped
            // alongside it to test the empty case in the same session.
            byte[] data = "UNB+UNOC:3+OFTP2A+OFTP2B'\n".repeat(100).getBytes();
            TwoServers.drop(servers.dirA, "partneroftp2b", "orders.edi", data);
            TwoServers.drop(servers.dirA, "partneroftp2b", "empty.edi", new byte[0]);
            // The name is looked up in upper case although it was dropped in lower case. The
            // transmissions are found under the upper-case virtual filename.
            Transmission inbound = TwoServers.waitForEnd(servers.clientB, Transmission.SEND_STATE_OK, "ORDERS.EDI");
            assertArrayEquals(data, Files.readAllBytes(inbound.getFile()));
            assertEquals(servers.dirB.resolve("messages").resolve("localoftp2b").resolve("inbox"), inbound.getFile().getParent());
            Transmission outbound = TwoServers.waitForEnd(servers.clientA, Transmission.SEND_STATE_OK, "ORDERS.EDI");
            // Sender and receiver record the same virtual file time for one file, which shows
            // these two records describe the same transfer.
            assertEquals(inbound.getVirtualFileTime(), outbound.getVirtualFileTime());
            String logA = TwoServers.log(servers.clientA, outbound);
            assertTrue(logA.contains("The partner has accepted the file") && logA.contains("All data sent") && logA.contains("EERP received"), logA);
            String logB = TwoServers.log(servers.clientB, inbound);
            assertTrue(logB.contains("Inbound transmission from partneroftp2a") && logB.contains("All data received")
                    && logB.contains("EERP sent"), logB);
            //the empty file arrives as an empty file
            Transmission empty = TwoServers.waitForEnd(servers.clientB, Transmission.SEND_STATE_OK, "EMPTY.EDI");
            assertEquals(0, Files.size(empty.getFile()));
            assertEquals(inbound.getFile().getParent(), empty.getFile().getParent());
            TwoServers.waitForEnd(servers.clientA, Transmission.SEND_STATE_OK, "EMPTY.EDI");
        } finally {
            servers.stop();
        }
    }

    @Test
    public void testSecureFileOverTLS() throws Exception {
        // A is set up with poll, secure and tls, and B with secure. The assertions below require
        // encryption, signing, compression, a signed EERP and a TLS connection.
        TwoServers servers = new TwoServers(this.dir, List.of("poll", "secure", "tls"), List.of("secure"));
        servers.start();
        try {
            // Set on B over its client connection before anything is dropped, so it is active for
            // the whole session examined below.
            new PreferencesClient(servers.clientB).putBoolean("logmessages", true);
            byte[] data = new byte[20000];
            // The fixed seed makes the 20000 bytes the same in every run, so a failure can be
            // reproduced.
            new Random(5).nextBytes(data);
            TwoServers.drop(servers.dirA, "partneroftp2b", "drawing.bin", data);
            Transmission inbound = TwoServers.waitForEnd(servers.clientB, Transmission.SEND_STATE_OK);
            assertTrue(inbound.isEncrypted() && inbound.isSigned() && inbound.isCompressed() && inbound.isRequestSignedEERP());
            assertTrue(inbound.isSsl());
            assertArrayEquals(data, Files.readAllBytes(inbound.getFile()));
            Transmission outbound = TwoServers.waitForEnd(servers.clientA, Transmission.SEND_STATE_OK);
            assertTrue(outbound.isSsl());
            assertTrue(TwoServers.log(servers.clientA, outbound).contains("The signature of the EERP has been verified"));
            assertTrue(TwoServers.log(servers.clientB, inbound).contains("The acknowledgement (EERP) has been signed"));
            // This reads B's server log file, not a transmission log, because the TLS and
            // authentication messages are connection-wide.
            String logB = OFTP2ServerTest.readLog(servers.dirB);
            assertTrue(logB.contains("Connection secured with TLS"), logB);
            //secure authentication: each side answers the other's challenge
            assertTrue(logB.contains("[IN] AUCH") && logB.contains("[OUT] AURP") && logB.contains("[OUT] AUCH") && logB.contains("[IN] AURP"), logB);
            //a polled certificate request goes plain, B answers it with a delivery of its certificates
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            // The PKCS12 keystore is read as a classpath resource next to KeystoreStorageImplDB.
            // The certificate under alias key1 becomes the content of the certificate request that
            // A drops for B.
            keystore.load(KeystoreStorageImplDB.class.getResourceAsStream("keystore_initial.p12"), "test".toCharArray());
            TwoServers.drop(servers.dirA, "partneroftp2b", CertificateExchange.VIRTUAL_FILENAME_REQUEST, keystore.getCertificate("key1").getEncoded());
            for (BaseClient client : new BaseClient[]{servers.clientA, servers.clientB}) {
                // Each supplier passed to waitFor gives null while its condition is not yet met
                // and the found value once it is. Here that is the sorted names of two completed
                // certificate transmissions.
                List<String> exchange = TwoServers.waitFor("the certificate exchange", () -> {
                    List<String> list = TwoServers.transmissions(client).stream()
                            .filter(t -> t.getTransmissionType() == Transmission.TRANSMISSIONTYPE_CERTIFICATE
                                    && t.getSendState() == Transmission.SEND_STATE_OK && t.getProcessState() == Transmission.PROCESS_STATE_COMPLETE)
                            .map(Transmission::getVirtualFilename).sorted().toList();
                    return (list.size() == 2 ? list : null);
                });
                // Each side must hold exactly the request and the delivery. The expected list is
                // written in the order sorted() produces.
                assertEquals(List.of(CertificateExchange.VIRTUAL_FILENAME_DELIVER, CertificateExchange.VIRTUAL_FILENAME_REQUEST), exchange);
            }
        } finally {
            servers.stop();
        }
    }

    @Test
    public void testNERPUnknownCallerAndLargeFile() throws Exception {
        // A gets poll and encrypt, and B gets poll and nokey. Files from A are encrypted, and the
        // test's NERP step shows that B cannot decrypt them.
        TwoServers servers = new TwoServers(this.dir, List.of("poll", "encrypt"), List.of("poll", "nokey"));
        servers.start();
        try {
            //a caller that B does not know is refused with ESID 03
            try (Socket socket = new Socket("localhost", servers.portB)) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                assertEquals("SSRM", read(in).getCommand().getName());
                CommandExchangeBuffer ssid = new CommandExchangeBuffer(new SSID());
                ssid.setFieldValue("SSIDCODE", "OFTP2UNKNOWN");
                socket.getOutputStream().write(new StreamTransmissionHeader(ssid).toArray());
                socket.getOutputStream().write(ssid.getContent());
                CommandExchangeBuffer esid = read(in);
                assertEquals("ESID", esid.getCommand().getName());
                // ESID reason 3 is the refusal of the unknown caller. The read of -1 after it
                // proves that B closed the connection.
                assertEquals(3, esid.getFieldValueInt("ESIDREAS"));
                assertEquals(-1, in.read());
            }
            //a file of several credit windows from B to A
            byte[] data = new byte[700000];
            // 700000 random bytes from seed 3 go from B to A, so the transfer needs several credit
            // windows.
            new Random(3).nextBytes(data);
            TwoServers.drop(servers.dirB, "partneroftp2a", "large.bin", data);
            Transmission inbound = TwoServers.waitForEnd(servers.clientA, Transmission.SEND_STATE_OK);
            assertArrayEquals(data, Files.readAllBytes(inbound.getFile()));
            TwoServers.waitForEnd(servers.clientB, Transmission.SEND_STATE_OK);
            //B cannot decrypt what A sends: NERP
            TwoServers.drop(servers.dirA, "partneroftp2b", "secret.txt", "secret".getBytes());
            Transmission outbound = TwoServers.waitForEnd(servers.clientA, Transmission.SEND_STATE_FAILED);
            // The failure code is the text "NERP." followed by the NERP reason.
            assertEquals("NERP.33", outbound.getSendStateCode());
            assertTrue(TwoServers.log(servers.clientA, outbound).contains("NERP received"));
        } finally {
            servers.stop();
        }
    }

    /**
     * Processing on receipt runs on the file where it finally lies: B moves the files of A into a
     * directory, A runs a shell command on the files of B
     */
    @Test
    public void testProcessingOnReceipt() throws Exception {
        // Both paths lie in the test's temporary directory. moved receives the files B moves, and
        // ran.txt collects one line per shell command that A runs.
        Path moved = this.dir.resolve("moved");
        Path ran = this.dir.resolve("ran.txt");
        // Each command appends ${filepath}/${filename}, the full path of the received file, to
        // ran.txt. The resulting lines can then be compared with the paths in A's inbound
        // transmissions.
        TwoServers servers = new TwoServers(this.dir, List.of("poll", "shell=echo ${filepath}/${filename} >> " + ran),
                List.of("poll", "move=" + moved));
        servers.start();
        try {
            // Two files go each way, so each server ends with four transmissions: two outbound and
            // two inbound.
            for (String name : List.of("one", "two")) {
                TwoServers.drop(servers.dirA, "partneroftp2b", name + "a.txt", name.getBytes());
                TwoServers.drop(servers.dirB, "partneroftp2a", name + "b.txt", name.getBytes());
            }
            for (BaseClient client : List.of(servers.clientA, servers.clientB)) {
                TwoServers.waitFor("all transmissions OK", () -> TwoServers.transmissions(client).stream()
                        .filter(t -> t.getSendState() == Transmission.SEND_STATE_OK && t.getProcessState() == Transmission.PROCESS_STATE_COMPLETE)
                        .count() == 4 ? true : null);
            }
            // The file contents "one" and "two" can only be in the moved directory if B's move
            // option acted on the received files.
            TwoServers.waitFor("two moved files", () -> Files.exists(moved) && moved.toFile().list().length == 2 ? true : null);
            Set<String> contents = new HashSet<>();
            for (File file : moved.toFile().listFiles()) {
                contents.add(Files.readString(file.toPath()));
            }
            assertEquals(Set.of("one", "two"), contents);
            // ran.txt may not exist yet. The IOException is then mapped to null, so waiting
            // continues instead of the test failing.
            TwoServers.waitFor("two commands", () -> {
                try {
                    return (Files.readAllLines(ran).size() == 2 ? true : null);
                } catch (IOException e) {
                    return (null);
                }
            });
            Set<String> received = new HashSet<>();
            for (Transmission transmission : TwoServers.transmissions(servers.clientA)) {
                if (transmission.getDirection() == Transmission.DIRECTION_INBOUND) {
                    assertTrue(Files.exists(transmission.getFile()));
                    received.add(transmission.getFile().toString());
                }
            }
            // Every inbound file of A still exists at its recorded path. These paths equal the
            // lines the shell command wrote, so the command saw each file where it finally lies.
            assertEquals(received, new HashSet<>(Files.readAllLines(ran)));
        } finally {
            servers.stop();
        }
    }

    /**
     * A sends to C through the gateway B: C holds each file once, the EERPs come back through B;
     * when C cannot decrypt, the NERP comes back through B and A's transmission fails
     */
    @Test
    public void testRoutingThroughGateway() throws Exception {
        // Three option lists configure A, B and C. Only C has nokey, so C is the only server that
        // later fails to decrypt.
        TwoServers servers = new TwoServers(this.dir, List.of("poll"), List.of("poll"), List.of("poll", "nokey"));
        servers.start();
        try {
            byte[] first = "UNB+UNOC:3+OFTP2A+OFTP2C'\n".repeat(50).getBytes();
            byte[] second = new byte[30000];
            new Random(7).nextBytes(second);
            TwoServers.drop(servers.dirA, "partneroftp2c", "first.edi", first);
            TwoServers.drop(servers.dirA, "partneroftp2c", "second.bin", second);
            // Succeeds once exactly two of A's transmissions are both sent OK and fully processed.
            List<Transmission> confirmed = TwoServers.waitFor("two transmissions of A confirmed", () -> {
                List<Transmission> list = TwoServers.transmissions(servers.clientA).stream()
                        .filter(t -> t.getSendState() == Transmission.SEND_STATE_OK && t.getProcessState() == Transmission.PROCESS_STATE_COMPLETE).toList();
                return (list.size() == 2 ? list : null);
            });
            assertTrue(TwoServers.log(servers.clientA, confirmed.get(0)).contains("EERP received"));
            //C cannot decrypt: the NERP comes back through B
            PartnerListResponse partners = (PartnerListResponse) servers.clientA.sendSync(new PartnerListRequest(PartnerListRequest.LIST_ALL));
            Partner partnerC = partners.getList().stream().filter(p -> p.getSSIDCODE().equals("OFTP2C")).findFirst().get();
            partnerC.setOutboundEncryption(true);
            PartnerModificationRequest modification = new PartnerModificationRequest(PartnerModificationRequest.UPDATE);
            modification.setData(partnerC);
            assertNull(servers.clientA.sendSync(modification).getException());
            TwoServers.drop(servers.dirA, "partneroftp2c", "secret.txt", "secret".getBytes());
            Transmission failed = TwoServers.waitForEnd(servers.clientA, Transmission.SEND_STATE_FAILED);
            assertEquals("NERP.33", failed.getSendStateCode());
            String log = TwoServers.log(servers.clientA, failed);
            // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one
            // is exactly how often the text occurs. For example "a File decryption failed" gives 2
            // parts, so 1 occurrence. The text must appear once, not once for each hop.
            assertEquals(1, log.split("File decryption failed", -1).length - 1, log);
            // ErrorAnalysis must find the same decryption message from the failed transmission
            // alone.
            ErrorAnalysis analysis = new ErrorAnalysis();
            analysis.analyze(failed);
            assertEquals("File decryption failed", analysis.getDetailsText());
            //B has routed the three and sent nothing else, C holds each file once
            List<Transmission> routed = TwoServers.transmissions(servers.clientB);
            assertEquals(3, routed.size());
            assertTrue(routed.stream().allMatch(t -> t.getDirection() == Transmission.DIRECTION_BOTH
                    && t.getProcessState() == Transmission.PROCESS_STATE_COMPLETE));
            assertEquals(2, routed.stream().filter(t -> t.getSendState() == Transmission.SEND_STATE_OK).count());
            List<Path> inbox;
            // The directory stream is closed by try-with-resources, and only regular files are
            // counted.
            try (Stream<Path> files = Files.list(servers.dirC.resolve("messages").resolve("localoftp2c").resolve("inbox"))) {
                inbox = files.filter(Files::isRegularFile).toList();
            }
            assertEquals(2, inbox.size(), inbox.toString());
            for (Path file : inbox) {
                byte[] data = Files.readAllBytes(file);
                assertTrue(Arrays.equals(first, data) || Arrays.equals(second, data), file.toString());
            }
            // C has three transmissions: the two delivered files and the one it could not decrypt.
            assertEquals(3, TwoServers.transmissions(servers.clientC).size());
        } finally {
            servers.stop();
        }
    }

    /**
     * A holds another certificate for B's EERP signatures: the signed EERP does not verify and
     * A's transmission fails (a signature that verifies: testSecureFileOverTLS)
     */
    @Test
    public void testSignedEERPOtherCertificate() throws Exception {
        // A gets poll, signedeerp and othereerpcert, and B gets no options. The assertion below
        // expects A to name the certificate "other" when the EERP signature does not verify.
        TwoServers servers = new TwoServers(this.dir, List.of("poll", "signedeerp", "othereerpcert"), List.of());
        servers.start();
        try {
            TwoServers.drop(servers.dirA, "partneroftp2b", "orders.edi", "UNB+UNOC:3+OFTP2A+OFTP2B'".getBytes());
            Transmission failed = TwoServers.waitForEnd(servers.clientA, Transmission.SEND_STATE_FAILED);
            String logA = TwoServers.log(servers.clientA, failed);
            assertTrue(logA.contains("The signature of the EERP does not verify with the certificate \"other\""), logA);
        } finally {
            servers.stop();
        }
    }

    /**
     * Reads one command behind its stream transmission header
     */
    private CommandExchangeBuffer read(DataInputStream in) throws Exception {
        // The header has a fixed size, and the length it reports includes the header itself. For
        // example, a reported length of L leaves L minus LENGTH_IN_BYTES bytes of command.
        byte[] header = new byte[StreamTransmissionHeader.LENGTH_IN_BYTES];
        in.readFully(header);
        byte[] content = new byte[(int) StreamTransmissionHeader.parseHeader(header).getLength() - header.length];
        in.readFully(content);
        // The first character of the command bytes selects the command type through
        // CommandFactory. The full bytes, including that character, then become the buffer's
        // content.
        CommandExchangeBuffer buffer = new CommandExchangeBuffer(CommandFactory.getCommand(new String(content, 0, 1)));
        buffer.setContent(content);
        return (buffer);
    }
}
