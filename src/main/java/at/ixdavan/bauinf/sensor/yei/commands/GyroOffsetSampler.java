/*
 * Estimates the gyro bias of a resting sensor. execute repeats the request, decodes each reply
 * into three floats, sums them and stores the mean, which getGyroOffset hands out. The running
 * flag reports whether at least one reply was averaged; otherwise the offset keeps its previous
 * values, which start at zero.
 */
package at.ixdavan.bauinf.sensor.yei.commands;

import at.ixdavan.bauinf.sensor.SensorCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Asks the resting YEI 3-Space sensor for its corrected gyro rates (command 0x26, three
 * big-endian floats) a number of times and averages them into the gyro offset.
 */
public class GyroOffsetSampler extends SensorCommand {

    private static final Logger LOG = Logger.getLogger(GyroOffsetSampler.class);
    private static final int START_BYTE = 0xf7;
    private static final int GET_CORRECTED_GYRO = 0x26;
    private static final int REPLY_LENGTH = 12;
    public static final int SAMPLE_COUNT = 50;

    private final int sampleCount;
    private float[] gyroOffset = new float[3];

    public GyroOffsetSampler() {
        this(SAMPLE_COUNT);
    }

    public GyroOffsetSampler(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    @Override
    public void execute(OutputStream output, InputStream input) {
        // The flag is cleared first so that a failed run does not report an earlier success.
        setRunning(false);
        double[] sum = new double[3];
        int taken = 0;
        // The last byte equals the command byte, which matches a checksum summing the bytes after
        // the start byte when there is no data.
        int[] request = {START_BYTE, GET_CORRECTED_GYRO, GET_CORRECTED_GYRO};
        for (int n = 0; n < sampleCount; n++) {
            int[] reply = sendCommand(output, input, request, REPLY_LENGTH);
            // A missing reply ends the loop, and the mean is taken over the replies read so far,
            // for example 30 of 50.
            if (reply == null) {
                break;
            }
            for (int i = 0; i < 3; i++) {
                // Four reply values per axis are joined big-endian into the float's bit pattern.
                // Each value must lie in 0..255 for the OR to combine them correctly.
                int bits = reply[4 * i] << 24 | reply[4 * i + 1] << 16 | reply[4 * i + 2] << 8 | reply[4 * i + 3];
                sum[i] += Float.intBitsToFloat(bits);
            }
            taken++;
        }
        if (taken > 0) {
            for (int i = 0; i < 3; i++) {
                // The sum is kept in double and cast to float only once the mean is taken.
                gyroOffset[i] = (float) (sum[i] / taken);
            }
            setRunning(true);
        } else {
            LOG.warn("no gyro sample read, offset stays zero");
        }
    }

    public float[] getGyroOffset() {
        // The internal array is returned, so changes made by the caller affect this sampler.
        return gyroOffset;
    }

    @Override
    public SensorCommand copy() {
        return this;
    }

    @Override
    public double getZ() {
        return 0;
    }
}
