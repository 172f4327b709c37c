/*
 * Supplies German display texts for a partner configuration screen as one fixed table of key and
 * value pairs. The table holds short captions for labels, tabs, buttons, tooltips and connection
 * strategies, and longer HTML help texts stored under the caption key plus a ".help" suffix. The
 * class overrides getContents from MecResourceBundle so that it returns this single static
 * two-column array, and every lookup by key string resolves against that table. Nothing is
 * computed at runtime; returning the array is the only logic.
 */
package de.dalladex.comm.oftp2.partner.gui;

import de.dalladex.util.MecResourceBundle;

/**
 * The _de suffix follows the Java resource bundle naming pattern for a German variant of a base
 * bundle name. Each key used here should match the key of the same entry in any sibling language
 * bundle, so that a lookup finds an entry whichever bundle answers it.
 */
public class ResourceBundlePartnerPanel_de extends MecResourceBundle {

    /**
     * Gives the base class its entries as rows of {key, value}, with a String key in column zero
     * and the display text in column one. The same array object is returned on every call, not a
     * fresh copy.
     */
    @Override
    public Object[][] getContents() {
        // Returns the shared static array directly. The array reference is final but its rows and
        // cells can still be changed, and any change made through this return value would be seen
        // by every later call and every other user of CONTENTS.
        return CONTENTS;
    }

