/*
 * Answers each message a client sends to the server. handleRequest tests the message type in a
 * fixed order. Depending on the type, it reads from the database, changes stored data together
 * with the running polls or port listeners, or grants and frees module locks. Poll row changes,
 * inbound mapping changes and PartnerConfigurationChanged return null instead of a response, and
 * failures in the two change handlers are only reported to the system event manager. Apart from
 * the helpers built in the constructor, the only state kept between calls is the pair of module
 * lock maps. These maps are changed only under the instance lock, and a lock is freed on release
 * or when the holding connection closes.
 */
package de.dalladex.comm.oftp2.server;

import de.dalladex.comm.oftp2.client.transmission.TransmissionListRequest;
import de.dalladex.comm.oftp2.client.transmission.TransmissionListResponse;
import de.dalladex.comm.oftp2.client.transmission.log.TransmissionLogRequest;
import de.dalladex.comm.oftp2.client.transmission.log.TransmissionLogResponse;
import de.dalladex.comm.oftp2.clientserver.message.KeydataRequest;
import de.dalladex.comm.oftp2.clientserver.message.KeydataResponse;
import de.dalladex.comm.oftp2.clientserver.message.PartnerConfigurationChanged;
import de.dalladex.comm.oftp2.clientserver.message.PortListenerResourceRequest;
import de.dalladex.comm.oftp2.clientserver.message.PortListenerResourceResponse;
import de.dalladex.comm.oftp2.ha.clientserver.ServerInstanceHAListRequest;
import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.partner.PartnerAccessDB;
import de.dalladex.comm.oftp2.partner.clientserver.PartnerListRequest;
import de.dalladex.comm.oftp2.partner.clientserver.PartnerListResponse;
import de.dalladex.comm.oftp2.partner.clientserver.PartnerModificationRequest;
import de.dalladex.comm.oftp2.partner.clientserver.PartnerModificationResponse;
import de.dalladex.comm.oftp2.partner.gui.inboundmapping.InboundMappingListRequest;
import de.dalladex.comm.oftp2.partner.gui.inboundmapping.InboundMappingListResponse;
import de.dalladex.comm.oftp2.partner.gui.inboundmapping.InboundMappingModificationMessage;
import de.dalladex.comm.oftp2.partner.gui.poll.DirPollRowModificationMessage;
import de.dalladex.comm.oftp2.partner.gui.poll.PollListRequest;
import de.dalladex.comm.oftp2.partner.gui.poll.PollListResponse;
import de.dalladex.comm.oftp2.portlistener.PortListenerEventUtil;
import de.dalladex.comm.oftp2.portlistener.PortListenerHandler;
import de.dalladex.comm.oftp2.portlistener.PortListenerResource;
import de.dalladex.comm.oftp2.preferences.PreferencesOFTP2;
import de.dalladex.comm.oftp2.server.inboundmapping.InboundMappingAccessDB;
import de.dalladex.comm.oftp2.server.inboundmapping.InboundMappingEntry;
import de.dalladex.comm.oftp2.server.poll.DirPollAccessDB;
import de.dalladex.comm.oftp2.server.poll.DirPollManager;
import de.dalladex.comm.oftp2.server.poll.DirPollRow;
import de.dalladex.comm.oftp2.server.transmission.TransmissionAccessDB;
import de.dalladex.comm.oftp2.server.transmission.TransmissionLogAccessDB;
import de.dalladex.util.clientserver.ClientServerRequestHandler;
import de.dalladex.util.clientserver.clients.preferences.PreferencesRequest;
import de.dalladex.util.clientserver.clients.preferences.PreferencesResponse;
import de.dalladex.util.clientserver.messages.ClientServerMessage;
import de.dalladex.util.clientserver.messages.ClientServerResponse;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.modulelock.LockClientInformation;
import de.dalladex.util.modulelock.ModuleLockRequest;
import de.dalladex.util.modulelock.ModuleLockResponse;
import de.dalladex.util.security.cert.CertificateManager;
import de.dalladex.util.security.cert.KeystoreCertificate;
import de.dalladex.util.security.cert.KeystoreStorageImplDB;
import de.dalladex.util.security.keydata.KeydataAccessDB;
import de.dalladex.util.systemevents.SystemEventManagerImplOFTP2;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.mina.core.session.IoSession;

/**
 * Processes the requests of the clients on the server: one case per message type
 */
public class ClientRequestDispatcher implements ClientServerRequestHandler {

