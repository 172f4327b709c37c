/*
 * German bundle for the same checker, supplying labels for the same four keys used.1 to used.4;
 * the umlaut in the encryption label is written as a Unicode escape.
 */
package de.dalladex.comm.oftp2.partner;

import de.dalladex.util.MecResourceBundle;

/**
 * Resourcebundle for the CertificateUsedByPartnerChecker
 * 
 */
 public class ResourceBundleCertificateUsedByPartnerChecker_de 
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
        { "used.3", "Verschl\u00fcsselung"},    
        { "used.2", "Signatur"},    
        { "used.1", "EERP Signatur"},
        { "used.4", "Session Authentication"}
    };
 }
