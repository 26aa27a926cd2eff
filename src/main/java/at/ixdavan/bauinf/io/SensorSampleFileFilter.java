/*
 * Decides whether a file is a single- or multi-sensor sample file: it must pass the superclass's
 * txt extension check, have a first line shaped as a tab-separated header, and be one for which
 * SensorLogFile.openForRead returns a non-null result. Any exception thrown while checking is
 * logged and the file is rejected.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorType;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * File filter for single-/multi-sensor sample files.
 */
public class SensorSampleFileFilter extends ExtensionFileFilter implements FileFormatFilter {

	private static final String EXTENSION = "txt";
	private static final Logger log = Logger.getLogger(SensorSampleFileFilter.class);
	Map<SensorType, ColumnCountFileFilter> readersByType = new HashMap<SensorType, ColumnCountFileFilter>();

	public SensorSampleFileFilter() {
		super(EXTENSION);
	}

	/**
	 * Figure out if the file matches the type this filter handles.
	 */
	@Override
	public boolean accept(File pathname) {
		boolean result = false;
		// the string must end with our accepted extension.
		if (super.accept(pathname)) {
			try {
				LineIterator lines = new LineIterator(pathname, false);
				if (lines.hasNext()) {
					String info = lines.nextLine();
					// The header needs a '#', one or more uppercase letters, a tab, digits, a tab
					// and a non-empty rest; for example "#T", tab, "3", tab, "x" matches. An empty
					// file leaves the result false.
					Pattern pattern = Pattern.compile("#([A-Z]+)\\t(\\d+)\\t(.+)");
					Matcher matcher = pattern.matcher(info);
					if (matcher.matches()) {
						// Only a header match together with a successful openForRead accepts the
						// file.
						if (SensorLogFile.openForRead(pathname, false) != null) {
							// it was accepted
							result = true;
						}
					}
				}
			} catch (Exception e) {
				log.error("exception while filtering", e);
			}
		}
		return result;
	}

	private boolean matchSamples(LineIterator lines, Matcher matcher, SensorLogFile logFile) {
		boolean result = true;
		// team up readers and their matching lines
		Map<SensorType, ColumnCountFileFilter> readers = createReaders(logFile.getSensors());
		boolean success = true;
		while (success && !readers.isEmpty() && lines.hasNext()) {
			matcher.reset(lines.nextLine());
			if (matcher.matches()) {
				SensorId sensor = logFile.findSensor(matcher);
				ColumnCountFileFilter reader = readers.get(sensor.type);
				String data = matcher.group(3);
				if (reader != null && !reader.isCommentLine(data)) {
					success = success && reader.hasExpectedColumns(data);
					readers.remove(sensor.type);
				}
			}
		}
		if (!success || !readers.isEmpty()) {
			// abort as not all sensors have matching lines
			result = false;
		}
		return result;
	}

	private Map<SensorType, ColumnCountFileFilter> createReaders(List<SensorId> sensors) {
		Map<SensorType, ColumnCountFileFilter> result = new HashMap<SensorType, ColumnCountFileFilter>();
		for (SensorId sensorId : sensors) {
			SensorType type = sensorId.type;
			if (type.supportsOldFileFormat()) {
				ColumnCountFileFilter reader = readersByType.get(type);
				if (reader == null) {
					reader = ColumnCountFileFilter.forType(type);
					readersByType.put(type, reader);
				}
				result.put(type, reader);
			}
		}
		return result;
	}

	@Override
	public String getDescription() {
		return "Single-/Multi-Sensor sample files (*.txt)";
	}
}