    /**
     * Reads and writes the settings in the database through the same driver manager as the other
     * helpers.
     */
    private final PreferencesOFTP2 preferences;
    private final IDBDriverManager dbDriverManager;
    private final TransmissionAccessDB transmissionAccess;
    private final TransmissionLogAccessDB transmissionLogAccess;
    private final DirPollManager dirPollManager;
    private final PortListenerHandler portListenerHandler;
    /**
     * Module name to the client connection that holds the lock of the module and to who that is
     */
    private final Map<String, IoSession> moduleLockSessionMap = new HashMap<>();
    /**
     * Kept in step with moduleLockSessionMap: both get an entry in processModuleLockRequest and
     * lose it together in releaseModuleLock, always while holding the instance lock.
     */
    private final Map<String, LockClientInformation> moduleLockKeeperMap = new HashMap<>();

    /**
     * The poll manager and port listener handler passed in are the running instances, so the
     * changes made here act on the live server.
     */
    public ClientRequestDispatcher(IDBDriverManager dbDriverManager, DirPollManager dirPollManager,
            PortListenerHandler portListenerHandler) {
        this.preferences = new PreferencesOFTP2(dbDriverManager);
        this.dbDriverManager = dbDriverManager;
        this.transmissionAccess = new TransmissionAccessDB(dbDriverManager);
        this.transmissionLogAccess = new TransmissionLogAccessDB(dbDriverManager);
        this.dirPollManager = dirPollManager;
        this.portListenerHandler = portListenerHandler;
    }

    @Override
    public ClientServerResponse handleRequest(IoSession session, ClientServerMessage request) throws Exception {
        if (request instanceof PreferencesRequest) {
            return (this.processPreferencesRequest((PreferencesRequest) request));
        } else if (request instanceof ServerInstanceHAListRequest) {
            ClientServerResponse response = new ClientServerResponse(request);
            // HA list requests are always answered with an exception inside the response, not
            // thrown.
            response.setException(new Exception("There are no HA instances, the HA plugin is not activated"));
            return (response);
        } else if (request instanceof TransmissionListRequest) {
            return (this.processTransmissionListRequest((TransmissionListRequest) request));
        } else if (request instanceof TransmissionLogRequest) {
            TransmissionLogResponse response = new TransmissionLogResponse((TransmissionLogRequest) request);
            // The log lines of the one transmission named in the request are added to the
            // response.
            response.getList().addAll(this.transmissionLogAccess.get(((TransmissionLogRequest) request).getTransmission()));
            return (response);
        } else if (request instanceof PollListRequest) {
            PollListResponse response = new PollListResponse((PollListRequest) request);
            // A new DirPollAccessDB is built per request; it needs only the driver manager.
            response.setList(new DirPollAccessDB(this.dbDriverManager).getPollList());
            return (response);
        } else if (request instanceof DirPollRowModificationMessage) {
            this.processDirPollRowModification((DirPollRowModificationMessage) request);
            // No response is sent for poll row changes, so the client gets no confirmation and no
            // error back.
            return (null);
        } else if (request instanceof PartnerListRequest) {
            PartnerListResponse response = new PartnerListResponse((PartnerListRequest) request);
            response.getList().addAll(new PartnerAccessDB(this.dbDriverManager).getAllPartner());
            return (response);
        } else if (request instanceof PartnerModificationRequest) {
            return (this.processPartnerModification((PartnerModificationRequest) request));
        } else if (request instanceof InboundMappingListRequest) {
            InboundMappingListResponse response = new InboundMappingListResponse((InboundMappingListRequest) request);
            // Unlike the partner list, where an exception leaves handleRequest, a failure reading
            // the mappings goes back to the client inside the response.
            try {
                response.getList().addAll(new InboundMappingAccessDB(this.dbDriverManager).getMappingList());
            } catch (Exception e) {
                response.setException(e);
            }
            return (response);
        } else if (request instanceof InboundMappingModificationMessage) {
            this.processInboundMappingModification((InboundMappingModificationMessage) request);
            return (null);
        } else if (request instanceof PartnerConfigurationChanged) {
            //nothing on the server keeps partners: the polls, the sessions and the outbound
            //connections read them from the database on each use
            return (null);
        } else if (request instanceof KeydataRequest) {
            KeydataResponse response = new KeydataResponse((KeydataRequest) request);
            KeydataAccessDB access = new KeydataAccessDB(this.dbDriverManager, SystemEventManagerImplOFTP2.instance());
            // The response carries the key data of keystores 1 and 2 and the password of keystore
            // 2, read as PKCS12.
            response.setKeystoreData(1, access.getKeydata(1));
            response.setKeystoreData(2, access.getKeydata(2));
            response.setKeystorePass(new KeystoreStorageImplDB(SystemEventManagerImplOFTP2.instance(),
                    this.dbDriverManager, 2, "PKCS12").getKeystorePass());
            return (response);
        } else if (request instanceof PortListenerResourceRequest) {
            // The session is passed on so the change event can name the remote host.
            return (this.processPortListenerResourceRequest(session, (PortListenerResourceRequest) request));
        } else if (request instanceof ModuleLockRequest) {
            // The session object itself identifies the lock holder.
            return (this.processModuleLockRequest(session, (ModuleLockRequest) request));
        }
        // Any other message type gets a response carrying an IllegalArgumentException, so the
        // client still receives an answer instead of a thrown exception.
        ClientServerResponse response = new ClientServerResponse(request);
        response.setException(new IllegalArgumentException("Unknown request: " + request));
        return (response);
    }

