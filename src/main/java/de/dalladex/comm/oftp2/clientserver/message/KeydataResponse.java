/*
 * Server answer to a KeydataRequest. It carries the raw bytes of each key store, keyed by a
 * storage number, and one password. Storage numbers and bytes are set through setKeystoreData and
 * read back through getKeystoreData.
 */
package de.dalladex.comm.oftp2.clientserver.message;

import de.dalladex.util.clientserver.messages.ClientServerResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Client-server communication: the key store data of the server by storage and their password
 */
public class KeydataResponse extends ClientServerResponse {

    private static final long serialVersionUID = 1L;
    /**
     * A storage number maps to one byte array; setting the same storage again replaces the earlier
     * array.
     */
    private final Map<Integer, byte[]> keystoreDataMap = new HashMap<Integer, byte[]>();
    private char[] keystorePass = null;

    public KeydataResponse(KeydataRequest request) {
        super(request);
    }

    public byte[] getKeystoreData(int storage) {
        // Returns null for a storage that was never set.
        return (this.keystoreDataMap.get(storage));
    }

    public void setKeystoreData(int storage, byte[] data) {
        this.keystoreDataMap.put(storage, data);
    }

    public char[] getKeystorePass() {
        return (this.keystorePass);
    }

    public void setKeystorePass(char[] keystorePass) {
        // Keeps the given array itself, so later changes to that array show through
        // getKeystorePass.
        this.keystorePass = keystorePass;
    }

}
