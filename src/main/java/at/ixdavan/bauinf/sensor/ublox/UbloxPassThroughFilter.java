/*
 * Leaves each sample unchanged and outputs the seven stored values of a NavPosLLHCmd.
 */
package at.ixdavan.bauinf.sensor.ublox;

import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.TabSeparatedFormatter;

/**
 * Passes uBlox packets through unchanged.
 */
public class UbloxPassThroughFilter extends TabSeparatedFormatter {
    @Override
    public SensorCommand convert(final SensorCommand data) {
        return data;
    }

    @Override
    protected double[] extractValues(final SensorCommand data) {
        // Any other type throws ClassCastException, and a sample with no accepted frame yields
        // null.
        return NavPosLLHCmd.valuesOf((NavPosLLHCmd)data);
    }
}
