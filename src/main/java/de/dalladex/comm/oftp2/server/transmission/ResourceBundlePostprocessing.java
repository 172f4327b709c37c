/*
 * Provides the English log texts for receive-side processing of transmission data: unsigning or
 * verifying signatures, decrypting, uncompressing, hashing, converting, gateway routing and moving
 * the result. getContents returns one static table of key/text pairs. Callers pick a key for each
 * step and outcome (start, success, failed) and pass the {n} arguments in the order the text
 * numbers them. Keys under "module." give step names rather than messages, and "filesize.unknown"
 * gives a word to show in place of a size.
 */
package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.util.MecResourceBundle;

public class ResourceBundlePostprocessing extends MecResourceBundle {
		
	private static final long serialVersionUID = 1L;

	@Override
	public Object[][] getContents() {
		// Returns the shared static array itself, not a copy, so writing into it would change the
		// texts for every later caller.
		return( CONTENTS );
	}

	/**
	 * Placeholder numbers give argument positions, not text order. "postprocessing.start.ha"
	 * prints {2} first, so the arguments ("in.dat", 512, "node1") read "[node1] Starting data
	 * postprocessing [in.dat], size: 512 bytes". The "failed.wrong.algorithm" row takes the
	 * certificate, then the expected algorithm, then the algorithm actually used. "routing" takes
	 * the receiver, then the routing target.
	 */
	static final Object[][] CONTENTS = {
		{ "postprocessing.start","Starting data postprocessing [{0}], size: {1} bytes"},		
		{ "postprocessing.start.ha","[{2}] Starting data postprocessing [{0}], size: {1} bytes"},				
		{ "postprocessing.moved","Moved postprocessed data to [{0}]"},
		{ "postprocessing.success","Data postprocessing finished successfully, waiting for outbound positive acknowledgement send process (EERP)"},
		{ "postprocessing.failed","The transmission data postprocessing was not successful, negative acknowledgement will be generated (NERP)"},
		{ "postprocessing.unsign.start","Transfer data is signed, removing signature"},		
		{ "postprocessing.unsign.success","The signature has been removed using the certificate \"{0}\""},
		{ "postprocessing.unsign.failed","Removing the signature failed: {0}"},				
		{ "postprocessing.unsign.failed.alias","Removing the signature using the alias \"{0}\" failed: {1}"},						
		{ "postprocessing.verifysignature.start","Transfer data is signed, verifying signature"},		
		{ "postprocessing.verifysignature.success","The signature has been successful verified using the certificate \"{0}\", hash algorithm is \"{1}\""},
		{ "postprocessing.verifysignature.failed","The signature does not match the data content, verification has been performed using the certificate  \"{0}\""},
		{ "postprocessing.verifysignature.failed.wrong.algorithm","The signature matches the data content (using the certificate  \"{0}\") but uses the wrong hash algorithm. The expected hash algorithm is \"{1}\" but the data has been signed using the algorithm \"{2}\""},		
		{ "postprocessing.verifysignature.error","The transfer data signature could not be verified: {0}"},				
		{ "postprocessing.decrypt.start","Decrypting transfer data [{0}]"},		
		{ "postprocessing.decrypt.success","The transfer data has been decrypted using the key with the alias \"{0}\""},
		{ "postprocessing.decrypt.failed","Decrypting transfer data failed: {0}"},		
		{ "postprocessing.decrypt.failed.alias","Decrypting transfer data failed (used alias to decrypt was \"{0}\"): {1}"},
		{ "postprocessing.uncompress.start","Uncompressing transfer data [{0}]"},
		{ "postprocessing.uncompress.success","Uncompressing transfer data finished. Old size: {0} bytes, new size: {1} bytes, ratio was: {2}"},
		{ "postprocessing.uncompress.failed","Uncompressing transfer data failed: {0}"},
		{ "postprocessing.hash.start","Generating virtual file hash for [{0}]"},		
		{ "postprocessing.hash.success","Virtual file hash generated successfully [{0}], digest is \"{1}\""},
		{ "postprocessing.hash.failed","The generation of the virtual file hash failed: {0}"},		
		{"postprocessing.cert.failed.requirements","Certificate related messages must not be signed, encrypted, compressed or request a signed EERP"},		
		{ "postprocessing.conversion.start","[{0}] Converting inbound data ({1})"},
		{ "postprocessing.conversion.success","[{0}] The data has been converted successfully ({1})"},		
		{ "postprocessing.conversion.failed","[{0}] The data conversion ({1}) failed: ({2})"},				
		{ "routing","Gateway: The transmission receiver is \"{0}\" and the transmission will be routed to \"{1}\"."},		
		{ "file.move.failed",		
			"The system is unable to move the file \"{0}\" to \"{1}\" - the reason is unknown"},
			
		//all modules
		{ "module.name","Postprocessing"},	
		{ "filesize.unknown","Unknown"},
		
		//module repeating names
		{ "module.conversion","Data conversion"}
		
			
	};
	
}
