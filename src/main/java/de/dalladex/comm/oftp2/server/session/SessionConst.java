package de.dalladex.comm.oftp2.server.session;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Capabilities of this server that the session negotiation starts from: the largest data
 * exchange buffer, the largest credit window, buffer compression, restart and special logic
 */
public class SessionConst implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Map<String, Object> constMap = new HashMap<String, Object>();

    /**
     * Buffers of up to 4096 octets, a window of 64 buffers; no buffer compression, no restart
     * and no special logic
     */
    public void initializeWithDefaults() {
        this.constMap.put("Max-buf-size", Integer.valueOf(4096));
        this.constMap.put("Max-window", Integer.valueOf(64));
        this.constMap.put("Cap-compression", Boolean.FALSE);
        this.constMap.put("Cap-restart", Boolean.FALSE);
        this.constMap.put("Cap-logic", Integer.valueOf(0));
    }

    public int getInt(String name) {
        return (((Integer) this.constMap.get(name)).intValue());
    }

    public boolean getBoolean(String name) {
        return (((Boolean) this.constMap.get(name)).booleanValue());
    }
}
