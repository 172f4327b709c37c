/*
 * Shows partners in a Swing tree whose hidden root holds one child per partner, with the partner
 * as that child's user object, and every lookup walks those children. buildTree clears the root,
 * fills it from a synchronous partner list request sent through the GUI client, and selects the
 * first node. addNewPartner, deleteSelectedPartner, setToLocalStation and partnerChanged edit the
 * same children and then notify the model so the view repaints. The filtered list getters all
 * start from getAllPartner, which copies and sorts the user objects, and then test the local and
 * gateway flags; only some methods lock on the model while walking children.
 */
package de.dalladex.comm.oftp2.partner.gui;

import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.partner.clientserver.PartnerListRequest;
import de.dalladex.comm.oftp2.partner.clientserver.PartnerListResponse;
import de.dalladex.util.clientserver.GUIClient;
import de.dalladex.util.tree.SortableTreeNode;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Structure of the partner tree
 *
 */
public class JTreePartner extends JTree {

    /**
     * Rows are one pixel taller than this value.
     */
    public static final int ICON_HEIGHT = 18;    
    /**
     * Handed out and then decremented by addNewPartner, so partners added here get distinct
     * negative ids: -1, then -2, and so on.
     */
    private int uniquePartnerIdCounter = -1;
    private final SortableTreeNode root;    
    private final GUIClient guiClient;

    public JTreePartner(GUIClient guiClient) {
        super(new SortableTreeNode());
        this.setRootVisible(false);
        this.guiClient = guiClient;
        // The JTree(TreeNode) constructor wraps the new node in a DefaultTreeModel, which is why
        // later casts of getModel() to DefaultTreeModel succeed and why this root is the node
        // those casts notify about.
        this.root = (SortableTreeNode) this.getModel().getRoot();        
        this.setCellRenderer(new TreeCellRendererPartner());
        //set tree height
        this.setRowHeight(ICON_HEIGHT + 1 + 0);
        // Derives a 12.24 point version of the default tree font, keeping its family and style.
        Font treeFont = this.getFont().deriveFont(12.24f);
        this.setFont(treeFont);
    }

    public List<Partner> getLocalStations() {
        List<Partner> allPartnerList = this.getAllPartner();
        List<Partner> localStationList = new ArrayList<Partner>();
        Iterator<Partner> iterator = allPartnerList.iterator();
        while (iterator.hasNext()) {
            Partner partner = iterator.next();
            if (partner.isLocalStation()) {
                localStationList.add(partner);
            }
        }
        return (localStationList);
    }

    public List<Partner> getLocalIdentities() {
        List<Partner> allPartnerList = this.getAllPartner();
        List<Partner> localIdentityList = new ArrayList<Partner>();
        Iterator<Partner> iterator = allPartnerList.iterator();
        while (iterator.hasNext()) {
            Partner partner = iterator.next();
            if (partner.isLocalIdentity()) {
                localIdentityList.add(partner);
            }
        }
        return (localIdentityList);
    }

    /**
     * Returns a list of local stations and local identities
     */
    public List<Partner> getLocalStationsAndIdentities() {
        // Tests isLocal rather than the two separate flags used by getLocalStations and
        // getLocalIdentities.
        List<Partner> allPartnerList = this.getAllPartner();
        List<Partner> localStationList = new ArrayList<Partner>();
        Iterator<Partner> iterator = allPartnerList.iterator();
        while (iterator.hasNext()) {
            Partner partner = iterator.next();
            if (partner.isLocal()) {
                localStationList.add(partner);
            }
        }
        return (localStationList);
    }

    public List<Partner> getDirectConnectedStations() {
        List<Partner> allPartnerList = this.getAllPartner();
        List<Partner> directConnectedStationList = new ArrayList<Partner>();
        Iterator<Partner> iterator = allPartnerList.iterator();
        while (iterator.hasNext()) {
            Partner partner = iterator.next();
            // Direct and gateway stations split the non-local partners by usesGateway, so each
            // non-local partner lands in exactly one of these two lists.
            if (!partner.isLocal() && !partner.usesGateway()) {
                directConnectedStationList.add(partner);
            }
        }
        return (directConnectedStationList);
    }

