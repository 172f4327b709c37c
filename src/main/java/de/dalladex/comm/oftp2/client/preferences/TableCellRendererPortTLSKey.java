/*
 * Renders the TLS key column of the inbound port table. A cell whose value is null shows the
 * localized label.tls.key.notset text, and any other value is shown as the default renderer shows
 * it.
 */
package de.dalladex.comm.oftp2.client.preferences;

import de.dalladex.util.MecResourceBundle;

import java.awt.Component;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the TLS key column of the port listener table; a TLS listener without a key on the
 * server is shown as such
 */
public class TableCellRendererPortTLSKey extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;
    private final MecResourceBundle rb;

    public TableCellRendererPortTLSKey() {
        try {
            // The cast relies on ResourceBundlePreferences being a MecResourceBundle. A missing
            // bundle is turned into an unchecked exception, so building the renderer fails at
            // once.
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(ResourceBundlePreferences.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // The super call sets the text from the value, which is empty for null, and sets the
        // selection colours. One renderer component is reused for every cell, so the text has to
        // be set again on each call, and the null text never carries over to other rows.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value == null) {
            this.setText(this.rb.getResourceString("label.tls.key.notset"));
        }
        return (this);
    }

}
