/*
 * Supplies the English texts of the partner configuration dialog and the new partner wizard as key
 * and text pairs, which getContents hands out from the static CONTENTS table. The two delete
 * messages carry a MessageFormat-style {0} placeholder that the caller fills with the partner
 * name.
 */
package de.dalladex.comm.oftp2.partner.gui;

import de.dalladex.util.MecResourceBundle;

/**
 * English texts of the partner configuration dialog and the new partner wizard
 */
public class ResourceBundlePartnerConfig extends MecResourceBundle {

    private static final long serialVersionUID = 1L;

    @Override
    public Object[][] getContents() {
        return CONTENTS;
    }

    /**
     * Each row is a lookup key followed by its text. Keys such as title also occur in
     * ResourceBundlePartnerPanel, but that is a separate bundle, so they do not collide.
     */
    static final Object[][] CONTENTS = {
        {"title", "Partner configuration"},
        {"button.new", "New"},
        {"button.clone", "Clone"},
        {"button.delete", "Delete"},
        {"button.ok", "Ok"},
        {"button.cancel", "Cancel"},
        {"module.locked", "The partner configuration is locked by another client, changes are not possible."},
        {"dialog.partner.delete.title", "Delete partner"},
        {"dialog.partner.delete.message", "Do you really want to delete the partner \"{0}\"?"},
        {"dialog.partner.deletegateway.title", "Delete gateway"},
        {"dialog.partner.deletegateway.message", "The partner \"{0}\" is a gateway: the partners connected through it can no longer be reached. Delete it anyway?"},
        {"nolocalstation.title", "No local station"},
        {"nolocalstation.message", "Please define one partner as local station."},
        {"localstation.noprivatekey.title", "Local station without private key"},
        {"localstation.noprivatekey.message", "Please select a private key of the key store for each certificate of the local station (decryption, signature, EERP signature)."},
        {"saving", "Saving the partner configuration..."},
        {"wizard.title", "New partner"},
        {"wizard.certificate", "Certificate of the partner"},
        {"wizard.gateway", "Gateway"}
    };
}
