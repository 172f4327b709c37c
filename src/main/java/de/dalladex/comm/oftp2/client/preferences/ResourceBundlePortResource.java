/*
 * English texts for the inbound port dialog: the port number, the network adapter address, the TLS
 * choice, client authentication modes, and the headers and labels for enabled ciphers and
 * protocols. The help entries are HTML strings that Swing renders as formatted tooltips or labels.
 * Each entry pairs a key with its text, and the dialog looks up its texts by these keys.
 */
package de.dalladex.comm.oftp2.client.preferences;

import de.dalladex.util.MecResourceBundle;

/**
 * The base-name bundle; its _de subclass supplies the German texts under the same keys.
 */
public class ResourceBundlePortResource extends MecResourceBundle {

    private static final long serialVersionUID = 1L;

    @Override
    public Object[][] getContents() {
        // Returns the shared static array itself. The help texts are joined from string constants,
        // so each one forms a single HTML value.
        return (CONTENTS);
    }

    /**
     * Language constants for this locale
     */
    static final Object[][] CONTENTS = {
        {"title", "Inbound port"},
        {"button.ok", "Ok"},
        {"button.cancel", "Cancel"},
        {"label.port", "Port"},
        {"label.port.help",
            "<HTML><strong>Port</strong><br><br>"
            + "This is the port on which the system waits for incoming connections. "
            + "In principle, any port can be used here but there are two default ports:"
            + "<ul>"
            + "<li>3305 (insecure)</li>"
            + "<li>6619 (secure, TLS)</li>"
            + "</ul>"
            + "</HTML>"
        },
        {"label.adapter", "Network adapter"},
        {"label.adapter.help",
            "<HTML><strong>Network adapter</strong><br><br>"
            + "This is the ip address of the network adapter to which the port is bound. "
            + "Please enter here \"0.0.0.0\" if the port should be bound to all available network adapters."
            + "</HTML>"
        },
        {"label.tls", "TLS"},
        {"label.tls.help",
            "<HTML><strong>TLS</strong><br><br>"
            + "For inbound connections, the system acts as a server and offers the client "
            + "a choice of TLS protocols that are possible. The client should select "
            + "the protocol that it judges to be the most secure. However, any "
            + "of the offered TLS protocols can be used inbound."
            + "</HTML>"
        },
        {"invalid.port", "Invalid port"},
        {"label.clientauthentication", "Client authentication"},
        {"clientauthentication.none", "None"},
        {"clientauthentication.wanted", "If available"},
        {"clientauthentication.required", "Needed"},
        {"header.enabledcipher", "Enabled cipher"},
        {"header.enabledprotocol", "Enabled protocol"},
        {"label.cipher", "Cipher"},
        {"label.protocols", "Protocols"},
        {"label.info", "Please select the enabled protocol sets for this adapter/port"}
    };
}
