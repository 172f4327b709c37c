/*
 * Holds one of three partner-type codes and shows it as localized text from the partner panel
 * resource bundle. Equality and hash code depend only on the code.
 */
package de.dalladex.comm.oftp2.partner.gui;

import de.dalladex.util.MecResourceBundle;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Class to handle the partner type
 *
 */
public class PartnerType {

    public static final int LOCAL_STATION = 1;
    public static final int LOCAL_IDENTITY = 2;
    public static final int REMOTE = 3;
    /**
     * This default is replaced by the constructor argument, which is not range-checked.
     */
    private int type = REMOTE;
    private final MecResourceBundle rb;
    
    public PartnerType(int type) {
        this.type = type;
        try {
            this.rb = (MecResourceBundle)ResourceBundle.getBundle(
                ResourceBundlePartnerPanel.class.getName());
        } catch (MissingResourceException e) {
            // A missing bundle becomes an unchecked exception, so no instance exists without its
            // bundle.
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }        
    }
    
    public int getType() {
        return type;
    }
    
    @Override
    public boolean equals(Object anObject) {
        if (anObject == this) {
            return (true);
        }
        if( anObject == null || !(anObject instanceof PartnerType)){
            return( false );
        }
        PartnerType partnerType = (PartnerType)anObject;
        return( partnerType.type == this.type);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // For LOCAL_STATION this gives 53 * 7 + 1 = 372.
        hash = 53 * hash + this.type;
        return hash;
    }
    
    @Override
    public String toString(){
        if( this.type == LOCAL_STATION){
            return( this.rb.getResourceString( "partner.local"));
        }else if (this.type == LOCAL_IDENTITY){
            return( this.rb.getResourceString( "partner.identity"));
        }else if( this.type == REMOTE){
            return( this.rb.getResourceString( "partner.remote"));
        }else{
            // Codes other than the three constants are shown as "???" without a bundle lookup.
            return( "???");
        }
    }    
}
