/*
 * Provides one lazily created UnitConverter for temperature in degC, returned by getInstance.
 * Unlike the other unit classes here, it passes a non-zero offset, OFFSET_DEGC of 25.0, to
 * UnitConverter alongside SCALE_DEGC.
 */
package at.ixdavan.bauinf.sensor.memsense.w2.units;

import at.ixdavan.bauinf.sensor.memsense.units.UnitConverter;

public class TemperatureUnit extends UnitConverter {

    private static final double SCALE_DEGC = 0.018165;
    private static final double OFFSET_DEGC = 25.0;

    private static UnitConverter cachedInstance = null;

    private TemperatureUnit() {
        super(SCALE_DEGC, OFFSET_DEGC);
    }

    public static UnitConverter getInstance() {
        UnitConverter converter;
        if(cachedInstance != null) {
            converter = cachedInstance;
        } else {
            converter = new TemperatureUnit();
            cachedInstance = converter;
        }
        return converter;
    }

    @Override
    public String getUnit() {
        return "[degC]";
    }
}
