/*
 * Provides the English log texts for send-side processing of transmission data: conversion,
 * signing, compression, encryption, virtual file hashing and moving the result, plus messages for
 * skipped steps and the record-format change. getContents returns one static key/text table. Most
 * step messages begin with a bracketed {0} prefix, so callers pass that prefix first and the step
 * details after it. Keys under "module." give step names rather than full messages.
 */
package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.util.MecResourceBundle;

public class ResourceBundlePreprocessing extends MecResourceBundle{

	/**
	 * Version number for Java serialization of this class.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public Object[][] getContents() {
		// Returns the same static array on every call, not a copy.
		return( CONTENTS );
	}

	/**
	 * Placeholder numbers give argument positions, not text order. "preprocessing.sign.success"
	 * prints the key alias {1} after the algorithm {2}, so the arguments ("job1", "partnerkey",
	 * "SHA-256") read "[job1] The transfer data has been signed using SHA-256 by the key
	 * "partnerkey"". Likewise "preprocessing.start.ha" prints its third argument first. The
	 * "success.outconnection" text names the session partner as {0}, while
	 * "success.no.outconnection" takes no argument.
	 */
	static final Object[][] CONTENTS = { 
		
	{ "preprocessing.start","Starting data preprocessing [{0}], size: {1} bytes"},
	{ "preprocessing.start.ha","[{2}] Starting data preprocessing [{0}], size: {1} bytes"},
	{ "start.userdefinedid","The user defined transmission id is set to \"{0}\""},
	{ "start.recordformat","Record format of the transmission: {0}"},
	{ "preprocessing.moved","Moved preprocessed data to [{0}]"},
	{ "preprocessing.success.outconnection","The data preprocessing has been finished successfully, waiting for outbound transmission to the session partner {0}"},
	{ "preprocessing.success.no.outconnection","Data preprocessing finished successfully. Outbound connections are disabled, waiting for inbound partner connection"},
	{ "preprocessing.failed","The data preprocessing failed"},	
	{ "preprocessing.sign.start","[{0}] Signing transfer data [{1}]"},		
	{ "preprocessing.sign.success","[{0}] The transfer data has been signed using {2} by the key \"{1}\""},
	{ "preprocessing.sign.failed","[{0}] Signing the transfer data failed: {1}"},
	{ "preprocessing.compress.start","[{0}] Compressing transfer data [{1}]"},
	{ "preprocessing.compress.success","[{0}] Compressing transfer data finished. Old size: {1} bytes, new size: {2} bytes, ratio: {3}"},
	{ "preprocessing.compress.failed","[{0}] Compressing transfer data failed: {1}"},	
	{ "preprocessing.encrypt.start","[{0}] Encrypting transfer data [{1}]"},		
	{ "preprocessing.encrypt.success","[{0}] The transfer data has been encrypted using the algortihm {1} and the certificate with the alias \"{2}\""},
	{ "preprocessing.encrypt.failed","[{0}] Encrypting transfer data failed: {1}"},
	{ "preprocessing.hash.start","[{0}] Generating virtual file hash for [{1}]"},		
	{ "preprocessing.hash.success","[{0}] Virtual file hash generated successfully [{1}], digest is \"{2}\""},
	{ "preprocessing.hash.failed","[{0}] The generation of the virtual file hash failed: {1}"},
	{ "preprocessing.conversion.start","[{0}] Converting outbound data ({1}) [{2}]"},																				
	{ "preprocessing.conversion.success","[{0}] The data has been converted successfully ({1})"},
	{ "preprocessing.conversion.failed","[{0}] The data conversion ({1}) failed: ({2})"},																
	{ "certexchange.message","The outbound message is certificate exchange related."},	
	{ "file.move.failed",		
		"The system is unable to move the file \"{0}\" to \"{1}\" - the reason is unknown"},
	{ "recordformat.wrong.overwriting","The record format of the transmission has been changed to U (unstructured binary file), this is outbound the only supported format that supports signature, compression and encryption"},
	{ "preprocessing.skip.signature","[{0}] Unsigned data transmission requested, skipped data sign step"},
	{ "preprocessing.skip.compression","[{0}] Uncompressed data transmission requested, skipped data compression step"},
	{ "preprocessing.skip.encryption","[{0}] Unencrypted data transmission requested, skipped data encryption step"},
	{ "preprocessing.skip.hashgeneration","[{0}] Unsigned Acknowledgement (EERP/NERP) requested, file hash generation step skipped"},

						
	
	//all modules
	{ "module.name","Preprocessing"},
	
	//module repeating names
	{ "module.encryption","Encryption"},
	{ "module.compression","Compression"},
	{ "module.signature","Digital signature"},
	{ "module.conversion","Data conversion"}
	
	};
	
}
