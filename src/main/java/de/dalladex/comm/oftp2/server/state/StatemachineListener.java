package de.dalladex.comm.oftp2.server.state;

import de.dalladex.comm.oftp2.server.command.CommandExchangeBuffer;

/**
 * Receives what a state machine passes on: signals to the upper layer, commands to send to
 * the partner and the switch to the next state machine
 */
public interface StatemachineListener {

    public void signalReceived(Signal signal);

    /**
     * The command to send; trigger is the command that caused it, may be null
     */
    public void peerOutputEvent(CommandExchangeBuffer trigger, CommandExchangeBuffer output);

    public void switchStatemachine(Statemachine nextStatemachine);
}
