package at.ixdavan.bauinf.sensor.lpms;

import at.ixdavan.bauinf.sensor.PositionFilter;
import at.ixdavan.bauinf.sensor.PositionTransformer;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorSource;
import at.ixdavan.bauinf.sensor.lpms.data.GPS;
import at.ixdavan.bauinf.sensor.lpms.data.Position;
import at.ixdavan.bauinf.sensor.lpms.stream.LpmsSample;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Data stream transformation which uses a specific LpmsBaseIntegration to convert
 * sensor readings to raw position data. If configured, invalid position updates
 * will be filtered too.
 * 
 */
public class LpmsDataTransform extends PositionTransformer {

	/** If no position has been found after this amount of idle sensor readings, a message will be logged. */
	public static final int MAX_IDLE_SAMPLES = 500;

	/** If set, always return one position even without sensor updates such as samples get displayed correctly. */
	public static final boolean atLeastOnePositionPerSample = ConfigRegistry.getConfig("General")
			.getBoolean("at_least_one_position_per_sample_processing", false);

	private static final Logger logger = Logger.getLogger(LpmsDataTransform.class);

	/** Filters the computed positions. */
	private PositionFilter positionConverter = PositionFilter.fromConfig();

	/** Counts the amount of samples since the last successful position update. */
	private int idleSampleCount = 0;

	/** Time (in milliseconds) of the last successful position update. Only used when atLeastOnePositionPerSample is true. */
	private long lastPositionTime = 0;

	/** Last position update. Only used when atLeastOnePositionPerSample is true. */
	private RawPosition lastPosition = null;

	/** Internal configuration which is used to distinguish positions with and w/o GPS data. */
	private DataConfiguration referenceConfig = null;

	/** Sample buffer to be used for integration. */
	private final ArrayList<double[]> sampleBuffer = new ArrayList<double[]>();

	/** Samples containing GPS or pressure sensor data. */
	private final ArrayList<LpmsSample> pendingSamples = new ArrayList<LpmsSample>();

	/** Currently used integration procedure. */
	private LpmsBaseIntegration integration;

	/** Specifies whether gyro recalibrations should be tried. */
	public final boolean tryGyroRecalibrations;

	/**
	 * Chooses the integration: without a given one, the class named by
	 * default_lpms_integration_class is created reflectively with its per-source configuration; a
	 * failure is only logged, leaving integration null.
	 */
	public LpmsDataTransform(SensorSource source, LpmsBaseIntegration given) {
		super(source);
		String sourceName = source.getInfo().type.toString();
		Configuration config = null;
		if (given == null) {
			String integrationClass = ConfigRegistry.getConfig("General").getProperty(
					"default_lpms_integration_class", "at.ixdavan.bauinf.sensor.lpms.LpmsIntegration");
			// For a name without a dot, lastIndexOf returns -1, so the whole string becomes the
			// simple name.
			String simpleName = integrationClass.substring(integrationClass.lastIndexOf('.') + 1);
			try {
				config = loadProperties(sourceName, simpleName);
				integration = (LpmsBaseIntegration) Class.forName(integrationClass).getConstructor(Configuration.class)
						.newInstance(config);
				logger.trace("changed integration version to: " + integrationClass);
			}
			catch (Exception ex) {
				logger.error("could not set integration version: " + integrationClass, ex);
			}
		}
		else
			integration = given;
		// Recalibration is only enabled when the integration was loaded from configuration; with a
		// given integration config stays null and this is false.
		tryGyroRecalibrations = config != null && config.getBoolean("try_gyro_recalibrations", false);
		ApplicationState.setSensorDevice(integration);
		logger.debug("created new LpmsDataTransform instance");
	}

	@Override
	public String getName() {
		return getId();
	}

	@Override
	public String getId() {
		return "LPMS: " + integration.getClass().getSimpleName();
	}

