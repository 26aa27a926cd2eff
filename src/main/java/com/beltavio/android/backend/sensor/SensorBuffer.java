/*
 * Holds the latest readings written by its three listeners and turns them into timestamped rows on
 * a bounded blocking queue. Each listener calls enqueueSample before writing its own fields, so a
 * row is queued whenever the timestamp changes and carries the values left by the previous event.
 * takeSample blocks a consumer until a row is available.
 */
package com.beltavio.android.backend.sensor;

import android.hardware.SensorEventListener;
import android.util.Log;

import at.ixdavan.bauinf.utils.ConfigRegistry;

import java.util.concurrent.ArrayBlockingQueue;

public class SensorBuffer
{
    private final double nanosToSeconds = Math.pow(10, -9);
    private final double microsToSeconds = Math.pow(10, -6);
    private long lastTimestamp; // [nanos]
    private long startTimestamp; // [nanos]
    private double startTimeSeconds; // [sec] from System.currentTimeMillis()

    private static final String NEWLINE = "\n";
    private static final String CSV_HEADER = "\t time [sec], \n" + "\t accXdevice [m/s2], accYdevice [m/s2], accZdevice [m/s2], \n"
                                             + "\t gyroX [Xd.deg], gyroY [Yd.deg], gyroZ [Zd.deg], \n"
                                             + "\t magnFieldXd [muT], magnFieldYd [muT], magnFieldZd [muT], \n"
                                             + "\t pitch [Xd.deg], roll [Yd.deg], yaw [azimuth.deg], \n"
                                             + "\t temp [degCelsius],\n";
    public float accelX;
    public float accelY;
    public float accelZ;
    public float gyroX;
    public float gyroY;
    public float gyroZ;
    public float magnX;
    public float magnY;
    public float magnZ;
    public float pitch;
    public float roll;
    public float yaw;
    public float temperature;
    // spares
    public float spareValueF1;
    public float spareValueF2;
    private float[] spareVector = new float[3];
    public double spareValueD1;
    public double spareValueD2;
    public double spareValueD3;
    private int spareInt1;
    private int spareInt2;
    private int spareInt3;
    private boolean spareFlag;
    private double spareDouble1;
    private double spareDouble2;
    private double spareDouble3;
    private double spareDouble4;
    private double spareDouble5;
    private double spareDouble6;

    /**
     * These listeners write the buffer's package-private fields directly; AndroidSensors registers
     * whichever of them suits the device.
     */
    public SensorEventListener gravityListener = new GravityAccelerationListener(this);
    public SensorEventListener accelerationListener = new AccelerationListener(this);
    public SensorEventListener orientationListener = new OrientationListener(this);
    // correction
    boolean correctionEnabled;
    int accuracy;
    int orientationAccuracy;
    float correctionRate;
    double correctionX;
    double correctionZ;
    double correctionY;
    double correctionFactor;

    private boolean queueing;
    private ArrayBlockingQueue<double[]> sampleQueue;

    /**
     * The first call creates the queue and fixes the start timestamp and wall-clock start;
     * capacity is samples_to_process_threshold times ten, so the default 60 gives 600 rows.
     */
    void enqueueSample(final long currentTimeStamp)
    {
        if ( sampleQueue == null )
            synchronized (this)
            {
                if ( sampleQueue == null )
                {
                    lastTimestamp = currentTimeStamp;
                    startTimestamp = lastTimestamp;
                    startTimeSeconds = (System.currentTimeMillis() / 1000.);
                    sampleQueue = new ArrayBlockingQueue<double[]>(ConfigRegistry.getConfig("General").getInt("samples_to_process_threshold", 60) * 10);
                }
            }

        // A call repeating the last timestamp adds no row, so events sharing one timestamp yield a
        // single row.
        if ( lastTimestamp != currentTimeStamp )
        {
            // With a start of 1,000,000,000 ns and a last timestamp of 1,500,000,000 ns, dtSec is
            // 0.5, which is then added to the wall-clock start seconds; offer never blocks, so a
            // full queue drops the row.
            final double dtSec = (lastTimestamp - startTimestamp) * nanosToSeconds;

            // put data to queue
            if ( queueing
              && !sampleQueue.offer(new double[]{dtSec + startTimeSeconds
                                                 , (double)accelX,
                                                 (double)accelY, (double)accelZ, (double)gyroX, (double)gyroY, (double)gyroZ,
                                                 (double)magnX, (double)magnY, (double)magnZ, (double)pitch, (double)roll, (double)yaw, (double)temperature}) )
                Log.w("AndroidInternalSensors", "SensorData-Queue full, sample dropped");

            // remember last updates:
            lastTimestamp = currentTimeStamp;
        }
    }

    /**
     * Rows are 14 doubles: time, accel X/Y/Z, gyro X/Y/Z, magnetic X/Y/Z, pitch, roll, yaw,
     * temperature; null comes back if the wait is interrupted.
     */
    public double[] takeSample()
    {
        double[] tmp = null;

        try
        {
            tmp = sampleQueue.take();
        }
        catch (InterruptedException e)
        {
            Log.e("AndroidInternalSensors: waiting for next sample interrupted", String.valueOf(e.getMessage()));
        }

        return tmp;
    }

    /**
     * When off, enqueueSample still advances lastTimestamp but queues nothing.
     */
    public void setQueueing(final boolean enabled)
    {
        queueing = enabled;
    }

    /**
     * Like takeSample, relies on the queue created by the first enqueueSample.
     */
    public void clearQueue()
    {
        sampleQueue.clear();
    }

}
