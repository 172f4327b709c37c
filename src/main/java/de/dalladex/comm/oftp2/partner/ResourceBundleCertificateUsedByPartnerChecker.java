/*
 * English base bundle for the certificate usage checker: getContents returns the static CONTENTS
 * table, which maps the keys used.1 to used.4 to a display label for each kind of certificate use.
 */
package de.dalladex.comm.oftp2.partner;

import de.dalladex.util.MecResourceBundle;

/**
 * Resourcebundle for the CertificateUsedByPartnerChecker
 * 
 */
 public class ResourceBundleCertificateUsedByPartnerChecker 
 	extends MecResourceBundle
 {
    private static final long serialVersionUID = 1L;

	/**Overriden from ResourceBundle*/
    @Override
    public Object[][] getContents()
    {
        return CONTENTS;
    }
    
    static final Object[][] CONTENTS =
    {
    	{ "used.3", "Encryption"},    
    	{ "used.2", "Signature"},    
    	{ "used.1", "EERP signature"},
        { "used.4", "Session authentication"}
    };
 }
