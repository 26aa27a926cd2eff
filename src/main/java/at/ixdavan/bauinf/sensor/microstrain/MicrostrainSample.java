/*
 * Base for sensor replies decoded as a row of 16-bit values. execute sends the subclass's command
 * code, reads responseLength() bytes, unpacks the values two bytes at a time and then lets
 * roundValues() adjust them. timeIndex() picks the value getZ() reports as time, and add and scale
 * combine samples of one class element by element.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.ByteUtils;
import at.ixdavan.bauinf.sensor.SensorCommand;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class MicrostrainSample extends MicroStrainCommand {
    public static final double GRAVITY = 9.81; // m / s^2
    public static final long TIMEOUT_MS2 = 40;
    public static final boolean DEBUG_ENABLED = false;
    public static final double MAX_RANGE_LOW = 2000;
    public static final double MAX_RANGE_MID = 7000;
    public static final double MAX_RANGE_HIGH = 10000;

    public abstract int commandCode();

    /**
     * Sized in the constructor chain before subclass fields are initialised, so responseLength()
     * must return a value that does not depend on subclass instance fields.
     */
    public double[] values = new double[valueCount()];

    protected abstract int responseLength();

    protected abstract void roundValues();

    public abstract int timeIndex();

    @Override
    public double getZ() {
        return values[timeIndex()];
    }

    public MicrostrainSample add(final SensorCommand sensorCommand) {
        // Samples of another class are ignored and this sample is returned unchanged.
        if (getClass().isInstance(sensorCommand)) {
            final MicrostrainSample rhs = (MicrostrainSample) sensorCommand;
            for (int i = 0; i < values.length; i++) {
                values[i] += rhs.values[i];
            }
        }
        return this;
    }

    public MicrostrainSample scale(final double factor) {
        for (int i = 0; i < values.length; i++) {
            values[i] *= factor;
        }
        return this;
    }

    @Override
    public void execute(final OutputStream os, final InputStream is) {
        setRunning(false);
        final int[] resp = super.receiveResponse(os, is, new int[]{
                commandCode()
        }, responseLength(), false);
        if (resp != null) {
            // Byte 0 is skipped; for an 11-byte reply the values come from bytes 1 to 8.
            int idx = 1;
            for (int i = 0; i < values.length; i++) {
                this.values[i] = (double) ByteUtils.readUnsignedShort(resp, idx);
                idx += 2;
            }
            roundValues();
            setRunning(true);
        }
    }

    protected int valueCount() {
        // One leading and two trailing bytes carry no value: (11 - 3) / 2 = 4 values.
        return (responseLength() - 3) / 2;
    }

    protected void scaleQuat(final int idx) {
        final short value = ((short) values[idx]);
        // Raw 49152 reads as -16384 and gives -1.0; raw 16384 gives 1.0.
        values[idx] = ((double) value) / 16384;
    }

    protected void scaleAccel(final int idx) {
        final short value = ((short) values[idx]);
        values[idx] = ((double) value) * GRAVITY / 4681.142857142857;
    }

    protected void scaleGyro(final int idx) {
        final short value = ((short) values[idx]);
        values[idx] = ((double) value) / 3276.8;
    }

    protected void scaleAngle(final int idx) {
        final short value = ((short) values[idx]);
        values[idx] = ((double) value) / 8192;
    }
}
