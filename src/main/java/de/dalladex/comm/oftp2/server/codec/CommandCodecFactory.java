/*
 * Frames outgoing command and data exchange buffers behind a stream transmission header and cuts
 * the incoming byte stream back into whole frames. getEncoder and getDecoder hand the same encoder
 * and decoder instance to every session; the cumulative decoder keeps each session's unread bytes
 * with that session, so one instance can serve all. Outgoing, the header is built from the buffer
 * and sent in one IoBuffer together with the content. Incoming, the decoder waits for a full
 * header, then for the length it announces, and then chooses by the first content byte: "D"
 * becomes a DataExchangeBuffer, any other indicator a CommandExchangeBuffer for the command
 * CommandFactory returns. Both directions pass each frame through logBytes.
 */
package de.dalladex.comm.oftp2.server.codec;

import de.dalladex.comm.oftp2.preferences.PreferencesOFTP2;
import de.dalladex.comm.oftp2.server.command.Command;
import de.dalladex.comm.oftp2.server.command.CommandExchangeBuffer;
import de.dalladex.comm.oftp2.server.command.CommandFactory;
import de.dalladex.comm.oftp2.server.command.StreamTransmissionHeader;
import de.dalladex.comm.oftp2.server.dataexchange.DataExchangeBuffer;
import de.dalladex.comm.oftp2.server.session.OFTP2Session;
import de.dalladex.comm.oftp2.util.ByteArrayUtil;
import de.dalladex.util.database.IDBDriverManager;

import java.util.logging.Level;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Codec of the OFTP2 stream: each command or data exchange buffer is sent behind a stream
 * transmission header (version 1, flags 0, 24 bit length including the 4 header octets). The
 * decoder collects the octets until a whole frame has arrived.
 */
public class CommandCodecFactory implements ProtocolCodecFactory {

    /**
     * Built once from the database driver manager and read by logBytes for every frame in both
     * directions.
     */
    private final PreferencesOFTP2 preferences;
    private final ProtocolEncoder encoder = new CommandEncoder();
    private final ProtocolDecoder decoder = new CommandDecoder();

    public CommandCodecFactory(IDBDriverManager dbDriverManager) {
        this.preferences = new PreferencesOFTP2(dbDriverManager);
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) {
        return (this.encoder);
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) {
        return (this.decoder);
    }

    /**
     * Writes the octets of a frame to the log if "logbytes" is set
     */
    private void logBytes(IoSession ioSession, String direction, byte[] header, byte[] content) {
        if (this.preferences.getBoolean("logbytes")) {
            // A new OFTP2Session wrapper is made around the MINA session for each logged frame,
            // and the line carries the header and content in hex separated by a space.
            new OFTP2Session(ioSession).log(Level.FINEST, "[" + direction + "] "
                    + ByteArrayUtil.toHexDisplay(header) + " " + ByteArrayUtil.toHexDisplay(content));
        }
    }

    private class CommandEncoder extends ProtocolEncoderAdapter {

        @Override
        public void encode(IoSession ioSession, Object message, ProtocolEncoderOutput out) {
            byte[] header;
            byte[] content;
            // Any message that is not a DataExchangeBuffer is cast to CommandExchangeBuffer, so a
            // message of another type ends in a ClassCastException.
            if (message instanceof DataExchangeBuffer) {
                header = new StreamTransmissionHeader((DataExchangeBuffer) message).toArray();
                content = ((DataExchangeBuffer) message).getContent();
            } else {
                header = new StreamTransmissionHeader((CommandExchangeBuffer) message).toArray();
                content = ((CommandExchangeBuffer) message).getContent();
            }
            logBytes(ioSession, "OUT", header, content);
            // Allocated at exactly header plus content length; flip then sets position 0 and limit
            // to the written octets so out.write sends the whole frame.
            IoBuffer buffer = IoBuffer.allocate(header.length + content.length);
            buffer.put(header);
            buffer.put(content);
            buffer.flip();
            out.write(buffer);
        }
    }

    private class CommandDecoder extends CumulativeProtocolDecoder {

        @Override
        protected boolean doDecode(IoSession ioSession, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
            // Returning false keeps the received octets in the cumulative buffer, and doDecode is
            // called again once more data arrives.
            if (in.remaining() < StreamTransmissionHeader.LENGTH_IN_BYTES) {
                return (false);
            }
            // The mark lets reset rewind to the header start when the content is not yet complete,
            // so the header is read again on the next call.
            in.mark();
            byte[] header = new byte[StreamTransmissionHeader.LENGTH_IN_BYTES];
            in.get(header);
            // The announced length includes the header octets, e.g. a length of 25 with a 4 octet
            // header leaves 21 content octets, an AURP "S" plus its 20 byte response.
            int length = (int) StreamTransmissionHeader.parseHeader(header).getLength() - StreamTransmissionHeader.LENGTH_IN_BYTES;
            // Rejecting zero or negative content also guarantees content[0] exists when the
            // indicator is read below.
            if (length < 1) {
                throw new ProtocolDecoderException("Stream transmission header without content: " + ByteArrayUtil.toHexDisplay(header));
            }
            if (in.remaining() < length) {
                in.reset();
                return (false);
            }
            byte[] content = new byte[length];
            in.get(content);
            logBytes(ioSession, "IN", header, content);
            // The indicator is the first content octet, decoded with the platform default charset.
            String indicator = new String(content, 0, 1);
            if (indicator.equals(DataExchangeBuffer.getIndicator())) {
                out.write(DataExchangeBuffer.parse(content));
            } else {
                Command command = CommandFactory.getCommand(indicator);
                if (command == null) {
                    throw new ProtocolDecoderException("Unknown OFTP2 command indicator \"" + indicator + "\"");
                }
                CommandExchangeBuffer buffer = new CommandExchangeBuffer(command);
                buffer.setContent(content);
                out.write(buffer);
            }
            // Returning true makes the cumulative decoder call again while octets remain, so
            // several frames arriving in one read are each decoded.
            return (true);
        }
    }
}
