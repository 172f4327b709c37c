/*
 * Shows a text and an indeterminate progress bar for running tasks. startProgressIndeterminate and
 * stopProgressIfExists change the id map under the instance lock, and displayProgress takes the
 * text to show from it. All changes to Swing components are posted to the event thread.
 */
package de.dalladex.comm.oftp2.client;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Status bar of the client main window: a text and the progress of running tasks. The progress
 * methods may be called from any thread.
 */
public class OFTP2StatusBar extends JPanel {

    private final JLabel jLabelText = new JLabel();
    private final JProgressBar jProgressBar = new JProgressBar();
    /**
     * Text of each running progress by its id, the latest is displayed
     */
    private final Map<String, String> progressMap = new LinkedHashMap<>();

    public OFTP2StatusBar() {
        super(new BorderLayout());
        this.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        this.jProgressBar.setStringPainted(true);
        this.jProgressBar.setVisible(false);
        this.add(this.jLabelText, BorderLayout.CENTER);
        this.add(this.jProgressBar, BorderLayout.EAST);
    }

    public void setText(final String text) {
        SwingUtilities.invokeLater(() -> this.jLabelText.setText(text));
    }

    /**
     * Reusing an id replaces its text. A LinkedHashMap keeps the original insertion position in
     * that case, so the entry does not become the latest one.
     */
    public synchronized void startProgressIndeterminate(String text, String id) {
        this.progressMap.put(id, text);
        this.displayProgress();
    }

    public synchronized void stopProgressIfExists(String id) {
        // An unknown id changes nothing and does not trigger a redisplay.
        if (this.progressMap.remove(id) != null) {
            this.displayProgress();
        }
    }

    private void displayProgress() {
        // The loop ends on the most recently started entry. For example, starting A and then B
        // shows B; stopping B shows A again; an empty map gives null, which hides the bar.
        String text = null;
        for (String progressText : this.progressMap.values()) {
            text = progressText;
        }
        // The text is copied into a final local so that the event-thread lambda never reads the
        // map outside the lock.
        final String displayText = text;
        SwingUtilities.invokeLater(() -> {
            this.jProgressBar.setIndeterminate(displayText != null);
            this.jProgressBar.setString(displayText);
            this.jProgressBar.setVisible(displayText != null);
        });
    }

}
