package de.dalladex.util.clientserver;

import de.dalladex.util.clientserver.messages.ClientServerMessage;
import de.dalladex.util.clientserver.messages.ClientServerResponse;

/**
 * The connection to the server as the windows of the client use it
 */
public class GUIClient {

    private final BaseClient baseClient;

    public GUIClient(BaseClient baseClient) {
        this.baseClient = baseClient;
    }

    /**
     * Sends the request and waits up to the passed time for its response
     */
    public ClientServerResponse sendSync(ClientServerMessage request, long timeoutInMS) {
        return (this.baseClient.sendSync(request, timeoutInMS));
    }

    public void sendAsync(ClientServerMessage message) {
        this.baseClient.sendAsync(message);
    }

    public BaseClient getBaseClient() {
        return (this.baseClient);
    }

}
