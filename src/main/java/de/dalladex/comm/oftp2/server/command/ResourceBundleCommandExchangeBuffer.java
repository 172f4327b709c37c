/*
 * Supplies message templates for problems met while parsing received commands, stored as key and
 * text pairs. getContents returns them from one shared static table.
 */
package de.dalladex.comm.oftp2.server.command;

import de.dalladex.util.MecResourceBundle;

public class ResourceBundleCommandExchangeBuffer extends MecResourceBundle {

    private static final long serialVersionUID = 1L;

    @Override
    public Object[][] getContents() {
        return( CONTENTS );
    }

    /**
     * Texts use numbered placeholders: invalid.content.an takes field name, command name and full
     * value as {0}, {1} and {2}, while error.command.structure takes only the command name as {0}.
     * getContents hands out this array itself, so any change to it reaches every caller.
     */
    static final Object[][] CONTENTS = new Object[][] 
        {
        {"invalid.content.an",
         "The field \"{0}\" (AN) of the received OFTP2 protocol command \"{1}\" "
                +"contains an invalid character. Full value: \"{2}\". This problem is ignored."},
            {"error.command.structure",
         "The system is unable to parse the inbound OFTP2 command \"{0}\" (The received OFTP2 protocol command data is to short). "
                +"This is not a problem of your Northwind OFTP2 system. It is a protocol violation performed by your partners OFTP2 system. "
                +"It looks as if your partner is using a OFTP 1.x system or falls back to the OFTP1 protocol in an error case. "
                +"If this problem happens during the connection attempt please check if you have transmitted the right connection password. "
                +"Please also check your secure authentication challenge settings. "
                +"Please also contact your partner to clarify this issue."},
        };

}
