package de.dalladex.comm.oftp2.partner.gui;

import javax.swing.JButton;

/**
 * The OK button of the partner configuration: the partner panel enables it only while changes
 * are allowed and all partners are valid
 */
public class JButtonPartnerConfigOk extends JButton {

    private static final long serialVersionUID = 1L;

}
