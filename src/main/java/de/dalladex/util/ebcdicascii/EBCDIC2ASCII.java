package de.dalladex.util.ebcdicascii;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Converts EBCDIC data (code page IBM1047, NL becomes line feed) to ASCII (ISO-8859-1)
 */
public class EBCDIC2ASCII {

    private final Logger logger;
    private final String moduleName;

    public EBCDIC2ASCII(Logger logger, String moduleName) {
        this.logger = logger;
        this.moduleName = moduleName;
    }

    /**
     * Converts all data of the input and writes it to the output, the streams stay open
     */
    public void start(InputStream in, OutputStream out) throws Exception {
        this.logger.log(Level.FINE, this.moduleName + " EBCDIC (IBM1047) to ASCII (ISO-8859-1)");
        Writer writer = new OutputStreamWriter(out, StandardCharsets.ISO_8859_1);
        new InputStreamReader(in, Charset.forName("IBM1047")).transferTo(writer);
        writer.flush();
    }

}
