/*
 * Reads one framed W2 packet per execute call and decodes it into the data array. First,
 * readHeader asks the base class's readFrame for five entries, seeded with four 0xFF values, and
 * takes the fifth entry as the total packet length. readPacket then checks that length against
 * minPacketLength, reads the remaining bytes and verifies the trailing checksum byte, setting the
 * running flag only when every step succeeds. After that, execute walks the MEMSENSE_W2_DATA
 * constants, reads each field's bytes through ByteUtils, converts them and stores the result at
 * the constant's ordinal. The converters depend on static range settings, which are read at class
 * load and can be refreshed with initConverters.
 */
package at.ixdavan.bauinf.sensor.memsense.w2;

import at.ixdavan.bauinf.sensor.ByteUtils;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorFactory;
import at.ixdavan.bauinf.utils.BufferReader;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import at.ixdavan.bauinf.sensor.memsense.units.TimeConverter;
import at.ixdavan.bauinf.sensor.memsense.units.UnitConverter;
import at.ixdavan.bauinf.sensor.memsense.w2.units.AccelerationUnit;
import at.ixdavan.bauinf.sensor.memsense.w2.units.AngularRateUnit;
import at.ixdavan.bauinf.sensor.memsense.w2.units.MagneticFieldUnit;
import at.ixdavan.bauinf.sensor.memsense.w2.units.PressureUnit;
import at.ixdavan.bauinf.sensor.memsense.w2.units.TemperatureUnit;

/**
 * Memsense W2 IMU command that reads a packet (header and payload) from the Memsense sensor.
 * All the data in the packet (time, acc, gyro, etc...) is written
 * into N size double array. The size of the array and positions are defined by {@code MemsenseW2IMUCmd.MEMSENSE_W2_DATA}.
 */
public class MemsenseW2IMUCmd extends SensorCommand implements SensorFactory {

	/**
	 * Serves both as the header seed value and as the low-byte mask for the checksum.
	 */
	public static final int BYTE_MASK = 0xFF;

	public static final int TWO_POW_16 = 65536;

	/**
	 * Four header bytes followed by one length byte make the five entries that readHeader reads.
	 */
	public static final int HEADER_LENGTH = 4;

	public static final int SINGLE_BYTE = 1;

	// Time index in the raw packet
	private static final int TIME_IDX = 7;

	private static final int ACCX_IDX = 19;

	private static final int ACCY_IDX = 21;

	private static final int ACCZ_IDX = 23;

	private static final int GYROX_IDX = 13;

	private static final int GYROY_IDX = 15;

	private static final int GYROZ_IDX = 17;

	private static final int MAGNX_IDX = 25;

	private static final int MAGNY_IDX = 27;

	private static final int MAGNZ_IDX = 29;

	private static final int TEMP_IDX = 31;

	private static final int PRESSURE_IDX = 34;

	private static final Logger log = Logger.getLogger(MemsenseW2IMUCmd.class);

	/**
	 * Sensor settings read from the "General" configuration. The ranges select the converters.
	 */
	public static int gyroRangeDegPerSec = ConfigRegistry.getConfig("General").getInt("memsense_w2_gyro_range_deg_per_sec", 2000);

	public static int accRangeG = ConfigRegistry.getConfig("General").getInt("memsense_w2_acc_range_g", 16);

	public static int sampleRateHz = ConfigRegistry.getConfig("General").getInt("memsense_w2_sample_rate_Hz", 100);

	/**
	 * Fixed at class load; later updates to sampleRateHz by initConverters do not reach this field
	 * or the two derived from it. At the default 100 Hz, sampleInterval is 0.01 and bitScale is
	 * 655.36.
	 */
	public static final int sampleRate = sampleRateHz;

	public static final double sampleInterval = 1.0 / sampleRate;

	/* sample interval scaled by 2^16 */
	public static final double bitScale = sampleInterval * TWO_POW_16;

	private static final BufferReader emptyBuffer = new BufferReader(new int[] {}, 0);

	/**
	 * Indexed by enum ordinal; execute replaces it only after a packet is read successfully, so a
	 * failed read leaves the previous values in place.
	 */
	public double[] data = new double[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.count()];

	/**
	 * Total packet length including header and checksum, taken from the length byte; readPacket
	 * reads payloadLength - headerLength further bytes.
	 */
	private int payloadLength = -1;

	private int headerLength = -1;

	private int[] packet = null;

	private int rawValue = 0;

	private double convertedValue = 0.0;

	@Override
	public SensorCommand create(double[] values) {
		// Yields null when the array length does not match the field count.
		return fromData(values);
	}


