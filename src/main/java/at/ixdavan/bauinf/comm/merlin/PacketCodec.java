package at.ixdavan.bauinf.comm.merlin;

import at.ixdavan.bauinf.network.payload.types.InitWalkCompletedPayload;
import at.ixdavan.bauinf.network.payload.types.FinalPositionRequestPayload;
import at.ixdavan.bauinf.network.payload.types.WalkCompletionRequestPayload;
import at.ixdavan.bauinf.network.payload.types.InitialPositionRequestPayload;
import at.ixdavan.bauinf.network.payload.types.StartInitWalkPayload;
import at.ixdavan.bauinf.network.payload.types.CalibratingPayload;
import at.ixdavan.bauinf.network.payload.types.ExtendedPositionPayload;
import at.ixdavan.bauinf.network.payload.types.NoDataPayload;
import at.ixdavan.bauinf.network.payload.types.Payload;
import at.ixdavan.bauinf.network.payload.types.PositionOnlyPayload;
import at.ixdavan.bauinf.network.payload.types.ReferencePositionPayload;
import at.ixdavan.bauinf.network.payload.types.TimestampedPositionPayload;
import at.ixdavan.bauinf.network.payload.types.UuidPayload;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

public class PacketCodec {

	private static final Logger logger = Logger.getLogger(PacketCodec.class);

	private static final Map<Class<? extends Payload>, Byte> typeByClass = new HashMap<Class<? extends Payload>, Byte>();
	private static final Map<Byte, Class<? extends Payload>> classByType = new HashMap<Byte, Class<? extends Payload>>();

	/**
	 * The static initializer maps payload classes to type codes and back.
	 */
	static {
		// Add new payloads here. All payload types must be known at both ends.
		typeByClass.put(UuidPayload.class, (byte) 6);
		typeByClass.put(NoDataPayload.class, (byte) 7);
		typeByClass.put(FinalPositionRequestPayload.class, (byte) 8);
		typeByClass.put(PositionOnlyPayload.class, (byte) 9);
		typeByClass.put(StartInitWalkPayload.class, (byte) 10);
		typeByClass.put(ExtendedPositionPayload.class, (byte) 11);
		typeByClass.put(WalkCompletionRequestPayload.class, (byte) 12);
		typeByClass.put(InitialPositionRequestPayload.class, (byte) 13);
		typeByClass.put(InitWalkCompletedPayload.class, (byte) 15);
		typeByClass.put(ReferencePositionPayload.class, (byte) 16);
		typeByClass.put(TimestampedPositionPayload.class, (byte) 17);
		typeByClass.put(CalibratingPayload.class, (byte) 18);

		for (final Map.Entry<Class<? extends Payload>, Byte> entry : typeByClass
				.entrySet()) {
			classByType.put(entry.getValue(), entry.getKey());
		}
	}

	/**
	 * Bytes added around the payload: packet length, type and CRC.
	 */
	private static final int HEADER_LENGTH = 6;

	/**
	 * Encode and checksum a network packet.
	 */

	public static ByteBuffer encode(final Payload pl) {
		int packetLength = pl.size() + HEADER_LENGTH;

		// packet: length, type, payload, CRC
		ByteBuffer buffer = ByteBuffer.allocate(packetLength);
		// The length is written as a single byte, so packets over 255 bytes overflow here.
		buffer.put((byte) packetLength);
		buffer.put(typeOf(pl));
		pl.writeTo(buffer);
		// Limit is now the end of the payload, so the CRC covers length, type and payload but not
		// the CRC slot.
		buffer.flip(); // buffer for computing CRC is from start to end of data
		int crc = computeCrc(buffer);
		// Restores the limit to include the four CRC bytes before they are written.
		buffer.limit(packetLength);
		buffer.putInt(crc);
		buffer.flip();

		return buffer;
	}

	/**
	 * Optimized method without discretional buffer allocation or data copying.
	 */

	public static byte[] toBytes(Payload pl) {
		ByteBuffer bb = PacketCodec.encode(pl);
		byte[] data;
		// The array can be returned without copying only when the buffer covers it exactly.
		if (bb.hasArray() && (bb.position() == 0)
				&& (bb.limit() == bb.capacity())) {
			data = bb.array();
		} else {
			logger.warn("serialization implementation changed");
			data = new byte[bb.limit() - bb.position()];
			bb.get(data);
		}
		return data;
	}

	/**
	 * Computes the payload type from the payload object.
	 */
	public static final byte typeOf(Payload pl) {
		// Throws a NullPointerException for a payload class with no registered code.
		return typeByClass.get(pl.getClass());
	}

	public static Payload decode(final byte[] data) {
		Payload result = null;

		final ByteBuffer buffer = ByteBuffer.wrap(data, 0, data.length);
		if (verifyChecksum(buffer) == true) {
			// After verifyChecksum the position sits at the end of the data; flip rewinds it to
			// the start for reading.
			buffer.flip();
			result = readPacket(buffer);
		} else
			logger.warn("bad CRC, discard packet.");

		return result;
	}

	/** Decode buffer into a payload object. */
	private static Payload readPacket(final ByteBuffer b) {
		Payload pl = null;

		// Subtracts one for the length byte already read; readPacket does not skip the CRC bytes.
		final int length = b.get() - 1;
		assert (b.limit() - b.position()) == length;
		final byte packetType = b.get();
		try {
			// An unknown type code yields null here and is caught, so the packet decodes to null.
			pl = classByType.get(packetType).newInstance();
			pl.readFrom(b);
		} catch (Exception e) {
			logger.error("could not create class object for network input, type="
					+ packetType, e);
			pl = null;
		}

		return pl;
	}

	/** Extracts checksum from buffer and compares it with calculated CRC. */
	private static boolean verifyChecksum(ByteBuffer buffer) {
		final int capacity = buffer.limit();
		// Excludes the trailing four CRC bytes from the checksum, mirroring encode.
		buffer.limit(capacity - 4);
		final int crc = computeCrc(buffer);
		buffer.limit(capacity);
		// The CRC computation left the position at the stored CRC, so getInt reads it.
		return (crc == buffer.getInt());
	}

	/** Computes a CRC32 from bytes between position and limit. */
	private static int computeCrc(ByteBuffer in) {
		final byte[] data = new byte[in.limit() - in.position()];
		in.get(data);
		final CRC32 Crc32 = new CRC32();
		Crc32.update(data);
		// Truncates the unsigned 32-bit value to an int; encode and verify compare the same
		// truncation.
		return (int) Crc32.getValue();
	}

}
