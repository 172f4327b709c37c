/*
 * German-language text for the client preferences dialog. getContents hands out the static
 * CONTENTS table of key/value pairs, covering buttons, tab titles, logging options, cleanup and
 * pending-time settings, mail notification and SMTP fields, the inbound port table and
 * change-event messages. Standard ResourceBundle lookup finds this class through its "_de" suffix
 * when a German locale is requested for the base name ResourceBundlePreferences, which is the name
 * TableModelPortListener passes to ResourceBundle.getBundle. Callers then read single entries by
 * key, for example "header.port" or "port.ssl.none".
 */
package de.dalladex.comm.oftp2.client.preferences;

import de.dalladex.util.MecResourceBundle;

/**
 * Resource bundle to localize the dialog content
 *
 */
public class ResourceBundlePreferences_de extends MecResourceBundle {

    /**
     * Fixed serialization version identifier; serialized instances stay compatible only while this
     * value is left unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Returns the content of the bundle
     *
     * @return the key/value pairs of this bundle
     */
    @Override      
    public Object[][] getContents() {
        // Returns the shared static array itself, not a copy, so every caller of every instance
        // sees the same rows.
        return (CONTENTS);
    }

    static final Object[][] CONTENTS = {
        //general
        {"button.ok", "Ok"},
        {"button.cancel", "Abbrechen"},
        {"button.browse", "Durchsuchen"},
        {"title", "Einstellungen"},
        //tabs
        {"tab.interface", "Oberfl\u00e4che"},
        {"tab.log", "Protokoll"},
        {"tab.maintenance", "Systempflege"},
        {"tab.security", "Sicherheit"},
        {"tab.dir", "Verzeichnisse"},
        {"tab.notification", "Benachrichtigung"},
        {"tab.ports", "Eingangsports"},
        //restart info
        {"info.restart.client", "Sie m\u00fcssen den Client neu starten, damit die \u00c4nderungen wirksam werden!"},
        //log
        {"log.bytes", "Protokollierung auf Byteebene (Alle \u00fcbertragenen Bytes werden dargestellt - die Applikation wird sehr langsam)"},
        {"log.messages", "Protokollierung der OFTP Nachrichten (Gibt eine \u00dcbersicht \u00fcber die interne OFTP2 Protokollstruktur)"},
        {"log.messagedetails", "Protokollierung der OFTP Nachrichtendetails (Gibt eine detaillierte \u00dcbersicht \u00fcber die interne OFTP2 Protokollstruktur)"},
        {"log.statessignals", "Protokollierung der Signale und Zust\u00e4nde (Gibt detaillierte Information \u00fcber die internen Zust\u00e4nde der OFTP2 Implementierung)"},
        {"log.sessionvars", "Protokollierung der Session Variablen (Stellt die verhandelten Verbindungsparameter und internen Verbindungsvariablen dar)"},
        {"log.dataexchangebuffer", "Protokollierung der Data Exchange Buffer (Stellt die interne \u00dcbertragungsstruktur dar - grosse Datenmengen werden nur in die Logdatei protokolliert!)"},
        {"log.transmissionprocessing", "Protokollierung zur Verarbeitung der \u00dcbertragungsdaten (Status, Vorverarbeitung/Nachbearbeitung)"},
        //delete options
        {"label.deletelogdirolderthan.days", "Tage"},
        {"label.deletelogdirolderthan.days.help", "<HTML><strong>Protokolldaten l\u00f6schen</strong><br><br>Auch wenn alte Transaktionen gel\u00f6scht wurden, lassen sich die Vorg\u00e4nge "
            + "noch \u00fcber bestehende Protokolldateien nachvollziehen. Diese Einstellung l\u00f6scht diese Protokolldateien und auch alle Dateien f\u00fcr Systemereignisse, die in den gleichen Zeitraum fallen.</HTML>"},
        {"label.deletemsgolderthan", "Automatisch \u00dcbertragungen l\u00f6schen, die \u00e4lter sind als"},
        {"label.deletemsgolderthan.help", "<HTML><strong>Transaktionen l\u00f6schen</strong><br><br>Dies legt den Zeitrahmen fest, in dem die Transaktionen und die zugeh\u00f6rigen Daten (z.B. tempor\u00e4re Dateien) im System verbleiben und in der Transaktions\u00fcbersicht angezeigt werden sollen."
            + "<br>Diese Einstellungen betreffen <strong>nicht</strong> Ihre empfangenen Daten/Dateien, diese bleiben unber\u00fchrt."
            + "<br>Selbst f\u00fcr gel\u00f6schte Transaktionen ist das Transaktionsprotokoll \u00fcber die Funktionalit\u00e4t der Logsuche weiterhin verf\u00fcgbar.</HTML>"},
        {"label.deletelogdirolderthan", "Automatisches L\u00f6schen von Protokolldaten, die \u00e4lter sind als"},
        //pending options
        {"label.maxpendinghour", "Max Wartezeit einer Transaktion"},
        {"label.pendingtime.hour", "Stunden"},
        {"label.pendingtime.hour.help", "<HTML><strong>Wartezeit einer Transaktion</strong><br><br>"
            + "Im OFTP2 Protokoll werden ausgehende Transaktionen vom finalen Empf\u00e4nger durch eine positive Empfangsbest\u00e4tigung (EERP) oder eine negative"
            + "Empfangsbest\u00e4tigung (NERP) abgeschlossen. Diese Einstellung ist die Wartezeit, die nach dem Senden einer Nachricht auf die Best\u00e4tigung gewartet wird."
            + " Wird diese Zeit \u00fcberschritten, gilt die Transaktion als fehlgeschlagen. Beide Partner sollten den Zeitrahmen einer Transaktion also"
            + " \u00e4hnlich w\u00e4hlen. Da im OFTP2 die M\u00f6glichkeit des Routings gegeben ist, an einer Transaktion also mehrere OFTP2 Systeme beteiligt sein k\u00f6nnen, sollte diese Wert im Bereich einiger Stunden liegen.</HTML>"},
        //directory tab
        {"header.dirname", "Name"},
        {"header.dirvalue", "Verzeichnis"},
        {"button.modify", "\u00c4ndern"},
        //filechooser
        {"filechooser.selectdir", "Bitte w\u00e4hlen Sie ein Verzeichnis"},
        //tls key
        {"label.sslkey", "Schl\u00fcssel f\u00fcr eingehende TLS Verbindungen:"},
        {"hint.sslkey", "<html><i>Bitte starten Sie den Server neu, um \u00c4nderungen zu aktivieren</i></html>"},
        //label language + help
        {"label.language", "Sprache"},
        {"label.language.help", "<HTML><strong>Sprache</strong><br><br>Dies ist die Anzeigesprache des Clients."
            + " Wenn Sie Client und Server in verschiedenen Prozessen laufen lassen (was empfohlen wird), kann die Serversprache eine andere sein. "
            + "Die Sprache, die im Protokoll verwendet wird, ist immer die Sprache des Servers.</HTML>"},
        {"label.country", "Land/Region"},
        {"label.country.help", "<HTML><strong>Land/Region</strong><br><br>Diese Einstellung steuert im Wesentlichen nur das Datumsformat, das f\u00fcr die Anzeige von Transaktionsdaten usw. im Client verwendet wird.</HTML>"},
        {"checkbox.displayprotocolfields", "Zugeh\u00f6rige Feldnamen auf Protokollevel in der Benutzeroberfl\u00e4che anzeigen"},
        //notification
        {"checkbox.notifycertexpire", "Vor dem Auslaufen von Zertifikaten"},
        {"checkbox.notifytransmissionerror", "Nach Fehlern in \u00dcbertragungen"},
        {"checkbox.notifycertexchange", "Ereignisse beim Zertifikataustausch"},
        {"checkbox.notifyuserdefinedpostprocessing", "Fehler bei der benutzerdefinierten Nachbearbeitung"},
        {"checkbox.notifysystemfailure", "Systemproblem"},
        {"checkbox.notifyxmlinterface", "\u00c4nderungen \u00fcber XML Schnittstelle"},
        {"button.testmail", "Sende Test-mail"},
        {"label.mailhost", "Mailserver"},
        {"label.mailhost.hint", "IP oder Domain des Servers"},
        {"label.mailport", "Port"},
        {"label.mailport.help", "<HTML><strong>SMTP Port</strong><br><br>In der Regel ist es einer dieser Werte:"
            + "<br><strong>25</strong> (Standard Port)"
            + "<br><strong>465</strong> (TLS Port, \u00fcberholter Wert)"
            + "<br><strong>587</strong> (TLS Port, Standardwert)"
            + "<br><strong>2525</strong> (TLS Port, alternativer Wert, kein Standard)</HTML>"},
        {"label.mailport.hint", "SMTP Port"},
        {"label.mailaccount", "Mailserver Account"},
        {"label.mailpass", "Mailserver Passwort"},
        {"label.notificationmail", "Benachrichtigungsempf\u00e4nger Mailadresse"},
        {"label.notificationmail.help", "<HTML><strong>Benachrichtigungsempf\u00e4nger Mailadresse</strong><br><br>Die Mail Adresse des Empf\u00e4ngers der Benachrichtigung.<br>"
            + "Wenn die Benachrichtigung an mehrere Empf\u00e4nger geschickt werden soll, geben Sie hier bitte eine kommaseparierte Liste von Empfangsadressen ein.</HTML>"},
        {"label.replyto", "Replyto Addresse"},
        {"label.smtpauthorization.header", "SMTP Autorisierung"},
        {"label.smtpauthorization.credentials", "Benutzer/Passwort"},
        {"label.smtpauthorization.none", "Keine"},
        {"label.smtpauthorization.oauth2.authorizationcode", "OAuth2 (Authorization code)"},
        {"label.smtpauthorization.oauth2.clientcredentials", "OAuth2 (Client credentials)"},
        {"label.smtpauthorization.user", "Benutzer"},
        {"label.smtpauthorization.user.hint", "SMTP Server Benutzername"},
        {"label.smtpauthorization.pass", "Passwort"},
        {"label.smtpauthorization.pass.hint", "SMTP Server Passwort"},
        //notification
        {"testmail.message.success", "Eine Test-eMail wurde erfolgreich an {0} versandt."},
        {"testmail.message.error", "Fehler beim Senden der Testnachricht:\n{0}"},
        {"testmail.title", "Senden einer Test Mail"},
        {"label.security", "Verbindungssicherheit"},
        {"testmail", "Test Mail"},
        {"receipt.subdir", "Unterverzeichnisse pro Partner f\u00fcr Nachrichtenempfang anlegen"},
        {"receipt.subdir.help", "<HTML><strong>Unterverzeichnisse f\u00fcr Empfang</strong><br><br>Stellt ein, "
            + "ob Daten im Verzeichnis <strong>&lt;Lokale Station&gt;/inbox</strong> oder <strong>&lt;Lokale Station&gt;/inbox/&lt;Partnername&gt;</strong> empfangen werden sollen.</HTML>"},
        //port table and it's columns
        {"header.adapter", "Netzwerkadapter"},
        {"header.port", "Eingangsport"},
        {"header.tls", "Leitungssicherheit"},
        {"header.tls.key", "TLS Schl\u00fcssel"},
        {"label.tls.key.notset", "Kein TLS Schl\u00fcssel definiert"},
        {"button.add", "Neu"},
        {"button.delete", "L\u00f6schen"},
        {"button.edit", "Bearbeiten"},
        //keystore
        {"keystore.hint", "<HTML><strong>Achtung:</strong><br>"
            + "Bitte \u00e4ndern Sie diese Parameter nur, wenn Sie externe Keystores einbinden m\u00f6chten. Mit ver\u00e4nderten Pfaden kann es zu Problemen beim Update kommen.</HTML>"},
        //change event
        {"event.preferences.modified.subject", "Der Wert {0} der Servereinstellungen wurde modifiziert"},
        {"event.preferences.modified.body", "Alter Wert: {0}\nNeuer Wert: {1}"},
        {"event.notificationdata.modified.subject", "Die Einstellungen zur Benachrichtigung wurden ver\u00e4ndert"},
        {"event.notificationdata.modified.body", "Die Benachrichtigungsdaten wurden von\n\n{0}\n\nnach\n\n{1}\n\n ver\u00e4ndert."},
        //max mail/min
        {"label.maxmailspermin", "Max Anzahl von Benachrichtigungen/min"},
        {"label.maxmailspermin.help", "<HTML><strong>Max Anzahl von Benachrichtigungen/min</strong><br><br>Um zu viele Mails zu vermeiden, k\u00f6nnen Sie Benachrichtigungen zusammenfassen, indem Sie die maximale Anzahl von Benachrichtigungen pro Minute festlegen."
            + " Mit dieser Funktion erhalten Sie Mails, die mehrere Benachrichtigungen enthalten.</HTML>"},
        {"port.ssl.none", "Keine"},
        {"label.colorblindness", "Unterst\u00fctzung f\u00fcr Farbblindheit"},
        {"warning.clientrestart.required", "Die Client Einstellungen wurden ge\u00e4ndert - bitte starten Sie den Client neu, damit sie g\u00fcltig werden"},
        {"maintenancemultiplier.day", "Tag(e)"},
        {"maintenancemultiplier.hour", "Stunde(n)"},
        {"maintenancemultiplier.minute", "Minute(n)"},
        {"label.darkmode", "Dunkler Modus"},
        {"label.litemode", "Heller Modus"},
        {"button.mailserverdetection", "Mail Server herausfinden"}
    };
}
