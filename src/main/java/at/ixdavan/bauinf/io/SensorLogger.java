/*
 * Buffers sensor announcements until start() opens the sample file, then writes straight through.
 * Before start, both write methods only record what each sensor is and what to write for it; start
 * creates the file with a header of the announced sensors and replays the recorded lines. After
 * start, the same methods write samples. Once the logger is finished, every write and start is
 * ignored. All methods are synchronized because sensors may report from different threads.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Sensor sample file of the {@link SensorManager}: sensors are announced with a first data line
 * (their details) while the logger is initialized; {@link #start()} creates the timestamped
 * sample file (see {@link SensorManager#getSampleFile(String)}) with a header naming all
 * announced sensors, writes their first lines and then takes their samples. Removing the last
 * sensor closes the file and finishes the logger.
 */
public class SensorLogger implements SensorDataSink {
	private static final Logger LOG = Logger.getLogger(SensorLogger.class);
	public static final String FILE_PREFIX = "sensors";

	/**
	 * Insertion order fixes the order of sensors in the header and of their replayed lines; a null
	 * value marks a sensor announced only through detail lines.
	 */
	private final Map<SensorId, String> announced = new LinkedHashMap<SensorId, String>();
	/**
	 * Detail lines per sensor, replayed before the sensor's first line.
	 */
	private final Map<SensorId, List<String>> announcedLines = new LinkedHashMap<SensorId, List<String>>();
	private final File file;
	private SensorLogFile logFile;
	private boolean finished;

	public SensorLogger() {
		this(null);
	}

	/**
	 * @param file the sample file; <code>null</code> for a new timestamped file in the configured
	 *            sample directory
	 */
	public SensorLogger(File file) {
		this.file = file;
	}

	public synchronized boolean isStarted() {
		return logFile != null;
	}

	public synchronized boolean isFinished() {
		return finished;
	}

	/**
	 * Before {@link #start()}: announces the sensor, the data being its first line. Afterwards:
	 * writes a sample line of an announced sensor.
	 */
	@Override
	public synchronized void write(SensorId id, String data) {
		if (finished) {
			return;
		}
		if (logFile == null) {
			// A second announcement of the same sensor replaces its first line but keeps its place
			// in the order.
			announced.put(id, data);
		} else {
			logFile.write(id, data);
		}
	}

	/**
	 * Before {@link #start()}: announces the sensor with its detail lines, written for it when the
	 * file starts (an empty list only announces it). Afterwards: writes the lines.
	 */
	public synchronized void write(SensorId id, List<String> details) {
		if (finished) {
			return;
		}
		if (logFile == null) {
			List<String> lines = announcedLines.get(id);
			if (lines == null) {
				lines = new ArrayList<String>();
				announcedLines.put(id, lines);
			}
			lines.addAll(details);
			// Adds the null marker only for a new sensor, so a first line announced earlier is
			// kept.
			if (!announced.containsKey(id)) {
				announced.put(id, null);
			}
		} else {
			for (String line : details) {
				logFile.write(id, line);
			}
		}
	}

	/**
	 * Creates the file with all sensors announced so far.
	 * @throws IllegalStateException if the file cannot be created
	 */
	public synchronized void start() {
		// Does nothing once started or finished, so repeated calls are harmless.
		if (logFile != null || finished) {
			return;
		}
		File target = file != null ? file : SensorManager.getSampleFile(FILE_PREFIX);
		try {
			// Passes a copy of the ids, so later changes to announced do not change the list given
			// to the log file.
			logFile = SensorLogFile.createWithSensors(new AsyncFileWriter(target), new ArrayList<SensorId>(announced.keySet()));
		} catch (IOException e) {
			throw new IllegalStateException("could not create sample file " + target, e);
		}
		LOG.info("logging sensors to " + target);
		// For each sensor its detail lines go first and its first line last; a sensor with neither
		// gets only its header entry.
		for (Map.Entry<SensorId, String> e : announced.entrySet()) {
			List<String> lines = announcedLines.get(e.getKey());
			if (lines != null) {
				for (String line : lines) {
					logFile.write(e.getKey(), line);
				}
			}
			if (e.getValue() != null) {
				logFile.write(e.getKey(), e.getValue());
			}
		}
	}

	@Override
	public synchronized void remove(SensorId id) {
		// Before start this just forgets the sensor; finished stays false, so removing every
		// sensor before start does not end the logger.
		announced.remove(id);
		announcedLines.remove(id);
		if (logFile != null) {
			logFile.remove(id);
			// After the last sensor is gone the logger is finished, so later writes and start are
			// ignored.
			if (logFile.getSensors().isEmpty()) {
				finished = true;
			}
		}
	}

	/** Removes all sensors, closing the file. */
	public synchronized void removeAllSensors() {
		// Copies the ids because remove changes announced during the loop.
		List<SensorId> ids = new ArrayList<SensorId>(announced.keySet());
		for (SensorId id : ids) {
			remove(id);
		}
		if (logFile != null) {
			logFile.close();
		}
		// Set even if the file was never started, which also turns any later start() into a no-op.
		finished = true;
	}
}
