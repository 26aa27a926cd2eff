/*
 * Converts ISU position packets to and from coordinates. The 14-byte form is: byte 0 flags
 * (coordinate system in the low nibble, height type in the high nibble); byte 1 the hemisphere bit
 * and UTM zone; bytes 2 to 13 three big-endian ints in centimetres for x/easting, y/northing and
 * z. The 18-byte form inserts an unsigned 32-bit timestamp at bytes 1 to 4. A position built from
 * a UtmCoordinate has no timestamp, while a parsed one holds either a UTM or a local vector, and
 * toTimestampedPosition fills in the other half through a transform.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.UnsignedBuffers;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class IsuPosition {

	/**
	 * 18 is the 14-byte body plus the 4-byte timestamp placed after the flags byte.
	 */
	private static final int PACKET_SIZE_WITH_TIME = 18;
	private static final int PACKET_SIZE = 14;

	/**
	 * The low 7 bits of byte 1 hold the zone and bit 0x80 marks the southern hemisphere, so zones
	 * above 127 cannot be represented.
	 */
	private static final int COORD_VALUE_MASK = 0x7f;
	private static final int SOUTHERN_HEMISPHERE_FLAG = 0x80;

	private static final int HEMISPHERE_BIT = 0x80;
	private static final int NO_FLAGS = 0;
	private static final byte COORD_SYSTEM_MASK = 0x0f;
	private static final byte HEIGHT_TYPE_MASK = (byte) 0xf0;

	private static final Logger LOG = Logger.getLogger(IsuPosition.class);

	private final UtmCoordinate utmPosition;
	private final Vector3D localPosition;

	private final CoordSystem coordSystem;
	private final HeightType heightType;

	/**
	 * A value of -1 means there is no timestamp; only parsing an 18-byte packet sets a real one.
	 */
	private final long timestamp;
	/**
	 * Always holds the 14-byte form without a timestamp, even after parsing an 18-byte packet.
	 */
	private final byte[] payload = new byte[PACKET_SIZE];

	/**
	 * Works on a copy of the coordinate. When that copy has an altitude, the altitude is set to 0,
	 * so the encoded z is 0.
	 */
	public IsuPosition(UtmCoordinate global, HeightType heightType) {
		utmPosition = new UtmCoordinate(global);
		if (utmPosition.hasAltitude()) {
			utmPosition.setAltitude(0);
		}
		timestamp = -1;
		coordSystem = CoordSystem.UTM;
		this.heightType = heightType;
		localPosition = null;
		encodeFields();
	}

	/**
	 * For an 18-byte packet, bytes 1 to 4 become the timestamp and bytes 5 to 17 move to payload
	 * bytes 1 to 13. Any other length throws. Flags with no matching nibble also throw: for
	 * example, flags 0x03 give no coordinate system, while 0x11 gives USER_DEFINED with RELATIVE
	 * height.
	 */
	public IsuPosition(byte[] payload) {
		if (payload.length == PACKET_SIZE_WITH_TIME) {
			ByteBuffer buffer = ByteBuffer.wrap(payload, 1, 4);
			long unsigned = UnsignedBuffers.readUnsignedInt(buffer);

			timestamp = unsigned;

			this.payload[0] = payload[0];
			System.arraycopy(payload, 5, this.payload, 1, this.payload.length
					- 1);

		} else if (payload.length == PACKET_SIZE) {
			timestamp = -1;
			System.arraycopy(payload, 0, this.payload, 0, this.payload.length);
		} else {
			throw new IllegalArgumentException("unknown payload size");
		}

		coordSystem = CoordSystem.fromFlag(this.payload[0]);
		heightType = HeightType.fromFlag(this.payload[0]);

		if (coordSystem == null || heightType == null) {
			throw new IllegalArgumentException(
					"illegal flag combination, flags=" + this.payload[0]);
		}

		if (coordSystem == CoordSystem.UTM) {
			localPosition = null;
			utmPosition = decodeUtm(this.payload);
		} else {
			utmPosition = null;
			localPosition = decodeVector(this.payload);
		}

		assert (utmPosition != null || localPosition != null);
	}

	/**
	 * Reverses the 18-byte parse when there is a timestamp, putting the flags, then the timestamp,
	 * then the remaining 13 body bytes.
	 */
	public byte[] toBytes() {
		byte[] result;

		if (timestamp < 0) {
			result = new byte[PACKET_SIZE];
			System.arraycopy(payload, 0, result, 0, PACKET_SIZE);
		} else {
			result = new byte[PACKET_SIZE_WITH_TIME];

			// byte[] of unsigned int...
			ByteBuffer wrap = ByteBuffer.wrap(result);
			wrap.put(payload[0]);
			UnsignedBuffers.writeUnsignedInt(wrap, timestamp);
			wrap.put(payload, 1, PACKET_SIZE - 1);
		}

		return result;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public HeightType getHeightType() {
		return heightType;
	}

	public CoordSystem getCoordSystem() {
		return coordSystem;
	}

	/**
	 * Returns null when there is no timestamp, which includes every position built from a
	 * UtmCoordinate, and also when the transform returns null for either half.
	 */
	public TimestampedPosition toTimestampedPosition(CoordinateTransform trafo) {
		TimestampedPosition timestamped = null;

		if (timestamp >= 0) {
			UtmCoordinate global;
			Vector3D local;

			if (coordSystem == CoordSystem.UTM) {
				global = new UtmCoordinate(utmPosition);
				local = trafo.inverseTransform(global);
			} else {
				local = new Vector3D(localPosition);
				global = trafo.transformPoint(local);
			}

			if (global == null || local == null) {
				LOG.error("global or local part of position has not been created, discard position");
			} else {
				timestamped = new TimestampedPosition(timestamp, local);
				timestamped.setGlobal(global);
			}
		} else {
			LOG.error("no LocalToWorldMapping available, discard position");
		}

		return timestamped;
	}

	public UtmCoordinate getUtmPosition() {
		return utmPosition;
	}

	public Vector3D getLocalPosition() {
		return localPosition;
	}

	/**
	 * The hemisphere byte stays 0xff for non-UTM systems. For UTM zone 33 in the south it becomes
	 * 0x80 | 0x21 = 0xA1.
	 */
	private void encodeFields() {
		assert (utmPosition != null || localPosition != null);

		ByteBuffer buffer = ByteBuffer.wrap(payload);
		byte flags = 0;

		flags |= (coordSystem.flag | heightType.flag);

		buffer.put(flags);

		byte hemisphereByte = -1;
		Vector3D coords = localPosition;

		if (coordSystem == CoordSystem.UTM) {
			hemisphereByte = (byte) (utmPosition.isNorthernHemisphere() ? 0
					: SOUTHERN_HEMISPHERE_FLAG);
			hemisphereByte |= (byte) (utmPosition.getZoneNumber() & COORD_VALUE_MASK);
			coords = new Vector3D(utmPosition.getEasting(),
					utmPosition.getNorthing(), utmPosition.getAltitude());
		}

		buffer.put(hemisphereByte);
		buffer.putInt(toFixed(coords.x));
		buffer.putInt(toFixed(coords.y));
		buffer.putInt(toFixed(coords.z));
	}

	/**
	 * Reverses encodeFields: byte 0xA1 decodes to zone 33 with the hemisphere bit set, which means
	 * southern.
	 */
	private static UtmCoordinate decodeUtm(byte[] payload) {
		Vector3D coords = decodeVector(payload);

		byte hemisphereByte = payload[1];
		int zone = hemisphereByte & 0xff & COORD_VALUE_MASK;
		boolean northernHemisphere = (hemisphereByte & HEMISPHERE_BIT) == 0;

		UtmCoordinate utm = new UtmCoordinate(coords.x, coords.y,
				northernHemisphere, zone, coords.z);
		return utm;
	}

	/**
	 * Reads bytes 2 to 13; for systems other than UTM, byte 1 is ignored.
	 */
	private static Vector3D decodeVector(byte[] payload) {
		ByteBuffer buffer = ByteBuffer.wrap(payload, 2, 12);

		double x = fromFixed(buffer.getInt());
		double y = fromFixed(buffer.getInt());
		double z = fromFixed(buffer.getInt());

		return new Vector3D(x, y, z);
	}

	/**
	 * Simple conversion from double to an int value for sending to the ISU
	 * board. Resolution is 1/100 m.
	 *
	 */
	private static final int toFixed(double value) {
		return (int) (100 * (value));
	}

	/**
	 * For example, 1234 becomes 12.34.
	 */
	private static final double fromFixed(int value) {
		return ((double) value) / 100;
	}

	/**
	 * Stored in the high nibble of the flags byte; any high nibble other than 0x0 or 0x1 has no
	 * match, and fromFlag returns null.
	 */
	public enum HeightType {
		REFERENCED(0x00), RELATIVE(0x10);

		final byte flag;

		private HeightType(int flag) {
			this.flag = (byte) flag;
		}

		public static HeightType fromFlag(byte b) {
			for (HeightType height : HeightType.values()) {
				if ((b & HEIGHT_TYPE_MASK) == height.flag) {
					return height;
				}
			}

			return null;
		}
	}

	/**
	 * Stored in the low nibble of the flags byte; nibble values 3 to 15 have no match, and
	 * fromFlag returns null.
	 */
	public enum CoordSystem {
		UTM(0x00), USER_DEFINED(0x01), RELATIVE(0x02);

		final byte flag;

		private CoordSystem(int flag) {
			this.flag = (byte) flag;
		}

		public static CoordSystem fromFlag(byte b) {
			for (CoordSystem coord : CoordSystem.values()) {
				if ((b & COORD_SYSTEM_MASK) == coord.flag) {
					return coord;
				}
			}

			return null;
		}
	}
}
