/*
 * Keeps the latest two GGA fixes that have enough satellites on a shared integration object. Each
 * qualifying sentence moves the newer stored fix into firstFilter and stores itself in
 * secondFilter.
 */
package at.ixdavan.bauinf.sensor.memsense;

import at.ixdavan.bauinf.sensor.ChannelConsumer;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorSource;
import at.ixdavan.bauinf.sensor.nmea.GgaSentence;
import at.ixdavan.bauinf.sensor.nmea.NmeaLocator;
import at.ixdavan.bauinf.sensor.nmea.NmeaReader;

class MemsenseAccelHistoryUpdater extends ChannelConsumer {

    final MemsenseBaseIntegration integration;

    public MemsenseAccelHistoryUpdater(MemsenseBaseIntegration integration, SensorSource src) {
        super(src);
        this.integration = integration;
    }

    @Override
    protected void consume(SensorCommand[] commands) {
        // Only the last command of the batch is inspected, and it must be an NmeaReader for the
        // cast to succeed; earlier commands are ignored.
        final NmeaReader sentence = (NmeaReader) commands[commands.length - 1];
        if (sentence.getSentence() != null && sentence.getSentence() instanceof GgaSentence) {
            GgaSentence nmeaSentence = (GgaSentence) sentence.getSentence();
            // A fix below NmeaLocator.minimumSatellites leaves both stored fixes unchanged.
            if (nmeaSentence.satellites >= NmeaLocator.minimumSatellites) {
                integration.firstFilter = integration.secondFilter;
                integration.secondFilter = nmeaSentence;
            }
        }
    }
}
