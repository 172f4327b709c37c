/*
 * Runs the inbound TCP listeners of the OFTP2 server. Each listener definition
 * (PortListenerResource) is a key in one synchronized map whose value is its MINA IoAcceptor, and
 * that map is the shared registry for every operation. A definition with a non-empty protocol list
 * gets a TLS filter ahead of the command codec; one without gets only the codec. After each start
 * or delete, the map keys are written back to the database. A scheduled task compares the key data
 * change time every 30 seconds. On a TLS key change it swaps the TLS filter on bound listeners or
 * starts unbound ones, and when no key pair remains it stops every TLS listener.
 */
package de.dalladex.comm.oftp2.portlistener;

import de.dalladex.comm.oftp2.server.OFTP2Server;
import de.dalladex.comm.oftp2.server.ResourceBundleOFTP2Server;
import de.dalladex.comm.oftp2.server.ServerSessionHandlerResponder;
import de.dalladex.comm.oftp2.server.codec.CommandCodecFactory;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.NamedThreadFactory;
import de.dalladex.util.clientserver.ClientServer;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.security.cert.CertificateManager;
import de.dalladex.util.security.cert.KeystoreCertificate;
import de.dalladex.util.security.cert.KeystoreStorage;
import de.dalladex.util.security.cert.KeystoreStorageImplDB;
import de.dalladex.util.security.keydata.KeydataAccessDB;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoService;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * Creating an instance loads both keystores and schedules the config checker at once, so a live
 * background thread exists as soon as the constructor returns.
 */
public class PortListenerHandler implements PortListenerResourceManager {

    /**
     * Keys are every definition registered here, including ones whose start failed; the value can
     * be null when the TLS setup failed before an acceptor was created. Single calls are locked by
     * the wrapper, but every iteration over keySet is wrapped in synchronized(acceptorMap) because
     * the wrapper does not lock iteration.
     */
    private final Map<PortListenerResource, IoAcceptor> acceptorMap = Collections.synchronizedMap(new HashMap<PortListenerResource, IoAcceptor>());
    private final static MecResourceBundle rb;

