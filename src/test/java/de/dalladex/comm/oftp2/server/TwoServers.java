package de.dalladex.comm.oftp2.server;

import de.dalladex.comm.oftp2.client.transmission.TransmissionListRequest;
import de.dalladex.comm.oftp2.client.transmission.TransmissionListResponse;
import de.dalladex.comm.oftp2.client.transmission.log.TransmissionLogRequest;
import de.dalladex.comm.oftp2.client.transmission.log.TransmissionLogResponse;
import de.dalladex.comm.oftp2.database.DBDriverManagerHSQL;
import de.dalladex.comm.oftp2.database.IDBServer;
import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.partner.PartnerAccessDB;
import de.dalladex.comm.oftp2.partner.PartnerEventInformation;
import de.dalladex.comm.oftp2.portlistener.PortListenerAccessDB;
import de.dalladex.comm.oftp2.portlistener.PortListenerResource;
import de.dalladex.comm.oftp2.server.poll.DirPollAccessDB;
import de.dalladex.comm.oftp2.server.poll.DirPollRow;
import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.comm.oftp2.server.transmission.TransmissionFilter;
import de.dalladex.comm.oftp2.server.transmission.TransmissionLogEntry;
import de.dalladex.util.clientserver.BaseClient;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.security.cert.KeystoreStorageImplDB;
import de.dalladex.util.security.keydata.KeydataAccessDB;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Two servers on this machine, A ("OFTP2A") and B ("OFTP2B"), each the other's partner, each in
 * its own directory with its own ports; B listens with TLS too. Or three, where A and C
 * ("OFTP2C") reach each other through the gateway B. main seeds the database of a server in its
 * directory before it starts.
 */
public class TwoServers {

    /**
     * SHA-1 fingerprint of the key pair a new key store holds
     */
    static final byte[] KEY = HexFormat.ofDelimiter(":").parseHex("37:F1:E0:92:82:D5:0E:2A:70:9E:7E:7E:15:37:09:45:63:38:4A:24");
    final Path dirA;
    final Path dirB;
    Path dirC;
    final int portA = freePort();
    final int portB = freePort();
    final int tlsPortB = freePort();
    final int clientPortA = freePort();
    final int clientPortB = freePort();
    final int portC = freePort();
    final int clientPortC = freePort();
    Process serverA;
    Process serverB;
    Process serverC;
    BaseClient clientA;
    BaseClient clientB;
    BaseClient clientC;

    /**
     * Options of A's and of B's partner entry: "poll" (a directory poll to the partner),
     * "secure" (secure authentication, signed, compressed and encrypted data, signed EERP),
     * "tls" (the partner is called over TLS), "encrypt" (encrypted data), "nokey" (the local
     * station's decryption certificate is missing), "move=dir" or "shell=command" (the processing
     * of a file received from the partner), "signedeerp" (signed EERP requested),
     * "othereerpcert" (the partner's EERP signature certificate is another one than its own)
     */
    TwoServers(Path dir, List<String> optionsA, List<String> optionsB) throws Exception {
        this.dirA = Files.createDirectories(dir.resolve("a"));
        this.dirB = Files.createDirectories(dir.resolve("b"));
        seed(this.dirA, this.portA, "OFTP2A", "OFTP2B", optionsA.contains("tls") ? this.tlsPortB : this.portB, optionsA);
        List<String> listOptionsB = new ArrayList<>(optionsB);
        listOptionsB.add("listentls=" + this.tlsPortB);
        seed(this.dirB, this.portB, "OFTP2B", "OFTP2A", this.portA, listOptionsB);
    }

    /**
     * Three servers: A and C have B as gateway partner and each other as partner routed through
     * B, B has A and C as direct partners; the options apply to all partner entries of a server
     */
    TwoServers(Path dir, List<String> optionsA, List<String> optionsB, List<String> optionsC) throws Exception {
        this.dirA = Files.createDirectories(dir.resolve("a"));
        this.dirB = Files.createDirectories(dir.resolve("b"));
        this.dirC = Files.createDirectories(dir.resolve("c"));
        seed(this.dirA, this.portA, "OFTP2A", "OFTP2B", this.portB, with(optionsA, "gateway", "third=OFTP2C:0"));
        seed(this.dirB, this.portB, "OFTP2B", "OFTP2A", this.portA, with(optionsB, "third=OFTP2C:" + this.portC));
        seed(this.dirC, this.portC, "OFTP2C", "OFTP2B", this.portB, with(optionsC, "gateway", "third=OFTP2A:0"));
    }

