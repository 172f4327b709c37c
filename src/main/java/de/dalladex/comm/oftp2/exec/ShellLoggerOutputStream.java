/*
 * Collects bytes written by a shell process and logs each completed line at INFO, prefixed with
 * the transmission's virtual file name.
 */
package de.dalladex.comm.oftp2.exec;

import de.dalladex.comm.oftp2.server.transmission.Transmission;

import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Write all shell execution data into the default logger
 *
 *
 */
public class ShellLoggerOutputStream extends OutputStream {

    private Level level = null;
    private Logger logger = null;
    private StringBuffer text = new StringBuffer();
    private final Transmission transmission;

    public ShellLoggerOutputStream(Logger logger, Transmission transmission) {
        this.logger = logger;
        this.level = Level.INFO;
        this.transmission = transmission;
    }

    private char int2char(int i) {
        // Adds 256 to a negative value, so each byte maps to the char with its unsigned value,
        // e.g. -23 becomes 233; no charset decoding takes place.
        return ((char) (i < 0 ? i + 256 : i));
    }

    @Override
    public void write(int i) {
        char value = int2char(i);
        //1 byte \n
        if (((byte) i) == 0x0A) {
            text.insert(0, " [Shell]:");
            text.insert(0, this.transmission.getVirtualFilename());
            logger.log(this.level, this.text.toString(), this.transmission);
            text = new StringBuffer();
        } else {
            text.append(value);
        }
    }


}