    private ClientServerResponse processPreferencesRequest(PreferencesRequest request) {
        PreferencesResponse response = new PreferencesResponse(request);
        // For a put, and for any type other than get, put or get-default, the response goes back
        // without a value.
        if (request.getType() == PreferencesRequest.TYPE_GET) {
            response.setValue(this.preferences.get(request.getKey()));
        } else if (request.getType() == PreferencesRequest.TYPE_PUT) {
            this.preferences.put(request.getKey(), request.getValue());
        } else if (request.getType() == PreferencesRequest.TYPE_GET_DEFAULT) {
            response.setValue(this.preferences.getDefaultValue(request.getKey()));
        }
        return (response);
    }

    private ClientServerResponse processTransmissionListRequest(TransmissionListRequest request) throws Exception {
        TransmissionListResponse response = new TransmissionListResponse(request);
        // The connection is opened in try-with-resources, so it closes even when the query throws.
        // Auto commit is switched off so the query runs as one transaction on it.
        try (Connection runtimeConnectionNoAutoCommit = this.dbDriverManager.getConnectionWithoutErrorHandling(2)) {
            runtimeConnectionNoAutoCommit.setAutoCommit(false);
            response.getList().addAll(this.transmissionAccess.getTransmissionsAsTransaction(request.getFilter(), runtimeConnectionNoAutoCommit));
        }
        return (response);
    }

    /**
     * Stores the added, changed or deleted poll row and applies it to the running polls. The
     * message has no answer, a failure is reported on the server.
     */
    private void processDirPollRowModification(DirPollRowModificationMessage message) {
        DirPollAccessDB access = new DirPollAccessDB(this.dbDriverManager);
        DirPollRow row = message.getData();
        try {
            // An unknown operation does nothing. The database is written first, so a failing write
            // skips the poll change, while a failing poll start after a successful write leaves
            // the row stored.
            if (message.getOperation() == DirPollRowModificationMessage.ADD) {
                access.insertPoll(row);
                this.dirPollManager.startOrUpdatePoll(row);
            } else if (message.getOperation() == DirPollRowModificationMessage.UPDATE) {
                access.updatePoll(row);
                this.dirPollManager.startOrUpdatePoll(row);
            } else if (message.getOperation() == DirPollRowModificationMessage.DELETE) {
                access.deletePoll(row);
                // The row is deleted first; if the delete throws, the poll keeps running.
                this.dirPollManager.stopPoll(row);
            }
        } catch (Exception e) {
            SystemEventManagerImplOFTP2.instance().systemFailure(e);
        }
    }

    /**
     * Adds, updates or deletes the partner; a failure is passed back in the response
     */
    private ClientServerResponse processPartnerModification(PartnerModificationRequest request) {
        PartnerModificationResponse response = new PartnerModificationResponse(request);
        PartnerAccessDB access = new PartnerAccessDB(this.dbDriverManager);
        Partner partner = request.getData();
        try {
            // An unknown operation writes nothing but still returns the partner. On failure, the
            // response carries the exception and no partner.
            if (request.getOperation() == PartnerModificationRequest.ADD) {
                access.insertPartner(partner);
            } else if (request.getOperation() == PartnerModificationRequest.UPDATE) {
                access.updatePartner(partner);
            } else if (request.getOperation() == PartnerModificationRequest.DELETE) {
                access.deletePartner(partner);
            }
            response.setPartner(partner);
        } catch (Exception e) {
            response.setException(e);
        }
        return (response);
    }

    /**
     * Stores the added, changed or deleted inbound mapping. The message has no answer, a failure
     * is reported on the server.
     */
    private void processInboundMappingModification(InboundMappingModificationMessage message) {
        InboundMappingAccessDB access = new InboundMappingAccessDB(this.dbDriverManager);
        InboundMappingEntry entry = message.getData();
        try {
            // An unknown operation does nothing; a failed write is reported on the server and not
            // answered.
            if (message.getOperation() == InboundMappingModificationMessage.ADD) {
                access.insertMapping(entry);
            } else if (message.getOperation() == InboundMappingModificationMessage.UPDATE) {
                access.updateMapping(entry);
            } else if (message.getOperation() == InboundMappingModificationMessage.DELETE) {
                access.deleteMapping(entry);
            }
        } catch (Exception e) {
            SystemEventManagerImplOFTP2.instance().systemFailure(e);
        }
    }

