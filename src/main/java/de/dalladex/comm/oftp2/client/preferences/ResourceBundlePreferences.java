/*
 * Supplies the English texts of the preferences dialog as key and text pairs. Code loads the
 * bundle through ResourceBundle.getBundle with this class's name and then reads a text by its key,
 * as TableCellRendererPortTLSKey does with label.tls.key.notset. getContents hands out one static
 * table, so every instance and every lookup reads the same pairs. The keys are grouped by topic:
 * general buttons, tab titles, log switches, maintenance periods, directories, language,
 * notification and mail server, inbound ports, key store hint and change events. Texts that begin
 * with <HTML> are rendered by Swing as HTML, and texts holding {0} or {1} are patterns whose
 * placeholders the caller fills.
 */
package de.dalladex.comm.oftp2.client.preferences;

import de.dalladex.util.MecResourceBundle;

/**
 * Resource bundle to localize the dialog content
 *
 */
public class ResourceBundlePreferences extends MecResourceBundle {

    /**
     * Fixed serial version, so the class keeps the same serialization identity when its table of
     * texts is edited.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Returns the static array itself rather than a copy, so writing into an entry of the returned
     * array would change the text seen by every later caller of getContents.
     */
    @Override
    public Object[][] getContents() {
        // The array is built once, when the class is initialised, and is then only handed out.
        return (CONTENTS);
    }

