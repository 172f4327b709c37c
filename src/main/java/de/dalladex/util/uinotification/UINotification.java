package de.dalladex.util.uinotification;

import java.awt.Image;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Shows notifications to the user of the client and writes them to the client log
 */
public class UINotification {

    private static final UINotification INSTANCE = new UINotification();
    private final Logger logger = Logger.getLogger("de.dalladex.oftp2.client");

    private UINotification() {
    }

    public static UINotification instance() {
        return (INSTANCE);
    }

    /**
     * Notifies the user of an error
     */
    public void addNotification(Throwable exception) {
        this.logger.log(Level.WARNING, exception.getMessage(), exception);
        this.display(null, 3, exception.getClass().getSimpleName(),
                exception.getMessage() == null ? exception.toString() : exception.getMessage());
    }

    /**
     * Notifies the user. Type 1 information, 2 warning, 3 error; the icon may be null, then the
     * icon of the type is displayed
     */
    public void addNotification(Image icon, int type, String title, String details) {
        this.logger.log(type == 3 ? Level.WARNING : Level.INFO, title + ": " + details);
        this.display(icon, type, title, details);
    }

    private void display(Image icon, int type, String title, String details) {
        final int messageType = type == 3 ? JOptionPane.ERROR_MESSAGE
                : type == 2 ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, details, title, messageType,
                icon == null ? null : new ImageIcon(icon)));
    }

}
