/*
 * Heading and location correction tagged with the GPS change cause that binds itself to a GPS
 * sensor and receives its NMEA readers through a ChannelConsumer. The constructor attaches a
 * GpsSensorListener to the application's sensor manager, which calls setGpsSource for a matching
 * sensor; each running reader holding a GGA sentence is then passed to processGpsData. stop
 * releases both the consumer and the listener, and heading or translation changes not caused by
 * the user are only logged as errors.
 */
package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.position.TransformationChangeListener;
import at.ixdavan.bauinf.position.TransformationChangeListener.ChangeCause;
import at.ixdavan.bauinf.position.TrackOwner;
import at.ixdavan.bauinf.position.TransformationChangeSource;
import at.ixdavan.bauinf.sensor.ChannelConsumer;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorSource;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.sensor.nmea.GgaSentence;
import at.ixdavan.bauinf.sensor.nmea.NmeaLocator;
import at.ixdavan.bauinf.sensor.nmea.NmeaReader;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import org.apache.log4j.Logger;

public class GpsTrackMatcher extends HeadingLocationCorrection implements TransformationChangeListener {
	static final Logger logger = Logger.getLogger(GpsTrackMatcher.class);
	ChannelConsumer gpsSource;
	/**
	 * Initialised before the constructor body runs, so attach can register this same listener.
	 */
	GpsSensorListener sensorListener = new GpsSensorListener(this);
	
	public GpsTrackMatcher(boolean start) {
		super(ChangeCause.GPS);
		this.sensorListener.attach(ApplicationState.getSensorManager());
	}

	private void processGpsData(GgaSentence sentence) {
		logger.info("received GPS data for processing");
		if (sentence.satellites >= NmeaLocator.minimumSatellites) {
			final double gpsTime = sentence.timestamp;
			final UtmCoordinate gpsPos = new UtmCoordinate(sentence.latitude, sentence.longitude, sentence.altitude);
			getTrack().getPositions();
		}
	}

	/**
	 * A heading change from any cause other than the user is logged, and the heading is not
	 * adjusted here.
	 */
	@Override
	public void onScalarChange(TransformationChangeSource caller, ChangeCause cause, double previous, double current) {
		if (cause != ChangeCause.USER) {
			logger.error("heading change caused by " + cause + " is cannot be handled correctly");
		}
	}
    
	@Override
	public void onVectorChange(TransformationChangeSource caller, ChangeCause cause, Vector3D previous, Vector3D current) {
		if (cause != ChangeCause.USER) {
			logger.error("translation change caused by " + cause + " is cannot be handled correctly");
		}
	}
	
	public void setGpsSource(SensorSource source) {
		// The existing consumer is stopped first, so two GPS sources never feed this matcher at
		// once.
		if (gpsSource != null) {
			logger.warn("replacing GPS data source");
			gpsSource.stop();
		}
		gpsSource = new ChannelConsumer(source) {
			@Override
			protected void consume(SensorCommand[] readers) {
				for (SensorCommand r : readers) {
					final NmeaReader reader = (NmeaReader) r;
					// Readers that are not running, or that hold a sentence type other than GGA,
					// are dropped.
					if ((reader.getRunning()) && (reader.getSentence() instanceof GgaSentence))
						GpsTrackMatcher.this.processGpsData((GgaSentence) reader.getSentence());
				}
			}
		};
	}

	public boolean isActive() {
		return gpsSource != null;
	}
	
	@Override
	public void onPosition(TrackOwner track, TimestampedPosition position) {
		super.onPosition(track, position);
	}

	@Override
	public void stop() {
		// Each part is set to null after it is released, so a second call does nothing, and
		// isActive reports false afterwards.
		if (gpsSource != null) {
			gpsSource.stop();
			gpsSource = null;
		}

		if (sensorListener != null) {
			ApplicationState.getSensorManager().removeListener(sensorListener);
			sensorListener = null;
		}
	}

	@Override
	public String getName() {
		return getId();
	}

	@Override
	public String getId() {
		return "GPS Track Matching";
	}
}
