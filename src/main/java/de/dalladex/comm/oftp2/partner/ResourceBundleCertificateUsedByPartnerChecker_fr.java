/*
 * French bundle for the same checker; getContents returns its CONTENTS table, which covers the
 * same four keys used.1 to used.4 as the base bundle.
 */
package de.dalladex.comm.oftp2.partner;

import de.dalladex.util.MecResourceBundle;

/**
 * Resourcebundle for the CertificateUsedByPartnerChecker
 * 
 */
 public class ResourceBundleCertificateUsedByPartnerChecker_fr 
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
