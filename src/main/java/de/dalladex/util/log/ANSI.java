package de.dalladex.util.log;

import java.awt.Color;

/**
 * ANSI escape sequences of the text colors that mark log lines
 */
public class ANSI {

    public static final String RED = "\u001B[31m";
    public static final String YELLOW = "\u001B[33m";
    /**
     * Colors of the sequences ESC[30m to ESC[37m
     */
    private static final Color[] COLORS = {Color.BLACK, Color.RED, Color.GREEN, Color.YELLOW,
        Color.BLUE, Color.MAGENTA, Color.CYAN, Color.WHITE};

    /**
     * Returns the color of an ANSI text color sequence, null if it is none
     */
    public static Color toColor(String ansi) {
        int start = ansi.indexOf('[');
        int end = ansi.indexOf('m');
        try {
            int code = Integer.parseInt(ansi.substring(start + 1, end));
            if (code >= 30 && code <= 37) {
                return (COLORS[code - 30]);
            }
        } catch (Exception e) {
            //no color sequence
        }
        return (null);
    }

}
