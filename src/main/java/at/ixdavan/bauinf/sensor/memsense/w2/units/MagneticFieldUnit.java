/*
 * Provides one lazily created UnitConverter for magnetometer readings in gauss, built with
 * SCALE_GAUSS and a zero offset. getInstance creates it on the first call and returns the stored
 * object on every later call.
 */
package at.ixdavan.bauinf.sensor.memsense.w2.units;

import at.ixdavan.bauinf.sensor.memsense.units.UnitConverter;

public class MagneticFieldUnit extends UnitConverter {

    private static final double SCALE_GAUSS = 4.5776e-05;

    private static UnitConverter cachedInstance = null;

    private MagneticFieldUnit() {
        super(SCALE_GAUSS, 0.0);
    }

    public static UnitConverter getInstance() {
        UnitConverter converter;
        if(cachedInstance != null) {
            converter = cachedInstance;
        } else {
            converter = new MagneticFieldUnit();
            cachedInstance = converter;
        }
        return converter;
    }

    @Override
    public String getUnit() {
        return "[gauss]";
    }
}