    /**
     * Lists, adds and starts or stops and deletes a port listener of the running server. The
     * response always holds the listeners and the TLS key, an error is passed as its exception.
     */
    private ClientServerResponse processPortListenerResourceRequest(IoSession session, PortListenerResourceRequest request) {
        PortListenerResourceResponse response = new PortListenerResourceResponse(request);
        // Each list holds at most the one requested resource, and only when its start or its stop
        // and delete succeeded; they decide whether the change event below fires.
        List<PortListenerResource> addList = new ArrayList<PortListenerResource>();
        List<PortListenerResource> delList = new ArrayList<PortListenerResource>();
        try {
            if (request.getType() == PortListenerResourceRequest.TYPE_ADD) {
                // If the start throws, nothing is added to addList, so no change event fires for
                // it.
                this.portListenerHandler.startPortListener(request.getRequestResource());
                addList.add(request.getRequestResource());
            } else if (request.getType() == PortListenerResourceRequest.TYPE_DELETE) {
                // The listener is stopped before it is deleted; if the stop throws, the delete is
                // skipped.
                this.portListenerHandler.stopPortListener(request.getRequestResource());
                this.portListenerHandler.delPortListener(request.getRequestResource());
                delList.add(request.getRequestResource());
            }
        } catch (Exception e) {
            response.setException(e);
        }
        // The list is taken after the change, so the response shows the current listeners even
        // when the add or delete failed.
        response.getResources().addAll(this.portListenerHandler.listPortListener());
        try {
            // The keystore certificates are loaded anew on each request to find the one whose
            // SHA-1 fingerprint matches the handler's current TLS key. If none matches, the
            // response has no TLS key. A load failure is only reported, and the listeners are
            // still sent.
            CertificateManager certificateManagerTLS = new CertificateManager(Logger.getLogger("de.dalladex.oftp2"));
            certificateManagerTLS.loadKeystoreCertificates(new KeystoreStorageImplDB(
                    SystemEventManagerImplOFTP2.instance(), this.dbDriverManager, 1, "PKCS12"));
            for (KeystoreCertificate certificate : certificateManagerTLS.getKeyStoreCertificateList()) {
                // If several certificates share the fingerprint, the last one in the list is kept.
                if (certificate.getFingerPrintSHA1().equals(this.portListenerHandler.getCurrentTLSKeyFingerPrintSHA1())) {
                    response.setTLSKey(certificate);
                }
            }
        } catch (Exception e) {
            SystemEventManagerImplOFTP2.instance().systemFailure(e);
        }
        // The event fires only when a listener was actually added or deleted; a plain list request
        // changes nothing.
        if (!addList.isEmpty() || !delList.isEmpty()) {
            new PortListenerEventUtil().fireSystemEventPortListenerChanged(request.getUserName(),
                    ((InetSocketAddress) session.getRemoteAddress()).getHostString(), response.getResources(),
                    addList, delList, this.portListenerHandler.getCurrentTLSKeyAlias(),
                    this.portListenerHandler.getCurrentTLSKeyFingerPrintSHA1());
        }
        return (response);
    }

    /**
     * Gives the lock of the module to the client if no other client holds it, or takes it back.
     * The lock of a client is freed when its connection ends.
     */
    private synchronized ClientServerResponse processModuleLockRequest(IoSession session, ModuleLockRequest request) {
        // The method is synchronized, so the containsKey check and the two puts happen as one
        // step, and two clients asking at once cannot both get the lock.
        String moduleName = request.getModuleName();
        if (request.getType() == ModuleLockRequest.TYPE_RELEASE) {
            this.releaseModuleLock(moduleName, session);
        } else if (!this.moduleLockSessionMap.containsKey(moduleName)) {
            this.moduleLockSessionMap.put(moduleName, session);
            this.moduleLockKeeperMap.put(moduleName, request.getLockClientInformation());
            // The close listener frees the lock of a client that disconnects without releasing it.
            // Because releaseModuleLock removes the entry only if this session still holds it, a
            // later holder is not affected.
            session.getCloseFuture().addListener(future -> this.releaseModuleLock(moduleName, session));
        }
        ModuleLockResponse response = new ModuleLockResponse(request);
        // Granted means this session is the holder after the step above. A repeated request from
        // the holder is granted again, while after its release the answer is false and the keeper
        // is null.
        response.setLockGranted(this.moduleLockSessionMap.get(moduleName) == session);
        response.setLockKeeper(this.moduleLockKeeperMap.get(moduleName));
        return (response);
    }

    private synchronized void releaseModuleLock(String moduleName, IoSession session) {
        // The sessions are compared by identity, so a session that no longer holds the lock, or
        // never did, cannot free another session's lock.
        if (this.moduleLockSessionMap.get(moduleName) == session) {
            this.moduleLockSessionMap.remove(moduleName);
            this.moduleLockKeeperMap.remove(moduleName);
        }
    }

}
