/*
 * Provides one lazily created UnitConverter for pressure readings in Pa; getInstance builds it on
 * the first call and returns the stored instance afterwards.
 */
package at.ixdavan.bauinf.sensor.memsense.w2.units;

import at.ixdavan.bauinf.sensor.memsense.units.UnitConverter;

public class PressureUnit extends UnitConverter {

    private static final double RESOLUTION = 0.0002441406250;

    private static UnitConverter cachedInstance = null;

    private PressureUnit() {
        // The scale handed to UnitConverter is RESOLUTION multiplied by 100, not RESOLUTION
        // itself, with a zero offset.
        super(RESOLUTION * 100, 0.0);
    }

    public static UnitConverter getInstance() {
        UnitConverter orientationUnit;
        if(cachedInstance != null) {
            orientationUnit = cachedInstance;
        } else {
            orientationUnit = new PressureUnit();
            cachedInstance = orientationUnit;
        }
        return orientationUnit;
    }

    @Override
    public String getUnit() {
        return "[Pa]";
    }
}
