package de.dalladex.util.clientserver;

import de.dalladex.util.clientserver.messages.ClientServerMessage;
import de.dalladex.util.clientserver.messages.ClientServerResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * Client side of the client-server link: connects to the server, sends messages and waits for
 * the responses. Messages of the server that answer no request (broadcasts) are passed to the
 * message listeners.
 */
public class BaseClient {

    /**
     * How long sendSync waits for the response by default
     */
    public static final long DEFAULT_TIMEOUT = TimeUnit.SECONDS.toMillis(30);
    private final NioSocketConnector connector = new NioSocketConnector();
    private IoSession session = null;
    /**
     * Requests that wait for their response, by request id
     */
    private final Map<Long, CompletableFuture<ClientServerResponse>> pendingRequestMap = new ConcurrentHashMap<>();
    private final List<Consumer<ClientServerMessage>> messageListenerList = new CopyOnWriteArrayList<>();

    public BaseClient() {
        this.connector.getFilterChain().addLast("codec", ClientServer.createCodecFilter());
        this.connector.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                if (message instanceof ClientServerResponse) {
                    CompletableFuture<ClientServerResponse> future
                            = BaseClient.this.pendingRequestMap.remove(((ClientServerResponse) message).getReferenceId());
                    //a response nobody waits for: the answer to an asynchronous message
                    if (future != null) {
                        future.complete((ClientServerResponse) message);
                    }
                } else {
                    for (Consumer<ClientServerMessage> listener : BaseClient.this.messageListenerList) {
                        listener.accept((ClientServerMessage) message);
                    }
                }
            }

            @Override
            public void sessionClosed(IoSession session) {
                for (CompletableFuture<ClientServerResponse> future : BaseClient.this.pendingRequestMap.values()) {
                    future.completeExceptionally(new IOException("The connection to the server has been closed"));
                }
            }
        });
    }

    /**
     * Connects to the server, throws an exception if it is not reachable
     */
    public void connect(String host, int port) throws Exception {
        ConnectFuture future = this.connector.connect(new InetSocketAddress(host, port));
        future.awaitUninterruptibly();
        if (future.getException() != null) {
            throw new IOException(future.getException().getMessage(), future.getException());
        }
        this.session = future.getSession();
    }

    /**
     * Messages of the server that are no response are passed to the listener
     */
    public void addMessageListener(Consumer<ClientServerMessage> listener) {
        this.messageListenerList.add(listener);
    }

    /**
     * Sends the message and returns at once, a response is not awaited
     */
    public void sendAsync(ClientServerMessage message) {
        this.session.write(message);
    }

    /**
     * Sends the request and waits for the response the default time
     */
    public ClientServerResponse sendSync(ClientServerMessage request) {
        return (this.sendSync(request, DEFAULT_TIMEOUT));
    }

    /**
     * Sends the request and waits for its response. Throws a runtime exception if there is no
     * response within the timeout or the connection is lost.
     */
    public ClientServerResponse sendSync(ClientServerMessage request, long timeoutInMS) {
        CompletableFuture<ClientServerResponse> future = new CompletableFuture<>();
        this.pendingRequestMap.put(request.getId(), future);
        try {
            this.session.write(request);
            return (future.get(timeoutInMS, TimeUnit.MILLISECONDS));
        } catch (TimeoutException e) {
            throw new RuntimeException("No response of the server within " + timeoutInMS + "ms: " + request);
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause().getMessage(), e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } finally {
            this.pendingRequestMap.remove(request.getId());
        }
    }

}
