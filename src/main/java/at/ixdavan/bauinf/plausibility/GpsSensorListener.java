/*
 * Feeds GPS sensors from the sensor manager into a GpsTrackMatcher and stops the matcher when its
 * sensor stops. attach registers the owner's listener and then replays the sensors already
 * present, so sensors that existed before registration are handled like newly added ones.
 */
package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorManagerListener;
import at.ixdavan.bauinf.sensor.SensorSource;
import at.ixdavan.bauinf.sensor.SensorType;

class GpsSensorListener implements SensorManagerListener {
	final GpsTrackMatcher owner;
	
	GpsSensorListener(GpsTrackMatcher owner) {
		this.owner = owner;
	}

	@Override
	public void onSensorAdded(SensorManager source, SensorId info) {
		// Only the first matching sensor is taken: once a source is set, isActive is true and
		// every later sensor is skipped.
		if (!owner.isActive())
			switch (info.type) {
			// only GPS sensors become the data source
			case VILIV_GPS:
			case GT750GPS:
			case EKING_MI15_GPS:
				owner.setGpsSource(source.getSensor(info));
				break;
			default:
				GpsTrackMatcher.logger.debug("ignore sensor " + info);
			}
	}

	@Override
	public void onSensorStopped(SensorManager source, SensorId info) {
		if ((owner.gpsSource != null) && owner.gpsSource.getAgent().getInfo().equals(info))
			owner.stop();
	}

	public void attach(SensorManager sensors) {
		sensors.addListener(owner.sensorListener);
		for (SensorSource s : sensors.getSensors(new SensorType[0]))
			onSensorAdded(sensors, s.getInfo());
	}
}
