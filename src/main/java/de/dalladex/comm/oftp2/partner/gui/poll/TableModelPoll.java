/*
 * Backs a Swing table that lists directory polls in six columns: subdirectory, transmission
 * sender, virtual filename, record format, poll interval and ignore list. Callers load rows with
 * passNewData, which replaces the whole list and fires a full refresh; the table then reads cells
 * through getValueAt and headers through getColumnName. Each read or replace locks the shared row
 * list, so a replace and a read never interleave.
 */
package de.dalladex.comm.oftp2.partner.gui.poll;

import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.preferences.PreferencesOFTP2;
import de.dalladex.comm.oftp2.server.poll.DirPollRow;
import de.dalladex.util.MecResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * Tablemodel to list all directory polls
 */
public class TableModelPoll extends AbstractTableModel {

    private MecResourceBundle rb = null;
    /**
     * Rows in display order; every access synchronizes on this list, so the clear and addAll in
     * passNewData appear to readers as one step.
     */
    private final List<DirPollRow> data = Collections.synchronizedList(new ArrayList<DirPollRow>());
    private final PreferencesOFTP2 preferences = new PreferencesOFTP2();
    /**
     * Read once in the constructor; when true, three column headers also show the protocol field
     * name in brackets.
     */
    private boolean displayProtocolFields = false;
    /**
     * Shown in the sender column for rows whose transmission sender is null; replaced on each
     * passNewData call.
     */
    private Partner localPartner = null;

    /**
     * Creates a new instance of TableModelPoll
     */
    public TableModelPoll() {
        try {
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundlePoll.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
        this.displayProtocolFields = this.preferences.getBoolean("displayprotocolfields");
    }

    /**
     * Uses the list's indexOf, so the match goes by DirPollRow equality and yields -1 when the row
     * is not listed.
     */
    public int getIndexOf(final DirPollRow data) {
        synchronized (this.data) {
            return (this.data.indexOf(data));
        }
    }


    public void passNewData(final List<DirPollRow> newData, final Partner localPartner) {
        this.localPartner = localPartner;
        synchronized (data) {
            this.data.clear();
            this.data.addAll(newData);
        }
        // Fired outside the lock; tells the table that rows and their count may all have changed.
        this.fireTableDataChanged();
    }

    public DirPollRow getRow(final int row) {
        synchronized (data) {
            // Indices past the end give null instead of an exception; a negative index still
            // reaches get and throws.
            if (row > (data.size() - 1)) {
                return (null);
            }
            return (this.data.get(row));
        }
    }

    @Override
    public int getRowCount() {
        synchronized (data) {
            return (this.data.size());
        }
    }

    @Override
    public int getColumnCount() {
        // Must match the cases in getValueAt and getColumnName and the length of colTypes in
        // getColumnClass.
        return (6);
    }

    @Override
    public Object getValueAt(final int row, final int col) {
        DirPollRow pollRow = null;
        synchronized (data) {
            pollRow = this.data.get(row);
        }
        switch (col) {
            case 0 -> {
                return (pollRow.getSubdir());
            }
            case 1 -> {
                if (pollRow.getTransmissionSender() == null) {
                    return (this.localPartner);
                } else {
                    return (pollRow.getTransmissionSender());
                }
            }
            case 2 -> {
                return (pollRow.getVirtualfilename());
            }
            case 3 -> {
                StringBuilder format = new StringBuilder();
                format.append(pollRow.getRecordFormat());
                // A length of zero is left out: format F with length 80 shows as F (80), while
                // length 0 shows only F. The builder itself is returned as the cell value.
                if (pollRow.getRecordFormatLength() != 0) {
                    format.append(" (").append(pollRow.getRecordFormatLength()).append(")");
                }
                return (format);
            }
            case 4 -> {
                // Adds a seconds suffix: an interval of 60 displays as 60s.
                return (pollRow.getPollInterval() + "s");
            }
            case 5 -> {
                return (pollRow.getPollIgnoreListAsString());
            }
        }
        return (null);
    }

    /**
     * Returns the name of the column to be used as header
     */
    @Override
    public String getColumnName(final int col) {
        switch (col) {
            case 0 -> {
                return (this.rb.getResourceString("header.subdir"));
            }
            case 1 -> {
                // With displayProtocolFields set, the header also names the OFTP2 field, e.g.
                // Transmission sender (SFIDORIG).
                return (this.rb.getResourceString("header.sfidorig") + (this.displayProtocolFields ? " (SFIDORIG)" : ""));
            }
            case 2 -> {
                return (this.rb.getResourceString("header.virtualfilename") + (this.displayProtocolFields ? " (SFIDDSN)" : ""));
            }
            case 3 -> {
                return (this.rb.getResourceString("header.recordformat") + (this.displayProtocolFields ? " (SFIDFMT)" : ""));
            }
            case 4 -> {
                return (this.rb.getResourceString("header.pollinterval"));
            }
            case 5 -> {
                return (this.rb.getResourceString("header.ignorelist"));
            }
        }
        return (null);
    }

    @Override
    public Class getColumnClass(final int col) {
        final Class[] colTypes = new Class[]{
            String.class, Partner.class, String.class, String.class, String.class, String.class
        };
        // A col outside 0 to 5 throws ArrayIndexOutOfBoundsException rather than returning null as
        // the other column methods do.
        return colTypes[col];
    }
}
