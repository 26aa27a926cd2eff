/*
 * Watches the last command of each batch from a sensor source and passes usable position fixes to
 * an Integration. A GGA NMEA sentence counts only when its satellite count reaches
 * NmeaLocator.minimumSatellites, while a NavPosLLHCmd is always accepted. Each accepted fix shifts
 * the integration's filter and secondFilter fields: filter takes the previous fix and secondFilter
 * the new one.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.ChannelConsumer;
import at.ixdavan.bauinf.sensor.CoordinateSource;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorSource;
import at.ixdavan.bauinf.sensor.nmea.GgaSentence;
import at.ixdavan.bauinf.sensor.nmea.NmeaLocator;
import at.ixdavan.bauinf.sensor.nmea.NmeaReader;
import at.ixdavan.bauinf.sensor.ublox.NavPosLLHCmd;

class IntegrationTracker extends ChannelConsumer {
  final Integration integration;


  public IntegrationTracker(Integration integration, SensorSource source) {
    super(source);
    this.integration = integration;
  }


  /**
   * Only the final entry of samples is inspected, so the array must not be empty. A command that
   * is not running is skipped with no change.
   */
  protected void consume(SensorCommand[] samples) {
    CoordinateSource coordinateSource = null;
    SensorCommand sourceCommand = samples[(samples.length - 1)];
    if (!sourceCommand.getRunning()) {
      return;
    }
    if (sourceCommand instanceof NmeaReader) {
      NmeaReader nmeaSource = (NmeaReader) sourceCommand;
      if ((nmeaSource.getSentence() instanceof GgaSentence)) {
        GgaSentence ggaSentence = (GgaSentence) nmeaSource.getSentence();
        if (ggaSentence.satellites >= NmeaLocator.minimumSatellites) {
          coordinateSource = ggaSentence;
        }
      }
    } else if ((sourceCommand instanceof NavPosLLHCmd)) {
      coordinateSource = (NavPosLLHCmd) sourceCommand;
    }
    if (coordinateSource != null) {
      // Order matters: secondFilter must be copied into filter before it is overwritten, or the
      // previous fix would be lost.
      integration.filter = integration.secondFilter;
      integration.secondFilter = coordinateSource;
    }
  }
}
