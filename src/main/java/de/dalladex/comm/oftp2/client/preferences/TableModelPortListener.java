package de.dalladex.comm.oftp2.client.preferences;

import de.dalladex.comm.oftp2.portlistener.PortListenerResource;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.DalladexMultiResolutionImage;
import de.dalladex.util.security.cert.KeystoreCertificate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

/**
 * TableModel for the ports used for inbound connections
 *
 */
public class TableModelPortListener extends AbstractTableModel {

    public static final int ROW_HEIGHT = 20;
    /** Visually, all images should have a fixed height of 17 pixel */
    protected static final int IMAGE_HEIGHT = 17;
    /** images for the states of a process */
    public static final DalladexMultiResolutionImage IMAGE_STOPPED
         = DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/client/preferences/state_stopped.svg", 17);
    public static final DalladexMultiResolutionImage IMAGE_RUNNING
         = DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/client/preferences/state_finished.svg", 17);

    /**
     * Replacing the content and reading a row both lock this list so the two never interleave.
     */
    private final List<PortListenerResource> list
            = Collections.synchronizedList(new ArrayList<PortListenerResource>());
    private KeystoreCertificate tlsKey = null;
    private final MecResourceBundle rb;

    public TableModelPortListener() {
        //load the resource bundle
        try {
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(ResourceBundlePreferences.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
    }

    /**
     * Passes in a new set of data to be displayed
     *
     * @param newData the port listener resources to display - may be null
     * @param tlsKey the TLS key used for inbound connections
     */
    public void passNewData(List<PortListenerResource> newData, KeystoreCertificate tlsKey) {
        // One key applies to every row; it is stored outside the list lock.
        this.tlsKey = tlsKey;
        synchronized (this.list) {
            this.list.clear();
            if (newData != null) {
                this.list.addAll(newData);
            }
        }
        this.fireTableDataChanged();
    }

    /** Returns the value to display */
    @Override
    public Object getValueAt(final int row, int col) {
        synchronized (this.list) {
            PortListenerResource resource = this.list.get(row);
            if (col == 0) {
                // State 2 shows IMAGE_RUNNING and state 1 IMAGE_STOPPED; any other state falls
                // through and the cell stays empty.
                if (resource.getState() == PortListenerResource.STATE_LISTENING) {
                    // The image is scaled down to IMAGE_HEIGHT each time the cell is drawn, and a
                    // new icon is created per call.
                    return (new ImageIcon(IMAGE_RUNNING.toMinResolution(TableModelPortListener.IMAGE_HEIGHT)));
                } else if (resource.getState() == PortListenerResource.STATE_STOPPED) {
                    return (new ImageIcon(IMAGE_STOPPED.toMinResolution(TableModelPortListener.IMAGE_HEIGHT)));
                }
            } else if (col == 1) {
                return (resource.getPort());
            } else if (col == 2) {
                return (resource.getAdapter());
            } else if (col == 3) {
                // An empty protocol list means the port has no TLS; the text "port.ssl.none" is
                // shown instead of a serialized list.
                if (resource.getProtocolList().isEmpty()) {
                    return (rb.getResourceString("port.ssl.none"));
                }
                return (resource.getProtocolList().serialize());
            } else if (col == 4) {
                if (resource.getProtocolList().isEmpty()) {
                    // Without TLS the key column shows "--", so "--" means no key is needed while
                    // an empty cell means no key is set.
                    return ("--");
                }
                if (this.tlsKey == null) {
                    return (null);
                }
                return (tlsKey.getAlias());
            }
            return (null);
        }
    }

    /** Returns the resource for the given row */
    public PortListenerResource getResource(int row) {
        synchronized (this.list) {
            // Only the lookup is locked; the returned resource can be used after the list is
            // replaced.
            return (this.list.get(row));
        }
    }

    /** Returns the number of rows of the table */
    @Override
    public int getRowCount() {
        int size;
        synchronized (this.list) {
            size = this.list.size();
        }
        return (size);
    }

    /** Returns the number of columns of the table */
    @Override
    public int getColumnCount() {
        return (5);
    }

    /** Returns the name of column num col */
    @Override
    public String getColumnName(final int col) {
        switch (col) {
            case 0:
                return (" ");
            case 1:
                return (this.rb.getResourceString("header.port"));
            case 2:
                return (this.rb.getResourceString("header.adapter"));
            case 3:
                return (this.rb.getResourceString("header.tls"));
            case 4:
                return (this.rb.getResourceString("header.tls.key"));
            default:
                return ("");
        }
    }

    /**
     * Returns the class of the elements
     *
     * @param col the column
     * @return the class assigned to this column
     */
    @Override
    public Class getColumnClass(int col) {
        Class[] columnClass = new Class[]{
            ImageIcon.class, //state
            String.class, //Port
            String.class, //adapter
            String.class, //tls mode
            String.class//tls key
        };
        // Column indexes run 0 to 4, matching getColumnCount; any other index throws.
        return (columnClass[col]);
    }

}
