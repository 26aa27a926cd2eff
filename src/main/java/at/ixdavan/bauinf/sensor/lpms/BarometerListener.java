/*
 * Feeds barometer readings into a shared LpmsBaseIntegration. From each batch it reads only the
 * last command as a BarometerSample. While that sample reports running, the old pressure moves
 * into previousPressure before the new pressure is stored, so the two fields always hold
 * consecutive readings.
 */
package at.ixdavan.bauinf.sensor.lpms;

import at.ixdavan.bauinf.sensor.ChannelConsumer;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorSource;
import at.ixdavan.bauinf.sensor.pressure.BarometerSample;

class BarometerListener extends ChannelConsumer {
    final LpmsBaseIntegration integration;

    public BarometerListener(LpmsBaseIntegration intial, SensorSource ks) {
        super(ks);
        integration = intial;
    }

    @Override
    protected void consume(SensorCommand[] cmds) {
        BarometerSample baro = (BarometerSample) cmds[cmds.length-1];
        if (baro.getRunning()) {
            double pressure = baro.getPressure();
            integration.previousPressure = integration.pressure;
            integration.pressure = pressure;
        }
    }
}
