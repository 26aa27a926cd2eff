/*
 * Rewrites the device time field of Memsense samples into absolute seconds. The first 5 samples
 * are marked not running. The first kept sample is stamped with the wall clock, which fixes an
 * offset, and later samples add their counter time to that offset. The offset grows by one full
 * counter period whenever the counter fails to increase.
 */
package at.ixdavan.bauinf.sensor.memsense;

import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.TabSeparatedFormatter;
import at.ixdavan.bauinf.sensor.memsense.MemSenseWirelessIMUCmd.MEMSENSE_DATA;

import org.apache.log4j.Logger;

public class MemsenseTimestampCorrector extends TabSeparatedFormatter {

    public static final int SKIP_SAMPLES = 5; // number of initial samples that are invalidated
    private static final Logger log = Logger.getLogger(MemsenseTimestampCorrector.class);
    private double timeOffset = -1;
    private int lastRawTime = -1;
    private int sampleCount = 0;
    private double spareValueA = 0;
    private double spareValueB = 0;

    @Override
    public SensorCommand convert(SensorCommand command) {
        // The post-increment means samples #0 to #4 are invalidated.
        if (sampleCount++ < SKIP_SAMPLES) {
            command.setRunning(false);
            log.debug("invalidated sample #" + (sampleCount - 1));
        } else {
            MemSenseWirelessIMUCmd sample = (MemSenseWirelessIMUCmd) command;
            int timerInteger = (int) Math.round(sample.data[MEMSENSE_DATA.TIME.getDataIndex()]);
            // the timer counts in steps of modifiedLsb seconds and wraps after 65536 steps
            double modifiedLsb = 3.0518e-05;
            double raw = (modifiedLsb) * timerInteger;

            if (timeOffset < 0) {
                double now = (System.currentTimeMillis() / 1000d);
                // The offset aligns the counter time with the wall clock, so later samples only
                // need raw + timeOffset.
                timeOffset = now - raw;
                sample.data[MEMSENSE_DATA.TIME.getDataIndex()] = now;
            } else {
                // An equal or smaller counter value is taken as a wrap. For example, a reading of
                // 10 after 65530 adds about 2.0 s to the offset.
                if (lastRawTime >= timerInteger) {
                    timeOffset += modifiedLsb * 65536;
                }

                raw += timeOffset;
                sample.data[MEMSENSE_DATA.TIME.getDataIndex()] = raw;
            }
            lastRawTime = timerInteger;
        }
        return command;
    }

    @Override
    protected double[] extractValues(SensorCommand command) {
        return MemSenseWirelessIMUCmd.getData((MemSenseWirelessIMUCmd) command);
    }
}
