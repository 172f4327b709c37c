/*
 * Holds the English labels, help texts, tooltips and hints of the partner panel as key and text
 * pairs, served by getContents from the static CONTENTS table. Most labels have a matching key
 * ending in .help whose text is HTML, so a Swing component that shows it renders the bold titles,
 * line breaks, lists and tables. Some texts, such as hint.odetteid, carry a {0} placeholder that
 * the caller fills in. The type help embeds the same SVG resource paths that
 * ListCellRendererPartner loads its icons from.
 */
package de.dalladex.comm.oftp2.partner.gui;

import de.dalladex.util.MecResourceBundle;

/**
 * English texts of the partner panel, the connection overview and the partner types
 */
public class ResourceBundlePartnerPanel extends MecResourceBundle {

    static final private long serialVersionUID = 1L;

    /**
     * Does no lookup or filtering of its own: the table is built once when the class loads, and
     * each call yields that same array.
     */
    @Override
    public Object[][] getContents() {
        // Returns the array itself, not a copy, so writing into it would change the texts that
        // every later reader of this bundle sees.
        return CONTENTS;
    }

    /**
     * Each row is a key followed by its text. Texts split with + are constant expressions, so the
     * compiler joins each into a single string. Inside the HTML, attribute quotes are escaped with
     * a backslash, and the routing hint writes &lt;&gt; because a bare < would open a tag. The two
     * cipher suite help texts repeat the same six-line list. The img paths in
     * label.partnertype.help must match the SVG files of ListCellRendererPartner. In both cases, a
     * change to one must be made in the other too.
     */
    static final Object[][] CONTENTS = {
        {"title", "Partner configuration"},
        {"label.partnertype", "Type"},
        {"label.partnertype.help", "<HTML><p><strong>Type</strong><br><br>There are the following types of partners:<br><br>"
        + "<table border=\"0\"><tr><td style=\"padding-left: 10px\"><img src=\"/de/dalladex/comm/oftp2/partner/gui/localstation.svg\" height=\"20\" width=\"20\"></td><td>Local station</td>"
        + "</tr><tr><td style=\"padding-left: 10px\"><img src=\"/de/dalladex/comm/oftp2/partner/gui/singlepartner.svg\" height=\"20\" width=\"20\"></td><td>Remote partner, direct connection</td>"
        + "</tr><tr><td style=\"padding-left: 10px\"><img src=\"/de/dalladex/comm/oftp2/partner/gui/singlepartner_routed.svg\" height=\"20\" width=\"20\"></td><td>Remote partner, connected through a gateway</td>"
        + "</tr><tr><td style=\"padding-left: 10px\"><img src=\"/de/dalladex/comm/oftp2/partner/gui/singlepartner_gateway.svg\" height=\"20\" width=\"20\"></td><td>Gateway</td>"
        + "</tr><tr><td style=\"padding-left: 10px\"><img src=\"/de/dalladex/comm/oftp2/partner/gui/localidentity.svg\" height=\"20\" width=\"20\"></td><td>Local identity</td>"
        + "</tr></table><br>"
        + "Some of the partner types cannot be set here directly.<br>A remote partner becomes a gateway or a partner connected through a gateway<br>"
        + "when you set the matching routing options.</p></HTML>"},
        {"label.name", "Name"},
        {"label.name.help", "<HTML><strong>Name</strong><br><br>This is the internal name of the partner as the system uses it. It is "
        + "no protocol value, it is used to build file names and directory structures that refer to this partner.</HTML>"},
        {"label.id", "ODETTE id"},
        {"label.id.help", "<html><strong>ODETTE id</strong><br><br>This is the (worldwide) unique id of this partner in the OFTP2 protocol. Technically you may use "
        + "any id here, but Odette runs a numbering system named <strong>OSCAR</strong> (<strong>O</strong>dette <strong>S</strong>ystem for <strong>C</strong>oding "
        + "<strong>a</strong>nd <strong>R</strong>egistration) where you may acquire a unique number.<br>"
        + "Depending on the role of the partner in the communication this value is also called SSID (session partner) or SFID (final receiver).<br>"
        + "There are some restrictions for this value: only upper case letters are allowed, the maximum length is 27 characters.</html>"},
        {"label.host", "Host"},
        {"label.port", "Port"},
        {"label.port.help", "<HTML><strong>Port</strong><br><br>Usually this is one of the following values:<br><strong>3305</strong> (unsecured connection)<br>"
        + "<strong>6619</strong> (TLS port - please switch on TLS for the connection in this case)<br></HTML>"},

        {"label.cmsencryption.key", "Private key (data decryption)"},
        {"label.cmsencryption.key.help", "<HTML><strong>Private key (data decryption)</strong><br><br>Please select a private key that is available in the certificate manager (signature/encryption) "
        + "of the system.<br>If inbound messages of any partner for this local station are encrypted, this key is used to decrypt them.</HTML>"},
        {"label.cmsencryption.cert", "Partner certificate (data encryption)"},
        {"label.cmsencryption.cert.help", "<HTML><strong>Partner certificate (data encryption)</strong><br><br>Please select a certificate that is available in the certificate manager (signature/encryption) "
        + "of the system.<br>If you want to encrypt outbound messages to this partner, this certificate is used to encrypt the data.</HTML>"},
        {"label.cmssign.key", "Private key (sign outbound messages)"},
        {"label.cmssign.key.help", "<HTML><strong>Private key (sign outbound messages)</strong><br><br>Please select a private key that is available in the certificate manager (signature/encryption) "
        + "of the system.<br>If outbound messages to remote partners should be signed, this key is used for it.</HTML>"},
        {"label.cmssign.cert", "Partner certificate (verify the signature of data of this partner)"},
        {"label.cmssign.cert.help", "<HTML><strong>Partner certificate (verify the signature of data of this partner)</strong><br><br>Please select a certificate that is available in the certificate manager (signature/encryption) "
        + "of the system.<br>If inbound messages of this partner are signed, this certificate is used to verify the digital signature.</HTML>"},
        {"label.eerpsign.key", "Private key (sign outbound acknowledgements, EERP)"},
        {"label.eerpsign.key.help", "<HTML><strong>Private key (sign outbound acknowledgements, EERP)</strong><br><br>Please select a private key that is available in the certificate manager (signature/encryption) "
        + "of the system.<br>If outbound acknowledgements (NERP/EERP) of this local station to any remote partner should be signed, "
        + "this key is used for it.</HTML>"},
        {"label.eerpsign.cert", "Partner certificate (verify the signature of acknowledgements (EERP))"},
        {"label.eerpsign.cert.help", "<HTML><strong>Partner certificate (verify the signature of acknowledgements (EERP))</strong><br><br>Please select a certificate that is available in the certificate manager (signature/encryption) "
        + "of the system.<br>If inbound acknowledgements (NERP/EERP) of this partner are signed, "
        + "this certificate is used to verify the digital signature.</HTML>"},
        {"label.sessionauth.cert", "Partner certificate (encrypt the session authentication)"},
        {"label.sessionauth.cert.help", "<HTML><strong>Partner certificate (encrypt the session authentication)</strong><br><br>Please select a certificate that is available in the certificate manager (signature/encryption) "
        + "of the system.<br>If the optional security feature session authentication is switched on for a connection, this certificate is used "
        + "to encrypt the session challenge for the partner.</HTML>"},
        {"label.sessionauth.key", "Private key (decrypt all session authentications)"},
        {"label.sessionauth.key.help", "<HTML><strong>Private key (decrypt all session authentications)</strong><br><br>Please select a private key that is available in the certificate manager (signature/encryption) "
        + "of the system.<br>If the optional security feature session authentication is switched on for a connection, this key is used "
        + "to decrypt the session challenge.</HTML>"},
        {"label.compression", "Compress outbound messages to this partner"},
        {"label.compression.help", "<HTML><strong>Compress outbound messages to this partner</strong><br><br>"
        + "If this option is set, the system compresses the file to send with a ZLIB algorithm before it is signed and encrypted.<br>"
        + "This may reduce the amount of data to transfer and so shorten the transfer. On the other hand compressing "
        + "and decompressing need additional computing time.<br>Whether compression pays off usually depends on the kind of data. Text files compress "
        + "very well, while precompressed data such as .zip files or images hardly compress at all and the "
        + "process only costs additional computing time.</HTML>"},

        {"label.ciphersuite.sign", "Cipher suite (signature algorithm)"},
        {"label.ciphersuite.sign.help", "<HTML><strong>Cipher suite (signature algorithm)</strong><br><br>"
        + "This setting selects the signature algorithm for signatures to this partner.<br>"
        + "The combination of signature algorithm and encryption algorithm forms the so called cipher suite; OFTP2 defines these:<br>"
        + "<ul>"
        + "<li>01 3DES_EDE_CBC_3KEY RSA_PKCS1_15 SHA-1</li>"
        + "<li>02 AES_256_CBC RSA_PKCS1_15 SHA-1</li>"
        + "<li>03 3DES_EDE_CBC_3KEY RSA_PKCS1_15 SHA-256</li>"
        + "<li>04 AES_256_CBC RSA_PKCS1_15 SHA-256</li>"
        + "<li>05 3DES_EDE_CBC_3KEY RSA_PKCS1_15 SHA-512</li>"
        + "<li>06 AES_256_CBC RSA_PKCS1_15 SHA-512</li>"
        + "</ul></HTML>"},
        {"label.ciphersuite.encryption", "Cipher suite (encryption algorithm)"},
        {"label.ciphersuite.encryption.help", "<HTML><strong>Cipher suite (encryption algorithm)</strong><br><br>"
        + "This setting selects the encryption algorithm for the data encryption to this partner.<br>"
        + "The combination of signature algorithm and encryption algorithm forms the so called cipher suite; OFTP2 defines these:<br>"
        + "<ul>"
        + "<li>01 3DES_EDE_CBC_3KEY RSA_PKCS1_15 SHA-1</li>"
        + "<li>02 AES_256_CBC RSA_PKCS1_15 SHA-1</li>"
        + "<li>03 3DES_EDE_CBC_3KEY RSA_PKCS1_15 SHA-256</li>"
        + "<li>04 AES_256_CBC RSA_PKCS1_15 SHA-256</li>"
        + "<li>05 3DES_EDE_CBC_3KEY RSA_PKCS1_15 SHA-512</li>"
        + "<li>06 AES_256_CBC RSA_PKCS1_15 SHA-512</li>"
        + "</ul></HTML>"},

        {"label.sign", "Sign outbound messages to this partner"},
        {"label.encrypt", "Encrypt outbound messages to this partner"},
        {"label.requestsignedeerp", "Request signed acknowledgements (EERP/NERP)"},
        {"label.requestsignedeerp.help", "<HTML><strong>Request signed acknowledgements (EERP/NERP)</strong><br><br>"
        + "With this setting you tell the partner for outbound OFTP2 transactions that it should sign the acknowledgement (EERP/NERP).<br>"
        + "The OFTP2 protocol does not define what should happen on your side if the signature of the acknowledgement cannot be verified. "
        + "The protocol gives you no way to tell the partner after the acknowledgement that its signature failed.<br>"
        + "Your system marks the transaction as failed if the signature of the acknowledgement fails - which seems sensible. "
        + "The system of your partner cannot know this.<br>"
        + "As a result you and your partner no longer share the state of a transfer, which is a very unfortunate situation for automated data exchange. "
        + "For your side the transaction failed, for your partner it succeeded.<br><br>"
        + "Requesting signed acknowledgements from the partner is therefore of little use.</HTML>"},
        {"label.usesessionauth", "Use secure authentication of the OFTP2 session"},
        {"label.usesessionauth.help", "<HTML><strong>Secure authentication of the OFTP2 session</strong><br><br>"
        + "This strong security feature of OFTP2 is used after both partners have connected and exchanged their authentications. "
        + "To make sure that the other partner really is the partner it claims to be, it is sent an encrypted challenge "
        + "that it must answer correctly. This feature must be switched on at both sides of the communication (it is not negotiable) "
        + "and the matching certificates must be set - otherwise it fails and the connection is closed.</HTML>"},

        {"tab.misc", "General"},
        {"tab.send", "Send"},
        {"tab.security", "Security"},
        {"tab.dirpoll", "Directory poll"},
        {"tab.events", "Pre-/Postprocessing"},
        {"tab.routing", "Routing"},
        {"tab.inboundmapping", "Inbound virtual filenames"},
        {"tab.contact", "Contact"},
        {"label.connectionsecurity", "Outbound connection security"},
        {"button.protocols", "TLS protocols"},
        {"label.protocols.info", "Please select the TLS protocols that are negotiated for outbound connections to this partner."},
        {"label.password", "Password to send to this partner"},
        {"label.password.help", "<HTML><strong>Password</strong><br><br>This password is a relic of OFTP1 and does not meet today's security requirements. "
        + "It is no meaningful security feature of the OFTP2 protocol.<br>"
        + "No special characters are allowed, only upper case letters, and the maximum length is 8 characters.<br> "
        + "For this reason all inbound passwords are accepted unchecked; this field only needs to be filled "
        + "if a partner system wants to get a password.</HTML>"},
        {"hint.odetteid", "<html><i>Upper case letters and digits only, maximum length: {0} characters</i></html>"},
        {"label.title.send", "Send"},
        {"label.title.receipt", "Receipt"},
        {"label.usecommandonreceiptsuccess", "After receipt (success)"},
        {"label.usecommandonreceipterror", "After receipt (error)"},
        {"label.usecommandonsenderror", "After send (error)"},
        {"label.usecommandonsendsuccess", "After send (success)"},
        {"label.connection.direct", "Direct connection"},
        {"label.connection.direct.help", "<HTML><strong>Direct connection</strong><br><br>"
        + "This is the simplest kind of connection, without routing. You connect directly to a partner that is also the receiver of the message. "
        + "There are no gateways in the connection. This kind of connection is often called 'SSID=SFID', "
        + "which means that session partner and message receiver are the same partner.</HTML>"},
        {"label.connection.gateway", "Connection through gateway"},
        {"label.connection.gateway.help", "<HTML><strong>Connection through gateway</strong><br><br>"
        + "In this case there is no direct connection to the final receiver of the message, which is then often called SFID. Instead "
        + "you send the data to a gateway partner (then often called SSID) and leave the forwarding to it. You do not know in this case "
        + "how many stations the data really passes. Only the gateway knows the real route. Likewise you can secure the connection (TLS) "
        + "only from you to the gateway partner. The acknowledgement (EERP/NERP) is transported back through all the stations between you and the final "
        + "receiver. So it may take longer until you get an acknowledgement.<br>"
        + "Please read the section \"Routing\" of the help to understand this kind of connection completely."
        + "</HTML>"},
        {"partner.remote", "Remote partner"},
        {"partner.local", "Local station"},
        {"partner.identity", "Further local identity"},
        {"connect.mode", "Strategy of the connection"},
        {"connect.ondata", "Always connect (default)"},
        {"connect.ondata.help", "<HTML><strong>Always connect</strong><br><br>The system always tries to connect to this partner if there is data for it.<br>"
        + "This may be data to send, but also acknowledgements such as EERP or NERP.<br>This is the default setting of the system. "
        + "Both systems must be able to connect to each other.</HTML>"},
        {"connect.poll", "Connect regularly to pick up data"},
        {"connect.poll.help", "<HTML><strong>Connect regularly to pick up data</strong><br><br>"
        + "If a partner cannot or does not want to connect to the other, the whole communication between the partners may also be done by the polls "
        + "of a single partner - this is this option.<br>"
        + "Your system connects periodically to the partner system and asks whether there is data to pick up.<br>"
        + "You must select this option if your partner told you that it cannot or does not want to connect to your system.<br>"
        + "Once an OFTP2 connection between two partners is established, data is usually exchanged in both directions. "
        + "With each connection you send your own files to the partner and also pick up data for your system."
        + "</HTML>"},
        {"connect.poll.pollall", "Connect every"},
        {"connect.poll.minutes", "minute(s)"},
        {"connect.never", "No outbound connection"},
        {"connect.never.help", "<HTML><strong>No outbound connection</strong><br><br>If you cannot or do not want to connect to your partner, you must select this option.<br>"
        + "Your partner must then contact your system regularly to pick up data.<br>"
        + "Once an OFTP2 connection between two partners is established, data is usually exchanged in both directions. "
        + "With each connection you send your own files to the partner and also pick up data for your system."
        + "</HTML>"},
        {"hint.routing", "<HTML>Routing is required if the session partner is not the message receiver. On the protocol level this means SSID &lt;&gt; SFID.</HTML>"},
        {"contact.info", "Here you may store the contacts/addresses of you or your partners"},
        {"contact.company", "Company address"},
        {"contact.oftp2", "OFTP2 contact"},
        {"contact.internet", "Internet contact"},
        {"label.mayuselocalstationasgateway", "May use the local station as gateway"},
        {"label.mayuselocalstationasgateway.help", "<HTML><strong>May use the local station as gateway</strong><br><br>"
        + "If this option is set, the partner may use your local station as gateway to all of your other partners. So if a connection of this partner comes in "
        + "whose SSID is your local station and whose SFID is one of your other partners, the system acts as gateway and routes the transaction on to the other partner. "
        + "This may not be wanted, as it opens all of your partner systems to this partner and may bring unwanted system load."
        + "</HTML>"},
        {"label.testconnection", "Connection test"},
        {"header.virtualfilename", "Virtual filename"},
        {"label.del", "Delete"},
        {"label.add", "New"},
        {"label.edit", "Edit"},
        {"tooltip.host", "Host: "},
        {"tooltip.encryption", "Encryption: "},
        {"tooltip.signature", "Digital signature: "},
        {"tooltip.routed", "Connected through gateway"},
        {"tooltip.encryption.alias", "Certificate (encryption): "},
        {"tooltip.signature.alias", "Certificate (signature verification): "},
        {"tooltip.not.found", "Not found"},
        {"tooltip.decryption.alias", "Private key (decryption): "},
        {"tooltip.sign.alias", "Private key (signature): "},
        {"tooltip.button.editevent", "Edit"},
        {"tooltip.button.addevent", "Create a new postprocessing"},
        {"label.preprocessing.ebcdic", "Preprocessing (EBCDIC conversion)"},
        {"label.preprocessing.ebcdic.help", "<HTML><strong>Preprocessing (EBCDIC conversion)</strong><br><br>EBCDIC stands for \"Extended Binary Coded Decimal Interchange Code\" and is "
        + "still often used today to process VDA data.<br>"
        + "With the plugin EBCDIC you may preprocess the data to send here.<br>"
        + "The data is converted either from ASCII to EBCDIC or from EBCDIC to ASCII.<br>"
        + "</HTML>"},
        {"label.postprocessing.ebcdic", "Postprocessing (EBCDIC conversion)"},
        {"label.postprocessing.ebcdic.help", "<HTML><strong>Postprocessing (EBCDIC conversion)</strong><br><br>EBCDIC stands for \"Extended Binary Coded Decimal Interchange Code\" and is "
        + "still often used today to process VDA data.<br>"
        + "With the plugin EBCDIC you may postprocess the received data directly after a successful receipt.<br>"
        + "The data is converted either from ASCII to EBCDIC or from EBCDIC to ASCII.<br>"
        + "After this the postprocessing after receipt runs (depending on the configuration).<br>"
        + "</HTML>"},
        {"label.allowunmappedinbound", "Accept inbound virtual filenames without mapping (into the inbox)"},
        {"process.1", "Execute shell command"},
        {"process.2", "Move to directory"}
    };
}
