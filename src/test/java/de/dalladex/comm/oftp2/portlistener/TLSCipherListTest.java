package de.dalladex.comm.oftp2.portlistener;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The cipher suites chosen for a listener stay chosen when it is copied for an edit or read from
 * the database, all chosen is the default of the runtime
 */
public class TLSCipherListTest {

    @Test
    public void testChosenCiphersKept() throws Exception {
        PortListenerResource resource = new PortListenerResource();
        resource.getCipherList().add(new TLSCipherEntry("TLS_AES_128_GCM_SHA256", true));
        resource.getCipherList().add(new TLSCipherEntry("TLS_AES_256_GCM_SHA384", true));
        resource.getCipherList().setSelected(1, false);
        PortListenerResource copy = resource.clone();
        assertEquals("TLS_AES_128_GCM_SHA256", copy.serializeCipherList());
        assertArrayEquals(new String[]{"TLS_AES_128_GCM_SHA256"}, copy.getEnabledCiphersAsArray());
        assertEquals(resource, copy);
        resource.getCipherList().setSelected(1, true);
        assertNull(resource.getEnabledCiphersAsArray());
    }

}
