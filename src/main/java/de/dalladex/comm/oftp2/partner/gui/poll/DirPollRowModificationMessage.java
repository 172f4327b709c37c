/*
 * Serializable client-server message that pairs one dir poll row with an operation code; the code
 * is fixed by the constructor and the row is attached later through setData.
 */
package de.dalladex.comm.oftp2.partner.gui.poll;

import de.dalladex.comm.oftp2.server.poll.DirPollRow;
import de.dalladex.util.clientserver.messages.ClientServerMessage;

import java.io.Serializable;

/**
 * Contains data of a dir poll row modification
 *
 */
public class DirPollRowModificationMessage extends ClientServerMessage implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Operation codes; the constructor stores any int without checking it against these.
   */
  public static final int ADD = 1;
  public static final int UPDATE = 2;
  public static final int DELETE = 3;
  private int operation = UPDATE;
  /**
   * Stays null until setData is called, so getData may return null.
   */
  private DirPollRow data = null;

  public DirPollRowModificationMessage(int operation) {
    this.operation = operation;
  }

  @Override
  public String toString() {
    return ("Modify dir poll row");
  }
  
  public int getOperation() {
    return (this.operation);
  }

  public DirPollRow getData() {
    return (this.data);
  }

  public void setData(DirPollRow data) {
    this.data = data;
  }

  /**
   * Restores only the default serialized fields.
   */
  private void readObject(java.io.ObjectInputStream inStream) throws java.lang.ClassNotFoundException, java.io.IOException {
    inStream.defaultReadObject();
  }
}
