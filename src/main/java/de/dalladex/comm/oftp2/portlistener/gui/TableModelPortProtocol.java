/*
 * Backs the edit dialog's protocol table with two columns: a checkbox for the selected state and
 * the protocol name. passNewData keeps a reference to the given TLSProtocolList and copies its
 * entries into the synchronized list, which serves every read. Checkbox edits go back to the
 * TLSProtocolList by row index, so reads and writes rely on both lists holding the entries in the
 * same order.
 */
package de.dalladex.comm.oftp2.portlistener.gui;

import de.dalladex.comm.oftp2.client.preferences.ResourceBundlePortResource;
import de.dalladex.comm.oftp2.portlistener.TLSProtocolEntry;
import de.dalladex.comm.oftp2.portlistener.TLSProtocolList;
import de.dalladex.util.MecResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for the ports to use table
 */
public class TableModelPortProtocol extends AbstractTableModel {

    /**
     * The dialog uses this for its row height and for the checkbox column width.
     */
    public final static int ROW_HEIGHT = 20;
    protected final static int IMAGE_HEIGHT = 17;
    /**
     * Each access locks on the list itself, so a reader never sees it half cleared.
     */
    private final List<TLSProtocolEntry> list = Collections.synchronizedList(new ArrayList<TLSProtocolEntry>());
    private MecResourceBundle rb = null;
    private TLSProtocolList protocolList = null;

    public TableModelPortProtocol() {
        try {
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundlePortResource.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
    }

    public void passNewData(TLSProtocolList protocolList) {
        synchronized (this.list) {
            this.protocolList = protocolList;
            this.list.clear();
            // A null list leaves the table empty.
            if (protocolList != null) {
                this.list.addAll(protocolList);
            }
        }
        // The event fires after the lock is released; the table then rereads all rows.
        this.fireTableDataChanged();
    }

    @Override
    public Object getValueAt(int row, int col) {
        synchronized (this.list) {
            TLSProtocolEntry entry = this.list.get(row);
            if (col == 0) {
                return (entry.isSelected());
            }
            if (col == 1) {
                StringBuilder returnValue = new StringBuilder();
                returnValue.append(entry.getProtocol());
                return (returnValue.toString());
            }
        }
        return (null);
    }

    @Override
    public int getRowCount() {
        synchronized (this.list) {
            return (this.list.size());
        }
    }

    @Override
    public int getColumnCount() {
        return (2);
    }

    @Override
    public String getColumnName(int col) {
        switch (col) {
            case 0:
                return (" ");
            case 1:
                return (this.rb.getResourceString("header.enabledprotocol"));
            default:
                return ("");
        }
    }

    @Override
    public Class getColumnClass(int col) {
        // Boolean for column 0 makes JTable show and edit that column as a checkbox; any column
        // beyond 1 throws ArrayIndexOutOfBoundsException.
        return (new Class[]{
                    Boolean.class,
                    String.class
                })[col];
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        if (col == 1) //nop editable
        {
            return (false);
        }
        // Only the checkbox column can be edited.
        return (col == 0);
    }

    /**
     * This writes into the TLSProtocolList given to passNewData, not into list, so passNewData
     * must have received a non-null list before any edit.
     */
    @Override
    public void setValueAt(Object value, int row, int col) {
        if (col == 1) {
            this.protocolList.set(row, (TLSProtocolEntry) value);
        }
        if (col == 0) {
            this.protocolList.setSelected(row, (Boolean) value);
        }
        // The UPDATE event lets the dialog's listener react to each tick change.
        this.fireTableCellUpdated(row, col);
    }
}
