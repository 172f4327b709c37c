/*
 * Table model of the transmission overview, with one row per transmission from the last list
 * passed in. Column titles and direction names come from ResourceBundleTransmissionOverview. The
 * state column shows the error category of a failed transmission, and otherwise its localized
 * process state.
 */
package de.dalladex.comm.oftp2.client.transmission;

import de.dalladex.comm.oftp2.server.transmission.ErrorAnalysis;
import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.util.MecResourceBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * Rows of the transmission overview: direction, sender, receiver, virtual file name and state
 */
public class TableModelTransmission extends AbstractTableModel {

    private static final long serialVersionUID = 1L;
    /**
     * The order of these keys fixes the column indexes that getValueAt uses, and their count fixes
     * the column count.
     */
    private static final String[] HEADER_KEYS = {"header.direction", "header.sender", "header.receiver",
        "header.virtualfilename", "header.state"};
    private final MecResourceBundle rb;
    private final List<Transmission> list = new ArrayList<Transmission>();

    public TableModelTransmission() {
        try {
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundleTransmissionOverview.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
    }

    /**
     * Replaces all rows, to be called in the event dispatch thread
     */
    public void passNewData(List<Transmission> newList) {
        // The list is replaced and not merged, so rows missing from the new list disappear.
        this.list.clear();
        this.list.addAll(newList);
        // Tells the table that every row may have changed, so it reads the row count and all cells
        // again.
        this.fireTableDataChanged();
    }

    public Transmission getTransmission(int row) {
        // Expects a model index; callers convert view rows with convertRowIndexToModel first.
        return (this.list.get(row));
    }

    @Override
    public int getRowCount() {
        return (this.list.size());
    }

    @Override
    public int getColumnCount() {
        return (HEADER_KEYS.length);
    }

    @Override
    public String getColumnName(int column) {
        return (this.rb.getResourceString(HEADER_KEYS[column]));
    }

    /**
     * The state of a failed transmission is its error category, else its process state
     */
    @Override
    public Object getValueAt(int row, int column) {
        Transmission transmission = this.list.get(row);
        if (column == 0) {
            // For example, direction 3 reads the key direction.3 and shows Routing.
            return (this.rb.getResourceString("direction." + transmission.getDirection()));
        } else if (column == 1) {
            return (transmission.getTransmissionSender().getName());
        } else if (column == 2) {
            return (transmission.getTransmissionReceiver().getName());
        } else if (column == 3) {
            return (transmission.getVirtualFilename());
        }
        // Column 4 and any index above 3 reach this point and get the state.
        if (transmission.getSendState() == Transmission.SEND_STATE_FAILED) {
            // A new analysis is made on every call, so the category is worked out again each time
            // the cell is painted.
            ErrorAnalysis analysis = new ErrorAnalysis();
            analysis.analyze(transmission);
            return (analysis.getCategoryText());
        }
        return (transmission.getProcessStateLocalized());
    }

}
