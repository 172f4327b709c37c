/*
 * Returns one shared static table that maps keys to patterns for the session log lines, such as
 * the TLS state, the connection-closed summaries and timeouts.
 */
package de.dalladex.comm.oftp2.server;

import de.dalladex.util.MecResourceBundle;

/**
 * English texts of the OFTP2 connections. The closed texts take: local partner, remote partner,
 * remote address, seconds, octets, security, local address
 */
public class ResourceBundleServerSessionHandler extends MecResourceBundle {

    @Override
    public Object[][] getContents() {
        return (CONTENTS);
    }

    /**
     * The closed texts use only arguments {0} to {5}, so the local address listed seventh in the
     * class comment is passed but never printed.
     */
    static final Object[][] CONTENTS = {
        {"raw.connection", "no TLS"},
        {"secure.connection", "TLS ({0})"},
        {"connection.closed", "Connection closed: {0} - {1} ({2}), {3} s, {4} bytes, {5}"},
        {"connection.closed.inbound", "Inbound connection closed: {0} <- {1} ({2}), {3} s, {4} bytes, {5}"},
        {"connection.closed.outbound", "Outbound connection closed: {0} -> {1} ({2}), {3} s, {4} bytes, {5}"},
        {"session.timeout", "Session timeout between {0} and {1}, the connection is closed"},
        {"inbound.connection.ssl.problem", "There was a TLS problem on the connection. Please check that both sides use TLS and trust each other's certificate."},
        {"connection.secured", "Connection secured with {0}, cipher suite {1}"},};

}
