/*
 * Starts an in-process HSQL database server and a client-server endpoint, then one client, all
 * shared by the tests of the class. Each test sets controls in File > Preferences, presses OK and
 * reopens the dialog to see the values come back. For the log settings it also reads the
 * serversettings table directly to check what was stored. The maintenance test shows how the
 * server treats entered values: an age of zero comes back as 5, and an empty age leaves every
 * value of that panel as it was.
 */
package de.dalladex.comm.oftp2.client.preferences;

import de.dalladex.comm.oftp2.client.OFTP2Client;
import de.dalladex.comm.oftp2.database.DBDriverManagerHSQL;
import de.dalladex.comm.oftp2.portlistener.PortListenerHandler;
import de.dalladex.comm.oftp2.server.ClientRequestDispatcher;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.clientserver.ClientServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static de.dalladex.comm.oftp2.client.OFTP2ClientTest.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * File > Preferences of the client: the settings are written to the server and shown again
 */
public class JDialogPreferencesTest {

    /**
     * Static because all tests share one client against the same server state, so values saved by
     * one test remain for the next.
     */
    private static OFTP2Client client;
    private final MecResourceBundle rb = (MecResourceBundle) ResourceBundle.getBundle(ResourceBundlePreferences.class.getName());

    @BeforeAll
    public static void startServerAndClient() throws Exception {
        // The database is started first because the dispatcher is given the same driver manager
        // instance.
        DBDriverManagerHSQL.instance().startDBServer();
        int port = freePort();
        ClientServer clientServer = new ClientServer(Logger.getAnonymousLogger(), port);
        clientServer.start(new ClientRequestDispatcher(DBDriverManagerHSQL.instance(), null,
                new PortListenerHandler(Logger.getAnonymousLogger(), DBDriverManagerHSQL.instance(), clientServer)));
        client = startClient(port);
    }

    @AfterAll
    public static void stopClient() throws Exception {
        // Only the client is disposed here; nothing in this class stops the database or the client
        // server.
        SwingUtilities.invokeAndWait(client::dispose);
    }

    private JCheckBox checkBox(JDialogPreferences dialog, String key) {
        // Boxes are matched by their label text from the preferences bundle, not by their position
        // in the layout.
        return (find(dialog, JCheckBox.class).stream()
                .filter(box -> box.getText().equals(this.rb.getResourceString(key))).findFirst().get());
    }

    private Map<String, String> readServerSettings() throws Exception {
        Map<String, String> map = new HashMap<>();
        // Reads the stored settings straight from the database, a second check beside the reopened
        // dialog.
        try (Connection connection = DBDriverManagerHSQL.instance().getConnectionWithoutErrorHandling(1);
                Statement statement = connection.createStatement();
                ResultSet result = statement.executeQuery("SELECT vkey,vvalue FROM serversettings")) {
            while (result.next()) {
                map.put(result.getString("vkey"), result.getString("vvalue"));
            }
        }
        return (map);
    }

    @Test
    public void testLog() throws Exception {
        JDialogPreferences dialog = openPreferences(client);
        SwingUtilities.invokeAndWait(() -> {
            this.checkBox(dialog, "log.messages").setSelected(true);
            this.checkBox(dialog, "log.statessignals").setSelected(true);
            this.checkBox(dialog, "log.bytes").setSelected(false);
        });
        press(dialog, this.rb.getResourceString("button.ok"));
        JDialogPreferences reopened = openPreferences(client);
        assertTrue(this.checkBox(reopened, "log.messages").isSelected());
        assertTrue(this.checkBox(reopened, "log.statessignals").isSelected());
        assertFalse(this.checkBox(reopened, "log.bytes").isSelected());
        press(reopened, this.rb.getResourceString("button.cancel"));
        Map<String, String> settings = this.readServerSettings();
        // The stored values are the strings "TRUE" and "FALSE" under the keys logmessages,
        // logstates and logbytes.
        assertEquals("TRUE", settings.get("logmessages"));
        assertEquals("TRUE", settings.get("logstates"));
        assertEquals("FALSE", settings.get("logbytes"));
    }

    /**
     * Sets the maintenance values: age, unit (saves at once), max pending hours, then OK
     */
    private void setMaintenance(String age, long multiplier, String pendingHours) throws Exception {
        JDialogPreferences dialog = openPreferences(client);
        SwingUtilities.invokeAndWait(() -> {
            // Field 0 is the age and field 2 the maximum pending hours. They are picked by
            // position in the component tree, so a change to the panel layout moves them.
            List<JTextField> fields = find(dialog, JTextField.class);
            fields.get(0).setText(age);
            fields.get(2).setText(pendingHours);
            // JComboBox.setSelectedItem looks for an equal item in the model, so this selection
            // works only if TimeUnitMaintenance instances with the same multiplier are equal.
            find(dialog, JComboBox.class).get(0).setSelectedItem(
                    new PreferencesPanelSystemMaintenance.TimeUnitMaintenance(multiplier));
        });
        press(dialog, this.rb.getResourceString("button.ok"));
    }

    private void assertMaintenance(String age, long multiplier, String pendingHours) throws Exception {
        JDialogPreferences dialog = openPreferences(client);
        List<JTextField> fields = find(dialog, JTextField.class);
        assertEquals(age, fields.get(0).getText());
        // The unit is checked by the multiplier of the selected item, not by its text.
        assertEquals(multiplier, ((PreferencesPanelSystemMaintenance.TimeUnitMaintenance) find(dialog, JComboBox.class)
                .get(0).getSelectedItem()).getMultiplier());
        assertEquals(pendingHours, fields.get(2).getText());
        press(dialog, this.rb.getResourceString("button.cancel"));
    }

    @Test
    public void testMaintenance() throws Exception {
        long hour = PreferencesPanelSystemMaintenance.TimeUnitMaintenance.MULTIPLIER_HOUR;
        long day = PreferencesPanelSystemMaintenance.TimeUnitMaintenance.MULTIPLIER_DAY;
        // Three hours and 12 pending hours must come back unchanged.
        this.setMaintenance("3", hour, "12");
        this.assertMaintenance("3", hour, "12");
        //an age of zero is replaced by the default of 5
        this.setMaintenance("0", day, "12");
        this.assertMaintenance("5", day, "12");
        //an empty age is no number: nothing of the panel is saved, not even the unit
        this.setMaintenance("", hour, "13");
        this.assertMaintenance("5", day, "12");
    }

}
