package de.dalladex.comm.oftp2.server.session;

import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.util.database.IDBDriverManager;
import de.dalladex.util.security.cert.CertificateManager;

import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.ssl.SslFilter;

/**
 * An OFTP2 session on a MINA connection. A new wrapper is made in every callback, so all its
 * values (state, session variables, constants, partners, managers) are kept as attributes of
 * the IoSession.
 */
public class OFTP2Session {

    private static final String SESSION_ID = "oftp2.sessionid";
    private static final String STATE = "oftp2.state";
    private static final String VARS = "oftp2.vars";
    private static final String CONSTANTS = "oftp2.constants";
    private static final String LOCAL_PARTNER = "oftp2.localpartner";
    private static final String SESSION_PARTNER = "oftp2.sessionpartner";
    private static final String EXPECTED_SESSION_PARTNER = "oftp2.expectedsessionpartner";
    private static final String CERTIFICATE_MANAGER_ENCSIGN = "oftp2.certificatemanagerencsign";
    private static final String CERTIFICATE_MANAGER_SSL = "oftp2.certificatemanagerssl";
    private static final String DB_DRIVER_MANAGER = "oftp2.dbdrivermanager";
    private static final String CONNECTION_INFORMATION = "oftp2.connectioninformation";
    /**
     * Seconds without any traffic after that the session is closed
     */
    private static final int IDLE_TIMEOUT_IN_S = 120;
    private final Logger logger = Logger.getLogger("de.dalladex.oftp2");
    private final IoSession ioSession;

    public OFTP2Session(IoSession ioSession) {
        this.ioSession = ioSession;
        ioSession.setAttributeIfAbsent(SESSION_ID, String.valueOf(ioSession.getId()));
        ioSession.setAttributeIfAbsent(VARS, new ConcurrentHashMap<String, Object>());
    }

    /**
     * Returns the id of the session on this connection, null if there is none yet
     */
    public static String getSessionId(IoSession ioSession) {
        return ((String) ioSession.getAttribute(SESSION_ID));
    }

    public String getSessionId() {
        return (getSessionId(this.ioSession));
    }

    public long getCreationTime() {
        return (this.ioSession.getCreationTime());
    }

    public SocketAddress getRemoteAddress() {
        return (this.ioSession.getRemoteAddress());
    }

    public SocketAddress getLocalAddress() {
        return (this.ioSession.getLocalAddress());
    }

    public String getState() {
        return ((String) this.ioSession.getAttribute(STATE));
    }

    public void setState(String state) {
        this.ioSession.setAttribute(STATE, state);
    }

    private Map<String, Object> getVars() {
        return ((Map<String, Object>) this.ioSession.getAttribute(VARS));
    }

    public void setVar(String name, Object value) {
        this.getVars().put(name, value);
    }

    /**
     * 0 if the variable is not set
     */
    public int getVarInt(String name) {
        Object value = this.getVars().get(name);
        return (value == null ? 0 : ((Integer) value).intValue());
    }

    /**
     * false if the variable is not set
     */
    public boolean getVarBool(String name) {
        Object value = this.getVars().get(name);
        return (value != null && ((Boolean) value).booleanValue());
    }

    public String getVarStr(String name) {
        return ((String) this.getVars().get(name));
    }

    public byte[] getVarBytes(String name) {
        return ((byte[]) this.getVars().get(name));
    }

    public void setConstants(SessionConst constants) {
        this.ioSession.setAttribute(CONSTANTS, constants);
    }

    public int getConstInt(String name) {
        return (((SessionConst) this.ioSession.getAttribute(CONSTANTS)).getInt(name));
    }

    public boolean getConstBool(String name) {
        return (((SessionConst) this.ioSession.getAttribute(CONSTANTS)).getBoolean(name));
    }

    public Partner getLocalPartner() {
        return ((Partner) this.ioSession.getAttribute(LOCAL_PARTNER));
    }

    public void setLocalPartner(Partner localPartner) {
        this.ioSession.setAttribute(LOCAL_PARTNER, localPartner);
    }

    /**
     * The remote partner, set once it is identified and holds the session lock
     */
    public Partner getSessionPartner() {
        return ((Partner) this.ioSession.getAttribute(SESSION_PARTNER));
    }

    public void setSessionPartner(Partner sessionPartner) {
        this.ioSession.setAttribute(SESSION_PARTNER, sessionPartner);
    }

    /**
     * The partner an outbound connection was made to, null for inbound connections
     */
    public Partner getExpectedSessionPartner() {
        return ((Partner) this.ioSession.getAttribute(EXPECTED_SESSION_PARTNER));
    }

    public void setExpectedSessionPartner(Partner expectedSessionPartner) {
        this.ioSession.setAttribute(EXPECTED_SESSION_PARTNER, expectedSessionPartner);
    }

    public CertificateManager getCertificateManagerEncSign() {
        return ((CertificateManager) this.ioSession.getAttribute(CERTIFICATE_MANAGER_ENCSIGN));
    }

    public void setCertificateManagerEncSign(CertificateManager manager) {
        this.ioSession.setAttribute(CERTIFICATE_MANAGER_ENCSIGN, manager);
    }

    public void setCertificateManagerSSL(CertificateManager manager) {
        this.ioSession.setAttribute(CERTIFICATE_MANAGER_SSL, manager);
    }

    public IDBDriverManager getDBDriverManager() {
        return ((IDBDriverManager) this.ioSession.getAttribute(DB_DRIVER_MANAGER));
    }

    public void setDBDriverManager(IDBDriverManager dbDriverManager) {
        this.ioSession.setAttribute(DB_DRIVER_MANAGER, dbDriverManager);
    }

    public SessionConnectionInformation getSessionConnectionInformation() {
        this.ioSession.setAttributeIfAbsent(CONNECTION_INFORMATION, new SessionConnectionInformation(this.ioSession));
        return ((SessionConnectionInformation) this.ioSession.getAttribute(CONNECTION_INFORMATION));
    }

    /**
     * Reads addresses and TLS state again, e.g. after the TLS handshake
     */
    public void recomputeSessionConnectionSecurity() {
        this.ioSession.setAttribute(CONNECTION_INFORMATION, new SessionConnectionInformation(this.ioSession));
    }

    public boolean usesSSL() {
        return (this.ioSession.getFilterChain().contains(SslFilter.class));
    }

    public void enableIdleTimer() {
        this.ioSession.getConfig().setIdleTime(IdleStatus.BOTH_IDLE, IDLE_TIMEOUT_IN_S);
    }

    /**
     * Sends a command or data exchange buffer to the partner
     */
    public void write(Object message) {
        this.ioSession.write(message);
    }

    /**
     * Closes the connection, at once or after all pending writes are sent
     */
    public void close(boolean immediately) {
        if (immediately) {
            this.ioSession.closeNow();
        } else {
            this.ioSession.closeOnFlush();
        }
    }

    /**
     * The connection is closed or closes at once: nothing more goes out
     */
    public boolean isClosing() {
        return (this.ioSession.isClosing());
    }

    public void log(Level level, String message) {
        this.logger.log(level, message);
    }

    /**
     * Logs to the server log and to the log of the transmission
     */
    public void log(Level level, String message, Transmission transmission) {
        this.logger.log(level, message, transmission);
    }
}
