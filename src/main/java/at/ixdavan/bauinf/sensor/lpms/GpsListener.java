/*
 * Feeds GPS fixes into a shared LpmsBaseIntegration. From each batch it reads only the last
 * command as an NmeaReader and keeps the sentence when the reader is running and the sentence is a
 * GGA fix. gpsData moves into previousGpsData before it is replaced, so the two fields hold
 * consecutive accepted fixes.
 */
package at.ixdavan.bauinf.sensor.lpms;

import at.ixdavan.bauinf.sensor.ChannelConsumer;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorSource;
import at.ixdavan.bauinf.sensor.nmea.GgaSentence;
import at.ixdavan.bauinf.sensor.nmea.NmeaLocator;
import at.ixdavan.bauinf.sensor.nmea.NmeaReader;

class GpsListener extends ChannelConsumer {
    final LpmsBaseIntegration integration;

    public GpsListener(LpmsBaseIntegration intial, SensorSource ks) {
        super(ks);
        integration = intial;
    }

    @Override
    protected void consume(SensorCommand[] cmds) {
        NmeaReader gps = (NmeaReader) cmds[cmds.length-1];
        if (gps.getRunning() && gps.getSentence() instanceof GgaSentence) {
            GgaSentence gga = (GgaSentence) gps.getSentence();
            // A fix with fewer satellites than NmeaLocator.minimumSatellites is dropped and leaves
            // both stored fixes unchanged.
            if (gga.satellites >= NmeaLocator.minimumSatellites) {
                integration.previousGpsData = integration.gpsData;
                integration.gpsData = gga;
            }
        }
    }
}
