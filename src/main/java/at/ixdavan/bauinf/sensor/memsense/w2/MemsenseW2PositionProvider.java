/*
 * Adapts W2 packets to the MemSense transform. Each command's data are cut to the MemSense channel
 * count, which drops the trailing pressure. The result is wrapped in a MemSense command and passed
 * to the inherited transform, which produces the positions.
 */
package at.ixdavan.bauinf.sensor.memsense.w2;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorSource;
import at.ixdavan.bauinf.sensor.memsense.MemSenseWirelessIMUCmd;
import at.ixdavan.bauinf.sensor.memsense.MemsenseWirelessImuTransform;

import java.util.Arrays;
import java.util.List;

/**
 * Position provider of the MemSense W2: its samples hold the MemSense channels (time,
 * acceleration, angular rate, magnetic field, temperature) in the same order, followed by the
 * pressure, so they are handed to the MemSense integration as MemSense samples.
 */
public class MemsenseW2PositionProvider extends MemsenseWirelessImuTransform {

    /**
     * One shared template; every converted command is derived from it through withData.
     */
    private static final MemSenseWirelessIMUCmd TEMPLATE = new MemSenseWirelessIMUCmd();

    public MemsenseW2PositionProvider(SensorSource src) {
        super(src);
    }

    @Override
    protected List<RawPosition> transform(SensorCommand[] commands) {
        SensorCommand[] converted = new SensorCommand[commands.length];
        for (int i = 0; i < commands.length; i++) {
            // Every command must be a W2 command; any other type throws ClassCastException.
            double[] data = MemsenseW2IMUCmd.getData((MemsenseW2IMUCmd) commands[i]);
            // copyOf keeps the first count() values and would pad with zeros if the W2 data were
            // shorter.
            converted[i] = TEMPLATE.withData(Arrays.copyOf(data, MemSenseWirelessIMUCmd.MEMSENSE_DATA.count()));
        }
        return super.transform(converted);
    }
}