    /**
     * Fixes the serialization version number of this class, which Java serialization uses to check
     * that a stream matches the class when the type is serializable. Keeping it at 1L keeps that
     * check stable as long as the class shape stays compatible.
     */
    static final private long serialVersionUID = 1L;
    static final Object[][] CONTENTS = {
        {"title", "Partner Konfiguration"},
        {"label.partnertype", "Typ"},
        {"label.partnertype.help", "<HTML><p><strong>Typ</strong><br><br>Es gibt folgende Arten von Partnern:<br><br>"
        + "<table border=\"0\"><tr><td style=\"padding-left: 10px\"><img src=\"/de/dalladex/comm/oftp2/partner/gui/localstation.svg\" height=\"20\" width=\"20\"></td><td>Lokale Station</td>"
        + "</tr><tr><td style=\"padding-left: 10px\"><img src=\"/de/dalladex/comm/oftp2/partner/gui/singlepartner.svg\" height=\"20\" width=\"20\"></td><td>Entfernter Partner, Direktverbindung</td>"
        + "</tr><tr><td style=\"padding-left: 10px\"><img src=\"/de/dalladex/comm/oftp2/partner/gui/singlepartner_routed.svg\" height=\"20\" width=\"20\"></td><td>Entfernter Partner, Anbindung &uuml;ber Gateway</td>"
        + "</tr><tr><td style=\"padding-left: 10px\"><img src=\"/de/dalladex/comm/oftp2/partner/gui/singlepartner_gateway.svg\" height=\"20\" width=\"20\"></td><td>Gateway</td>"
        + "</tr><tr><td style=\"padding-left: 10px\"><img src=\"/de/dalladex/comm/oftp2/partner/gui/localidentity.svg\" height=\"20\" width=\"20\"></td><td>Lokale Identit&auml;t</td>"
        + "</tr></table><br>"
        + "Sie k&ouml;nnen einige der Partnertypen hier nicht direkt einstellen.<br>Ein entfernter Partner wird zu einem Gateway oder einem &uuml;ber ein Gateway angebundenen Partner,<br>wenn Sie die entsprechenden Einstellungen in den Routing Optionen setzen.</p></HTML>"},
        {"label.name", "Name"},
        {"label.name.help", "<HTML><strong>Name</strong><br><br>Dies ist der interne Name des Partners, wie er im System verwendet wird. Es handelt "
        + "sich nicht um einen protokollspezifischen Wert, sondern er wird für den Aufbau von Dateinamen oder Verzeichnisstrukturen verwendet, die sich auf diesen Partner beziehen.</HTML>"},
        {"label.id", "ODETTE id"},
        {"label.id.help", "<html><strong>ODETTE id</strong><br><br>Dies ist die (weltweit) eindeutige Kennung dieses Partners im OFTP2 Protokoll. Rein technisch gesehen können Sie hier "
        + "jede Identifikation verwenden, jedoch verwaltet Odette unter dem Namen <strong>OSCAR</strong> (<strong>O</strong>dette <strong>S</strong>ystem for <strong>C</strong>oding "
        + "<strong>a</strong>nd <strong>R</strong>egistration) ein Nummernsystem, wo Sie eine eindeutige Nummer erwerben können.<br>"
        + "Dieser Wert wird je nach Funktion des Partners in der Kommunikation auch SSID (Session Partner) oder SFID (Finaler Empfänger) genannt.<br>"
        + "Es gibt einige Einschränkungen bezüglich dieses Wertes: Erlaubt sind nur Großbuchstaben, die maximale Länge beträgt 27 Zeichen.</html>"},
        {"label.host", "Host"},
        {"label.port", "Port"},
        {"label.port.help", "<HTML><strong>Port</strong><br><br>In der Regel ist das einer der folgenden Werte:<br><strong>3305</strong> (Ungesicherte Verbindung)<br>"
        + "<strong>6619</strong> (TLS Port - Bitte schalten Sie für die Verbindung in diesem Fall TLS ein)<br></HTML>"},
        
        {"label.cmsencryption.key", "Privater Schlüssel (Datenentschlüsselung)"},
        {"label.cmsencryption.key.help", "<HTML><strong>Privater Schlüssel (Datenentschlüsselung)</strong><br><br>Bitte wählen Sie hier einen privaten Schlüssel aus, der im Zertifikatmanager (Signatur/Verschlüsselung) "
        + "des Systems verfügbar ist.<br>Wenn eingehende Nachrichten beliebiger Partner für diese lokale Station verschlüsselt sind, wird dieser Schlüssel zur Entschlüsselung verwendet.</HTML>"},
        {"label.cmsencryption.cert", "Partnerzertifikat (Datenverschlüsselung)"},
        {"label.cmsencryption.cert.help", "<HTML><strong>Partnerzertifikat (Datenverschlüsselung)</strong><br><br>Bitte wählen Sie hier ein Zertifikat aus, das im Zertifikatmanager (Signatur/Verschlüsselung) "
        + "des Systems verfügbar ist.<br>Wenn Sie ausgehende Nachrichten an diesen Partner verschlüsseln möchten, wird dieses Zertifikat zum Verschlüsseln der Daten verwendet.</HTML>"},
        {"label.cmssign.key", "Privater Schlüssel (Ausgehende Nachrichten signieren)"},
        {"label.cmssign.key.help", "<HTML><strong>Privater Schlüssel (Ausgehende Nachrichten signieren)</strong><br><br>Bitte wählen Sie hier einen privaten Schlüssel aus, der im Zertifikatmanager (Signatur/Verschlüsselung) "
        + "des Systems verfügbar ist.<br>Wenn ausgehende Nachrichten an entfernte Partner signiert werden sollen, wird dieser Schlüssel dafür verwendet.</HTML>"},
        {"label.cmssign.cert", "Partnerzertifikat (Signatur von Daten dieses Partners verifizieren)"},
        {"label.cmssign.cert.help", "<HTML><strong>Partnerzertifikat (Signatur von Daten dieses Partners verifizieren)</strong><br><br>Bitte wählen Sie hier ein Zertifikat aus, das im Zertifikatmanager (Signatur/Verschlüsselung) "
        + "des Systems verfügbar ist.<br>Wenn eingehende Nachrichten dieses Partners signiert sind, wird dieses Zertifikat für die Verifikation der digitalen Signatur verwendet.</HTML>"},
        {"label.eerpsign.key", "Privater Schlüssel (Ausgehende Bestätigung signieren, EERP)"},
        {"label.eerpsign.key.help", "<HTML><strong>Privater Schlüssel (Ausgehende Bestätigung signieren, EERP)</strong><br><br>Bitte wählen Sie hier einen privaten Schlüssel aus, der im Zertifikatmanager (Signatur/Verschlüsselung) "
        + "des Systems verfügbar ist.<br>Wenn ausgehende Empfangsbestätigungen (NERP/EERP) von dieser lokalen Station an beliebige entfernte Partner signiert werden sollen,"
        + "wird dieser Schlüssel dafür verwendet.</HTML>"},
        {"label.eerpsign.cert", "Partnerzertifikat (Signatur von Bestätigungen verifizieren (EERP))"},
        {"label.eerpsign.cert.help", "<HTML><strong>Partnerzertifikat (Signatur von Bestätigungen verifizieren (EERP))</strong><br><br>Bitte wählen Sie hier ein Zertifikat aus, das im Zertifikatmanager (Signatur/Verschlüsselung) "
        + "des Systems verfügbar ist.<br>Wenn eingehende Empfangsbestätigungen (NERP/EERP) dieses Partners signiert sind,"
        + "wird dieses Zertifikat für die Verifikation der digitalen Signatur verwendet.</HTML>"},
        {"label.sessionauth.cert", "Partner Zertifikat (Verschlüsseln der Session Authentication)"},
        {"label.sessionauth.cert.help", "<HTML><strong>Partner Zertifikat (Verschlüsseln der Session Authentication)</strong><br><br>Bitte wählen Sie hier ein Zertifikat aus, das im Zertifikatmanager (Signatur/Verschlüsselung) "
        + "des Systems verfügbar ist.<br>Wenn für eine Verbindung das optionale Sicherheitsmerkmal Session Authentication eingeschaltet wurde, wird dieses Zertifikat verwendet, "
        + "um für den Partner die Session Challenge zu verschlüsseln.</HTML>"},
        {"label.sessionauth.key", "Privater Schlüssel (Entschlüsseln aller Session Authentications)"},
        {"label.sessionauth.key.help", "<HTML><strong>Privater Schlüssel (Entschlüsseln aller Session Authentications)</strong><br><br>Bitte wählen Sie hier einen privaten Schlüssel aus, der im Zertifikatmanager (Signatur/Verschlüsselung) "
        + "des Systems verfügbar ist.<br>Wenn für eine Verbindung das optionale Sicherheitsmerkmal Session Authentication eingeschaltet wurde, wird dieser Schlüssel verwendet, "
        + "um die Session Challenge zu entschlüsseln.</HTML>"},
        {"label.compression", "Ausgehende Nachrichten an diesen Partner komprimieren"},
        {"label.compression.help", "<HTML><strong>Ausgehende Nachrichten an diesen Partner komprimieren</strong><br><br>"
        + "Ist diese Option eingeschaltet, wird das System die zu versendene Datei vor dem Signieren und Verschlüsseln mit Hilfe eines ZLIB Algorithmus komprimieren.<br>"
        + "Dies kann die zu übertragende Datenmenge verkleinern und damit zu kürzeren Übertragungszeiten führen. Auf der anderen Seite jedoch benötigt der Komprimiervorgang "
        + "und Dekomprimiervorgang zusätzliche Rechenzeit.<br>Ob sich die Komprimierung lohnt, hängt in der Regel von der Art der übertragenen Daten ab. Textdateien können "
        + "sehr gut komprimiert werden, während zum Beispiel bei vorkomprimierten Daten wie .zip Dateien oder Bildern so gut wie keine Komprimierung erreicht wird und der "
        + "Vorgang nur zusätzliche Rechenzeit kostet.</HTML>"},
        
        {"label.ciphersuite.sign", "Cipher Suite (Signaturalgorithmus)"},
        {"label.ciphersuite.sign.help", "<HTML><strong>Cipher Suite (Signaturalgorithmus)</strong><br><br>"
        + "Mit Hilfe dieser Einstellung wählen Sie den Signaturalgorithmus, der für Signaturen zu diesem Partner gewählt werden soll.<br>"
        + "Die Kombination von Signaturalgorithmus und Verschlüsselungsalgorithmus bilden die sogenannte Cipher Suite, von der es im OFTP2 folgende gibt:<br>"
        + "<ul>"
        + "<li>01 3DES_EDE_CBC_3KEY RSA_PKCS1_15 SHA-1</li>"
        + "<li>02 AES_256_CBC RSA_PKCS1_15 SHA-1</li>"
        + "<li>03 3DES_EDE_CBC_3KEY RSA_PKCS1_15 SHA-256</li>"
        + "<li>04 AES_256_CBC RSA_PKCS1_15 SHA-256</li>"
        + "<li>05 3DES_EDE_CBC_3KEY RSA_PKCS1_15 SHA-512</li>"
        + "<li>06 AES_256_CBC RSA_PKCS1_15 SHA-512</li>"
        + "</ul></HTML>"},
        {"label.ciphersuite.encryption", "Cipher Suite (Verschlüsselungsalgorithmus)"},
        {"label.ciphersuite.encryption.help", "<HTML><strong>Cipher Suite (Verschlüsselungsalgorithmus)</strong><br><br>"
        + "Mit Hilfe dieser Einstellung wählen Sie den Verschlüsselungsalgorithmus, der für die Datenverschlüsselung zu diesem Partner gewählt werden soll.<br>"
        + "Die Kombination von Signaturalgorithmus und Verschlüsselungsalgorithmus bilden die sogenannte Cipher Suite, von der es im OFTP2 folgende gibt:<br>"
        + "<ul>"
        + "<li>01 3DES_EDE_CBC_3KEY RSA_PKCS1_15 SHA-1</li>"
        + "<li>02 AES_256_CBC RSA_PKCS1_15 SHA-1</li>"
        + "<li>03 3DES_EDE_CBC_3KEY RSA_PKCS1_15 SHA-256</li>"
        + "<li>04 AES_256_CBC RSA_PKCS1_15 SHA-256</li>"
        + "<li>05 3DES_EDE_CBC_3KEY RSA_PKCS1_15 SHA-512</li>"
        + "<li>06 AES_256_CBC RSA_PKCS1_15 SHA-512</li>"
        + "</ul></HTML>"},
        
        {"label.sign", "Ausgehende Nachrichten an diesen Partner signieren"},
        {"label.encrypt", "Ausgehende Nachrichten an diesen Partner verschlüsseln"},
        {"label.requestsignedeerp", "Sendebestätigung (EERP/NERP) signiert anfordern"},
        {"label.requestsignedeerp.help", "<HTML><strong>Sendebestätigung (EERP/NERP) signiert anfordern</strong><br><br>"
        + "Mit dieser Einstellung können Sie dem Partner für ausgehende OFTP2 Transaktionen mitteilen, dass er die Empfangsbestätigung (EERP/NERP) signieren soll.<br>"
        + "Das OFTP2 Protokoll definiert allerdings nicht, was denn im Falle einer fehlgeschlagenen Signaturprüfung der Bestätigung auf Ihrer Seite passieren soll. "
        + "Denn Sie haben vom OFTP2 Protokoll her keine Möglichkeit mehr, dem Partner nach Empfang der Empfangsbestätigung mitzuteilen, dass die Signaturprüfung fehlschlug.<br>"
        + "Ihr dalladex OFTP2 System wird bei einer fehlgeschlagenen Signaturprüfung der Bestätigung die Transaktion als fehlgeschlagen markieren - was sinnvoll erscheint. "
        + "Das System Ihres Partner kann das aber nicht erfahren.<br>"
        + "Als Resultat haben Sie und Ihr Partner dann nicht nicht mehr den gleichen Status einer Übertragung, was eine sehr ungünstige Situation für automatisierten Datentransfer darstellt. "
        + "Für Ihre Seite ist die Transaktion fehlgeschlagen, für Ihren Partner war sie erfolgreich.<br><br>"
        + "Den Partner nach einer signierten Empfangsbestätigung zu fragen, ist daher nicht besonders sinnvoll.</HTML>"},
        {"label.usesessionauth", "Benutze sichere Authentifizierung der OFTP2 Session"},
        {"label.usesessionauth.help", "<HTML><strong>Sichere Authentifizierung der OFTP2 Session</strong><br><br>"
        + "Dieses starke Sicherheitsmerkmal von OFTP2 kommt um Einsatz, nachdem beide Partner eine Verbindung zueinander aufgebaut haben und sich gegenseitig ihre Authentifizierungen "
        + "geschickt werden. Um sicherzustellen, dass der andere Partner tatsächlich der Partner ist, der er vorgibt zu sein, wird ihm eine verschlüsselte Aufgabe geschickt, "
        + "die er richtig lösen muß. Dieses Sicherheitsmerkmal muß auf beiden Seiten der Kommunikation eingeschaltet werden, um zu funktionieren (das ist nicht verhandelbar) "
        + "und mit den entsprechend richtigen Zertifikaten hinterlegt sein - ansonsten schlägt es fehl und die Verbindung wird abgebrochen.</HTML>"},
        
        {"tab.misc", "Allgemein"},
        {"tab.send", "Senden"},
        {"tab.security", "Sicherheit"},
        {"tab.dirpoll", "Verzeichnisüberwachung"},
        {"tab.events", "Vor-/Nachbearbeitung"},
        {"tab.routing", "Anbindung"},
        {"tab.inboundmapping", "Eingehende virtuelle Dateinamen"},
        {"tab.contact", "Kontakt"},
        {"label.connectionsecurity", "Ausgehende Leitungssicherung"},
        {"button.protocols", "TLS Protokolle"},
        {"label.protocols.info", "Bitte wählen Sie die TLS Protokolle, die für ausgehende Verbindungen zu diesem Partner verhandelt werden sollen."},
        {"label.password", "Passwort, das an diesen Partner gesendet werden soll"},
        {"label.password.help", "<HTML><strong>Passwort</strong><br><br>Dieses Passwort ist ein Relikt aus Zeiten von OFTP1 und genügt heutigen Sicherheitsanforderungen nicht. "
        + "Es handelt sich hierbei nicht um ein sinnvolles Sicherheitsmerkmal des OFTP2 Protokolls.<br>"
        + "Es dürfen keine Sonderzeichen enthalten sein, nur Grossbuchstaben sind erlaubt und die Maximallänge sind 8 Zeichen.<br> "
        + "Aus diesem Grund werden beim dalladex OFTP2 auch alle eingehenden Passwörter ungeprüft akzeptiert, dieses Feld muß nur gefüllt werden, "
        + "wenn ein Partnersystem ein Passwort erhalten möchte.</HTML>"},
        {"hint.odetteid", "<html><i>Nur Grossbuchstaben und Ziffern, Maximallänge: {0} Zeichen</i></html>"},
        {"label.title.send", "Versand"},
        {"label.title.receipt", "Empfang"},
        {"label.usecommandonreceiptsuccess", "Nach Empfang (erfolgreich)"},
        {"label.usecommandonreceipterror", "Nach Empfang (fehlerhaft)"},
        {"label.usecommandonsenderror", "Nach Versand (fehlerhaft)"},
        {"label.usecommandonsendsuccess", "Nach Versand (erfolgreich)"},
        {"label.connection.direct", "Direktverbindung"},
        {"label.connection.direct.help", "<HTML><strong>Direktverbindung</strong><br><br>"
        + "Dies ist die einfachste Form der Verbindung, ohne Routing. Sie bauen hierbei direkt eine Verbindung zu einem Partner auf, dieser ist auch der Nachrichtenempfänger."
        + "Es gibt keine Gateways in der Verbindung. Oftmals wird diese Art der Verbindung auch mit 'SSID=SFID' bezeichnet, das "
        + "bedeutet, dass Session Partner und Nachrichtenempfänger der selbe Partner ist.</HTML>"},
        {"label.connection.gateway", "Verbindung über Gateway"},
        {"label.connection.gateway.help", "<HTML><strong>Verbindung über Gateway</strong><br><br>"
        + "In diesem Fall gibt es keine Direktverbindung zu dem endgültigen Empfänger der Nachricht, der dann oftmals als SFID bezeichnet wird. Vielmehr senden "
        + "Sie die Daten zu einem Gatewaypartner (der dann oftmals als SSID bezeichnet wird) und überlassen ihm die Weiterleitung der Daten. Sie wissen in diesem Fall nicht, "
        + "über wieviele Stationen die Daten tatsächlich transportiert werden. Die tatsächliche Route kennt nur das Gateway. Ebenso können Sie die Leitungssicherung (TLS) "
        + "nur von Ihnen zum Gatewaypartner sicherstellen. Die Empfangsbestätigung (EERP/NERP) wird dann ebenfalls über all die Zwischenstationen zwischen Ihnen und dem endgültigen "
        + "Empfänger zurück transportiert. Es kann also länger dauern, bevor Sie eine Empfangsbestätigung bekommen.<br>"
        + "Lesen Sie bitte auf jeden Fall in der Hilfe den Abschnitt zum Thema \"Routing\", um diese Art der Verbindung komplett zu verstehen."
        + "</HTML>"},
        {"partner.remote", "Entfernter Partner"},
        {"partner.local", "Lokale Station"},
        {"partner.identity", "Weitere lokale Identität"},
        {"connect.mode", "Strategien des Verbindungsaufbaus"},
        {"connect.ondata", "Immer verbinden (Voreinstellung)"},
        {"connect.ondata.help", "<HTML><strong>Immer verbinden</strong><br><br>Das System wird immer versuchen, eine Datenverbindung zu diesem Partner aufzubauen, wenn Daten für diesen verfügbar sind.<br>"
        + "Das können entweder zu versendene Daten sein, aber auch Bestätigungsnachrichten wie EERP oder NERP.<br>Dies ist die Standardeinstellung des Systems. "
        + "Die Voraussetzung ist, dass beide Systeme zueinander Verbindungenaufbauen können.</HTML>"},
        {"connect.poll", "Regelmäßig verbinden, um Daten abzuholen"},
        {"connect.poll.help", "<HTML><strong>Regelmäßig verbinden, um Daten abzuholen</strong><br><br>"
        + "Wenn ein Partner keine Verbindung zum anderen aufbauen kann oder möchte, kann die gesamte Kommunikation zwischen den Partnern auch über einen Pollvorgang "
        + "eines einzigen Partners vorgenommen werden - das ist diese Option.<br>"
        + "Hierbei verbindet sich Ihr System periodisch mit dem Partnersystem und fragt an, ob Daten abgeholt werden sollen.<br>"
        + "Sie müssen diese Option wählen, wenn Ihr Partner Ihnen mitgeteilt hat, dass er keine ausgehende Verbindung zu Ihrem System aufbauen kann oder will.<br>"
        + "Wenn im OFTP2 eine Verbindung zwischen zwei Partnern etabliert wurde, findet in der Regel ein Datenaustausch in beide Richtungen statt. "
        + "Mit jeder Verbindung senden Sie also sowohl ihre eigenen Dateien an den Partner und holen auch Daten für Ihr System bei ihm ab."
        + "</HTML>"},
        {"connect.poll.pollall", "Verbinde alle"},
        {"connect.poll.minutes", "Minute(n)"},
        {"connect.never", "Keine ausgehenden Verbindung"},
        {"connect.never.help", "<HTML><strong>Keine ausgehenden Verbindung</strong><br><br>Wenn Sie keine Verbindung zu Ihrem Partner aufbauen wollen oder können, müssen Sie diese Option wählen.<br>"
        + "Voraussetzung für eine funktionierende Kommunikation ist dann, dass Ihr Partner regelmässig Ihr System kontaktiert, um sich Daten abzuholen.<br>"
        + "Wenn im OFTP2 eine Verbindung zwischen zwei Partnern etabliert wurde, findet in der Regel ein Datenaustausch in beide Richtungen statt. "
        + "Mit jeder Verbindung senden Sie also sowohl ihre eigenen Dateien an den Partner und holen auch Daten für Ihr System bei ihm ab."
        + "</HTML>"},
        {"hint.routing", "<HTML>Routing ist erforderlich, wenn der Session Partner nicht der gleiche ist wie der Nachrichtenempfänger. Auf der Protokollebene entspricht das SSID &lt;&gt; SFID.</HTML>"},
        {"contact.info", "Hier können Sie die Kontakte/Adressen von Ihnen oder Ihren Partnern hinterlegen"},
        {"contact.company", "Unternehmensadresse"},
        {"contact.oftp2", "OFTP2 Verantwortlicher"},
        {"contact.internet", "Internet Verantwortlicher"},
        {"label.mayuselocalstationasgateway", "Darf die lokale Station als Gateway verwenden"},
        {"label.mayuselocalstationasgateway.help", "<HTML><strong>Darf die lokale Station als Gateway verwenden</strong><br><br>"
        + "Ist diese Option eingeschaltet, darf der Partner Ihre lokale Station als Gateway für alle ihre anderen Partner verwenden. Wenn also eine Verbindung dieses Partners eingeht, "
        + "deren SSID Ihrer lokalen Station und deren SFID eines Ihrer anderen Partner entspricht, fungiert das System als Gateway und routet die Transaktion weiter an den anderen Partner. "
        + "Das muß nicht gewünscht sein, denn letzendlich öffnen Sie damit den Zugriff für diesen Partner auf alle Ihre Partnersysteme und erhalten eventuell ungewünschte Systemlast."
        + "</HTML>"},
        {"label.testconnection", "Verbindungstest"},
        {"header.virtualfilename", "Virtueller Dateiname"},
        {"label.del", "Löschen"},
        {"label.add", "Neu"},
        {"label.edit", "Bearbeiten"},
        {"tooltip.host", "Host"},
        {"tooltip.encryption", "Verschlüsselung"},
        {"tooltip.signature", "Digitale Signatur"},
        {"tooltip.routed", "Angebunden über Gateway"},
        {"tooltip.encryption.alias", "Zertifikat (Verschlüsselung)"},
        {"tooltip.signature.alias", "Zertifikat (Signaturverifikation)"},
        {"tooltip.not.found", "Nicht gefunden"},
        {"tooltip.decryption.alias", "Privater Schlüssel (Entschlüsseln)"},
        {"tooltip.sign.alias", "Privater Schlüssel (Signieren)"},
        {"tooltip.button.editevent", "Bearbeiten"},
        {"tooltip.button.addevent", "Neue Nachbearbeitung anlegen"},
        {"label.preprocessing.ebcdic", "Vorverarbeitung (EBCDIC Konvertierung)"},
        {"label.preprocessing.ebcdic.help", "<HTML><strong>Vorverarbeitung (EBCDIC Konvertierung)</strong><br><br>EBCDIC seht für \"Extended Binary Coded Decimal Interchange Code\" und wird "
        + "heutzutage noch häufig für die Verarbeitung von VDA Daten eingesetzt.<br>"
        + "Mit Hilfe des Plugins EBCDIC können Sie hierüber eine Vorverarbeitung der Versanddaten durchführen.<br>"
        + "Die Daten können entweder von ASCII nach EBCDIC oder von EBCDIC nach ASCII konvertiert werden.<br>"
        + "</HTML>"},
        {"label.postprocessing.ebcdic", "Nachbearbeitung (EBCDIC Konvertierung)"},
        {"label.postprocessing.ebcdic.help", "<HTML><strong>Nachbearbeitung (EBCDIC Konvertierung)</strong><br><br>EBCDIC seht für \"Extended Binary Coded Decimal Interchange Code\" und wird "
        + "heutzutage noch häufig für die Verarbeitung von VDA Daten eingesetzt.<br>"
        + "Mit Hilfe des Plugins EBCDIC können Sie hierüber eine Nachbearbeitung der Versanddaten direkt nach dem erfolgreichen Datenempfang durchführen.<br>"
        + "Die Daten können entweder von ASCII nach EBCDIC oder von EBCDIC nach ASCII konvertiert werden.<br>"
        + "Im Anschluss darauf findet dann (je nach Konfiguration) der Nachbearbeitungsschritt nach Empfang statt.<br>"
        + "</HTML>"}
    };
}