    public List<Partner> getGatewayConnectedStations() {
        List<Partner> allPartnerList = this.getAllPartner();
        List<Partner> gatewayConnectedStationList = new ArrayList<Partner>();
        Iterator<Partner> iterator = allPartnerList.iterator();
        while (iterator.hasNext()) {
            Partner partner = iterator.next();
            if (!partner.isLocal() && partner.usesGateway()) {
                gatewayConnectedStationList.add(partner);
            }
        }
        return (gatewayConnectedStationList);
    }

    public void setSelectedPartner(Partner partner) {
        // Locks on the model object so this walk does not interleave with the other methods that
        // synchronize on it.
        synchronized (this.getModel()) {
            SortableTreeNode child;
            Partner foundPartner;            
            for (int i = 0; i < this.root.getChildCount(); i++) {
                child = (SortableTreeNode) this.root.getChildAt(i);
                foundPartner = (Partner) child.getUserObject();
                // Stops at the first child equal to the argument; if none matches, expansion and
                // selection stay as they were.
                if (foundPartner.equals(partner)) {
                    this.expandPath(new TreePath(child.getPath()));
                    this.fireTreeExpanded(new TreePath(child.getPath()));
                    this.setSelectionPath(new TreePath(child.getPath()));
                    break;
                }
            }
        }
    }

    public List<Partner> getAllPartner() {
        synchronized (this.getModel()) {
            SortableTreeNode child;
            Partner partner;
            List<Partner> allPartnerList = new ArrayList<Partner>();
            for (int i = 0; i < this.root.getChildCount(); i++) {
                child = (SortableTreeNode) this.root.getChildAt(i);
                partner = (Partner) child.getUserObject();
                allPartnerList.add(partner);
            }
            //order list
            Collections.sort(allPartnerList);
            return (allPartnerList);
        }
    }

    public boolean localStationIsSet() {
        List<Partner> localStations = this.getLocalStations();
        // True once at least one partner has its local-station flag set.
        return (localStations != null && !localStations.isEmpty());
    }

    public void setToLocalStation(Partner newLocalStation) {
        SortableTreeNode child;
        Partner checkPartner;
        for (int i = 0; i < this.root.getChildCount(); i++) {
            child = (SortableTreeNode) this.root.getChildAt(i);
            checkPartner = (Partner) child.getUserObject();
            // Sets the flag only on partners equal to the argument and clears it on every other
            // one, so passing a partner that is not in the tree clears it everywhere.
            checkPartner.setLocalStation(checkPartner.equals(newLocalStation));
            // DefaultTreeModel stores the value as the node's user object and fires a node-changed
            // event, so the renderer redraws the row with its new flag.
            this.getModel().valueForPathChanged(new TreePath(child.getPath()), checkPartner);
        }
    }

    public List<Partner> buildTree() throws Exception {
        // Children are removed before the request is sent; if sendSync throws, the exception
        // propagates and the root is left empty.
        this.root.removeAllChildren();
        // The reply is cast to PartnerListResponse and the request is bounded by the partner
        // request timeout.
        List<Partner> partnerList = ((PartnerListResponse) this.guiClient.sendSync(new PartnerListRequest(PartnerListRequest.LIST_ALL), 
                Partner.TIMEOUT_PARTNER_REQUEST)).getList();
        SortableTreeNode nodePartner = null;
        SortableTreeNode firstNodePartner = null;
        for (int i = 0; i < partnerList.size(); i++) {
            nodePartner = new SortableTreeNode(partnerList.get(i));
            this.root.add(nodePartner);
            if (firstNodePartner == null) {
                firstNodePartner = nodePartner;
            }
        }
        // After the loop nodePartner holds the last node added, so this expands the last partner
        // while the selection goes to the first.
        if (nodePartner != null) {
            this.expandPath(new TreePath(nodePartner.getPath()));
            this.fireTreeExpanded(new TreePath(nodePartner.getPath()));
        }
        if (firstNodePartner != null) {
            this.setSelectionPath(new TreePath(firstNodePartner.getPath()));
        }
        ((DefaultTreeModel) this.getModel()).nodeStructureChanged(this.root);
        return (partnerList);
    }

    /**
     * Returns how often a partner name occurs in the tree
     */
    public int getPartnerCountByName(String name) {
        int count = 0;
        SortableTreeNode child;
        Partner partner;
        for (int i = 0; i < this.root.getChildCount(); i++) {
            child = (SortableTreeNode) this.root.getChildAt(i);
            partner = (Partner) child.getUserObject();
            // Exact, case-sensitive comparison; a result of 1 means the name is unique among the
            // children.
            if (partner.getName().equals(name)) {
                count++;
            }
        }
        return (count);
    }

