package de.dalladex.comm.oftp2.client.preferences;

import de.dalladex.comm.oftp2.portlistener.TLSCipherEntry;
import de.dalladex.comm.oftp2.portlistener.TLSCipherList;
import de.dalladex.util.MecResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * TableModel for the cipher lists
 *
 */
public class TableModelCipher extends AbstractTableModel {

    /**
     * Rows are 3 pixels taller than IMAGE_HEIGHT (20 vs 17), leaving room around an icon.
     */
    public static final int ROW_HEIGHT = 20;
    /**
     * Visually, all images should have a fixed height of 17 pixel
     */
    protected static final int IMAGE_HEIGHT = 17;

    /**
     * The list is synchronized per call, but clear+addAll and get-then-read also take its lock
     * explicitly so a reader never sees a half-filled list.
     */
    private final List<TLSCipherEntry> list = Collections.synchronizedList(new ArrayList<TLSCipherEntry>());
    private MecResourceBundle rb = null;
    private TLSCipherList cipherList = null;

    public TableModelCipher() {
        //load the resource bundle 
        try {
            // Column titles come from the port resource bundle, not the preferences bundle, so
            // "header.enabledcipher" must exist there.
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(ResourceBundlePortResource.class.getName());
        } catch (MissingResourceException e) {
            // A missing bundle turns into an unchecked exception, so the model cannot be built
            // without its texts.
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
    }

    /**
     * Passes in a new set of data to be displayed
     */
    public void passNewData(TLSCipherList cipherList) {
        synchronized (this.list) {
            // The entries are copied into list for display, while cipherList is kept so edits
            // reach the source list.
            this.cipherList = cipherList;
            this.list.clear();
            if (cipherList != null) {
                this.list.addAll(cipherList);
            }
        }
        // The event is fired outside the lock so table listeners never run while holding it.
        this.fireTableDataChanged();
    }

    /** Returns the value to display */
    @Override
    public Object getValueAt(int row, int col) {
        synchronized (this.list) {
            TLSCipherEntry entry = this.list.get(row);
            if (col == 0) {
                return (entry.isSelected());
            } else if (col == 1) {
                return (entry.getCipher());
            }
            return (null);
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
        return (2);
    }

    /** Returns the name of column num col */
    @Override
    public String getColumnName(int col) {
        switch (col) {
            case 0:
                return (" ");
            case 1:
                return (this.rb.getResourceString("header.enabledcipher"));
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
            Boolean.class, //selected
            String.class//cipher
        };
        // Only columns 0 and 1 exist; any other index throws.
        return (columnClass[col]);
    }

    /** Returns if the cell is editable */
    @Override
    public boolean isCellEditable(int row, int col) {
        // Only the selection checkbox is editable, so the cipher branch in setValueAt runs only on
        // direct calls.
        return (col == 0);
    }

    /** Sets the value of a table cell */
    @Override
    public void setValueAt(Object value, int row, int col) {
        if (col == 1) {
            this.list.set(row, (TLSCipherEntry) value);
            this.cipherList.set(row, (TLSCipherEntry) value);
            this.cipherList.computeIsDefault();
        }
        if (col == 0) {
            this.cipherList.setSelected(row, (Boolean) value);
        }
        this.fireTableCellUpdated(row, col);
    }

}
