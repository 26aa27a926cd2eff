/*
 * Turns reader results into positions. From each batch of commands only GGA sentences with enough
 * satellites are kept. Their latitude, longitude and altitude are mapped into local coordinates
 * through a coordinate transform shared via ApplicationState, and both local and global
 * coordinates go into a RawPosition. The first accepted fix creates that shared transform from its
 * own zone when none exists yet.
 */
package at.ixdavan.bauinf.sensor.nmea;

import at.ixdavan.bauinf.sensor.PositionTransformer;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorSource;
import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.List;

public class NmeaLocator extends PositionTransformer {

	/**
	 * Read once, when the class loads, from the "General" config; the default is 4.
	 */
	public static final int minimumSatellites = ConfigRegistry.getConfig("General").getInt("number_of_needed_satellites", 4);
	@Override
	protected List<RawPosition> transform(final SensorCommand[] commands) {
		List<RawPosition> positions = new ArrayList<RawPosition>();
		SensorCommand command;
		// Every command must be an NmeaReader, or the cast throws ClassCastException. A NaN
		// satellite count fails the comparison, so such lines are skipped.
		for (SensorCommand c : commands) {
			final NmeaSentence sentence = ((NmeaReader) (command = c)).getSentence();
			if (sentence instanceof GgaSentence && ((GgaSentence) sentence).satellites >= minimumSatellites) {
				// The position time comes from the reader's getZ, which is the sentence timestamp.
				positions.add(toRawPosition((GgaSentence) sentence, command.getZ()));
			}
		}
		return positions;
	}

	private static RawPosition toRawPosition(final GgaSentence sentence, final double timestamp) {
		final UtmCoordinate point = new UtmCoordinate(sentence.latitude, sentence.longitude, sentence.altitude);
		// The shared transform maps the global point back to local x, y and z.
		final Vector3D local = getPositionModel(point).inverseTransform(point);
		final RawPosition pos = new RawPosition(timestamp, local.x, local.y, local.z);
		pos.setGlobalCoordinates(sentence.latitude, sentence.longitude, sentence.altitude);
		return pos;
	}

	private static CoordinateTransform getPositionModel(final UtmCoordinate pos) {
		CoordinateTransform transform = ApplicationState.getLocalToGlobal();
		if (transform == null) {
			transform = CoordinateTransform.fromZone(pos);
			// If storing is refused with IllegalStateException, the transform already held in
			// ApplicationState is used, so all positions go through one transform.
			try {
				ApplicationState.setLocalToGlobal(transform);
			}
			catch (IllegalStateException x) {
				transform = ApplicationState.getLocalToGlobal();
				assert transform != null;
			}
		}
		return transform;
	}

	public NmeaLocator(final SensorSource source) {
		super(source);
	}

	@Override
	public String getName() {
		return getId();
	}

	public static String getRawSentence(final NmeaReader nmea) {
		return nmea.getSentence().getRaw();
	}

	@Override
	public String getId() {
		return "NMEA data";
	}

}
