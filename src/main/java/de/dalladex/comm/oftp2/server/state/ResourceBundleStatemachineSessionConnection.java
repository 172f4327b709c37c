/*
 * Supplies the English log texts for the challenge exchange of secure authentication during
 * session setup, as key and pattern pairs. They cover generating, encrypting, receiving and
 * decrypting a challenge, and whether the partner's answer matched. The {0} and {1} slots take the
 * arguments given with each key, such as the challenge sent and received, a key or certificate
 * name, or an error message.
 */
package de.dalladex.comm.oftp2.server.state;

import de.dalladex.util.MecResourceBundle;

/**
 * English texts of the secure authentication in the session setup
 */
public class ResourceBundleStatemachineSessionConnection extends MecResourceBundle {

    @Override
    public Object[][] getContents() {
        return (CONTENTS);
    }

    static final Object[][] CONTENTS = {
        {"challenge.match", "Secure authentication: the partner answered the challenge correctly ({0})"},
        {"challenge.nomatch", "Secure authentication: the answer does not match the challenge (sent {0}, received {1})"},
        {"encrypted.challenge.received", "Secure authentication: encrypted challenge received ({0}), decrypting with the key \"{1}\""},
        {"challenge.decrypt.success", "Secure authentication: challenge decrypted ({0})"},
        {"challenge.decrypt.failed", "Secure authentication: unable to decrypt the challenge: {0}"},
        {"challenge.generated", "Secure authentication: challenge generated ({0})"},
        {"challenge.encrypting", "Secure authentication: encrypting the challenge with the certificate \"{0}\""},
        {"challenge.encrypt.failed", "Secure authentication: unable to encrypt the challenge: {0}"},
        {"challenge.generation.failed", "Secure authentication: unable to generate a challenge: {0}"},};

}