    private static List<String> with(List<String> options, String... more) {
        List<String> list = new ArrayList<>(options);
        list.addAll(Arrays.asList(more));
        return (list);
    }

    void start() throws Exception {
        if (this.dirC != null) {
            this.serverC = OFTP2ServerTest.startServer(this.dirC, "-Doftp2.clientserver.port=" + this.clientPortC);
            this.clientC = new BaseClient();
            this.clientC.connect("localhost", this.clientPortC);
        }
        this.serverB = OFTP2ServerTest.startServer(this.dirB, "-Doftp2.clientserver.port=" + this.clientPortB);
        this.serverA = OFTP2ServerTest.startServer(this.dirA, "-Doftp2.clientserver.port=" + this.clientPortA);
        this.clientA = new BaseClient();
        this.clientA.connect("localhost", this.clientPortA);
        this.clientB = new BaseClient();
        this.clientB.connect("localhost", this.clientPortB);
    }

    void stop() throws Exception {
        for (Process process : new Process[]{this.serverA, this.serverB, this.serverC}) {
            if (process != null) {
                OFTP2ServerTest.stopServer(process);
            }
        }
    }

    /**
     * Puts a file into the outbox of A or B for its partner, where the directory poll finds it
     */
    static Path drop(Path dir, String partnerName, String filename, byte[] data) throws Exception {
        Path outbox = Files.createDirectories(dir.resolve("messages").resolve(partnerName).resolve("outbox"));
        Path temp = Files.write(dir.resolve(filename), data);
        return (Files.move(temp, outbox.resolve(filename)));
    }

    static List<Transmission> transmissions(BaseClient client) {
        return (((TransmissionListResponse) client.sendSync(new TransmissionListRequest(new TransmissionFilter()))).getList());
    }

    /**
     * The log of the transmission, one line per entry
     */
    static String log(BaseClient client, Transmission transmission) {
        List<TransmissionLogEntry> list = ((TransmissionLogResponse) client.sendSync(new TransmissionLogRequest(transmission))).getList();
        return (list.stream().map(TransmissionLogEntry::getMessage).collect(Collectors.joining("\n")));
    }

    /**
     * Waits until the first transmission of the server has reached the send state and process
     * state 8, returns it
     */
    static Transmission waitForEnd(BaseClient client, int sendState) throws Exception {
        return (waitFor("a transmission in send state " + sendState, () -> transmissions(client).stream()
                .filter(t -> t.getSendState() == sendState && t.getProcessState() == Transmission.PROCESS_STATE_COMPLETE)
                .findFirst().orElse(null)));
    }

    /**
     * Waits until the transmission of the virtual file has reached the send state and process
     * state 8, returns it
     */
    static Transmission waitForEnd(BaseClient client, int sendState, String virtualFilename) throws Exception {
        return (waitFor(virtualFilename + " in send state " + sendState, () -> transmissions(client).stream()
                .filter(t -> t.getVirtualFilename().equals(virtualFilename) && t.getSendState() == sendState
                && t.getProcessState() == Transmission.PROCESS_STATE_COMPLETE).findFirst().orElse(null)));
    }

