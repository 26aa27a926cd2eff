/*
 * Turns a stream of calibrated samples into one 2D position per walking step. Position, velocity,
 * last timestamp and the moving flag are instance state, so successive process calls continue the
 * same track and must receive samples in time order. A new instance starts at the origin.
 */
package at.ixdavan.bauinf.sensor.math;

import at.ixdavan.bauinf.sensor.RawPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Zero-velocity aided dead reckoning over calibrated samples: column 0 is the time in seconds,
 * the acceleration (world frame, gravity removed) and the angular rate (bias removed) start at the
 * given columns. While moving, the horizontal acceleration is integrated twice; when the sensor
 * comes to rest (zero velocity update) the velocity is reset and the position of the finished step
 * is emitted.
 */
public class StepDeadReckoning {

    private final int accIndex;
    private final int gyroIndex;
    private final double accThreshold;
    private final double gyroThreshold;

    /**
     * Running position and velocity in the horizontal plane; the z of every emitted position is 0.
     */
    private double x, y, vx, vy;
    /**
     * NaN marks that no sample has been seen yet, so the very first sample integrates with dt 0.
     */
    private double lastTime = Double.NaN;
    private boolean moving = false;

    public StepDeadReckoning(int accIndex, int gyroIndex, double accThreshold, double gyroThreshold) {
        this.accIndex = accIndex;
        this.gyroIndex = gyroIndex;
        this.accThreshold = accThreshold;
        this.gyroThreshold = gyroThreshold;
    }

    /**
     * @return one position per finished step, in sample order
     */
    public List<RawPosition> process(List<double[]> samples) {
        List<RawPosition> result = new ArrayList<RawPosition>();
        for (double[] s : samples) {
            double t = s[0];
            // Samples at 0.00 s and 0.01 s give dt 0.01 for the second one. Across calls, the gap
            // from the last sample of the previous batch is used.
            double dt = Double.isNaN(lastTime) ? 0 : t - lastTime;
            lastTime = t;
            double acc = Math.sqrt(s[accIndex] * s[accIndex] + s[accIndex + 1] * s[accIndex + 1]
                    + s[accIndex + 2] * s[accIndex + 2]);
            double gyro = Math.sqrt(s[gyroIndex] * s[gyroIndex] + s[gyroIndex + 1] * s[gyroIndex + 1]
                    + s[gyroIndex + 2] * s[gyroIndex + 2]);
            // Rest needs both norms below their thresholds; with gravity removed, the acceleration
            // norm is near zero at rest. A position is emitted only on the change from moving to
            // rest, so a long rest yields a single entry.
            if (acc < accThreshold && gyro < gyroThreshold) {
                if (moving) {
                    result.add(new RawPosition(t, x, y, 0));
                    moving = false;
                }
                // Velocity is zeroed on every rest sample to discard the drift gathered during the
                // step, while the position is kept.
                vx = 0;
                vy = 0;
            } else {
                moving = true;
                // Velocity is updated first and the new velocity moves the position: a = 1 m/s²
                // with dt = 0.1 gives vx 0.1, then x += 0.01. Only the x and y acceleration
                // columns are integrated.
                vx += s[accIndex] * dt;
                vy += s[accIndex + 1] * dt;
                x += vx * dt;
                y += vy * dt;
            }
        }
        return result;
    }
}
