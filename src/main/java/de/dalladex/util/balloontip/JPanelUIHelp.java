package de.dalladex.util.balloontip;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Help icon: its help text is shown as tooltip when the mouse rests on it
 */
public class JPanelUIHelp extends JPanel {

    private int tooltipWidth = 250;

    public JPanelUIHelp() {
        super(new BorderLayout(3, 0));
        this.setOpaque(false);
        this.add(new JLabel("<html><b>?</b></html>", JLabel.CENTER), BorderLayout.EAST);
    }

    /**
     * Width of the tooltip in pixels, longer help texts are wrapped
     */
    public void setTooltipWidth(int tooltipWidth) {
        this.tooltipWidth = tooltipWidth;
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        String text = this.getToolTipText();
        if (text == null || !text.regionMatches(true, 0, "<html>", 0, 6)) {
            return (text);
        }
        return ("<html><div style=\"width:" + this.tooltipWidth + "px\">" + text.substring(6));
    }

}
