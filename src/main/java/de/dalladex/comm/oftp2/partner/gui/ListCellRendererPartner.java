/*
 * Draws each Partner entry of a Swing list as a label with the partner's name and an icon for its
 * kind. getListCellRendererComponent first lets DefaultListCellRenderer apply the selection look,
 * then replaces text and icon for Partner values only, choosing the icon through getPartnerIcon.
 * The icons are built once, when the class loads, so every cell shares the same ImageIcon
 * instances.
 */
package de.dalladex.comm.oftp2.partner.gui;

import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.util.DalladexMultiResolutionImage;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * Renders a partner in a list: the icon of its kind and its name
 */
public class ListCellRendererPartner extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;
    /**
     * Public so other code can reuse these images. The ICON fields below read them, and static
     * fields initialize in declaration order, so these must stay above them.
     */
    public static final DalladexMultiResolutionImage IMAGE_REMOTESTATION = DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/partner/gui/singlepartner.svg", 24, 48);
    public static final DalladexMultiResolutionImage IMAGE_REMOTESTATION_ROUTED = DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/partner/gui/singlepartner_routed.svg", 24, 48);
    public static final DalladexMultiResolutionImage IMAGE_LOCALSTATION = DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/partner/gui/localstation.svg", 24, 48);
    public static final DalladexMultiResolutionImage IMAGE_GATEWAY = DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/partner/gui/singlepartner_gateway.svg", 24, 48);
    public static final DalladexMultiResolutionImage IMAGE_LOCALIDENTITY = DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/partner/gui/localidentity.svg", 24, 48);
    private static final ImageIcon ICON_REMOTESTATION = new ImageIcon(IMAGE_REMOTESTATION.toMinResolution(18));
    private static final ImageIcon ICON_REMOTESTATION_ROUTED = new ImageIcon(IMAGE_REMOTESTATION_ROUTED.toMinResolution(18));
    private static final ImageIcon ICON_LOCALSTATION = new ImageIcon(IMAGE_LOCALSTATION.toMinResolution(18));
    private static final ImageIcon ICON_GATEWAY = new ImageIcon(IMAGE_GATEWAY.toMinResolution(18));
    private static final ImageIcon ICON_LOCALIDENTITY = new ImageIcon(IMAGE_LOCALIDENTITY.toMinResolution(18));

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // Runs first because the one reused component must be reset for this cell: colors and
        // border follow isSelected and cellHasFocus, the text comes from the value, and the icon
        // is cleared, so an earlier Partner icon never stays on a non-Partner cell.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof Partner) {
            Partner partner = (Partner) value;
            this.setText(partner.getName());
            this.setIcon(this.getPartnerIcon(partner));
        }
        return (this);
    }

    /**
     * The first matching kind wins, in the order local identity, local station, gateway, routed
     * partner, direct partner
     */
    private ImageIcon getPartnerIcon(Partner partner) {
        // Example: a partner that is a gateway and also uses a gateway gets ICON_GATEWAY, because
        // isGateway is checked before usesGateway. A partner with none of the four flags set gets
        // ICON_REMOTESTATION.
        if (partner.isLocalIdentity()) {
            return (ICON_LOCALIDENTITY);
        } else if (partner.isLocalStation()) {
            return (ICON_LOCALSTATION);
        } else if (partner.isGateway()) {
            return (ICON_GATEWAY);
        } else if (partner.usesGateway()) {
            return (ICON_REMOTESTATION_ROUTED);
        }
        return (ICON_REMOTESTATION);
    }

}