	/**
	 * Integrates the buffered samples into positions; a copy of the unprocessed samples is kept
	 * because computePositions receives both the processed and original lists.
	 */
	private List<RawPosition> integrateSamples(ArrayList<double[]> samples) {
		logger.trace("start integrating " + samples.size() + " samples");
		ArrayList<double[]> originalSamples = new ArrayList<double[]>(samples);
		LpmsSensorBase processor = integration.createProcessor();
		ArrayList<double[]> processedSamples = processor.subtractStartValues(samples);
		// attach GPS and pressure data to the processed samples
		if (integration.isSensorActive())
			publishAll(processedSamples);
		// compute the position
		ArrayList<RawPosition> computed = integration.computePositions(processedSamples, originalSamples);
		// perform filtering of positions
		List<RawPosition> filtered = positionConverter.filter(computed);
		// Without an active sensor the GPS and pressure data was not merged into the samples, so
		// it is attached to the filtered positions instead.
		if (!integration.isSensorActive() && pendingSamples.size() > 0)
			attachPositionAnnotations(filtered);
		return filtered;
	}

	/**
	 * Buffers the commands up to the first counter reset, integrates once calibrated, and recurses
	 * on the rest so each run after a reset is integrated separately.
	 */
	@Override
	protected List<RawPosition> transform(SensorCommand[] samples) {
		logger.trace("enter computePositionsFromSensorData");
		SensorCommand[] remaining = extractSamplesAfterReset(samples);
		// While uncalibrated, the buffered samples feed calibration state instead of being
		// integrated.
		if (!integration.isCalibrated()) {
			integration.applyState(sampleBuffer);
		}
		else if (tryGyroRecalibrations) {
			LpmsSensorBase processor = integration.createProcessor();
			processor.recalibrate(sampleBuffer);
		}
		List<RawPosition> positions = new ArrayList<RawPosition>();
		if (integration.isCalibrated() && sampleBuffer.size() > 0) {
			positions = integrateSamples(sampleBuffer);
			if (positions.isEmpty()) {
				// Idle counting uses the incoming command count, not the buffer size; after more
				// than 500 idle samples one debug message is logged and the count restarts.
				idleSampleCount += samples.length;
				if (idleSampleCount > MAX_IDLE_SAMPLES) {
					logger.debug("movement to small, no new position available");
					idleSampleCount = 0;
				}
			}
			else {
				idleSampleCount = 0;
			}
		}
		else {
			logger.debug("not yet initialized or no samples left after initialization");
		}
		// recursive call for remaining samples if sample counter has been resetted
		if (remaining != null) {
			logger.debug("recursive call to computePositionsFromSensorData(..) as one sample has resetted counter");
			// The recursion starts with the reset sample at index 0, so it resets the integration
			// before buffering further samples.
			positions.addAll(transform(remaining));
		}
		// repeat the last position if no new one is available
		if (atLeastOnePositionPerSample) {
			if (positions.size() > 0) {
				lastPosition = positions.get(positions.size() - 1);
				lastPositionTime = System.currentTimeMillis();
			}
			else if (lastPosition != null) {
				// A repeated position has its timestamp moved forward by the wall-clock seconds
				// since the last real one, e.g. 2500 ms later gives lastPosition.timestamp + 2.5.
				double elapsed = (System.currentTimeMillis() - lastPositionTime) / 1000.0;
				RawPosition position = new RawPosition(lastPosition);
				position.timestamp = elapsed + lastPosition.timestamp;
				positions.add(position);
			}
		}
		logger.trace("leave computePositionsFromSensorData");
		return positions;
	}

	/**
	 * Copies samples into the buffers until a sample requests a reset at an index above 0; returns
	 * the commands from that sample on, or null when all were consumed.
	 */
	private SensorCommand[] extractSamplesAfterReset(SensorCommand[] samples) {
		SensorCommand[] remaining;
		int i = 0;
		while (i < samples.length) {
			LpmsSample sample = (LpmsSample) samples[i];
			// make sure the sample configuration has been initialized
			DataConfiguration config = sample.getConfig();
			// The first sample seen fixes the reference layout; all later samples are expected to
			// share its typeMask.
			if (referenceConfig == null)
				referenceConfig = config;
			assert referenceConfig.typeMask == config.typeMask;
			boolean reset = sample.isResetRequested();
			// copy left samples and restart recursive call if sample counter has been resetted
			if (reset && i != 0) {
				int remainingCount = samples.length - i;
				logger.debug("sample counter has been reset, remaining commands in array: " + remainingCount);
				remaining = new SensorCommand[remainingCount];
				System.arraycopy(samples, i, remaining, 0, remainingCount);
				return remaining;
			}
			// reset the integration if the first sample issued a reset request
			if (reset) {
				assert (i == 0);
				logger.debug("reset integration algorithm");
				integration.onStart();
			}
			// store sample for integration
			sampleBuffer.add(sample.values);
			// add sample to buffer for output
			if (sample.hasPositionData() || sample.hasAuxData())
				pendingSamples.add(sample);
			++i;
		}
		remaining = null;
		return remaining;
	}

