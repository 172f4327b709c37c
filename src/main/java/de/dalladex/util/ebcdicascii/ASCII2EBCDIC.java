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
 * Converts ASCII (ISO-8859-1) data to EBCDIC (code page IBM1047, line feed becomes NL)
 */
public class ASCII2EBCDIC {

    private final Logger logger;
    private final String moduleName;

    public ASCII2EBCDIC(Logger logger, String moduleName) {
        this.logger = logger;
        this.moduleName = moduleName;
    }

    /**
     * Converts all data of the input and writes it to the output, the streams stay open
     */
    public void start(InputStream in, OutputStream out) throws Exception {
        this.logger.log(Level.FINE, this.moduleName + " ASCII (ISO-8859-1) to EBCDIC (IBM1047)");
        Writer writer = new OutputStreamWriter(out, Charset.forName("IBM1047"));
        new InputStreamReader(in, StandardCharsets.ISO_8859_1).transferTo(writer);
        writer.flush();
    }

}
