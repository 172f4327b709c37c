/*
 * Builds SSID, SFID, ESID and EERP commands field by field, checks the exact bytes that getContent
 * produces, and parses those bytes back through the same path the codec uses. Each test also
 * covers a length or edge rule: padded fixed-width fields, a length field that counts UTF-8 bytes,
 * the short ESID form, and a 2-byte binary length. A truncated command must throw.
 */
package de.dalladex.comm.oftp2.server.command;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Commands are written to their OFTP2 bytes and read back from them as the codec does: the first
 * byte selects the command
 */
public class CommandExchangeBufferTest {

    /**
     * Reads the bytes as an inbound command
     */
    private CommandExchangeBuffer parse(byte[] bytes) {
        // The single character passed to CommandFactory picks the command type ('X' yields SSID
        // and 'F' yields ESID in these tests); setContent then parses the fields and throws on
        // input that is too short.
        CommandExchangeBuffer buffer = new CommandExchangeBuffer(CommandFactory.getCommand(new String(bytes, 0, 1)));
        buffer.setContent(bytes);
        return (buffer);
    }

    @Test
    public void testSSIDRoundTrip() {
        CommandExchangeBuffer ssid = new CommandExchangeBuffer(new SSID());
        // The code is given in lower case but appears upper case on the wire and after parsing.
        ssid.setFieldValue(SSID.SSIDCODE, "O0013000000test");
        ssid.setFieldValue(SSID.SSIDPSWD, "SECRET");
        ssid.setFieldValue(SSID.SSIDSDEB, 4096);
        ssid.setFieldValue(SSID.SSIDAUTH, true);
        byte[] bytes = ssid.getContent();
        assertEquals(61, bytes.length);
        // In the 48 characters, "X5" is followed by the code padded to 25 characters, the password
        // padded to 8, the buffer size as the 5 digits "04096", and later the default credit "999"
        // and "Y" for authentication.
        assertEquals("X5O0013000000TEST          SECRET  04096BNNN999Y", new String(bytes, 0, 48));
        // The 61st byte, index 60, is the carriage return that ends the command.
        assertEquals(13, bytes[60]);
        CommandExchangeBuffer parsed = this.parse(bytes);
        assertEquals("SSID", parsed.getCommand().getName());
        assertEquals("O0013000000TEST", parsed.getFieldValueString(SSID.SSIDCODE).trim());
        assertEquals(4096, parsed.getFieldValueInt(SSID.SSIDSDEB));
        // The credit was never set, so 999 is the field's default.
        assertEquals(999, parsed.getFieldValueInt(SSID.SSIDCRED));
        assertTrue(parsed.getFieldValueBoolean(SSID.SSIDAUTH));
        assertArrayEquals(bytes, parsed.getContent());
        //a command with too few bytes is refused
        assertThrows(RuntimeException.class, () -> this.parse(Arrays.copyOf(bytes, 60)));
    }

    @Test
    public void testSFIDWithDescription() {
        CommandExchangeBuffer sfid = new CommandExchangeBuffer(new SFID());
        sfid.setFieldValue(SFID.SFIDDSN, "INVOICE.DATA");
        sfid.setFieldValue(SFID.SFIDFSIZ, 1234L);
        sfid.setFieldValue(SFID.SFIDDESC, "Rechnung M\u00e4rz");
        byte[] bytes = sfid.getContent();
        //UTF-8: the umlaut takes 2 bytes, the length field counts bytes
        assertEquals(165 + 14, bytes.length);
        // The description length sits at offsets 162..164, right before the description itself:
        // "Rechnung März" has 13 characters but 14 UTF-8 bytes, so the field reads "014".
        assertEquals("014", new String(bytes, 162, 3));
        CommandExchangeBuffer parsed = this.parse(bytes);
        assertEquals("INVOICE.DATA", parsed.getFieldValueString(SFID.SFIDDSN).trim());
        assertEquals(1234L, parsed.getFieldValueLong(SFID.SFIDFSIZ));
        // The format was never set, so "U" is its default.
        assertEquals("U", parsed.getFieldValueString(SFID.SFIDFMT));
        assertEquals("Rechnung M\u00e4rz", parsed.getFieldValueString(SFID.SFIDDESC));
        // Dropping one byte makes the description shorter than its declared length, and the parse
        // throws.
        assertThrows(RuntimeException.class, () -> this.parse(Arrays.copyOf(bytes, bytes.length - 1)));
    }

    @Test
    public void testESID() {
        CommandExchangeBuffer esid = new CommandExchangeBuffer(new ESID());
        esid.setFieldValue(ESID.ESIDREAS, ESID.ESIDREAS_INVALID_CHALLENGE_RESPONSE);
        esid.setFieldValue(ESID.ESIDREAST, "Challenge mismatch");
        byte[] bytes = esid.getContent();
        // The layout is 'F', the 2-digit reason 11, the 3-digit text length 018 (18 characters in
        // "Challenge mismatch"), the text, then CR.
        assertEquals("F11018Challenge mismatch\r", new String(bytes, StandardCharsets.UTF_8));
        CommandExchangeBuffer parsed = this.parse(bytes);
        assertEquals(11, parsed.getFieldValueInt(ESID.ESIDREAS));
        assertEquals("Challenge mismatch", parsed.getFieldValueString(ESID.ESIDREAST));
        //the short OFTP1 form without reason text
        parsed = this.parse(new byte[]{'F', '0', '4', 13});
        assertEquals(4, parsed.getFieldValueInt(ESID.ESIDREAS));
        assertEquals(0, parsed.getFieldValueInt(ESID.ESIDREASL));
        assertEquals("", parsed.getFieldValueString(ESID.ESIDREAST));
    }

    @Test
    public void testBinaryLengthField() {
        CommandExchangeBuffer eerp = new CommandExchangeBuffer(new EERP());
        byte[] hash = new byte[20];
        Arrays.fill(hash, (byte) 0xAB);
        eerp.setFieldValue(EERP.EERPHSH, hash);
        byte[] bytes = eerp.getContent();
        assertEquals(106 + 2 + 20 + 2, bytes.length);
        // The hash length is written as 2 binary bytes, high byte first, and not as ASCII digits.
        assertArrayEquals(new byte[]{0, 20}, Arrays.copyOfRange(bytes, 106, 108));
        CommandExchangeBuffer parsed = this.parse(bytes);
        assertArrayEquals(hash, parsed.getFieldValue(EERP.EERPHSH));
        // No signature was set, so the last 2 bytes of the 130 carry a zero length and the parsed
        // signature is empty.
        assertEquals(0, parsed.getFieldValue(EERP.EERPSIG).length);
    }

}
