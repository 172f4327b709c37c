/*
 * Encodes an SSID command and a two-subrecord data buffer with the codec factory's encoder, joins
 * the encoder output into one wire array, and feeds that array back to the decoder in three uneven
 * pieces. The asserts check each frame's 4-octet header, and that both messages come out of the
 * decoder whole and in order with their fields, payload and end-of-record flags intact.
 */
package de.dalladex.comm.oftp2.server.codec;

import de.dalladex.comm.oftp2.database.DBDriverManagerHSQL;
import de.dalladex.comm.oftp2.server.command.CommandExchangeBuffer;
import de.dalladex.comm.oftp2.server.command.SSID;
import de.dalladex.comm.oftp2.server.dataexchange.DataExchangeBuffer;
import de.dalladex.comm.oftp2.server.dataexchange.Subrecord;
import de.dalladex.comm.oftp2.server.dataexchange.SubrecordHeader;

import java.io.ByteArrayOutputStream;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Commands and data exchange buffers go through the stream transmission header both ways, also
 * when TCP splits or joins the frames
 */
public class CommandCodecFactoryTest {

    @Test
    public void testFramesSplitAndJoined() throws Exception {
        // The database server is started before the factory is built from the same driver manager
        // instance.
        DBDriverManagerHSQL.instance().startDBServer();
        CommandCodecFactory factory = new CommandCodecFactory(DBDriverManagerHSQL.instance());
        ProtocolCodecSession session = new ProtocolCodecSession();
        //TCP: a read may hold part of a frame or several frames
        session.setTransportMetadata(new DefaultTransportMetadata("test", "tcp", false, true,
                SocketAddress.class, IoSessionConfig.class, Object.class));
        CommandExchangeBuffer ssid = new CommandExchangeBuffer(new SSID());
        ssid.setFieldValue("SSIDCODE", "OFTP2A");
        byte[] payload = new byte[100];
        // A fixed seed gives the same 100 payload bytes on every run.
        new Random(7).nextBytes(payload);
        // The payload is split 63 + 37; only the second subrecord has its first flag set, which
        // the last two asserts read back as end of record.
        DataExchangeBuffer data = new DataExchangeBuffer(List.of(
                new Subrecord(new SubrecordHeader(false, false, 63), Arrays.copyOf(payload, 63)),
                new Subrecord(new SubrecordHeader(true, false, 37), Arrays.copyOfRange(payload, 63, 100))));
        ProtocolEncoder encoder = factory.getEncoder(session);
        encoder.encode(session, ssid, session.getEncoderOutput());
        encoder.encode(session, data, session.getEncoderOutput());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The encoder queues one IoBuffer per encoded frame; they are appended in queue order to
        // build the byte stream a peer would receive.
        for (Object buffer : session.getEncoderOutputQueue()) {
            IoBuffer ioBuffer = (IoBuffer) buffer;
            byte[] bytes = new byte[ioBuffer.remaining()];
            ioBuffer.get(bytes);
            stream.writeBytes(bytes);
        }
        byte[] wire = stream.toByteArray();
        //SSID has 61 octets, the data buffer "D" + 2 subrecord headers + 100 octets
        assertArrayEquals(new byte[]{0x10, 0, 0, 65}, Arrays.copyOf(wire, 4));
        // The second header starts right after the first frame, at 4 + 61 = 65; its length 4 + 103
        // = 107 also counts the header's own 4 octets, so the wire is 172 octets long.
        assertArrayEquals(new byte[]{0x10, 0, 0, 4 + 103}, Arrays.copyOfRange(wire, 65, 69));
        ProtocolDecoder decoder = factory.getDecoder(session);
        //a split header, then the rest of the SSID joined with most of the data frame, then its end
        for (int[] part : new int[][]{{0, 2}, {2, wire.length - 10}, {wire.length - 10, wire.length}}) {
            decoder.decode(session, IoBuffer.wrap(Arrays.copyOfRange(wire, part[0], part[1])), session.getDecoderOutput());
        }
        assertEquals(2, session.getDecoderOutputQueue().size());
        CommandExchangeBuffer receivedSSID = (CommandExchangeBuffer) session.getDecoderOutputQueue().poll();
        // The SSID code field has a fixed width and is padded with spaces, so it is trimmed before
        // the comparison.
        assertEquals("OFTP2A", receivedSSID.getFieldValueString("SSIDCODE").trim());
        // SSIDLEV was never set on the sent command, so the 5 comes from the command's default.
        assertEquals(5, receivedSSID.getFieldValueInt("SSIDLEV"));
        DataExchangeBuffer receivedData = (DataExchangeBuffer) session.getDecoderOutputQueue().poll();
        assertArrayEquals(payload, receivedData.getPayload());
        assertFalse(receivedData.getRecords().get(0).getHeader().isEndOfRecord());
        assertTrue(receivedData.getRecords().get(1).getHeader().isEndOfRecord());
    }
}
