package de.dalladex.util;

import java.awt.Color;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A foreground color that is hard to read is made darker on a light background and brighter on a
 * dark one, keeping its hue
 */
public class ColorUtilTest {

    @Test
    public void testContrast() {
        Color background = new Color(238, 238, 238);
        assertEquals(Color.GREEN.darker().darker(), ColorUtil.getBestContrastColorAroundForeground(background, Color.GREEN.darker().darker()));
        Color yellow = ColorUtil.getBestContrastColorAroundForeground(background, Color.YELLOW.darker());
        assertTrue(yellow.getRed() < 100 && yellow.getRed() == yellow.getGreen() && yellow.getBlue() == 0);
        Color red = ColorUtil.getBestContrastColorAroundForeground(Color.BLACK, new Color(100, 0, 0));
        assertTrue(red.getRed() > 200 && red.getGreen() == 0 && red.getBlue() == 0);
    }

}
