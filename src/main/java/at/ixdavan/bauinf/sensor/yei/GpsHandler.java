/*
 * Feeds GPS fixes into a YeiBaseIntegration. Only the newest reader of each batch is checked. A
 * running GGA sentence with at least NmeaLocator.minimumSatellites satellites becomes
 * currentSample, and the previous fix moves to prevSample.
 */
package at.ixdavan.bauinf.sensor.yei;

import at.ixdavan.bauinf.sensor.ChannelConsumer;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorSource;
import at.ixdavan.bauinf.sensor.nmea.GgaSentence;
import at.ixdavan.bauinf.sensor.nmea.NmeaLocator;
import at.ixdavan.bauinf.sensor.nmea.NmeaReader;

class GpsHandler extends ChannelConsumer {

    final YeiBaseIntegration integration;

    public GpsHandler(YeiBaseIntegration integration, SensorSource source) {
        super(source);
        this.integration = integration;
    }

    @Override
    protected void consume(SensorCommand[] samples) {
        NmeaReader sample = (NmeaReader) samples[samples.length - 1];
        if (sample.getRunning()) {
            if (sample.getSentence() instanceof GgaSentence) {
                GgaSentence gga = (GgaSentence) sample.getSentence();
                // Fixes with too few satellites, and sentences that are not GGA, leave both stored
                // samples unchanged.
                if (gga.satellites >= NmeaLocator.minimumSatellites) {
                    integration.prevSample = integration.currentSample;
                    integration.currentSample = gga;
                }
            }
        }
    }
}
