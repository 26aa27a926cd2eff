package at.ixdavan.bauinf.sensor.lpms.stream;

import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorFactory;
import at.ixdavan.bauinf.sensor.lpms.DataConfiguration;
import at.ixdavan.bauinf.sensor.lpms.data.DataElement;
import at.ixdavan.bauinf.utils.BufferReader;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * One sensor sample: parses a binary message into values laid out by its DataConfiguration, or
 * rebuilds a sample from recorded values.
 */
public class LpmsSample extends LpmsStreamParser implements SensorFactory {

	private final double GRAVITY = 9.81;

	/** Number of message bytes up to and including the last value read in parseValues(). */
	private static final int MIN_MESSAGE_LENGTH = 103;

	/**
	 * Indicates whether the internal counter of the sensor has been resetted. This
	 * internal counter is part of the sensor data as well (measured in seconds).
	 */
	private boolean resetRequested = false;

	/** All values associated with this sample (length of this array may depend on the parameters stored in it). */
	public double[] values = null;

	private final DataConfiguration config;

	@Override
	public SensorCommand create(double[] values) {
		return withValues(values);
	}

	private LpmsSample(DataConfiguration config, BufferReader input) {
		this.config = config;
	}

	public LpmsSample(DataConfiguration config) {
		this(config, new BufferReader(new int[] {}, 0));
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < values.length; ++i) {
			builder.append(values[i]);
			builder.append('\t');
		}
		builder.deleteCharAt(builder.length() - 1);
		return builder.toString();
	}

	@Override
	public void execute(OutputStream output, InputStream input) {
		boolean success = readMessage(input);
		// Shorter messages would make parseValues read past the buffer, so they count as failed.
		if (success && buffer.length < MIN_MESSAGE_LENGTH) {
			setRunning(false);
			success = false;
		}
		if (success) {
			values = new double[config.sampleSize];
			parseValues();
		}
	}

	@Override
	public final SensorCommand copy() {
		// The copy shares only the configuration; values and reset flag are not carried over.
		return new LpmsSample(config);
	}

	@Override
	public final double getZ() {
		return values[config.sampleCountOffset];
	}

	public final boolean hasGps() {
		return (config.positionOffset >= 0);
	}

	public final boolean hasImuData() {
		return (config.statusOffset >= 0);
	}

	public final boolean hasPositionData() {
		return (config.gpsOffset >= 0);
	}

	public final boolean hasAuxData() {
		return (config.pressureOffset >= 0);
	}

	public final DataConfiguration getConfig() {
		return config;
	}

	public static final double[] getValues(LpmsSample sample) {
		return sample.values;
	}

	/**
	 * Concatenates each element's values into one array, trimming it when the elements hold fewer
	 * than size values.
	 */
	private static final double[] toValueArray(List<? extends DataElement> list, int size) {
		double[] array = new double[size];
		int index = 0, absoluteIndex = 0;
		for (DataElement e : list) {
			int valueCount = e.getValueCount();
			double[] values = e.getValues();
			System.arraycopy(values, 0, array, absoluteIndex, valueCount);
			absoluteIndex += valueCount;
			index += valueCount;
		}
		if (index < array.length)
			array = Arrays.copyOf(array, index);
		return array;
	}

	public LpmsSample withValues(double[] values) {
		LpmsSample sample = new LpmsSample(config);
		// Values of the wrong length yield null instead of a sample.
		if (config.sampleSize == values.length) {
			int index = 0;
			for (DataElement e : config.serializedElements) {
				int valueCount = e.getValueCount();
				if (valueCount > 0) {
					e.setValues(values, index);
					index += valueCount;
				}
			}
			sample.values = toValueArray(config.serializedElements, config.sampleSize);
		}
		else
			sample = null;
		return sample;
	}

	public void setValues(double[] values) {
		this.values = values;
	}

	public boolean isResetRequested() {
		return resetRequested;
	}

	public void setResetRequested(boolean requested) {
		this.resetRequested = requested;
	}

	/**
	 * Parses the values received from the sensor.
	 */
	private void parseValues() {
		// Message offsets: counter at 7, gyro at 11–19, acceleration at 23–31, angular values at
		// 35–43, quaternion at 59–71 and pressure at 99 (ending at 103).
		values[config.sampleCountOffset] = (double) readFloat(7, buffer);
		// save the orientation (omega-x, omega-y and omega-z) 
		values[config.accGyroMagOffset + 3] = (double) readFloat(11, buffer);
		values[config.accGyroMagOffset + 4] = (double) readFloat(15, buffer);
		values[config.accGyroMagOffset + 5] = (double) readFloat(19, buffer);
		// save the acceleration from acceleration-x, -y,  -z
		// LPMS-B returned values are based on the unit gravity, so they have to be multiplied with -9.81
		values[config.accGyroMagOffset + 0] = ((double) readFloat(23, buffer)) * (-GRAVITY);
		values[config.accGyroMagOffset + 1] = ((double) readFloat(27, buffer)) * (-GRAVITY);
		values[config.accGyroMagOffset + 2] = ((double) readFloat(31, buffer)) * (-GRAVITY);
		// save gyroscope (integrated angular velocity)
		values[config.accGyroMagOffset + 6] = (double) (readFloat(35, buffer) / 100);
		values[config.accGyroMagOffset + 7] = (double) (readFloat(39, buffer) / 100);
		values[config.accGyroMagOffset + 8] = (double) (readFloat(43, buffer) / 100);
		// save Quaternions qw, qx, qy and qz
		values[13] = (double) readFloat(59, buffer);
		// this component is stored negated
		values[12] = (double) -readFloat(63, buffer);
		values[11] = (double) readFloat(67, buffer);
		values[10] = (double) readFloat(71, buffer);

		// Scaled by 100, e.g. 950.0 from the sensor is stored as 95000.0.
		values[config.pressureOffset] = ((double) readFloat(99, buffer)) * 100d;
	}

}