    static <T> T waitFor(String what, Supplier<T> supplier) throws Exception {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(90);
        T result;
        while ((result = supplier.get()) == null) {
            assertTrue(System.currentTimeMillis() < end, "Timeout waiting for " + what);
            Thread.sleep(500);
        }
        return (result);
    }

    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return (socket.getLocalPort());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs main in the directory, the new database listens on the passed port
     */
    static void seed(Path dir, int port, String local, String partner, int partnerPort, List<String> options) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Doftp2.port=" + port, TwoServers.class.getName(), local, partner, String.valueOf(partnerPort)));
        command.addAll(options);
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("seed.txt").toFile()).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), () -> Files.exists(dir.resolve("seed.txt")) ? dir.resolve("seed.txt").toString() : "");
    }

    /**
     * args: local SSID, partner SSID, partner port, options of the partner (see constructor);
     * "third=SSID:port" adds a second partner, reached through the first if "gateway" is given
     */
    public static void main(String[] args) throws Exception {
        IDBDriverManager db = DBDriverManagerHSQL.instance();
        IDBServer server = DBDriverManagerHSQL.instance().startDBServer();
        List<String> options = Arrays.asList(args).subList(3, args.length);
        boolean secure = options.contains("secure");
        PartnerAccessDB access = new PartnerAccessDB(db);
        Partner local = Partner.generate();
        local.setName("local" + args[0].toLowerCase());
        local.setSSIDCODE(args[0]);
        local.setLocalStation(true);
        Partner partner = Partner.generate();
        partner.setName("partner" + args[1].toLowerCase());
        partner.setSSIDCODE(args[1]);
        partner.setPort(Integer.parseInt(args[2]));
        partner.setPassword("SECRET");
        partner.setUseSSL(options.contains("tls"));
        partner.setSessionAuthentication(secure);
        partner.setOutboundEncryption(secure || options.contains("encrypt"));
        partner.setOutboundSignature(secure);
        partner.setOutboundCompression(secure);
        partner.setRequestsSignedEERP(secure);
        for (int category = 1; category <= 4; category++) {
            local.setCertificateFingerprintSHA1(category, KEY);
            partner.setCertificateFingerprintSHA1(category, KEY);
        }
        if (options.contains("nokey")) {
            local.setCertificateFingerprintSHA1(3, new byte[20]);
        }
        for (String option : options) {
            if (option.startsWith("move=") || option.startsWith("shell=")) {
                PartnerEventInformation events = partner.getPartnerEvents();
                events.setUse(PartnerEventInformation.TYPE_RECEIVE_SUCCESS, true);
                events.setProcess(PartnerEventInformation.TYPE_RECEIVE_SUCCESS, option.startsWith("move=")
                        ? PartnerEventInformation.PROCESS_MOVE_TO_DIR : PartnerEventInformation.PROCESS_EXECUTE_SHELL);
                events.setParameter(PartnerEventInformation.TYPE_RECEIVE_SUCCESS, List.of(option.substring(option.indexOf('=') + 1)));
            }
        }
        partner.setRequestsSignedEERP(partner.requestsSignedEERP() || options.contains("signedeerp"));
        if (options.contains("othereerpcert")) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            X500Name name = new X500Name("CN=other");
            X509Certificate other = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                    BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256WITHRSA").build(pair.getPrivate())));
            KeyStore keystore = new KeystoreStorageImplDB(SystemEventManagerImplOFTP2.instance(), db, 2, "PKCS12").loadKeystore();
            keystore.setCertificateEntry("other", other);
            ByteArrayOutputStream keystoreData = new ByteArrayOutputStream();
            keystore.store(keystoreData, "test".toCharArray());
            new KeydataAccessDB(db, SystemEventManagerImplOFTP2.instance()).storeKeydata(2, keystoreData.toByteArray());
            partner.setCertificateFingerprintSHA1(1, MessageDigest.getInstance("SHA-1").digest(other.getEncoded()));
        }
        access.insertPartner(local);
        access.insertPartner(partner);
        for (String option : options) {
            if (option.startsWith("third=")) {
                //"gateway": the partner is the gateway to the third server, else both route through this one
                boolean gateway = options.contains("gateway");
                partner.setIsGateway(gateway);
                partner.setMayUseLocalstationAsGateway(!gateway);
                access.updatePartner(partner);
                String[] ssidAndPort = option.substring(6).split(":");
                Partner third = access.getPartner(partner.getSSIDCODE());
                third.setName("partner" + ssidAndPort[0].toLowerCase());
                third.setSSIDCODE(ssidAndPort[0]);
                third.setPort(Integer.parseInt(ssidAndPort[1]));
                third.setIsGateway(false);
                third.setGatewayOdetteId(gateway ? partner.getSSIDCODE() : null);
                access.insertPartner(third);
                if (options.contains("poll")) {
                    DirPollRow poll = new DirPollRow();
                    poll.setTransmissionReceiver(third);
                    poll.setPollInterval(1);
                    new DirPollAccessDB(db).insertPoll(poll);
                }
            }
        }
        for (String option : options) {
            if (option.startsWith("listentls=")) {
                PortListenerAccessDB listenerAccess = new PortListenerAccessDB(db);
                List<PortListenerResource> listeners = listenerAccess.load();
                PortListenerResource tls = new PortListenerResource();
                tls.setPort(Integer.parseInt(option.substring(10)));
                tls.deserializeProtocolList(String.join(",", OFTP2Server.SSL_PROTOCOL_LIST));
                listeners.add(tls);
                listenerAccess.store(listeners);
            }
        }
        if (options.contains("poll")) {
            DirPollRow poll = new DirPollRow();
            poll.setTransmissionReceiver(partner);
            poll.setPollInterval(1);
            new DirPollAccessDB(db).insertPoll(poll);
        }
        server.shutdown();
        System.exit(0);
    }
}
