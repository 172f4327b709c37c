package de.dalladex.util.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node whose children are kept in the order they are added; the tree that holds them
 * orders the content it returns
 */
public class SortableTreeNode extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 1L;

    public SortableTreeNode() {
        super();
    }

    public SortableTreeNode(Object userObject) {
        super(userObject);
    }

}
