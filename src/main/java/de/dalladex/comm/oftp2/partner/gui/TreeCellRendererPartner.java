/*
 * Draws each tree node whose user object is a Partner with the partner's name and one of five
 * icons chosen by its kind; any other node keeps the look the default renderer gives it. The icons
 * come from the list renderer's images, so the tree and the list show the same pictures.
 */
package de.dalladex.comm.oftp2.partner.gui;

import de.dalladex.comm.oftp2.partner.Partner;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders a partner in the partner tree: the icon of its kind and its name
 */
public class TreeCellRendererPartner extends DefaultTreeCellRenderer {

    private static final long serialVersionUID = 1L;
    /**
     * Each icon is made once when the class loads, from the variant that toMinResolution picks for
     * JTreePartner.ICON_HEIGHT, and every cell shares it.
     */
    private static final ImageIcon ICON_REMOTESTATION = new ImageIcon(ListCellRendererPartner.IMAGE_REMOTESTATION.toMinResolution(JTreePartner.ICON_HEIGHT));
    private static final ImageIcon ICON_REMOTESTATION_ROUTED = new ImageIcon(ListCellRendererPartner.IMAGE_REMOTESTATION_ROUTED.toMinResolution(JTreePartner.ICON_HEIGHT));
    private static final ImageIcon ICON_LOCALSTATION = new ImageIcon(ListCellRendererPartner.IMAGE_LOCALSTATION.toMinResolution(JTreePartner.ICON_HEIGHT));
    private static final ImageIcon ICON_GATEWAY = new ImageIcon(ListCellRendererPartner.IMAGE_GATEWAY.toMinResolution(JTreePartner.ICON_HEIGHT));
    private static final ImageIcon ICON_LOCALIDENTITY = new ImageIcon(ListCellRendererPartner.IMAGE_LOCALIDENTITY.toMinResolution(JTreePartner.ICON_HEIGHT));

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        // Runs first so the selection colors and the default text and icon are set; the lines
        // below then replace the text and icon for partners.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        if (value instanceof DefaultMutableTreeNode && ((DefaultMutableTreeNode) value).getUserObject() instanceof Partner) {
            Partner partner = (Partner) ((DefaultMutableTreeNode) value).getUserObject();
            this.setText(partner.getName());
            // The checks run in this order, so a partner that is both a gateway and routed through
            // a gateway shows the gateway icon.
            if (partner.isLocalIdentity()) {
                this.setIcon(ICON_LOCALIDENTITY);
            } else if (partner.isLocalStation()) {
                this.setIcon(ICON_LOCALSTATION);
            } else if (partner.isGateway()) {
                this.setIcon(ICON_GATEWAY);
            } else if (partner.usesGateway()) {
                this.setIcon(ICON_REMOTESTATION_ROUTED);
            } else {
                this.setIcon(ICON_REMOTESTATION);
            }
        }
        return (this);
    }

}
