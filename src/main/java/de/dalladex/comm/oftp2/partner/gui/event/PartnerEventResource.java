/*
 * Loads each image once, when the class is initialized, from an SVG resource through
 * DalladexMultiResolutionImage.fromSVG; every user shares the same two constants.
 */
package de.dalladex.comm.oftp2.partner.gui.event;

import de.dalladex.util.DalladexMultiResolutionImage;

/**
 * Images of the processes a partner event may run
 */
public class PartnerEventResource {

    public static final DalladexMultiResolutionImage IMAGE_PROCESS_MOVE_TO_DIR
            = DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/partner/gui/event/process_movetodir.svg", 24, 48);
    public static final DalladexMultiResolutionImage IMAGE_PROCESS_EXECUTE_SHELL
            = DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/partner/gui/event/process_executeshell.svg", 24, 48);

}