    static {
        try {
            // A missing bundle turns into a RuntimeException, which fails class initialization so
            // no instance can be created.
            rb = (MecResourceBundle) ResourceBundle.getBundle(ResourceBundleOFTP2Server.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
    }
    /**
     * Must stay below the static block because it reads rb, and static initializers run in source
     * order.
     */
    private final static String MODULE_NAME_PORT = rb.getResourceString("module.name.inboundport");
    private final Logger logger;
    private final IDBDriverManager dbDriverManager;
    private final CertificateManager certificateManagerEncSign;
    private final CertificateManager certificateManagerTLS;
    private final ClientServer clientServer;
    /**
     * Alias of the TLS key
     */
    private String usedTLSKeyAlias = "--";
    /**
     * Reset together with the alias by computeTLSKeySettings whenever no key pair is present.
     */
    private String tlsKeyFingerPrintSHA1 = "";
    /**
     * A single thread means checker runs never overlap, and with a fixed delay the next run starts
     * only after the previous one has finished.
     */
    private final ScheduledExecutorService configChangedExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("port-configlistener"));
    /**
     * Keeps its own last-seen modification time between runs, so the same instance must be reused
     * for every scheduled run.
     */
    private final ConfigChangedCheckerThread configChangedCheckerThread = new ConfigChangedCheckerThread();

    public PortListenerHandler(Logger logger, IDBDriverManager dbDriverManager,
            ClientServer clientServer) {
        this.clientServer = clientServer;
        this.logger = logger;
        this.dbDriverManager = dbDriverManager;
        this.certificateManagerEncSign = new CertificateManager(this.logger);
        // A load failure is reported as a system failure and swallowed, so construction continues
        // with a possibly empty certificate manager.
        try {
            KeystoreStorage storageEncSign = new KeystoreStorageImplDB(SystemEventManagerImplOFTP2.instance(),
                    this.dbDriverManager, 2, "PKCS12");
            certificateManagerEncSign.loadKeystoreCertificates(storageEncSign);
        } catch (Throwable e) {
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 199);
        }
        this.certificateManagerTLS = new CertificateManager(this.logger);
        // The TLS manager is loaded separately from the sign/encryption manager; only this one
        // feeds createSSLContext and the key alias and fingerprint.
        try {
            KeystoreStorage storageTLS = new KeystoreStorageImplDB(SystemEventManagerImplOFTP2.instance(),
                    this.dbDriverManager, 1, "PKCS12");
            certificateManagerTLS.loadKeystoreCertificates(storageTLS);
        } catch (Throwable e) {
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 199);
        }
        // Must run after the TLS keystore is loaded, otherwise the alias would stay "--" even when
        // a key pair exists.
        this.computeTLSKeySettings();
        // The first run comes one second after construction and only records a baseline time;
        // changes are acted on from the second run on.
        this.configChangedExecutor.scheduleWithFixedDelay(this.configChangedCheckerThread, 1, 30, TimeUnit.SECONDS);
    }

    /**
     * Takes alias and fingerprint of the first TLS key pair found in the TLS
     * certificate manager
     */
    private void computeTLSKeySettings() {
        boolean keyFound = false;
        List<KeystoreCertificate> certificateList = this.certificateManagerTLS.getKeyStoreCertificateList();
        // The list order decides the result: with two key pairs, only the first one encountered
        // sets the alias and fingerprint.
        for (KeystoreCertificate certificate : certificateList) {
            if (certificate.getIsKeyPair()) {
                keyFound = true;
                this.usedTLSKeyAlias = certificate.getAlias();
                this.tlsKeyFingerPrintSHA1 = certificate.getFingerPrintSHA1();
                break;
            }
        }
        // Needed when this is called again after the key was removed, so stale values from an
        // earlier key pair do not survive.
        if (!keyFound) {
            this.usedTLSKeyAlias = "--";
            this.tlsKeyFingerPrintSHA1 = "";
        }
    }

    /**
     * Returns the alias of the TLS keypair that is used for the port
     * listeners.
     */
    @Override
    public String getCurrentTLSKeyAlias() {
        return (this.usedTLSKeyAlias);
    }

    /**
     * Returns the fingerprint of the TLS keypair that is used for the port
     * listeners.
     */
    @Override
    public String getCurrentTLSKeyFingerPrintSHA1() {
        return (this.tlsKeyFingerPrintSHA1);
    }

    /**
     * Loads every stored definition and starts each in turn. A failure on one is printed and
     * reported but does not stop the others. Afterwards one started event is fired with every
     * registered listener, including failed ones now marked stopped. The outer catch handles a
     * failing database load, in which case no event is fired.
     */
    public void startAllPortListener() {
        PortListenerAccessDB portListenerAccess = new PortListenerAccessDB(this.dbDriverManager);
        try {
            List<PortListenerResource> requestedPortListenerResources = portListenerAccess.load();
            for (PortListenerResource resource : requestedPortListenerResources) {
                try {
                    this.startPortListener(resource);
                } catch (Throwable e) {
                    // Prints adapter, port and exception type and message to stderr, in addition
                    // to the system failure event below.
                    System.err.println(MODULE_NAME_PORT + " " + rb.getResourceString("listen.failure",
                            new Object[]{
                                resource.getAdapter(),
                                String.valueOf(resource.getPort()),
                                "[" + e.getClass().getSimpleName() + "]: " + e.getMessage()
                            }));
                    SystemEventManagerImplOFTP2.instance().systemFailure(e, 117);
                }
            }
            PortListenerEventUtil util = new PortListenerEventUtil();
            util.fireSystemEventPortListenerStarted(this.listPortListener(), usedTLSKeyAlias, tlsKeyFingerPrintSHA1);
        } catch (Throwable e) {
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 117);
        }
    }

    /**
     * Start a TCP/IP port listener for a new incoming call
     *
     */
    @Override
    public void startPortListener(PortListenerResource newResource) throws Exception {
        // Throws if a listening definition already covers the address, marks the new one stopped
        // on any failure, and always persists the registry afterwards.
        try {
            synchronized (this.acceptorMap) {
                for (PortListenerResource resource : this.acceptorMap.keySet()) {
                    if ((newResource.getAdapter().equals("0.0.0.0")
                            || resource.getAdapter().equals("0.0.0.0")
                            || newResource.getAdapter().equals(resource.getAdapter()))
                            && newResource.getPort() == resource.getPort()) {
                        if (resource.getState() == PortListenerResource.STATE_LISTENING) {
                            throw new Exception(rb.getResourceString("port.already.bound", String.valueOf(newResource.getPort())));
                        }
                    }
                }
            }
            // The protocol list alone selects the mode; the cipher and client authentication
            // settings are read only on the TLS path.
            if (!newResource.getProtocolList().isEmpty()) {
                this.startPortListenerTLS(newResource);
            } else {
                this.startPortListenerNonSSL(newResource);
            }
        } catch (Exception e) {
            // The state is reset before rethrowing, so a definition left LISTENING from earlier
            // cannot keep that state after a failed start.
            newResource.setState(PortListenerResource.STATE_STOPPED);
            throw e;
        } finally {
            // Runs on success and on failure, so the database always mirrors the map keys,
            // including definitions that failed to start.
            this.storePortListener();
        }
    }

    /**
     * Closes each managed session at once and waits up to 1000 ms for each, one after another, so
     * N open sessions can take up to about N seconds. A timeout or an interrupt (whose flag is
     * restored) only logs a warning. The service is then disposed unless disposal is already under
     * way.
     */
    public void closeManagedSessionsAndDispose(IoService ioService, boolean awaitTermination, Logger logger) {
        Map<Long, IoSession> managedSessions = ioService.getManagedSessions();
        for (IoSession ioSession : managedSessions.values()) {
            if (!ioSession.isClosing()) {
                CloseFuture closeFuture = ioSession.closeNow();
                boolean completed = false;
                try {
                    completed = closeFuture.await(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                if (!completed) {
                    logger.log(Level.WARNING, "Could not close IoSession " + ioSession);
                }
            }
        }
        if (!ioService.isDisposing()) {
            ioService.dispose(awaitTermination);
        }
    }

    @Override
    public void stopPortListener(PortListenerResource portListenerResource) throws Exception {
        // The whole stop runs under the map lock, so no start, delete or listing can see a
        // half-stopped acceptor.
        synchronized (this.acceptorMap) {
            try {
                IoAcceptor acceptor = this.acceptorMap.get(portListenerResource);
                SocketAddress address;
                if (acceptor != null) {
                    address = acceptor.getLocalAddress();
                    // Only a bound acceptor has a local address; an unbound or missing one is
                    // skipped, but the finally block still marks the definition stopped.
                    if (address != null) {
                        acceptor.setCloseOnDeactivation(true);
                        // Sessions are closed and the acceptor disposed before unbind is called on
                        // the same address.
                        this.closeManagedSessionsAndDispose(acceptor, true, logger);
                        acceptor.unbind(address);
                        this.logger.log(Level.FINE, MODULE_NAME_PORT + " "
                                + rb.getResourceString("listen.stop",
                                        new Object[]{
                                            (address != null ? address.toString() : String.valueOf(portListenerResource.getPort())),}));
                    }
                }
            } finally {
                // The map entry is kept, so listPortListener still returns the definition, now
                // with state STOPPED; only delPortListener removes it.
                portListenerResource.setState(PortListenerResource.STATE_STOPPED);
            }
        }
    }

    @Override
    public void delPortListener(PortListenerResource portListenerResource) throws Exception {
        try {
            synchronized (this.acceptorMap) {
                // Only the map entry is dropped; the acceptor object itself is not touched here.
                this.acceptorMap.remove(portListenerResource);
                this.logger.log(Level.FINE, MODULE_NAME_PORT + " " + rb.getResourceString("listen.del",
                        new Object[]{Integer.valueOf(portListenerResource.getPort())}));
            }
        } finally {
            // Persists the shrunken key set even if logging above throws.
            this.storePortListener();
        }
    }

    /**
     * Stores the current list of port listeners in the database
     *
     */
    private void storePortListener() {
        // The keys are copied under the lock and stored after it is released, so the database
        // write does not block other map operations. The whole list is written each time, not just
        // the change.
        List<PortListenerResource> portListenerList = new ArrayList<PortListenerResource>();
        synchronized (this.acceptorMap) {
            portListenerList.addAll(this.acceptorMap.keySet());
        }
        PortListenerAccessDB portlistenerAccess = new PortListenerAccessDB(dbDriverManager);
        portlistenerAccess.store(portListenerList);
    }

    @Override
    public List<PortListenerResource> listPortListener() {
        // A snapshot: later adds or removals do not affect it, but the resource objects are
        // shared, so their state changes remain visible.
        List<PortListenerResource> returnList = new ArrayList<PortListenerResource>();
        synchronized (this.acceptorMap) {
            returnList.addAll(this.acceptorMap.keySet());
        }
        return (returnList);
    }

    /**
     * Starts an unencrypted listener
     *
     */
    private void startPortListenerNonSSL(PortListenerResource portListenerResource) throws Exception {
        // Stays null if creating the handler or acceptor throws, and the finally block then
        // registers the definition with a null acceptor.
        IoAcceptor acceptor = null;
        try {
            ServerSessionHandlerResponder sessionHandler
                    = new ServerSessionHandlerResponder(this.logger,
                            this.certificateManagerEncSign, this.certificateManagerTLS, this.clientServer,
                            this.dbDriverManager);
            //create new acceptor thread
            acceptor = new NioSocketAcceptor();
            //install command session handler as session handler
            acceptor.setHandler(sessionHandler);
            // Only the command codec is installed; there is no TLS filter on this path.
            acceptor.getFilterChain().addLast("protocol", new ProtocolCodecFilter(new CommandCodecFactory(this.dbDriverManager)));
            InetSocketAddress bindAddress = null;
            // The wildcard binds the port on all local interfaces; any other adapter string is
            // parsed as a dotted address.
            if (portListenerResource.getAdapter().equals("0.0.0.0")) {
                bindAddress = new InetSocketAddress(portListenerResource.getPort());
            } else {
                bindAddress = new InetSocketAddress(InetAddress.getByAddress(this.ipAddressToByteArray(portListenerResource.getAdapter())),
                        portListenerResource.getPort());
            }
            ((SocketAcceptor) acceptor).setReuseAddress(true);
            acceptor.bind(bindAddress);
            // Set only after bind succeeded, so a failed bind leaves the state for
            // startPortListener to set to stopped.
            portListenerResource.setState(PortListenerResource.STATE_LISTENING);
            this.logger.log(Level.FINE, MODULE_NAME_PORT + " " + rb.getResourceString("listen.nonssl", new Object[]{bindAddress.toString()}));
        } finally {
            synchronized (this.acceptorMap) {
                // Registers the definition whether or not the bind worked, so failed listeners
                // still appear in listings and in the stored list.
                this.acceptorMap.put(portListenerResource, acceptor);
            }
        }
    }

    /**
     * Returns the listening status of a port listener definition
     *
     */
    private boolean isListenerBound(PortListenerResource portListenerResource) {
        IoAcceptor acceptor;
        synchronized (this.acceptorMap) {
            acceptor = this.acceptorMap.get(portListenerResource);
        }
        // A null acceptor from a failed start and an acceptor that is not bound both count as not
        // bound.
        return (acceptor != null && acceptor.getLocalAddress() != null);
    }

    /**
     * Replaces the tls filter in an already working port listener while keeping
     * the port listener working. This is necessary because there is a new TLS
     * key in the keystore.
     */
    private void replaceTLSFilterNewTLSKey(PortListenerResource portListenerResource) throws Exception {
        SslFilter newTLSFilter = null;
        try {
            // The new filter is fully built before the acceptor is looked up, so a key or context
            // failure leaves the running listener and its old filter untouched.
            newTLSFilter = new SslFilter(this.createSSLContext());
            newTLSFilter.setWantClientAuth(portListenerResource.wantsClientAuthentication());
            newTLSFilter.setNeedClientAuth(portListenerResource.requiresClientAuthentication());
            newTLSFilter.setEnabledCipherSuites(portListenerResource.getEnabledCiphersAsArray());
            newTLSFilter.setEnabledProtocols(portListenerResource.getProtocolsAsArray());
        } catch (Throwable e) {
            this.logger.log(Level.SEVERE, MODULE_NAME_PORT + " " + rb.getResourceString("tls.init.failed", String.valueOf(portListenerResource.getPort())));
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 199);
            throw new Exception(rb.getResourceString("tls.init.failed", String.valueOf(portListenerResource.getPort())), e);
        }
        IoAcceptor acceptor = null;
        synchronized (this.acceptorMap) {
            acceptor = this.acceptorMap.get(portListenerResource);
        }
        if (acceptor == null) {
            throw new Exception("Listener restart: No acceptor defined for port " + portListenerResource.getPort());
        }
        // Replaces the chain entry named "tls" that startPortListenerTLS registered; the listener
        // stays bound throughout.
        acceptor.getFilterChain().replace("tls", newTLSFilter);
        // Required overrides wanted because it is checked last; with both flags true the label is
        // "required".
        String clientAuthenticationLocalized = rb.getResourceString("clientauthentication.none");
        if (portListenerResource.wantsClientAuthentication()) {
            clientAuthenticationLocalized = rb.getResourceString("clientauthentication.wanted");
        }
        if (portListenerResource.requiresClientAuthentication()) {
            clientAuthenticationLocalized = rb.getResourceString("clientauthentication.required");
        }
        this.logger.log(Level.FINE, MODULE_NAME_PORT + " "
                + rb.getResourceString("listen.ssl",
                        new Object[]{
                            acceptor.getLocalAddress().toString(),
                            clientAuthenticationLocalized,
                            portListenerResource.serializeProtocolList(),
                            this.usedTLSKeyAlias
                        }));
    }

    /**
     * Starts a SSL encrypted listener
     *
     */
    private void startPortListenerTLS(PortListenerResource portListenerResource) throws Exception {
        // Unlike the plain path, the TLS filter is built before any acceptor exists, so a TLS
        // setup failure never creates or binds an acceptor.
        ServerSessionHandlerResponder sessionHandler = new ServerSessionHandlerResponder(this.logger,
                this.certificateManagerEncSign, this.certificateManagerTLS, this.clientServer,
                this.dbDriverManager);
        SslFilter tlsFilter = null;
        IoAcceptor acceptor = null;
        try {
            tlsFilter = new SslFilter(this.createSSLContext());
            tlsFilter.setWantClientAuth(portListenerResource.wantsClientAuthentication());
            tlsFilter.setNeedClientAuth(portListenerResource.requiresClientAuthentication());
            tlsFilter.setEnabledCipherSuites(portListenerResource.getEnabledCiphersAsArray());
            tlsFilter.setEnabledProtocols(portListenerResource.getProtocolsAsArray());
        } catch (Throwable e) {
            this.logger.log(Level.SEVERE, MODULE_NAME_PORT + " " + rb.getResourceString("tls.init.failed", String.valueOf(portListenerResource.getPort())));
            SystemEventManagerImplOFTP2.instance().systemFailure(e, 199);
            // Here acceptor is still null, so the definition is registered without an acceptor and
            // isListenerBound later reports it as not bound.
            synchronized (this.acceptorMap) {
                this.acceptorMap.put(portListenerResource, acceptor);
            }
            throw new Exception(rb.getResourceString("tls.init.failed", String.valueOf(portListenerResource.getPort())), e);
        }
        try {
            //create new acceptor thread
            acceptor = new NioSocketAcceptor();
            //install command session handler as session handler
            acceptor.setHandler(sessionHandler);
            // TLS is put at the head of the chain and the codec at the tail, so incoming bytes are
            // decrypted before the codec decodes them; the name "tls" is what
            // replaceTLSFilterNewTLSKey looks up later.
            acceptor.getFilterChain().addFirst("tls", tlsFilter);
            //as soon the ssl filter is placed once the codec can be applied      
            acceptor.getFilterChain().addLast("protocol", new ProtocolCodecFilter(new CommandCodecFactory(dbDriverManager)));
            InetSocketAddress bindAddress = null;
            if (portListenerResource.getAdapter().equals("0.0.0.0")) {
                bindAddress = new InetSocketAddress(portListenerResource.getPort());
            } else {
                bindAddress = new InetSocketAddress(InetAddress.getByAddress(this.ipAddressToByteArray(portListenerResource.getAdapter())),
                        portListenerResource.getPort());
            }
            ((SocketAcceptor) acceptor).setReuseAddress(true);
            acceptor.bind(bindAddress);
            String clientAuthenticationLocalized = rb.getResourceString("clientauthentication.none");
            if (portListenerResource.wantsClientAuthentication()) {
                clientAuthenticationLocalized = rb.getResourceString("clientauthentication.wanted");
            }
            if (portListenerResource.requiresClientAuthentication()) {
                clientAuthenticationLocalized = rb.getResourceString("clientauthentication.required");
            }
            // Set only after bind succeeded, so a failed bind leaves the marking to
            // startPortListener's catch block.
            portListenerResource.setState(PortListenerResource.STATE_LISTENING);
            this.logger.log(Level.FINE, MODULE_NAME_PORT + " "
                    + rb.getResourceString("listen.ssl",
                            new Object[]{
                                bindAddress.toString(),
                                clientAuthenticationLocalized,
                                portListenerResource.serializeProtocolList(),
                                this.usedTLSKeyAlias
                            }));
        } finally {
            synchronized (this.acceptorMap) {
                // Registers the acceptor even when binding failed, which lets the checker see the
                // definition as registered but not bound.
                this.acceptorMap.put(portListenerResource, acceptor);
            }
        }
    }

    /**
     * Converts a string notated IP to a byte array
     *
     */
    private byte[] ipAddressToByteArray(String ip) {
        String[] addressToken = ip.split("\\.");
        byte[] address = new byte[addressToken.length];
        for (int i = 0; i < address.length; i++) {
            address[i] = Integer.valueOf(addressToken[i]).byteValue();
        }
        return (address);
    }

    /**
     * Creates the SSL context if there is any available key. There is only one
     * key for all servers.
     *
     */
    public SSLContext createSSLContext() throws Exception {
        // The context protocol is the first entry of OFTP2Server.SSL_PROTOCOL_LIST; the protocols
        // actually enabled are set per listener on the SslFilter.
        SSLContext tlsContext = SSLContext.getInstance(OFTP2Server.SSL_PROTOCOL_LIST[0]);
        //read tls keystore new - it is possible that it has been changed
        this.certificateManagerTLS.rereadKeystoreCertificates();
        boolean privateKeyFound = false;
        List<KeystoreCertificate> keyStoreCertificateList = this.certificateManagerTLS.getKeyStoreCertificateList();
        for (KeystoreCertificate certificate : keyStoreCertificateList) {
            if (certificate.getIsKeyPair()) {
                privateKeyFound = true;
                break;
            }
        }
        // Without a key pair no server handshake is possible; the callers turn this exception into
        // the localized "tls.init.failed" error.
        if (!privateKeyFound) {
            throw new Exception("No TLS key found for TLS port listener");
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The whole TLS keystore is handed to the key manager, so all of its key pairs become
        // available to it.
        keyManagerFactory.init(this.certificateManagerTLS.getKeystore(), "test".toCharArray());
        KeyManager[] defaultKeymanager = keyManagerFactory.getKeyManagers();
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        //fetch access to the ssl truststore
        trustManagerFactory.init(this.certificateManagerTLS.getKeystore());
        TrustManager[] trustManager = trustManagerFactory.getTrustManagers();
        tlsContext.init(
                defaultKeymanager,
                trustManager,
                SecureRandom.getInstance("SHA1PRNG"));
        return (tlsContext);
    }

    /**
     * Runnable run on the config executor. It compares the stored change time with the database
     * value and reacts only when they differ.
     */
    public class ConfigChangedCheckerThread implements Runnable {

        /**
         * -1 marks that no baseline has been read yet.
         */
        private long modificationTime = -1;

        @Override
        public void run() {
            try {
                KeydataAccessDB keydataAccess = new KeydataAccessDB(dbDriverManager,
                        SystemEventManagerImplOFTP2.instance());
                // Any difference from the stored value counts as a change, whether the new time is
                // newer or older.
                long foundModificationTime = keydataAccess.getLastChanged(1);
                // The first run only records the baseline, so a change made before it is never
                // acted on.
                if (modificationTime == -1) {
                    modificationTime = foundModificationTime;
                } else if (foundModificationTime != modificationTime) {
                    modificationTime = foundModificationTime;
                    //check if there is a different TLS key now
                    certificateManagerTLS.rereadKeystoreCertificates();
                    List<KeystoreCertificate> certificateList = certificateManagerTLS.getKeyStoreCertificateList();
                    boolean tlsKeyFound = false;
                    // Only the first key pair is considered because of the break after it,
                    // matching the choice made in computeTLSKeySettings.
                    for (KeystoreCertificate certificate : certificateList) {
                        if (certificate.getIsKeyPair()) {
                            tlsKeyFound = true;
                            String newTLSKeyFingerPrintSHA1 = certificate.getFingerPrintSHA1();
                            //found a new TLS key in the keystore - restart listeners
                            if (!newTLSKeyFingerPrintSHA1.equals(tlsKeyFingerPrintSHA1)) {
                                computeTLSKeySettings();
                                logger.log(Level.INFO, MODULE_NAME_PORT + " "
                                        + rb.getResourceString("tlskey.change.detected", usedTLSKeyAlias));
                                //create a list of all listeners that must be restarted
                                List<PortListenerResource> restartList = new ArrayList<PortListenerResource>();
                                // The TLS definitions are collected under the lock and handled
                                // outside it, so the lock is not held while filters are rebuilt or
                                // sockets bound.
                                synchronized (acceptorMap) {
                                    for (PortListenerResource resource : acceptorMap.keySet()) {
                                        if (!resource.getProtocolList().isEmpty()) {
                                            restartList.add(resource);
                                        }
                                    }
                                }
                                PortListenerEventUtil util = new PortListenerEventUtil();
                                for (PortListenerResource resourceToRestart : restartList) {
                                    //a TLS listener might never have been bound - only replace the filter of bound listeners
                                    if (isListenerBound(resourceToRestart)) {
                                        try {
                                            replaceTLSFilterNewTLSKey(resourceToRestart);
                                            util.fireSystemEventPortListenerRestarted(resourceToRestart,
                                                    getCurrentTLSKeyAlias(), getCurrentTLSKeyFingerPrintSHA1());
                                        } catch (Throwable e) {
                                            // A failure is handled per listener, so one bad
                                            // definition does not keep the rest from being
                                            // restarted.
                                            logger.log(Level.WARNING, MODULE_NAME_PORT + " Problem restarting port listener [" + e.getClass().getName() + "] " + e.getMessage());
                                            SystemEventManagerImplOFTP2.instance().systemFailure(e);
                                        }
                                    } else {
                                        //the listener was not running before - try to start it now
                                        try {
                                            startPortListener(resourceToRestart);
                                            util.fireSystemEventPortListenerStarted(resourceToRestart, getCurrentTLSKeyAlias(),
                                                    getCurrentTLSKeyFingerPrintSHA1());
                                        } catch (Throwable e) {
                                            logger.log(Level.WARNING, MODULE_NAME_PORT + " Problem starting port listener [" + e.getClass().getName() + "] " + e.getMessage());
                                            SystemEventManagerImplOFTP2.instance().systemFailure(e);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                    //no TLS key available (anymore) - stop all TLS listeners
                    if (!tlsKeyFound) {
                        logger.log(Level.WARNING, MODULE_NAME_PORT + " " + rb.getResourceString("tlskey.not.found.changed"));
                        //this will switch the values to "--" for the tls key that is now not available anymore
                        computeTLSKeySettings();
                        //create a list of all listeners that must be stopped
                        List<PortListenerResource> stopList = new ArrayList<PortListenerResource>();
                        synchronized (acceptorMap) {
                            for (PortListenerResource resource : acceptorMap.keySet()) {
                                if (!resource.getProtocolList().isEmpty()) {
                                    stopList.add(resource);
                                }
                            }
                        }
                        PortListenerEventUtil util = new PortListenerEventUtil();
                        for (PortListenerResource resourceToStop : stopList) {
                            // An exception from stopPortListener leaves this loop and goes to the
                            // outer catch, so the remaining listeners in stopList are not stopped
                            // in that run.
                            stopPortListener(resourceToStop);
                            util.fireSystemEventPortListenerStoppedNoTLSKey(resourceToStop);
                        }
                    }
                }
            } catch (Throwable e) {
                // Catching everything keeps the schedule alive, since a ScheduledExecutorService
                // stops further runs of a task whose run throws.
                SystemEventManagerImplOFTP2.instance().systemFailure(e);
            }
        }
    }
}
