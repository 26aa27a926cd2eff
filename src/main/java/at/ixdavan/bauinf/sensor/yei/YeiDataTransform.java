package at.ixdavan.bauinf.sensor.yei;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.PositionFilter;
import at.ixdavan.bauinf.sensor.PositionTransformer;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorSource;
import at.ixdavan.bauinf.sensor.yei.protocol.YeiSample;
import at.ixdavan.bauinf.sensor.yei.data.GPS;
import at.ixdavan.bauinf.sensor.yei.data.Position;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.Configuration;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class YeiDataTransform extends PositionTransformer {
	private static final double MAX_JUMP = 0.2;
	private static final Logger LOG6 = Logger.getLogger(YeiDataTransform.class);
	public static final int MAX_IDLE_SAMPLES = 500;
	public static final boolean atLeastOnePositionPerSample = ConfigRegistry.getConfig("General").getBoolean(
			"at_least_one_position_per_sample_processing", false);
	// indices of the GPS and label values inside an event array
	private static final int GPS_AVAILABLE_INDEX = 17;
	private static final int GPS_VALUES_INDEX = 18;
	private static final int LABEL_VALUES_INDEX = 20;
	private PositionFilter postProcessor = PositionFilter.fromConfig();
	private int idleSampleCount = 0;
	private long lastPositionTime = 0;
	private RawPosition lastPosition = null;
	private DataConfig layout = null;
	private final ArrayList<double[]> samples = new ArrayList<double[]>();
	private final ArrayList<YeiSample> pendingEvents = new ArrayList<YeiSample>();
	private YeiBaseIntegration integration;
	public final boolean tryGyroRecalibrations;

	public YeiDataTransform(SensorSource sensor, YeiBaseIntegration integration) {
		super(sensor);
		Configuration configuration = null;
		final String info = sensor.getInfo().type.toString();

		if (integration == null) {
			String version = ConfigRegistry.getConfig("General").getProperty("default_yei_integration_class", "at.ixdavan.bauinf.sensor.yei.YeiIntegration");
			String versionClassName = version.substring(version.lastIndexOf(".") + 1);

			try {
				configuration = loadProperties(info, versionClassName);

				this.integration = (YeiBaseIntegration) Class.forName(version).getConstructor(Configuration.class)
						.newInstance(configuration);
				LOG6.trace("changed integration version to: " + version);

			} catch (Exception ex) {
				LOG6.error("could not set integration version: " + version, ex);
			}
		}
		else {
			this.integration = integration;
		}

		tryGyroRecalibrations = configuration != null && configuration.getBoolean("try_gyro_recalibrations", false);
		ApplicationState.setSensorDevice(this.integration);

		LOG6.debug("created new YeiDataTransform instance");
	}

	@Override
	public String getName() {
		return getId();
	}

	@Override
	public String getId() {
		return "Yei: " + integration.getClass().getSimpleName();
	}

	private List<RawPosition> integrate(ArrayList<double[]> rawSamples) {
		LOG6.trace("start integrating " + rawSamples.size() + " samples");

		// keep a copy of the full sample list
		ArrayList<double[]> copy = new ArrayList<double[]>(rawSamples);
		ArrayList<double[]> events = integration.createAdapter().subtractStartValues(rawSamples);

		// merge the pending GPS and label data into the events if the sensor is available
		if (integration.isSensorAvailable()) {
			publishAll(events);
		}

		ArrayList<RawPosition> computedPositions = integration.computePositions(events, copy);

		List<RawPosition> filteredPositions = postProcessor.filter(computedPositions);

		// attach the pending GPS and position events to the computed positions
		if (!integration.isSensorAvailable() && pendingEvents.size() > 0) {
			applyPositionEvents(filteredPositions);
		}
		return filteredPositions;
	}

	/**
	 * hack for removal of weird data of yei sensor
	 */
	private void interpolateJumps() {
		// Needs a neighbour on both sides, so the first and last samples are never changed.
		if (samples.size() >= 3) {
			for (int i = 1; i < samples.size() - 1; i++) {
				double[] before = samples.get(i - 1);
				double[] current = samples.get(i);
				// A sample counts as a jump when any of the three values at motionOffset+6..+8
				// differs from the previous one by more than MAX_JUMP.
				if (Math.abs(current[layout.accGyroMagOffset + 6] - before[layout.accGyroMagOffset + 6]) > MAX_JUMP
						|| Math.abs(current[layout.accGyroMagOffset + 7] - before[layout.accGyroMagOffset + 7]) > MAX_JUMP
						|| Math.abs(current[layout.accGyroMagOffset + 8] - before[layout.accGyroMagOffset + 8]) > MAX_JUMP) {
					double[] after = samples.get(i + 1);
					// Index 0 is skipped, so only values 1 to valueCount-1 are replaced by the
					// mean of the two neighbours.
					for (int k = 1; k < layout.sampleSize; k++) {
						samples.get(i)[k] = (before[k] + after[k]) / 2;
					}
				}
			}
		}
	}

	@Override
	protected List<RawPosition> transform(SensorCommand[] scmds) {
		LOG6.trace("enter computePositionsFromSensorData");
		SensorCommand[] reset = splitAtReset(scmds);
		if (!integration.isRunning()) {
			// special case to remove errors of certain measurements errors
			interpolateJumps();
			integration.updateSamples(samples);
		}
		else if (tryGyroRecalibrations) {
			// recalibrate samples
			integration.createAdapter().recalibrate(samples);
		}

		List<RawPosition> positions = new ArrayList<RawPosition>();
		if (integration.isRunning() && samples.size() > 0) {
			positions = integrate(samples);
			if (positions.isEmpty()) {
				// Counts incoming commands, not samples, so a reset split can add a batch in two
				// parts across the recursive call.
				idleSampleCount += scmds.length;
				if (idleSampleCount > MAX_IDLE_SAMPLES) {
					LOG6.debug("movement to small, no new position available");
					// reset counter
					idleSampleCount = 0;
				}
			}
			else {
				// reset counter
				idleSampleCount = 0;
			}
		}
		else {
			LOG6.debug("not yet initialized or no samples left after initialization");
		}

		if (reset != null) {
			LOG6.debug("recursive call to computePositionsFromSensorData(..) as one sample has resetted counter");
			// The reset part is handled by a recursive call so that onInit() runs at its first
			// sample; its positions come after those of the part before the reset.
			positions.addAll(transform(reset));
		}

		// hack to return at least one position per sample
		if (atLeastOnePositionPerSample) {
			if (positions.size() > 0) {
				lastPosition = positions.get(positions.size() - 1);
				lastPositionTime = System.currentTimeMillis();
			}
			else if (lastPosition != null) {
				double diff = (double) (System.currentTimeMillis() - lastPositionTime) / 1000;
				RawPosition pos = new RawPosition(lastPosition);
				pos.timestamp = diff + lastPosition.timestamp;
				positions.add(pos);
			}
		}

		LOG6.trace("leave computePositionsFromSensorData");
		return positions;
	}

	/**
	 * checks if a sample should reset the integration algorithm, in this case the reset sample is the first item in
	 * the returned array, it and the samples which follow it must be processed with another method call
	 */
	private SensorCommand[] splitAtReset(SensorCommand[] commands) {
		for (int k = 0; k < commands.length; k++) {
			final YeiSample yeiSample = (YeiSample) commands[k];
			final DataConfig conf = yeiSample.getConfig();
			// The first sample seen fixes the layout for this instance; later samples are only
			// checked against it by the assert.
			if (layout == null)
				layout = conf;

			assert layout.flagMask == conf.flagMask;
			// if the sample counter has been reset
			if (yeiSample.isReset() && k != 0) {

				int remaining = commands.length - k;
				LOG6.debug("sample counter has been reset, remaining commands in array: " + remaining);
				SensorCommand[] reset = new SensorCommand[remaining];
				System.arraycopy(commands, k, reset, 0, remaining);
				return reset;
			}
			// first sample will always reset, but is ok during initial reading
			else if (yeiSample.isReset()) {
				assert k == 0;
				LOG6.debug("reset integration algorithm");
				// resets integration algorithm
				integration.onInit();
			}

			// Every accepted sample is appended, and GPS or label samples are also queued for
			// matching by timestamp.
			samples.add(yeiSample.values);
			if (yeiSample.hasGps() || yeiSample.hasLabel()) {
				pendingEvents.add(yeiSample);
			}
		}
		return null;
	}

	/**
	 * Both events and pendingEvents must be in ascending timestamp order; each pending sample is
	 * matched at most once and all passed or matched ones are removed at the end.
	 */
	private void publishAll(List<double[]> events) {
		// amount of values to remove from the pendingEvents
		int pos = 0;
		event: for (double[] vs : events) {
			vs[GPS_AVAILABLE_INDEX] = 0; // no GPS information yet
			vs[LABEL_VALUES_INDEX + 1] = 0; // no label yet

			int end = pos;
			set: for (int i = pos; i < pendingEvents.size(); i++) {
				YeiSample element = pendingEvents.get(i);

				// the event has the same timestamp as the pending sample
				if (vs[0] == element.values[layout.sampleCountOffset]) {
					if (element.hasGps()) {
						// a GPS status of 255 means no coordinates are available
						if (element.values[layout.gpsOffset + 12] != 255) {
							vs[GPS_AVAILABLE_INDEX] = 1; // event has GPS-Information

							vs[GPS_VALUES_INDEX + 0] = element.values[layout.gpsOffset + 3];
							vs[GPS_VALUES_INDEX + 1] = element.values[layout.gpsOffset + 4];
						}
						vs[GPS_VALUES_INDEX + 2] = element.values[layout.gpsOffset + 0];
						vs[GPS_VALUES_INDEX + 3] = element.values[layout.gpsOffset + 1];
					}
					else if (element.hasLabel()) {
						vs[LABEL_VALUES_INDEX + 0] = element.values[layout.labelOffset + 0];
						vs[LABEL_VALUES_INDEX + 1] = 1;
					}
					pos = i + 1;
					continue event;
				}
				// the pending sample lies before the event, skip it
				else if (vs[0] > element.values[layout.sampleCountOffset]) {
					end = i + 1;
				}
				// If vs[0] is smaller the other, stop and handle next event
				else if (vs[0] < element.values[layout.sampleCountOffset]) {
					break set;
				}
			}
			// When no match is found, pos still moves past pending samples older than this event,
			// so they are dropped.
			pos = end; // skip the pending samples that lie before this event
		}
		// Clear the already processed pending samples
		pendingEvents.subList(0, pos).clear();
	}

	/**
	 * Same merge as publishAll, but matches position timestamps against pending samples and
	 * attaches GPS points or positions.
	 */
	private void applyPositionEvents(List<RawPosition> positions) {
		// amount of values to remove from the pendingEvents
		int pos = 0;
		event: for (RawPosition raw : positions) {
			int end = pos;
			set: for (int i = pos; i < pendingEvents.size(); i++) {
				YeiSample element = pendingEvents.get(i);

				// the position has the same timestamp as the pending sample
				if (raw.timestamp == element.values[layout.sampleCountOffset]) {
					if (element.hasGps()) {
						GPS gps = new GPS();
						gps.setValues(element.values, layout.gpsOffset);
						raw.setCoordinate(gps.toPoint());
					}
					else if (element.hasPosition()) {
						raw.setCoordinate(Position.extractPosition(element));
					}
					pos = i + 1;
					continue event;
				}
				// the pending sample lies before the position, skip it
				else if (raw.timestamp > element.values[layout.sampleCountOffset]) {
					end = i + 1;
				}
				// If the timestamp is smaller the other, stop and handle next position
				else if (raw.timestamp < element.values[layout.sampleCountOffset]) {
					break set;
				}
			}
			pos = end; // skip the pending samples that lie before this position
		}
		// Clear the already processed pending samples
		pendingEvents.subList(0, pos).clear();
	}

	@Override
	public boolean isAvailable() {
		return integration.isRunning();
	}
}
