package de.dalladex.comm.oftp2.ha.clientserver;

import de.dalladex.util.clientserver.messages.ClientServerMessage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * OFTP2 HA Implementation
 *
 * Client-server communication: this is a request for a list of all instances
 */
public class ServerInstanceHAListRequest extends ClientServerMessage implements Serializable {

	/**
	 * Identifies this class during the serialization process
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed text, since the request carries no fields of its own.
	 */
	@Override
	public String toString() {
		return ("List HA instances");
	}

	/**
	 * Uses only default deserialization and checks nothing further.
	 */
	private void readObject(ObjectInputStream in)
			throws ClassNotFoundException, IOException {
		//default deserialization 
		in.defaultReadObject();
	}

}