    /**
     * Each row is one pair: the key at index 0 and the text at index 1. A text is found only if
     * the key here matches the key the code asks for exactly, so renaming a key here needs the
     * same change in its callers. In HTML texts, angle brackets that should show literally are
     * written as &lt; and &gt;; for example receipt.subdir.help shows <Local
     * station>/inbox/<Partner name> instead of reading it as tags. The testmail patterns place the
     * receiver or the error message at {0}. The event bodies place the old value at {0} and the
     * new value at {1}, and they split lines with \n, whereas the HTML texts use <br>.
     */
    static final Object[][] CONTENTS = {
        //general
        {"button.ok", "Ok"},
        {"button.cancel", "Cancel"},
        {"button.browse", "Browse"},
        {"title", "Preferences"},
        //tabs
        {"tab.interface", "Interface"},
        {"tab.log", "Log"},
        {"tab.maintenance", "Maintenance"},
        {"tab.security", "Security"},
        {"tab.dir", "Directories"},
        {"tab.notification", "Notification"},
        {"tab.ports", "Inbound ports"},
        //restart info
        {"info.restart.client", "You have to restart the client to make the changes valid!"},
        //log
        {"log.bytes", "Log on byte level (all transferred bytes are displayed - the application becomes very slow)"},
        {"log.messages", "Log the OFTP messages (gives an overview of the internal OFTP2 protocol structure)"},
        {"log.messagedetails", "Log the OFTP message details (gives a detailed overview of the internal OFTP2 protocol structure)"},
        {"log.statessignals", "Log the signals and states (gives detailed information about the internal states of the OFTP2 implementation)"},
        {"log.sessionvars", "Log the session variables (displays the negotiated connection parameters and internal connection variables)"},
        {"log.dataexchangebuffer", "Log the data exchange buffers (displays the internal transfer structure - large amounts of data are only logged to the log file!)"},
        {"log.transmissionprocessing", "Log the processing of the transmission data (state, preprocessing/postprocessing)"},
        //delete options
        {"label.deletelogdirolderthan.days", "days"},
        {"label.deletelogdirolderthan.days.help", "<HTML><strong>Delete log data</strong><br><br>Even if old transactions have been deleted, their processes can still "
            + "be traced in the existing log files. This setting deletes these log files and also all files of system events that fall into the same period.</HTML>"},
        {"label.deletemsgolderthan", "Automatically delete transmissions that are older than"},
        {"label.deletemsgolderthan.help", "<HTML><strong>Delete transactions</strong><br><br>This sets the period in which the transactions and their data (e.g. temporary files) stay in the system and are displayed in the transaction overview."
            + "<br>These settings do <strong>not</strong> affect your received data/files, they stay untouched."
            + "<br>Even for deleted transactions the transaction log is still available using the log search.</HTML>"},
        {"label.deletelogdirolderthan", "Automatically delete log data that is older than"},
        //pending options
        {"label.maxpendinghour", "Max waiting time of a transaction"},
        {"label.pendingtime.hour", "hours"},
        {"label.pendingtime.hour.help", "<HTML><strong>Waiting time of a transaction</strong><br><br>"
            + "In the OFTP2 protocol outbound transactions are completed by the final receiver with a positive end to end response (EERP) or a negative "
            + "end to end response (NERP). This setting is the time that is waited for the response after a message has been sent."
            + " If this time is exceeded, the transaction is regarded as failed. Both partners should therefore choose a similar time frame"
            + " for a transaction. As OFTP2 allows routing, several OFTP2 systems may take part in a transaction, so this value should be in the range of some hours.</HTML>"},
        //directory tab
        {"header.dirname", "Name"},
        {"header.dirvalue", "Directory"},
        {"button.modify", "Modify"},
        //filechooser
        {"filechooser.selectdir", "Please select a directory"},
        //tls key
        {"label.sslkey", "Key for inbound TLS connections:"},
        {"hint.sslkey", "<html><i>Please restart the server to activate changes</i></html>"},
        //label language + help
        {"label.language", "Language"},
        {"label.language.help", "<HTML><strong>Language</strong><br><br>This is the display language of the client."
            + " If you run client and server in different processes (which is recommended), the server language may be a different one. "
            + "The language that is used in the log is always the language of the server.</HTML>"},
        {"label.country", "Country/Region"},
        {"label.country.help", "<HTML><strong>Country/Region</strong><br><br>This setting mainly controls the date format that is used in the client to display transaction data etc.</HTML>"},
        {"checkbox.displayprotocolfields", "Display the related field names of the protocol level in the user interface"},
        //notification
        {"checkbox.notifycertexpire", "Before certificates expire"},
        {"checkbox.notifytransmissionerror", "After errors in transmissions"},
        {"checkbox.notifycertexchange", "Events of the certificate exchange"},
        {"checkbox.notifyuserdefinedpostprocessing", "Errors in the user defined postprocessing"},
        {"checkbox.notifysystemfailure", "System problem"},
        {"checkbox.notifyxmlinterface", "Changes using the XML interface"},
        {"button.testmail", "Send test mail"},
        {"label.mailhost", "Mail server"},
        {"label.mailhost.hint", "IP or domain of the server"},
        {"label.mailport", "Port"},
        {"label.mailport.help", "<HTML><strong>SMTP port</strong><br><br>Usually it is one of these values:"
            + "<br><strong>25</strong> (standard port)"
            + "<br><strong>465</strong> (TLS port, outdated value)"
            + "<br><strong>587</strong> (TLS port, standard value)"
            + "<br><strong>2525</strong> (TLS port, alternative value, no standard)</HTML>"},
        {"label.mailport.hint", "SMTP port"},
        {"label.mailaccount", "Mail server account"},
        {"label.mailpass", "Mail server password"},
        {"label.notificationmail", "Mail address of the notification receiver"},
        {"label.notificationmail.help", "<HTML><strong>Mail address of the notification receiver</strong><br><br>The mail address of the receiver of the notification.<br>"
            + "If the notification should be sent to several receivers, please enter a comma separated list of receiver addresses here.</HTML>"},
        {"label.replyto", "Replyto address"},
        {"label.smtpauthorization.header", "SMTP authorization"},
        {"label.smtpauthorization.credentials", "User/password"},
        {"label.smtpauthorization.none", "None"},
        {"label.smtpauthorization.oauth2.authorizationcode", "OAuth2 (Authorization code)"},
        {"label.smtpauthorization.oauth2.clientcredentials", "OAuth2 (Client credentials)"},
        {"label.smtpauthorization.user", "User"},
        {"label.smtpauthorization.user.hint", "SMTP server user name"},
        {"label.smtpauthorization.pass", "Password"},
        {"label.smtpauthorization.pass.hint", "SMTP server password"},
        //notification
        {"testmail.message.success", "A test mail has been sent successfully to {0}."},
        {"testmail.message.error", "Error sending the test message:\n{0}"},
        {"testmail.title", "Sending a test mail"},
        {"label.security", "Connection security"},
        {"testmail", "Test mail"},
        {"receipt.subdir", "Create subdirectories per partner for received messages"},
        {"receipt.subdir.help", "<HTML><strong>Subdirectories for receipt</strong><br><br>Sets "
            + "if data is received in the directory <strong>&lt;Local station&gt;/inbox</strong> or <strong>&lt;Local station&gt;/inbox/&lt;Partner name&gt;</strong>.</HTML>"},
        //port table and it's columns
        {"header.adapter", "Network adapter"},
        {"header.port", "Inbound port"},
        {"header.tls", "Line security"},
        {"header.tls.key", "TLS key"},
        {"label.tls.key.notset", "No TLS key defined"},
        {"button.add", "New"},
        {"button.delete", "Delete"},
        {"button.edit", "Edit"},
        //keystore
        {"keystore.hint", "<HTML><strong>Attention:</strong><br>"
            + "Please change these parameters only if you want to use external keystores. Modified paths may cause problems with an update.</HTML>"},
        //change event
        {"event.preferences.modified.subject", "The value {0} of the server settings has been modified"},
        {"event.preferences.modified.body", "Old value: {0}\nNew value: {1}"},
        {"event.notificationdata.modified.subject", "The notification settings have been changed"},
        {"event.notificationdata.modified.body", "The notification data has been changed from\n\n{0}\n\nto\n\n{1}\n\n"},
        //max mail/min
        {"label.maxmailspermin", "Max number of notifications/min"},
        {"label.maxmailspermin.help", "<HTML><strong>Max number of notifications/min</strong><br><br>To avoid too many mails, you can combine notifications by setting the maximum number of notifications per minute."
            + " With this function you receive mails that contain several notifications.</HTML>"},
        {"port.ssl.none", "None"},
        {"label.colorblindness", "Support for color blindness"},
        {"warning.clientrestart.required", "The client settings have been changed - please restart the client to make them valid"},
        {"maintenancemultiplier.day", "day(s)"},
        {"maintenancemultiplier.hour", "hour(s)"},
        {"maintenancemultiplier.minute", "minute(s)"},
        {"label.darkmode", "Dark mode"},
        {"label.litemode", "Light mode"},
        {"button.mailserverdetection", "Detect mail server"}
    };
}
