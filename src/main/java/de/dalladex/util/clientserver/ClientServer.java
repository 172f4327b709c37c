package de.dalladex.util.clientserver;

import de.dalladex.util.NamedThreadFactory;
import de.dalladex.util.clientserver.messages.ClientServerMessage;
import de.dalladex.util.clientserver.messages.ClientServerResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.executor.OrderedThreadPoolExecutor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * Server side of the client-server link: accepts the clients on a TCP port, passes each message
 * of a client to the request handler and sends its response back. The messages of one client are
 * processed one after the other, in the order they arrived.
 */
public class ClientServer {

    /**
     * Largest serialized message the link accepts
     */
    private static final int MAX_OBJECT_SIZE = 16 * 1024 * 1024;
    private final Logger logger;
    private final int port;
    private final NioSocketAcceptor acceptor = new NioSocketAcceptor();

    public ClientServer(Logger logger, int port) {
        this.logger = logger;
        this.port = port;
    }

    /**
     * Codec of the link: Java serialization of the messages, for the server and the client
     */
    static ProtocolCodecFilter createCodecFilter() {
        ObjectSerializationCodecFactory factory = new ObjectSerializationCodecFactory();
        factory.setDecoderMaxObjectSize(MAX_OBJECT_SIZE);
        factory.setEncoderMaxObjectSize(MAX_OBJECT_SIZE);
        //the database exceptions are passed to the client in the responses
        factory.accept("de.dalladex.*", "java.*", "javax.*", "[*", "org.hsqldb.*", "org.postgresql.*");
        return (new ProtocolCodecFilter(factory));
    }

    /**
     * Starts to accept clients; their messages are passed to the request handler
     */
    public void start(final ClientServerRequestHandler requestHandler) throws IOException {
        this.acceptor.getFilterChain().addLast("codec", createCodecFilter());
        this.acceptor.getFilterChain().addLast("executor", new ExecutorFilter(
                new OrderedThreadPoolExecutor(0, 16, 30, TimeUnit.SECONDS, new NamedThreadFactory("clientserver"))));
        this.acceptor.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                ClientServerMessage request = (ClientServerMessage) message;
                ClientServerResponse response;
                try {
                    response = requestHandler.handleRequest(session, request);
                } catch (Throwable e) {
                    response = new ClientServerResponse(request);
                    response.setException(e);
                }
                if (response != null) {
                    session.write(response);
                }
            }

            @Override
            public void exceptionCaught(IoSession session, Throwable cause) {
                ClientServer.this.logger.log(Level.FINE, "Client " + session.getRemoteAddress() + ": " + cause.getMessage());
                session.closeNow();
            }
        });
        this.acceptor.setReuseAddress(true);
        this.acceptor.bind(new InetSocketAddress(this.port));
    }

    /**
     * Sends the message to all connected clients
     */
    public void broadcastToClients(ClientServerMessage message) {
        for (IoSession session : this.acceptor.getManagedSessions().values()) {
            session.write(message);
        }
    }

}
