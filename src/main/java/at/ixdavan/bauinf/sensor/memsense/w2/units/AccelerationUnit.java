/*
 * Supplies shared UnitConverter instances for accelerometer readings in m/s2, one per supported
 * measuring range in g. Callers pass the configured range to forRange. The first request for a
 * range builds a converter with that range's scale and a zero offset and stores it in a static
 * slot. Every later request for the same range returns that same object. Ranges other than 2, 4,
 * 6, 8 and 16 are rejected with an exception instead of a converter.
 */
package at.ixdavan.bauinf.sensor.memsense.w2.units;

import at.ixdavan.bauinf.sensor.memsense.units.UnitConverter;

public class AccelerationUnit extends UnitConverter {

    /**
     * All five scale factors are negative; forRange hands exactly one of them to UnitConverter,
     * chosen by the requested range.
     */
    private final static double SCALE_2G = -0.0008981349300000001;
    private final static double SCALE_4G = -0.001796309100;
    private final static double SCALE_6G = -0.0026944145999999998;
    private final static double SCALE_8G = -0.003592520100;
    private final static double SCALE_16G = -0.007185040200;
    private final static double GRAVITY = 9.81;

    private static UnitConverter cached2g = null;
    private static UnitConverter cached4g = null;
    private static UnitConverter cached6g = null;
    private static UnitConverter cached8g = null;
    private static UnitConverter cached16g = null;

    /**
     * Private, so instances only come from forRange; the offset passed to UnitConverter is always
     * zero.
     */
    private AccelerationUnit(double scale) {
        super(scale, 0.0);
    }

    /**
     * Each case checks and fills only its own cache field, so ranges never share an instance. For
     * example, forRange(4) called twice yields the same object, while forRange(3) reaches the
     * default branch and throws IllegalArgumentException with 3 in its message.
     */
    public static UnitConverter forRange(int accelRange) {
        UnitConverter converter;
        switch (accelRange) {
            case 2:
                if(cached2g != null) {
                    converter = cached2g;
                } else {
                    converter = new AccelerationUnit(SCALE_2G);
                    cached2g = converter;
                }
                break;
            case 4:
                if(cached4g != null) {
                    converter = cached4g;
                } else {
                    converter = new AccelerationUnit(SCALE_4G);
                    cached4g = converter;
                }
                break;
            case 6:
                if(cached6g != null) {
                    converter = cached6g;
                } else {
                    converter = new AccelerationUnit(SCALE_6G);
                    cached6g = converter;
                }
                break;
            case 8:
                if(cached8g != null) {
                    converter = cached8g;
                } else {
                    converter = new AccelerationUnit(SCALE_8G);
                    cached8g = converter;
                }
                break;
            case 16:
                if(cached16g != null) {
                    converter = cached16g;
                } else {
                    converter = new AccelerationUnit(SCALE_16G);
                    cached16g = converter;
                }
                break;
            default:
                throw new IllegalArgumentException("No sensor configuration for acc range " + accelRange + "g available");
        }
        return converter;
    }

    @Override
    public String getUnit() {
        return "[m/s2]";
    }
}