	@Override
	public void execute(OutputStream out, InputStream in) {

		// The output stream is not used; decoding happens only when readPacket reports a complete
		// packet with a valid checksum.
		if (readPacket(in)) {
			// populate the double data array
			data = new double[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.count()];

			for (MemsenseW2IMUCmd.MEMSENSE_W2_DATA ele : MemsenseW2IMUCmd.MEMSENSE_W2_DATA.values()) {
				// The three-byte PRESSURE field is read with readUnsignedInt24; every other field
				// is two bytes and goes through readShort.
				if (ele.rawPacketBytesCount == 2) {
					rawValue = (int) ByteUtils.readShort(packet, ele.getRawPacketIdx());
				} else {
					rawValue = ByteUtils.readUnsignedInt24(packet, ele.getRawPacketIdx());
				}
				convertedValue = ele.getConverter().convert(rawValue);
				data[ele.getDataIndex()] = convertedValue;
			}			
		}
	}

	@Override
	public SensorCommand copy() {
		// Returns a fresh command with a zeroed data array; the decoded values are not carried
		// over.
		return new MemsenseW2IMUCmd();
	}

	@Override
	public double getZ() {
		// The time value serves as this command's Z value.
		return data[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.TIME.getDataIndex()];
	}

	private boolean readPacket(InputStream in) {
		// Cleared first, so the return value is true only if the header, the length check, the
		// remaining bytes and the checksum all succeed.
		setRunning(false);

		packet = readHeader(in);
		if (packet != null) {
			// A length byte below minPacketLength (37 for the current fields) discards the header
			// without reading more bytes. For example, a length of 40 reads 35 more bytes, giving
			// 40 entries, the last being the checksum.
			packet = payloadLength >= minPacketLength() ? readRemaining(in, packet, payloadLength - headerLength) : null;
			if (packet != null && verifyChecksum(packet)) {
				setRunning(true);
			} else {
				packet = null;
				if (log.isDebugEnabled()) {
					log.debug("could not complete message successfully");
				}
			}
		} else {
			if (log.isDebugEnabled()) {
				log.error("read header returned null");
			}
		}
		return getRunning();
	}

	/**
	 * Appends length bytes to a copy of the header. It returns the combined buffer only when
	 * readBytes reports exactly length bytes; a null header, a short read or an IOException yields
	 * null.
	 */
	private static final int[] readRemaining(InputStream in, int[] prevBuffer, int length) {
		int[] response = null;
		if (prevBuffer != null) {
			int[] buffer = new int[prevBuffer.length + length];
			System.arraycopy(prevBuffer, 0, buffer, 0, prevBuffer.length);
			try {
				if (readBytes(in, buffer, prevBuffer.length, length) == length) {
					response = buffer;
				}
			} catch (IOException e) {
				log.error("could not execute commmand", e);
			}
		}
		return response;
	}

	/**
	 * The smallest length that holds every field: the header plus the length byte, or the end of
	 * the furthest field if larger. PRESSURE at 34 with 3 bytes gives 37.
	 */
	private static int minPacketLength() {
		int min = HEADER_LENGTH + SINGLE_BYTE;
		for (MemsenseW2IMUCmd.MEMSENSE_W2_DATA ele : MemsenseW2IMUCmd.MEMSENSE_W2_DATA.values()) {
			min = Math.max(min, ele.getRawPacketIdx() + ele.getRawPacketBytesCount());
		}
		return min;
	}

	/**
	 * Sums every entry except the last and compares the low byte of that sum with the last entry;
	 * a sum of 0x1234 requires a final byte of 0x34.
	 */
	private static final boolean verifyChecksum(int[] msg) {
		boolean eq = false;
		int msgChecksum = 0;
		for (int dataPoint = 0; dataPoint < msg.length - SINGLE_BYTE; ++dataPoint) {
			msgChecksum += msg[dataPoint];
		}
		// the last byte holds the low byte of the sum of all preceding bytes
		if ((msgChecksum & BYTE_MASK) == msg[msg.length - 1]) {
			eq = true;
		}
		return eq;
	}

	/**
	 * Sets headerLength and payloadLength as side effects, which readPacket then uses; it must
	 * therefore run before readRemaining.
	 */
	private final int[] readHeader(InputStream in) {
		int[] headerBuff = new int[] { BYTE_MASK, BYTE_MASK, BYTE_MASK, BYTE_MASK };
		headerLength = HEADER_LENGTH + SINGLE_BYTE;
		headerBuff = super.readFrame(in, headerBuff, headerLength);
		if (headerBuff != null) {
			payloadLength = headerBuff[HEADER_LENGTH];
		} else {
			headerBuff = null;
		}

		return headerBuff;
	}

	/**
	 * Returns the command's live array, not a copy.
	 */
	public static double[] getData(MemsenseW2IMUCmd cmd) {
		return cmd.data;
	}

	/**
	 * Copies the values into a new command only when the array has exactly one entry per field;
	 * otherwise it returns null.
	 */
	public MemsenseW2IMUCmd fromData(double[] data) {
		MemsenseW2IMUCmd cmd = new MemsenseW2IMUCmd();
		if (MemsenseW2IMUCmd.MEMSENSE_W2_DATA.count() == data.length) {
			System.arraycopy(data, 0, cmd.data, 0, MemsenseW2IMUCmd.MEMSENSE_W2_DATA.count());
		} else {
			cmd = null;
		}
		return cmd;
	}

