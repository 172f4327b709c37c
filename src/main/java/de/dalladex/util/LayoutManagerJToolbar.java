/*
 * Lays out the visible components of a container in one row of equal cells, each as wide as the
 * widest and as high as the highest preferred size among them. The preferred and minimum sizes and
 * the layout itself all start from the same cell size, so the computed size and the placed cells
 * always agree. Hidden components get no cell and take no space.
 */
package de.dalladex.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the buttons of a toolbar from left to right, all of the same size: the largest
 * preferred width and height of them
 */
public class LayoutManagerJToolbar implements LayoutManager {

    /**
     * Components are not tracked here; each call reads the parent's components directly.
     */
    @Override
    public void addLayoutComponent(String name, Component component) {
    }

    @Override
    public void removeLayoutComponent(Component component) {
    }

    /**
     * Size of one cell: the largest preferred size of the visible components
     */
    private Dimension getCellSize(Container parent) {
        // Starts at zero, so a parent without visible components gives a cell of 0 by 0.
        Dimension cellSize = new Dimension(0, 0);
        for (Component component : parent.getComponents()) {
            if (component.isVisible()) {
                Dimension size = component.getPreferredSize();
                cellSize.width = Math.max(cellSize.width, size.width);
                cellSize.height = Math.max(cellSize.height, size.height);
            }
        }
        return (cellSize);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        Dimension cellSize = this.getCellSize(parent);
        int count = 0;
        for (Component component : parent.getComponents()) {
            if (component.isVisible()) {
                count++;
            }
        }
        Insets insets = parent.getInsets();
        // Example: visible buttons of 40x20, 60x18 and 50x24 give a cell of 60x24 and a width of
        // 180 plus the left and right insets.
        return (new Dimension(insets.left + insets.right + count * cellSize.width,
                insets.top + insets.bottom + cellSize.height));
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        // The minimum is the preferred size, so the toolbar is never laid out smaller than its
        // buttons.
        return (this.preferredLayoutSize(parent));
    }

    @Override
    public void layoutContainer(Container parent) {
        Dimension cellSize = this.getCellSize(parent);
        Insets insets = parent.getInsets();
        int x = insets.left;
        for (Component component : parent.getComponents()) {
            if (component.isVisible()) {
                // Every component gets the full cell size, so smaller buttons are stretched to it.
                component.setBounds(x, insets.top, cellSize.width, cellSize.height);
                x += cellSize.width;
            }
        }
    }

}
