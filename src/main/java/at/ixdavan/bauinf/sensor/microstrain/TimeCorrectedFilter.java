/*
 * Rewrites the time value of each MicrostrainSample in place, from 16-bit timer ticks into
 * wall-clock seconds; other data passes through untouched. The first sample is pinned to the
 * current system time and fixes the offset, and later ones add their tick time to that offset,
 * which grows whenever the counter wraps. The offset and last tick are instance state, so one
 * filter must see one sample stream in order.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.TabSeparatedFormatter;

public class TimeCorrectedFilter extends TabSeparatedFormatter {
    /**
     * Equals 65535 × 0.0065536 s.
     */
    private static final double TIME_OFFSET = 429.49017599999996;
    private double timeOffset = -1;
    private double lastValue = -1;

    @Override
    public SensorCommand convert(final SensorCommand data) {
        final SensorCommand converted;
        if (data instanceof MicrostrainSample) {
            final MicrostrainSample ms = (MicrostrainSample) data;
            final double newValue = ms.values[ms.timeIndex()];
            // timer ticks to seconds
            final double newValueSeconds = newValue * 0.0065536;
            if (timeOffset < 0) {
                final double moment = System.currentTimeMillis() / 1000d;
                timeOffset = moment - newValueSeconds;
                ms.values[ms.timeIndex()] = moment;
            } else {
                // A tick equal to or below the last one counts as a wrap: last 65000 and new 100
                // adds 429.49 s to the offset.
                if (lastValue >= newValue) {
                    // there was an overflow on the uint16_t
                    timeOffset += TIME_OFFSET;
                }
                ms.values[ms.timeIndex()] = newValueSeconds + timeOffset;
            }
            converted = ms;
            lastValue = newValue;
        } else {
            converted = data;
        }
        return converted;
    }

    /**
     * Assumes every sample that reaches formatting is MicroStrainSample; any other type throws
     * ClassCastException.
     */
    @Override
    protected double[] extractValues(final SensorCommand data) {
        return MicroStrainDataTransform.toDoubleArray((MicroStrainSample) data);
    }
}
