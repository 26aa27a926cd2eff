/*
 * Feeds barometer readings into a YeiBaseIntegration. From each batch it keeps only the newest
 * sample, and while that sample reports running it moves the integration's pressure into
 * prevPressure and stores the new reading.
 */
package at.ixdavan.bauinf.sensor.yei;

import at.ixdavan.bauinf.sensor.ChannelConsumer;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorSource;
import at.ixdavan.bauinf.sensor.pressure.BarometerSample;

class BarometerHandler extends ChannelConsumer {

    final YeiBaseIntegration integration;

    public BarometerHandler(YeiBaseIntegration integration, SensorSource source) {
        super(source);
        this.integration = integration;
    }

    @Override
    protected void consume(SensorCommand[] samples) {
        BarometerSample sample = (BarometerSample) samples[samples.length - 1];
        if (sample.getRunning()) {
            double pressure = sample.getPressure();
            // The old value must be copied to prevPressure before pressure is overwritten, or both
            // fields would hold the new reading.
            integration.prevPressure = integration.pressure;
            integration.pressure = pressure;
        }
    }
}
