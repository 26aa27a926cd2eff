/*
 * Keeps the two latest barometer pressures on a shared integration object. Each running sample
 * moves offsetA into offsetB and stores the new pressure in offsetA. Only the last command of each
 * batch is read.
 */
package at.ixdavan.bauinf.sensor.memsense;

import at.ixdavan.bauinf.sensor.ChannelConsumer;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorSource;
import at.ixdavan.bauinf.sensor.pressure.BarometerSample;

class MemsenseGyroHistoryUpdater extends ChannelConsumer {

    final MemsenseBaseIntegration integration;

    public MemsenseGyroHistoryUpdater(MemsenseBaseIntegration integration, SensorSource src) {
        super(src);
        this.integration = integration;
    }

    @Override
    protected void consume(SensorCommand[] commands) {
        final BarometerSample sample = (BarometerSample) commands[commands.length - 1];
        // Samples not marked running leave both stored pressures unchanged.
        if (sample.getRunning()) {
            double pressure = sample.getPressure();
            integration.offsetB = integration.offsetA;
            integration.offsetA = pressure;
        }
    }
}
