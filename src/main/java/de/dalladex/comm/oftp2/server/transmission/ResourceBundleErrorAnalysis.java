/*
 * Maps processing-state and error-code keys to English status texts. getContents returns one
 * static table of key/text pairs: "process." keys for the stages of a transfer, lower-case dotted
 * keys for file handling, and upper-case codes for the outcome of a transmission.
 */
package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.util.MecResourceBundle;

public class ResourceBundleErrorAnalysis extends MecResourceBundle {
	private static final long serialVersionUID = 1L;

	@Override
	public Object[][] getContents() {
		return( CONTENTS );
	}

	/**
	 * The "process.4" row takes one argument, shown in parentheses. "file.move.failed" takes the
	 * source as {0} and the target as {1}, so moving a.dat to b.dat reads: unable to move the file
	 * "a.dat" to "b.dat".
	 */
	static final Object[][] CONTENTS = { 
		{ "process.0","Waiting for preprocessing" },
		{ "process.8","Finished" },
		{ "process.1","Preprocessing" },
		{ "process.2","Waiting for outbound transmission" },
		{ "process.3","Preparing outbound transmission" },
		{ "process.5.2","Waiting for inbound acknowledgement (EERP/NERP)" },
		{ "process.5.1","Postprocessing" },
		{ "process.5.3","Acknowledgement routing (EERP/NERP)" },
		{ "process.7","Waiting for outbound acknowledgement (EERP/NERP)" },
		{ "process.4","In transfer ({0})" },
		{ "data.deleted","Outbound transfer file deleted [{0}]" },
		{ "data.delete.failed","Failed to delete outbound transfer file [{0}]" },		
		{ "file.move.failed",		
			"The system is unable to move the file \"{0}\" to \"{1}\" - the reason is unknown"},
		{ "UNKNOWN", "Unspecified processing error"},
		{ "SUCCESS", "Success"},
		{ "EFID","Protocol error: Wrong counter value in protocol structure"},
		{ "POSTPROCESSING","Error during postprocessing of receipt data"},
		{ "PREPROCESSING","Error during preprocessing of data to send"},
		{ "USER_CANCEL","User break"},
		{ "WAIT_TIME_EXCEEDED","Wait time for message receipt acknowledgement exceeded"},
		{ "SFNA","Partner rejects send request"},
		{ "EFNA","Partner rejects transmission"},
		{ "NERP","Negative message receipt acknowledgement received"},
		{ "ESID","Session has been ended with errors"}
		};
	
}