    /**
     * Enum Holding parameters that defines the measurements (raw packet position, conversion units etc..). These values are read 
     * from the W2 packet and filled in the data[] array, whose size and order follow this enum. 
     */

    public enum MEMSENSE_W2_DATA {

    	//(raw packet index, byte count, converter)

    	TIME			(7, 		2, TimeConverter.getInstance()),
    	/**
    	 * Range-dependent converters are chosen from the static settings at the time the enum is
    	 * initialised; initConverters replaces them later.
    	 */
    	ACCX			(19, 		2, AccelerationUnit.forRange(MemsenseW2IMUCmd.accRangeG)),
    	ACCY			(21, 		2, AccelerationUnit.forRange(MemsenseW2IMUCmd.accRangeG)),
    	ACCZ			(23, 		2, AccelerationUnit.forRange(MemsenseW2IMUCmd.accRangeG)),
    	GYROX			(13, 	2, AngularRateUnit.forRange(MemsenseW2IMUCmd.gyroRangeDegPerSec)),
    	GYROY			(15, 	2, AngularRateUnit.forRange(MemsenseW2IMUCmd.gyroRangeDegPerSec)),
    	GYROZ			(17, 	2, AngularRateUnit.forRange(MemsenseW2IMUCmd.gyroRangeDegPerSec)), 
    	MAGNX			(25, 	2, MagneticFieldUnit.getInstance()), 
    	MAGNY			(27, 	2, MagneticFieldUnit.getInstance()), 
    	MAGNZ			(29, 	2, MagneticFieldUnit.getInstance()), 
    	TEMP			(31, 		2, TemperatureUnit.getInstance()), 
    	PRESSURE		(34, 	3, PressureUnit.getInstance());
	

    	/**
    	 * The array position equals declaration order, so reordering the constants changes both
    	 * the data layout and the column order that describe produces.
    	 */
    	private int dataArrIdx = ordinal();

    	private int rawPacketIdx = -1;
	
    	int rawPacketBytesCount = 1;
	
    	private UnitConverter rawToDataConverter = null;
	


    	MEMSENSE_W2_DATA(int rawPacketIdx, int rawPacketBytesCount, UnitConverter converter) {
    		this.rawPacketIdx = rawPacketIdx;
    		this.rawToDataConverter = converter;
    		this.rawPacketBytesCount = rawPacketBytesCount;
    	}

    	public int getDataIndex() {
    		return dataArrIdx;
    	}

    	public int getRawPacketIdx() {
    		return rawPacketIdx;
    	}
	
    	public int getRawPacketBytesCount() {
    		return rawPacketBytesCount;
    	}

    	public UnitConverter getConverter() {
    		return rawToDataConverter;
    	}
	
    	public static int count() {
    		return values().length;
    	}

    	/**
    	 * Builds a header line such as "#TIME [s]\tACCX ...\t", with one "NAME unit" column per
    	 * field in data order and a trailing tab.
    	 */
    	public static String describe() {
    		String[] columns = new String[MEMSENSE_W2_DATA.count()];
		
    		for (MEMSENSE_W2_DATA e : MEMSENSE_W2_DATA.values()) {
    			columns[e.getDataIndex()] = e.toString() + " " + e.getConverter().getUnit();
    		}
    		String desc = "#";
    		for (String name : columns) {
    			desc += name + "\t";
    		}
		
    		return desc;
    	}
	
    	// re-reads the sensor settings and rebuilds the range dependent converters
    	public static void initConverters() {
    		MemsenseW2IMUCmd.gyroRangeDegPerSec = ConfigRegistry.getConfig("General").getInt("memsense_w2_gyro_range_deg_per_sec", 2000);
    		MemsenseW2IMUCmd.accRangeG = ConfigRegistry.getConfig("General").getInt("memsense_w2_acc_range_g", 16);
    		// sampleRateHz is re-read here but only the acceleration and gyro converters are
    		// rebuilt; time, magnetic, temperature and pressure keep their instances.
    		MemsenseW2IMUCmd.sampleRateHz = ConfigRegistry.getConfig("General").getInt("memsense_w2_sample_rate_Hz", 100);
		
    		ACCX.rawToDataConverter = AccelerationUnit.forRange(MemsenseW2IMUCmd.accRangeG);
    		ACCY.rawToDataConverter = AccelerationUnit.forRange(MemsenseW2IMUCmd.accRangeG);
    		ACCZ.rawToDataConverter = AccelerationUnit.forRange(MemsenseW2IMUCmd.accRangeG);
		
    		GYROX.rawToDataConverter = AngularRateUnit.forRange(MemsenseW2IMUCmd.gyroRangeDegPerSec);
    		GYROY.rawToDataConverter = AngularRateUnit.forRange(MemsenseW2IMUCmd.gyroRangeDegPerSec);
    		GYROZ.rawToDataConverter = AngularRateUnit.forRange(MemsenseW2IMUCmd.gyroRangeDegPerSec);
    	}
    }
}
