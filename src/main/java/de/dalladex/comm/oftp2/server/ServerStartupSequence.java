/*
 * Both the constructor and performWork have empty bodies, so using this class has no effect.
 */
package de.dalladex.comm.oftp2.server;

import java.util.logging.Logger;

public class ServerStartupSequence {

    public ServerStartupSequence(Logger logger) {
    }

    public void performWork() {
    }

}
