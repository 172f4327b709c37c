package de.dalladex.util;

import java.awt.Color;

/**
 * Color computations for the user interface
 */
public class ColorUtil {

    /**
     * Contrast ratio of a readable text to its background
     */
    private static final double MIN_CONTRAST = 4.5;

    /**
     * Returns the foreground color itself if it is readable on the background. Else it is made
     * darker (light background) or brighter (dark background) step by step until it is readable,
     * so its hue stays.
     */
    public static Color getBestContrastColorAroundForeground(Color background, Color foreground) {
        boolean lightBackground = getContrast(background, Color.BLACK) > getContrast(background, Color.WHITE);
        Color color = foreground;
        for (int i = 0; i < 10 && getContrast(background, color) < MIN_CONTRAST; i++) {
            color = lightBackground ? color.darker() : color.brighter();
        }
        return (color);
    }

    /**
     * Contrast ratio of the two colors, 1 (none) to 21 (black on white)
     */
    private static double getContrast(Color color1, Color color2) {
        double luminance1 = getLuminance(color1);
        double luminance2 = getLuminance(color2);
        return ((Math.max(luminance1, luminance2) + 0.05) / (Math.min(luminance1, luminance2) + 0.05));
    }

    /**
     * Relative luminance of the color, 0 (black) to 1 (white)
     */
    private static double getLuminance(Color color) {
        return (0.2126 * linear(color.getRed()) + 0.7152 * linear(color.getGreen()) + 0.0722 * linear(color.getBlue()));
    }

    private static double linear(int value) {
        double channel = value / 255.0;
        return (channel <= 0.03928 ? channel / 12.92 : Math.pow((channel + 0.055) / 1.055, 2.4));
    }

}
