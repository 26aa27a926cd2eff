package at.ixdavan.bauinf.sensor.memsense;

import at.ixdavan.bauinf.sensor.memsense.units.AccelerationConverter;
import at.ixdavan.bauinf.sensor.memsense.units.MagneticConverter;
import at.ixdavan.bauinf.sensor.memsense.units.RadPerSecConverter;
import at.ixdavan.bauinf.sensor.memsense.units.TemperatureConverter;
import at.ixdavan.bauinf.sensor.memsense.units.TimeConverter;
import at.ixdavan.bauinf.sensor.memsense.units.UnitConverter;

/**
 * The values of a MEMSENSE data packet with their raw packet index and
 * unit converter.
 * 
 *
 */
public enum MemSenseWirelessIMUCmd$MEMSENSE_DATA {
    /**
     * The first number is the packet index of the word's first byte; the converter maps the raw
     * word to the unit.
     */
    TIME(7, TimeConverter.getInstance()),

    //
    ACCX(19, AccelerationConverter.getInstance()),
    ACCY(21, AccelerationConverter.getInstance()),
    ACCZ(23, AccelerationConverter.getInstance()),
    // 
    GYROX(13, RadPerSecConverter.getInstance()),
    GYROY(15, RadPerSecConverter.getInstance()),
    GYROZ(17, RadPerSecConverter.getInstance()),
    // 
    MAGNX(25, MagneticConverter.getInstance()),
    MAGNY(27, MagneticConverter.getInstance()),
    MAGNZ(29, MagneticConverter.getInstance()),
    // 
    TEMP(31, TemperatureConverter.getInstance());

    /**
     * The data index is the ordinal, so reordering constants moves values in the data array and
     * the header.
     */
    private int dataArrIdx = ordinal();
    private int rawPacketIdx = -1;
    private UnitConverter rawToDataConverter = null;

    /**
     * Create a new MEMSENSE_DATA with given index and converter.
     * 
     * @param rawPacketIdx
     *            int
     * @param rawToDataConverter
     *            UnitConverter
     */
    private MemSenseWirelessIMUCmd$MEMSENSE_DATA(int rawPacketIdx, UnitConverter rawToDataConverter) {
        this.rawPacketIdx = rawPacketIdx;
        this.rawToDataConverter = rawToDataConverter;
    }

    /**
     * Return the dataindex.
     */
    public int getDataIndex() {
        return dataArrIdx;
    }

    /**
     * Return the rawpacketindex.
     */
    public int getRawPacketIndex() {
        return rawPacketIdx;
    }

    /**
     * Return the converter.
     */
    public UnitConverter getConverter() {
        return rawToDataConverter;
    }

    /**
     * Return the number of MEMSENSE_DATA entries.
     */
    public static int count() {
        // values() builds a new array each call, so this allocates.
        return values().length;
    }

    /**
     * @return the tab separated header line with names and units
     */
    public static String getHeaderLine() {
        String[] headers = new String[count()];
        // The line starts with a hash and ends with a trailing tab.
        String line = "#";
        long idx;
        UnitConverter conv;

        for (MemSenseWirelessIMUCmd$MEMSENSE_DATA value : values()) {
            idx = value.getDataIndex();
            conv = value.getConverter();

            // Each name and unit goes at its data index, so header order matches the data array
            // order.
            headers[(int) idx] = value.toString() + " " +
                    conv.getUnit();
        }

        for (String header : headers) {
            line += header + "\t";
        }

        return line;
    }
}