	/**
	 * Merges pending GPS and pressure samples into processed samples by matching sample count
	 * (m[0]); both lists are expected in ascending count order so the search resumes at newIndex.
	 */
	private void publishAll(List<double[]> samples) {
		int newIndex = 0;
		for (double[] m : samples) {
			// Flags 17 and 21 are cleared first so samples without a match do not keep stale
			// availability flags.
			m[17] = 0.0;
			m[21] = 0.0;
			int j = newIndex;
			while (j < pendingSamples.size()) {
				LpmsSample sample = pendingSamples.get(j);
				if (m[0] == sample.values[referenceConfig.sampleCountOffset]) {
					if (sample.hasPositionData()) {
						// indicate that we have data from GPS available if the fix byte != 255 (invalid)
						if (sample.values[referenceConfig.gpsOffset + 12] != 255) {
							m[17] = 1.0;
							m[18] = sample.values[referenceConfig.gpsOffset + 3];
							m[19] = sample.values[referenceConfig.gpsOffset + 4];
						}
						m[20] = sample.values[referenceConfig.gpsOffset + 0];
						m[21] = sample.values[referenceConfig.gpsOffset + 1];
					}
					else if (sample.hasAuxData()) {
						// barometric information is available
						m[20] = sample.values[referenceConfig.pressureOffset + 0];
						m[21] = 1.0;
					}
					// keep state of index position and continue
					++j;
					newIndex = j;
					break;
				}
				else if (m[0] > sample.values[referenceConfig.sampleCountOffset]) {
					// sample has already been passed, set search start to next sample
					newIndex = j + 1;
				}
				else if (m[0] < sample.values[referenceConfig.sampleCountOffset]) {
					// sample will be published in next cycle
					++j;
					break;
				}
				++j;
			}
		}
		// Only pending samples already matched or passed are dropped; those with a later count
		// stay for the next call.
		pendingSamples.subList(0, newIndex).clear();
	}

	/**
	 * Attaches positions from pending samples to computed positions whose timestamp equals the
	 * sample count, using the same ordered matching as publishAll.
	 */
	private void attachPositionAnnotations(List<RawPosition> positions) {
		int newIndex = 0;
		for (RawPosition p : positions) {
			int j = newIndex;
			while (j < pendingSamples.size()) {
				LpmsSample sample = pendingSamples.get(j);
				if (p.timestamp == sample.values[referenceConfig.sampleCountOffset]) {
					if (sample.hasPositionData()) {
						GPS gps = new GPS();
						gps.setValues(sample.values, referenceConfig.gpsOffset);
						p.setCoordinate(gps.getPosition());
					}
					else if (sample.hasGps())
						p.setCoordinate(Position.positionOf(sample));
					// keep state of index position and continue
					++j;
					newIndex = j;
					break;
				}
				else if (p.timestamp > sample.values[referenceConfig.sampleCountOffset]) {
					// sample has already been passed, set search start to next sample
					newIndex = j + 1;
				}
				else if (p.timestamp < sample.values[referenceConfig.sampleCountOffset]) {
					// sample will be published in next cycle
					++j;
					break;
				}
				++j;
			}
		}
		pendingSamples.subList(0, newIndex).clear();
	}

	@Override
	public boolean isAvailable() {
		// The transform reports availability only after the integration is calibrated.
		return integration.isCalibrated();
	}

}
