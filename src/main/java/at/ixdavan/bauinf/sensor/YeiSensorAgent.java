/*
 * Before its normal reading, runs one extra reading through the base pipeline with a
 * GyroOffsetSampler swapped in. It stores the measured gyro offset on the original YeiSample
 * command.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.sensor.yei.commands.GyroOffsetSampler;
import at.ixdavan.bauinf.sensor.yei.protocol.YeiSample;

public class YeiSensorAgent extends ContinuousAgent {

	/**
	 * Static, so the offset is taken once for all instances; it stays pending while the original
	 * command isn't a YeiSample.
	 */
	private static boolean yeiInitPending = true;

	public YeiSensorAgent(final SensorDataFilter filter, final SensorId sensorId, final SensorCommand command,
			final DataFormatter processor, final int bufferSize) {
		super(filter, sensorId, command, processor, bufferSize);
	}

	@Override
	protected void processReading() {

		if (yeiInitPending) {
			GyroOffsetSampler offsetSampler = new GyroOffsetSampler();
			SensorCommand original = swapCommand(offsetSampler);

			super.processReading();

			if (original instanceof YeiSample) {
				YeiSample yeiSample = ((YeiSample) original);
				float gyroOffset[] = offsetSampler.getGyroOffset();

				yeiSample.setGyroOffset(gyroOffset);
				yeiInitPending = false;
			}

			swapCommand(original);
		}

		super.processReading();
	}

}
