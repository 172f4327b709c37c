/*
 * Converts a short text, including umlauts and sharp s, from ASCII to EBCDIC and back through the
 * two stream converters. Checks that the length stays the same, that two known bytes map as
 * expected, and that the way back restores the input exactly.
 */
package de.dalladex.util.ebcdicascii;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The conversion behind the EBCDIC plugin, in both directions
 */
public class ASCII2EBCDICTest {

    @Test
    public void testRoundTrip() throws Exception {
        // ISO-8859-1 encodes each character, umlauts and sharp s included, as exactly one byte, so
        // byte positions equal character positions.
        byte[] ascii = "Lieferschein 4711\nGr\u00fc\u00dfe, Stra\u00dfe 12\n".getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream ebcdic = new ByteArrayOutputStream();
        new ASCII2EBCDIC(Logger.getAnonymousLogger(), "[EBCDIC]").start(new ByteArrayInputStream(ascii), ebcdic);
        byte[] converted = ebcdic.toByteArray();
        // The conversion is byte for byte, so the output is exactly as long as the input.
        assertEquals(ascii.length, converted.length);
        //"L" and the new line in EBCDIC
        assertEquals((byte) 0xD3, converted[0]);
        // "Lieferschein 4711" has 17 characters, so the first new line sits at index 17.
        assertEquals((byte) 0x15, converted[17]);
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        new EBCDIC2ASCII(Logger.getAnonymousLogger(), "[EBCDIC]").start(new ByteArrayInputStream(converted), back);
        // The restored bytes include the non-ASCII letters, so both tables must map them to each
        // other.
        assertArrayEquals(ascii, back.toByteArray());
    }

}
