/*
 * Builds YEI samples from two sources. execute reads a raw frame, lets each configured element
 * decode its part in sorted order, copies the element values into values in file order and
 * subtracts the gyro offset. create instead fills a sample from logged values. copy and create use
 * this sample as a template, sharing its configuration and offset array and passing on the
 * first-frame mark.
 */
package at.ixdavan.bauinf.sensor.yei.protocol;

import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorFactory;
import at.ixdavan.bauinf.sensor.yei.DataConfig;
import at.ixdavan.bauinf.sensor.yei.data.AccGyroMag;
import at.ixdavan.bauinf.sensor.yei.data.DataElement;
import at.ixdavan.bauinf.utils.BufferReader;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * One streamed sample of the YEI 3-Space sensor. A stream frame holds the elements of the data
 * configuration in sorted order (big-endian); the values are stored in file order at the
 * configuration's offsets. Also rebuilds samples from the values of a sample log line.
 */
public class YeiSample extends SensorCommand implements SensorFactory {

    /** all values of this sample, laid out by the data configuration */
    public double[] values;

    /**
     * Shared by every sample copied from this one; it fixes the value layout and the offsets.
     */
    private final DataConfig config;

    /** byte length of one stream frame */
    private final int frameLength;

    /** the gyro offset subtracted from the streamed rates */
    private float[] gyroOffset = new float[3];

    /** set when the sensor counter was reset or the sample series restarts */
    private boolean reset = false;

    /** the first decoded frame of a driver always restarts the series */
    private boolean firstFrame = true;

    public YeiSample(DataConfig config) {
        this.config = config;
        this.values = new double[config.sampleSize];
        // Computed once and passed on to copies, since it depends only on the configuration.
        this.frameLength = frameLength(config);
    }

    private YeiSample(YeiSample template) {
        this.config = template.config;
        this.values = new double[config.sampleSize];
        this.frameLength = template.frameLength;
        // The offset array is shared, not copied. A setGyroOffset on the template reaches copies
        // made afterwards, but not copies made before it.
        this.gyroOffset = template.gyroOffset;
        // The first-frame mark goes to the copy and is cleared on the template, so of all copies
        // only the first starts a new series.
        this.firstFrame = template.firstFrame;
        template.firstFrame = false;
    }

    /**
     * Measures the bytes each element reads from a reader (remaining() counts the bytes read).
     */
    private static int frameLength(DataConfig config) {
        int length = 0;
        for (DataElement element : config.sortedElements) {
            // A fresh 64-value buffer is used per element, so no single element may read more than
            // 64 values.
            BufferReader reader = new BufferReader(new int[64], 0);
            element.readFrom(reader);
            length += reader.remaining();
        }
        return length;
    }

    @Override
    public void execute(OutputStream output, InputStream input) {
        // The flag is cleared first, so a short or failed read leaves the sample not running and
        // keeps its old values.
        setRunning(false);
        int[] frame = new int[frameLength];
        try {
            // A frame shorter than frameLength is dropped whole, so values are replaced only by
            // complete frames.
            if (readBytes(input, frame, 0, frameLength) != frameLength) {
                return;
            }
        } catch (java.io.IOException e) {
            return;
        }
        BufferReader reader = new BufferReader(frame, 0);
        // Decoding follows the sorted order of the stream frame, and the copy below rearranges the
        // values into file order.
        for (DataElement element : config.sortedElements) {
            element.readFrom(reader);
        }
        // For example, elements of size 3 and 4 in file order fill values 0..2 and 3..6.
        int offset = 0;
        for (DataElement element : config.fileOrderElements) {
            System.arraycopy(element.getValues(), 0, values, offset, element.getSize());
            offset += element.getSize();
        }
        // A negative offset means the configuration has no accel/gyro/mag element, so no gyro
        // offset is subtracted.
        if (config.accGyroMagOffset >= 0) {
            for (int i = 0; i < 3; i++) {
                values[config.accGyroMagOffset + AccGyroMag.GYRO_X + i] -= gyroOffset[i];
            }
        }
        // Only the first frame decoded by this object marks a reset; the mark is then cleared for
        // later frames.
        reset = firstFrame;
        firstFrame = false;
        setRunning(true);
    }

    @Override
    public SensorCommand copy() {
        return new YeiSample(this);
    }

    @Override
    public double getZ() {
        // The sample counter column serves as the z value.
        return values[config.sampleCountOffset];
    }

    @Override
    public SensorCommand create(double[] raw) {
        // A log line whose value count differs from the configuration yields null instead of a
        // sample.
        if (raw.length != config.sampleSize) {
            return null;
        }
        // The copy constructor passes on and clears the first-frame mark, so only the first sample
        // rebuilt from this template starts a new series. No gyro offset is subtracted here.
        YeiSample sample = new YeiSample(this);
        System.arraycopy(raw, 0, sample.values, 0, raw.length);
        sample.reset = sample.firstFrame;
        sample.setRunning(true);
        return sample;
    }

    public static double[] valuesOf(YeiSample sample) {
        // Returns the live array, not a copy.
        return sample.values;
    }

    public DataConfig getConfig() {
        return config;
    }

    public DataConfig getLayout() {
        return config;
    }

    public void setGyroOffset(float[] gyroOffset) {
        this.gyroOffset = gyroOffset;
    }

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    public boolean hasGps() {
        // A negative offset in the configuration means the element is absent; the other
        // has-methods apply the same test.
        return config.gpsOffset >= 0;
    }

    public boolean hasPosition() {
        return config.positionOffset >= 0;
    }

    public boolean hasLabel() {
        return config.labelOffset >= 0;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Produces one tab-separated line with every value in array order.
        for (int i = 0; i < values.length; ++i) {
            if (i > 0) {
                builder.append('\t');
            }
            builder.append(values[i]);
        }
        return builder.toString();
    }
}
