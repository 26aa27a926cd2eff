package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.forwarder.updates.CartesianPositionPayload;
import at.ixdavan.bauinf.forwarder.updates.DataUpdate;
import at.ixdavan.bauinf.forwarder.updates.EmptyPayload;
import at.ixdavan.bauinf.forwarder.updates.GlobalPositionUpdate;
import at.ixdavan.bauinf.forwarder.updates.IntPayload;
import at.ixdavan.bauinf.forwarder.updates.MerlinDevicePayload;
import at.ixdavan.bauinf.forwarder.updates.MessagePayload;
import at.ixdavan.bauinf.forwarder.updates.NullPayload;
import at.ixdavan.bauinf.forwarder.updates.PositionQueryUpdate;
import at.ixdavan.bauinf.forwarder.updates.RawDataUpdate;
import at.ixdavan.bauinf.forwarder.updates.TileQueryUpdate;
import at.ixdavan.bauinf.forwarder.updates.TimestampUpdate;
import at.ixdavan.bauinf.forwarder.updates.UtmPositionPayload;
import at.ixdavan.bauinf.forwarder.updates.XsensDataPayload;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Decodes binary data. Can collect bytes over time using
 * {@link #decode(java.nio.ByteBuffer)} to restore the original messages when all bytes are received.
 *
 */
public class PacketCodec {

    /**
     * Sizes in bytes of fixed-width fields, given for payload serializers.
     */
    public static final int TYPE_ID_SHORT = 2;

    public static final int VERSION_SHORT = 2;

    public static final int LENGTH_INT = 4;

    public static final int CHECKSUM_INT = 4;

    public static final int TIMESTAMP_LONG = 8;

    public static final int SEQUENCE_LONG = 8;

    /**
     * Largest accepted packet in bytes, header included; decode rejects longer length fields.
     */
    public static final int MAX_MESSAGE_SIZE = 272;

    // length and type id, both written as int
    private static final int HEADER_SIZE = 8;

    /**
     * Five read buffers: 5 * 27200 = 136000 bytes, so pending bytes plus a full new read always
     * fit.
     */
    private static final int BUFFER_CAPACITY = 5 * ConnectionManager.DEFAULT_BUFFER_SIZE;

    private static final Logger LOG = Logger.getLogger(PacketCodec.class);

    private static final Map<Class<? extends DataUpdate>, Integer> TYPE_IDS =
            new HashMap<Class<? extends DataUpdate>, Integer>();

    private static final Map<Integer, Class<? extends DataUpdate>> TYPES_BY_ID =
            new HashMap<Integer, Class<? extends DataUpdate>>();

    static {
        // Ids are part of the wire format; both sides must map the same id to the same class.
        TYPE_IDS.put(CartesianPositionPayload.class, 1);
        TYPE_IDS.put(XsensDataPayload.class, 2);
        TYPE_IDS.put(MessagePayload.class, 3);
        TYPE_IDS.put(TimestampUpdate.class, 4);
        TYPE_IDS.put(GlobalPositionUpdate.class, 5);
        TYPE_IDS.put(UtmPositionPayload.class, 14);
        TYPE_IDS.put(RawDataUpdate.class, 15);
        TYPE_IDS.put(MerlinDevicePayload.class, 16);
        TYPE_IDS.put(PositionQueryUpdate.class, 17);
        TYPE_IDS.put(TileQueryUpdate.class, 18);
        TYPE_IDS.put(NullPayload.class, 19);
        TYPE_IDS.put(EmptyPayload.class, 20);
        TYPE_IDS.put(IntPayload.class, 21);

        // The reverse map needs ids to be unique, since a duplicate id would keep only one class.
        for (Map.Entry<Class<? extends DataUpdate>, Integer> e : TYPE_IDS.entrySet()) {
            TYPES_BY_ID.put(e.getValue(), e.getKey());
        }
    }

    private int pendingLength = 0;
    private ByteBuffer inputBuffer = ByteBuffer.allocate(BUFFER_CAPACITY);

    /**
     * Creates a decoder instance with it's internal buffer for
     * {@link #decode(java.nio.ByteBuffer)} set to read mode with no data available. Subsequent
     * calls to <code>decode(ByteBuffer)</code> will provide one or more "packets"/messages at a
     * time when enough bytes are being provided.
     */
    public PacketCodec() {
        // Flipping the empty buffer gives limit 0, meaning no readable data, which is the state
        // decode expects.
        inputBuffer.flip();
    }

    /**
     * Encodes the given message object into a binary representation. When the returned buffer is
     * written into a {@link java.nio.channels.WritableByteChannel WritableByteChannel}, It's
     * contents can be decoded by using {@link #decode(ByteBuffer)} on a codec instance of the
     * receiving side.
     *
     * @param msg the message to be transformed into a binary representation.
     * @return a clean buffer (<code>{@link java.nio.ByteBuffer#position() position()} == 0
     * </code>), prepared for {@link java.nio.channels.WritableByteChannel#write(java.nio.ByteBuffer)
     * WritableByteChannel.write(ByteBuffer)}, which contains the byte representation of the given
     * <code>msg</code> object
     */
    public static ByteBuffer encode(DataUpdate msg) {
        // Example: a payload of 20 serialized bytes gives a 28-byte buffer with length field 28.
        ByteBuffer result = ByteBuffer.allocate(lengthOf(msg));
        encodeInto(result, msg);
        result.flip();
        return result;
    }

    /**
     * Encodes the given message object into the given <code>target</code>. When the filled target
     * buffer is written into a {@link java.nio.channels.WritableByteChannel
     * WritableByteChannel.write(ByteBuffer)}, It's contents can be decoded by using
     * {@link #decode(ByteBuffer)} on a codec instance of the receiving side.
     *
     * @param target a buffer which's size must be {@link #lengthOf(at.ixdavan.bauinf.forwarder.updates.DataUpdate)
     * at least <code>lengthOf(msg)</code>}
     * @param msg the message to be transformed into a binary representation
     */
    public static void encodeInto(ByteBuffer target, DataUpdate msg) {
        target.putInt(lengthOf(msg));
        target.putInt(typeIdOf(msg));
        msg.serialize(target);
    }

    /**
     * Returns the number of bytes necessary to represent the given message <code>msg</code> in it's
     * binary representation as provided by {@link #encode(at.ixdavan.bauinf.forwarder.updates.DataUpdate)}.
     *
     * @param msg the message to measure
     * @return the number of bytes including the header
     */
    public static int lengthOf(DataUpdate msg) {
        return msg.getSerializedLength() + HEADER_SIZE;
    }

    /**
     * Returns the internal id which identifies the type of the given message <code>msg</code>.
     *
     * @param msg the message to identify by it's type
     * @return the type id
     */
    public static final int typeIdOf(DataUpdate msg) {
        Class<? extends DataUpdate> type = msg.getClass();
        Integer typeId = TYPE_IDS.get(type);
        // Unboxing a class missing from TYPE_IDS throws NullPointerException.
        return typeId;
    }

    /**
     * Tells whether this instance has any bytes from the input buffer left for decoding or not.
     * This is determined by checking if an incomplete packet is currently kept internally.
     *
     * @return true if the internal buffer still contains bytes that have not been decoded or false
     * if all bytes provided before have been processed or the internal buffer is empty.
     */
    public boolean hasPendingBytes() {
        boolean pending = (pendingLength > 0) || inputBuffer.hasRemaining();
        assert pending || (pendingLength <= 0);
        return pending;
    }

    /**
     * Decodes the contents of the given <code>newData</code> buffer into zero, one or more messages.
     * If the contents provided result in less than one message,
     * {@link #hasPendingBytes() <code>hasPendingBytes()</code>} will return
     * true as an indication that more data has to be provided for decoding. Subsequently calling
     * <code>decode(...)</code> on the same instance with new input data will result in decoding
     * taking newly supplied contents and pending data from previous calls into account.
     *
     * @param newData a buffer prepared for reading (<code>{@link java.nio.ByteBuffer#flip()
     * flip()}</code> should have been called on it) which contains data to be decoded into one or
     * more messages.
     * @return an ArrayList with the decoded messages ordered by their occurrence inside the buffer.
     * If no message can be fully decoded out of the provided data, a list of size zero is returned.
     */
    public List<DataUpdate> decode(ByteBuffer newData) {
        LOG.trace("data to process: " + newData.remaining());

        List<DataUpdate> result = new ArrayList<DataUpdate>();
        appendInput(newData);
        boolean hasMoreData = true;
        while (hasMoreData && (inputBuffer.remaining() > 0)) {
            // "report" will be initialized if "pendingLength" bytes are available
            DataUpdate report = null;
            // read the length of the packet
            if ((pendingLength <= 0) && (inputBuffer.remaining() >= LENGTH_INT)) {
                pendingLength = inputBuffer.getInt();
                // A bad length means the stream has lost packet boundaries, so all buffered input
                // is dropped and decoding starts over at the next call.
                if ((pendingLength < HEADER_SIZE) || (pendingLength > MAX_MESSAGE_SIZE)) {
                    LOG.error("invalid packet length " + pendingLength +
                            ", discarding buffered input");
                    inputBuffer.position(inputBuffer.limit());
                    pendingLength = 0;
                    break;
                }
            }

            // are all remaining bytes of the packet available?
            if ((pendingLength > 0) && (((pendingLength - LENGTH_INT) <= inputBuffer.remaining()))) {
                int packetEnd = inputBuffer.position() + pendingLength - LENGTH_INT;
                // A duplicate bounded to the packet keeps decodeOne from reading past it into the
                // next packet.
                ByteBuffer packet = inputBuffer.duplicate();
                packet.limit(packetEnd);
                report = decodeOne(packet);
                // The position is set to the packet end even if deserialize read less or failed,
                // so one bad packet does not shift later ones.
                inputBuffer.position(packetEnd);
                pendingLength = -1;
                if (report != null) {
                    result.add(report);
                }
                // we can continue with the next packet
                hasMoreData = (inputBuffer.remaining() > 0);

            } else {
                LOG.trace("not enough bytes for decoding a packet");
                hasMoreData = false;
            }
        }
        LOG.trace("decoded packets: " + result.size());
        return result;
    }

    private void appendInput(ByteBuffer newData) {
        // When everything has been consumed the buffer is reset, so new data starts at index 0.
        if (!inputBuffer.hasRemaining()) {
            inputBuffer.clear().limit(0);
        } else {
            // reallocate and copy pending data if bytes are left in current buffer
            int freeCapacityAtEnd = inputBuffer.capacity() - inputBuffer.limit();
            // Pending bytes are moved to the front of a fresh buffer only when fewer than 27200
            // free bytes remain at the end.
            if (freeCapacityAtEnd < ConnectionManager.DEFAULT_BUFFER_SIZE) {
                ByteBuffer newBuffer = ByteBuffer.allocate(BUFFER_CAPACITY);
                newBuffer.put(inputBuffer);
                newBuffer.flip();
                inputBuffer = newBuffer;
            }
        }

        // The unread region is kept: data is written after limit, then limit is moved up and
        // position restored.
        int position = inputBuffer.position();
        inputBuffer.position(inputBuffer.limit());
        inputBuffer.limit(inputBuffer.capacity());
        inputBuffer.put(newData);
        inputBuffer.limit(inputBuffer.position());
        inputBuffer.position(position);
    }

    private DataUpdate decodeOne(ByteBuffer data) {
        int packetTypeId = data.getInt();

        DataUpdate report = null;
        try {
            Class<? extends DataUpdate> type = TYPES_BY_ID.get(packetTypeId);
            if (type == null) {
                LOG.error("unknown packet type in network input, type=" + packetTypeId);
                return null;
            }
            // Every registered class needs an accessible no-argument constructor; otherwise the
            // packet is logged and skipped.
            report = type.newInstance();
            report.deserialize(data);
        } catch (Exception e) {
            LOG.error("could not create class object for network input, type=" + packetTypeId, e);
            report = null;
        }

        return report;
    }

}
