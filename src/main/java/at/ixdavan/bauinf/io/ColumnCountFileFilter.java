/*
 * Accepts a .txt file only when its first data line, after at most one leading '#' line, splits on
 * tabs into exactly as many fields as the chosen sensor's sample layout produces. forType picks
 * that count per SensorType: Android and MicroStrain count the values of an empty sample once,
 * while Xsens asks the data configuration on every call. The extension test comes from
 * ExtensionFileFilter, and directories skip the content check.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.android.AndroidDataTransform;
import at.ixdavan.bauinf.sensor.android.SensorSample;
import at.ixdavan.bauinf.sensor.microstrain.MicroStrainDataTransform;
import at.ixdavan.bauinf.sensor.microstrain.MicroStrainSample;
import at.ixdavan.bauinf.sensor.xsens.DataConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Filters for sensor data log files.
 *
 */
public abstract class ColumnCountFileFilter extends ExtensionFileFilter implements FileFormatFilter {

	private final static String EXTENSION = "txt";
	private final static String COMMENT_PREFIX = "#";

	private final static Logger log = Logger.getLogger(ColumnCountFileFilter.class);

	protected ColumnCountFileFilter() {
		super(EXTENSION);
	}


	/**
	 * Picks the expected tab column count from the sensor type; an unsupported type throws
	 * IllegalArgumentException.
	 */
	public static ColumnCountFileFilter forType(SensorType type) {
		ColumnCountFileFilter result;
		// A null type makes the enum switch throw NullPointerException before any case is reached.
		switch (type) {
		case ANDROID:
			result = new ColumnCountFileFilter() {
				// Computed once from an empty sample, so its length has to match what gets logged.
				int columnCount = AndroidDataTransform.extractValues(new SensorSample()).length;

				@Override
				protected int getColumnCount() {
					return columnCount;
				}
			};
			break;
		case XSENS_MTW:
		case XSENS_MTI:
		case XSENS_MTG:
			result = new ColumnCountFileFilter() {

				@Override
				protected int getColumnCount() {
					// Read from the settings on every call, so it follows configuration changes.
					return DataConfiguration.loadFromSettings().totalSize;
				}
			};
			break;
		case MICROSTRAIN:
			result = new ColumnCountFileFilter() {
				int columnCount = MicroStrainDataTransform.toDoubleArray(new MicroStrainSample()).length;

				@Override
				protected int getColumnCount() {
					return columnCount;
				}
			};
			break;
		default:
			throw new IllegalArgumentException("unknown sensor type: " + type);
		}
		return result;
	}

	protected abstract int getColumnCount();

	@Override
	public boolean accept(File pathname) {
		// The extension check runs first, and only files that pass it and are not directories get
		// opened; read errors are logged.
		boolean result = super.accept(pathname);
		if (result && !pathname.isDirectory()) {
			try {
				final FileReader freader = new FileReader(pathname);
				final BufferedReader reader = new BufferedReader(freader);
				// Only one leading comment line is skipped; a second comment line makes the check
				// fail.
				String line = reader.readLine();
				if (isCommentLine(line))
					line = reader.readLine();
				result = hasExpectedColumns(line);
				// The reader is not closed if readLine throws, and the extension result is kept in
				// that case.
				reader.close();
			} catch (IOException e) {
				log.error("could not read file", e);
			}
		}
		return result;
	}

	public boolean hasExpectedColumns(String line) {
		// split drops trailing empty fields, so a line ending in empty columns counts fewer.
		return line != null && line.split("\t").length == getColumnCount();
	}

	public boolean isCommentLine(String line) {
		// A line counts as a comment only if '#' is its very first character; leading spaces make
		// it a data line.
		return line != null && line.startsWith(COMMENT_PREFIX);
	}

	@Override
	public String getDescription() {
		return "Sensor sample files (*.txt)";
	}

}
