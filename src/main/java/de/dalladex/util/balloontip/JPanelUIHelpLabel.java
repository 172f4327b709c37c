package de.dalladex.util.balloontip;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * A label with a help icon beside it
 */
public class JPanelUIHelpLabel extends JPanelUIHelp {

    private final JLabel jLabel = new JLabel();

    public JPanelUIHelpLabel() {
        this.add(this.jLabel, BorderLayout.CENTER);
    }

    public void setText(String text) {
        this.jLabel.setText(text);
    }

}
