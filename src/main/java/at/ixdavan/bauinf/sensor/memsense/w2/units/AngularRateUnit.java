/*
 * Supplies shared UnitConverter instances for gyroscope readings in rad/s, one for each supported
 * range of 250, 500 and 2000 deg/s. forRange creates the converter for a range on its first
 * request, using that range's scale and a zero offset, keeps it in a static field and returns that
 * object on later requests.
 */
package at.ixdavan.bauinf.sensor.memsense.w2.units;

import at.ixdavan.bauinf.sensor.memsense.units.UnitConverter;

public class AngularRateUnit extends UnitConverter {

    private final static double SCALE_250DPS = 0.00019973547959823107;
    private final static double SCALE_500DPS = 0.00039947095919646214;
    private final static double SCALE_2000DPS = 0.0015979012900783685;

    private final static double DEG_TO_RAD = Math.PI/180.0;

    private static UnitConverter cached250 = null;
    private static UnitConverter cached500 = null;
    private static UnitConverter cached2000 = null;

    private AngularRateUnit(double scale) {
        super(scale, 0.0);
    }

    /**
     * Each case consults only its own cache field, so the three ranges never share an instance. A
     * value such as 1000 falls to the default branch and throws IllegalArgumentException instead
     * of returning a converter.
     */
    public static UnitConverter forRange(int range) {
        UnitConverter unit;
        switch (range) {
            case 250:
                if(cached250 != null) {
                    unit = cached250;
                } else {
                    unit = new AngularRateUnit(SCALE_250DPS);
                    cached250 = unit;
                }
                break;
            case 500:
                if(cached500 != null) {
                    unit = cached500;
                } else {
                    unit = new AngularRateUnit(SCALE_500DPS);
                    cached500 = unit;
                }
                break;
            case 2000:
                if(cached2000 != null) {
                    unit = cached2000;
                } else {
                    unit = new AngularRateUnit(SCALE_2000DPS);
                    cached2000 = unit;
                }
                break;
            default:
                throw new IllegalArgumentException("No sensor configuration for gyro range " + range + "deg/sec available");
        }
        return unit;
    }

    @Override
    public String getUnit() {
        return "[rad/s]";
    }
}