    /**
     * Returns how often a partner odetteid occurs in the tree
     */
    public int getPartnerCountByOdetteId(String odetteId) {
        int count = 0;
        SortableTreeNode child;
        Partner partner;
        for (int i = 0; i < this.root.getChildCount(); i++) {
            child = (SortableTreeNode) this.root.getChildAt(i);
            partner = (Partner) child.getUserObject();
            // The Odette id is compared against the partner's SSIDCODE.
            if (partner.getSSIDCODE().equals(odetteId)) {
                count++;
            }
        }
        return (count);
    }

    /**
     * Returns the partner with a given name, otherwise null;
     */
    public Partner getPartnerByName(String name) {
        SortableTreeNode child;
        Partner partner;
        for (int i = 0; i < this.root.getChildCount(); i++) {
            child = (SortableTreeNode) this.root.getChildAt(i);
            partner = (Partner) child.getUserObject();
            // Returns the first match in tree child order, which need not be the sorted order from
            // getAllPartner.
            if (partner.getName().equals(name)) {
                return (partner);
            }
        }
        return (null);
    }

    /**
     * Returns the partner with a given odetteid, otherwise null;
     */
    public Partner getPartnerByOdetteId(String odetteId) {
        SortableTreeNode child;
        Partner partner;
        for (int i = 0; i < this.root.getChildCount(); i++) {
            child = (SortableTreeNode) this.root.getChildAt(i);
            partner = (Partner) child.getUserObject();
            if (partner.getSSIDCODE().equals(odetteId)) {
                return (partner);
            }
        }
        return (null);
    }

    public void addNewPartner(Partner partner) {
        // The negative id is assigned before the node joins the tree.
        partner.setDBId(this.uniquePartnerIdCounter);
        this.uniquePartnerIdCounter--;
        SortableTreeNode node = new SortableTreeNode(partner);
        this.root.add(node);
        ((DefaultTreeModel) this.getModel()).nodeStructureChanged(this.root);
        this.setSelectionPath(new TreePath(node.getPath()));
    }

    /**
     * Returns the selected partner, otherwise null
     */
    public Partner getSelectedPartner() {
        SortableTreeNode selectedNode = this.getSelectedNode();
        if (selectedNode == null) {
            return (null);
        }
        Partner partner = (Partner) selectedNode.getUserObject();
        return (partner);
    }

    /**
     * Returns the deleted partner, otherwise null
     */
    public Partner deleteSelectedPartner() {
        // Refuses to remove the only remaining partner, so this method never empties a non-empty
        // tree.
        if (this.root.getChildCount() == 1) {
            return (null);
        }
        SortableTreeNode selectedNode = this.getSelectedNode();
        if (selectedNode == null) {
            return (null);
        }
        Partner partner = (Partner) selectedNode.getUserObject();
        int index = this.root.getIndex(selectedNode);
        this.root.remove(selectedNode);
        // Selects the previous sibling: deleting index 3 selects index 2, while deleting index 0
        // selects the new index 0, the former second child. At least one child remains after the
        // guard, so getChildAt below finds a node.
        if (index > 0) {
            index--;
        }
        ((DefaultTreeModel) this.getModel()).nodeStructureChanged(this.root);
        SortableTreeNode newSelectedNode = (SortableTreeNode) this.root.getChildAt(index);
        this.setSelectionPath(new TreePath(newSelectedNode.getPath()));
        return (partner);
    }

    public SortableTreeNode getSelectedNode() {
        TreePath path = this.getSelectionPath();
        if (path != null) {
            // Selection paths here end at a child of the root, since the root is hidden and
            // partners have no children.
            return ((SortableTreeNode) path.getLastPathComponent());
        } else {
            return (null);
        }
    }

    /**
     * Refreshes the partner
     */
    public void partnerChanged(Partner editingPartner) {
        synchronized (this.getModel()) {
            SortableTreeNode child;
            Partner partner;
            for (int i = 0; i < this.root.getChildCount(); i++) {
                child = (SortableTreeNode) this.root.getChildAt(i);
                partner = (Partner) child.getUserObject();
                // Only fires a node-changed event for each equal child; the children's order and
                // structure are left unchanged.
                if (partner.equals(editingPartner)) {
                    ((DefaultTreeModel) this.getModel()).nodeChanged(child);
                }
            }
        }
    }
}
