package de.dalladex.util.log;

import de.dalladex.util.ColorUtil;

import java.awt.Color;
import java.text.DateFormat;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Log handler that appends each record as "[date] message" to a text pane, in the color of its
 * level. It may be called from any thread.
 */
public class JTextPaneLoggingHandler extends Handler {

    private final JTextPane textPane;
    private final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

    public JTextPaneLoggingHandler(JTextPane textPane) {
        this.textPane = textPane;
        this.setFormatter(new SimpleFormatter());
    }

    /**
     * Color of the lines whose level has no color of its own
     */
    public Color getDefaultForegroundColor() {
        return (this.textPane.getForeground());
    }

    /**
     * The ANSI color of the level: SEVERE red, WARNING yellow, null for the default color
     */
    public String getColorAsANSI(Level level) {
        if (level.intValue() >= Level.SEVERE.intValue()) {
            return (ANSI.RED);
        } else if (level.intValue() >= Level.WARNING.intValue()) {
            return (ANSI.YELLOW);
        }
        return (null);
    }

    @Override
    public synchronized void publish(LogRecord record) {
        if (!this.isLoggable(record)) {
            return;
        }
        final String line = "[" + this.format.format(record.getMillis()) + "] " + this.getFormatter().formatMessage(record) + "\n";
        final String ansiColor = this.getColorAsANSI(record.getLevel());
        SwingUtilities.invokeLater(() -> {
            Color color = this.getDefaultForegroundColor();
            if (ansiColor != null) {
                color = ColorUtil.getBestContrastColorAroundForeground(this.textPane.getBackground(), ANSI.toColor(ansiColor));
            }
            SimpleAttributeSet attributes = new SimpleAttributeSet();
            StyleConstants.setForeground(attributes, color);
            Document document = this.textPane.getDocument();
            try {
                document.insertString(document.getLength(), line, attributes);
            } catch (BadLocationException e) {
                //the end of the document is always a valid location
            }
            this.textPane.setCaretPosition(document.getLength());
        });
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

}
