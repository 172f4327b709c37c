/*
 * Checks the client-server link end to end over a real local socket: a message is handled, an
 * exception comes back and a broadcast goes out. The server runs a handler that is slow for one
 * message type and throws for all others. One asynchronous message and one synchronous message
 * show that a client's requests are handled one after the other. The exception thrown on the
 * server side comes back inside the synchronous response. A server broadcast then has to reach the
 * listener registered on the client.
 */
package de.dalladex.util.clientserver;

import de.dalladex.util.clientserver.messages.ClientServerMessage;
import de.dalladex.util.clientserver.messages.ClientServerResponse;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The link processes the messages of a client in order, returns the exceptions of the server and
 * passes broadcasts to the listeners of the client
 */
public class ClientServerTest {

    /**
     * This marker type only tells the test handler to sleep before it records the message.
     */
    static class SlowMessage extends ClientServerMessage {
    }

    @Test
    public void testOrderExceptionBroadcast() throws Exception {
        int port;
        // Port 0 lets the operating system pick a free port; the socket is closed again so that
        // the server can bind to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // These lists are written from server and client threads and read by the test thread,
        // hence the copy-on-write list.
        List<ClientServerMessage> handled = new CopyOnWriteArrayList<>();
        ClientServer server = new ClientServer(Logger.getAnonymousLogger(), port);
        server.start((session, request) -> {
            if (request instanceof SlowMessage) {
                Thread.sleep(500);
                handled.add(request);
                // No response is returned for the slow message; only the plain message gets one,
                // carrying the exception.
                return (null);
            }
            handled.add(request);
            throw new IllegalStateException("failed");
        });
        BaseClient client = new BaseClient();
        client.connect("localhost", port);
        List<ClientServerMessage> received = new CopyOnWriteArrayList<>();
        client.addMessageListener(received::add);
        //the second message waits until the first one is processed
        client.sendAsync(new SlowMessage());
        ClientServerResponse response = client.sendSync(new ClientServerMessage());
        // Both messages are already recorded when the synchronous call returns, with the slow one
        // first, although it slept 500 ms. This shows the second message was not handled before
        // the first one finished.
        assertEquals(2, handled.size());
        assertTrue(handled.get(0) instanceof SlowMessage);
        assertEquals("failed", response.getException().getMessage());
        server.broadcastToClients(new ClientServerMessage());
        long end = System.currentTimeMillis() + 10000;
        // The broadcast arrives on another thread, so the test polls every 50 ms for at most 10
        // seconds before it checks the count.
        while (received.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(1, received.size());
    }

}
