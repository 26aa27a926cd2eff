package at.ixdavan.bauinf.sensor.memsense.w2;

import at.ixdavan.bauinf.sensor.memsense.MemSenseWirelessIMUCmd$MEMSENSE_DATA;
import at.ixdavan.bauinf.sensor.memsense.units.TimeConverter;
import at.ixdavan.bauinf.sensor.memsense.units.UnitConverter;
import at.ixdavan.bauinf.sensor.memsense.w2.units.AccelerationUnit;
import at.ixdavan.bauinf.sensor.memsense.w2.units.AngularRateUnit;
import at.ixdavan.bauinf.sensor.memsense.w2.units.MagneticFieldUnit;
import at.ixdavan.bauinf.sensor.memsense.w2.units.PressureUnit;
import at.ixdavan.bauinf.sensor.memsense.w2.units.TemperatureUnit;
import at.ixdavan.bauinf.utils.ConfigRegistry;

/**
 * Enum Holding parameters that defines the measurements (raw packet position, conversion units etc..). These values are read 
 * from the W2 packet and filled in the data[] array, whose size and order follow this enum. 
 */

public enum MemsenseW2IMUCmd$MEMSENSE_W2_DATA {

	//(raw packet index, byte count, converter)

	TIME			(7, 		2, TimeConverter.getInstance()),
	/**
	 * Converters that depend on range are chosen when the enum class is initialised, from the
	 * static config values at that moment. Call initConverters after the configuration changes.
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
	/**
	 * This is the only 3-byte field, so it is read as an unsigned 24-bit value.
	 */
	PRESSURE		(34, 	3, PressureUnit.getInstance());
	

	/**
	 * The data index equals the ordinal, so reordering the constants changes the layout of the
	 * data array.
	 */
	private int dataArrIdx = ordinal();

	private int rawPacketIdx = -1;
	
	int rawPacketBytesCount = 1;
	
	private UnitConverter rawToDataConverter = null;
	


	MemsenseW2IMUCmd$MEMSENSE_W2_DATA(int rawPacketIdx, int rawPacketBytesCount, UnitConverter converter) {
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
	 * This builds a header line: it starts with "#", and each column holds a name and a unit
	 * followed by a tab.
	 */
	public static String describe() {
		String[] columns = new String[MemSenseWirelessIMUCmd$MEMSENSE_DATA.count()];
		
		for (MemSenseWirelessIMUCmd$MEMSENSE_DATA e : MemSenseWirelessIMUCmd$MEMSENSE_DATA.values()) {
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
		MemsenseW2IMUCmd.sampleRateHz = ConfigRegistry.getConfig("General").getInt("memsense_w2_sample_rate_Hz", 100);
		
		ACCX.rawToDataConverter = AccelerationUnit.forRange(MemsenseW2IMUCmd.accRangeG);
		ACCY.rawToDataConverter = AccelerationUnit.forRange(MemsenseW2IMUCmd.accRangeG);
		ACCZ.rawToDataConverter = AccelerationUnit.forRange(MemsenseW2IMUCmd.accRangeG);
		
		GYROX.rawToDataConverter = AngularRateUnit.forRange(MemsenseW2IMUCmd.gyroRangeDegPerSec);
		GYROY.rawToDataConverter = AngularRateUnit.forRange(MemsenseW2IMUCmd.gyroRangeDegPerSec);
		GYROZ.rawToDataConverter = AngularRateUnit.forRange(MemsenseW2IMUCmd.gyroRangeDegPerSec);
	}
}
