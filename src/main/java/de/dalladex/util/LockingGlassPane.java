/*
 * Blocks all input to the window below it while visible: empty mouse listeners catch the mouse and
 * a key listener consumes every key event. It also paints a translucent grey layer over the
 * window.
 */
package de.dalladex.util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;

/**
 * Glass pane that locks a window while it is visible: it swallows all mouse and keyboard input
 * and shows a wait cursor over a lightly greyed window
 */
public class LockingGlassPane extends JComponent {

    private static final long serialVersionUID = 1L;

    public LockingGlassPane() {
        this.setOpaque(false);
        // It must be focusable to get key events at all, and with traversal keys off, Tab also
        // reaches the listener instead of moving focus.
        this.setFocusable(true);
        this.setFocusTraversalKeysEnabled(false);
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // An empty adapter is enough, because mouse events go to this component with listeners and
        // no longer reach the components beneath.
        MouseAdapter mouseAdapter = new MouseAdapter() {
        };
        this.addMouseListener(mouseAdapter);
        this.addMouseMotionListener(mouseAdapter);
        this.addMouseWheelListener(mouseAdapter);
        this.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                event.consume();
            }

            @Override
            public void keyReleased(KeyEvent event) {
                event.consume();
            }

            @Override
            public void keyTyped(KeyEvent event) {
                event.consume();
            }
        });
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Alpha 64 of 255 leaves the window visible at about three quarters.
        graphics.setColor(new Color(128, 128, 128, 64));
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
    }

}
