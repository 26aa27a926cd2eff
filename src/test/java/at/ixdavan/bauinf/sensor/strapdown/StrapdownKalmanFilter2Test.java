/*
 * Drives StrapdownKalmanFilter2 with synthetic six-value IMU columns in steps of 0.01 s. It checks
 * integrated north velocity and position, the effect of a zero velocity update, behaviour at
 * exactly zero rotation, and the pull of a static gyro bias measurement. Each filter starts from
 * zero vectors and the shared General configuration. propagate takes the IMU column and the
 * absolute time and returns matrices whose first holds the state, read through the index fields.
 */
package at.ixdavan.bauinf.sensor.strapdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.sensor.SensorTestSupport;

import Jama.Matrix;

import org.junit.Test;

/**
 * The strapdown Kalman filter integrates the IMU in the north-east-down frame, and a zero velocity
 * update pulls the velocity back to rest.
 */
public class StrapdownKalmanFilter2Test {

    /**
     * Rates are a tiny nonzero 1e-9 rad/s; the exactly-zero case has its own test.
     */
    private static Matrix imu(double accNorth) {
        // gyro rates (rad/s), then specific force (m/s^2); at rest it points up: -g in NED
        return new Matrix(new double[][]{{1e-9}, {1e-9}, {1e-9}, {accNorth}, {0}, {-9.81}});
    }

    @Test
    public void integratesAccelerationAndZeroVelocityUpdateStopsIt() {
        double[] zero = {0, 0, 0};
        StrapdownKalmanFilter2 filter = new StrapdownKalmanFilter2("test", false, false,
                zero, zero, zero, zero, zero, 100, SensorTestSupport.general());
        double t = 0;
        // One second at rest: gravity alone must cause no northward drift.
        for (int i = 0; i < 100; i++) {
            filter.propagate(imu(0), t += 0.01, null);
        }
        assertEquals(0, filter.getPosNorth(), 1e-6);

        Matrix[] out = null;
        for (int i = 0; i < 100; i++) {
            // 1 m/s² for 1 s gives v = 1 m/s and p = ½·1·1² = 0.5 m, each within 0.02.
            out = filter.propagate(imu(1), t += 0.01, null);
        }
        double velocityNorth = out[0].get(filter.velNorthIndex, 0);
        assertEquals(1.0, velocityNorth, 0.02);
        assertEquals(0.5, filter.getPosNorth(), 0.02);
        assertEquals(0, filter.getPosEast(), 1e-6);

        // A zero velocity update at the current time must remove at least half of the north
        // velocity.
        Matrix[] updated = filter.updateVelocity(t);
        assertTrue(Math.abs(updated[0].get(filter.velNorthIndex, 0)) < 0.5 * velocityNorth);
    }

    // without rotation the attitude became NaN, and the next re-orthogonalisation never ended
    @Test(timeout = 10000)
    public void aSensorAtRestWithZeroRatesKeepsItsAttitude() {
        double[] zero = {0, 0, 0};
        StrapdownKalmanFilter2 filter = new StrapdownKalmanFilter2("test", false, false,
                zero, zero, zero, zero, zero, 100, SensorTestSupport.general());
        Matrix[] out = null;
        double t = 0;
        for (int i = 0; i < 10; i++) {
            // Exactly zero rates for 10 steps; the timeout turns a hang in the attitude update
            // into a failure.
            out = filter.propagate(new Matrix(new double[][]{{0}, {0}, {0}, {0}, {0}, {-9.81}}), t += 0.01, null);
        }
        assertEquals(0, out[0].get(filter.yawIndex, 0), 1e-9);
        assertEquals(0, filter.getPosNorth(), 1e-6);
    }

    @Test
    public void aStaticGyroBiasMeasurementPullsTheBiasTowardsIt() {
        double[] zero = {0, 0, 0};
        StrapdownKalmanFilter2 filter = new StrapdownKalmanFilter2("test", false, false,
                zero, zero, zero, zero, zero, 100, SensorTestSupport.general());
        filter.propagate(imu(0), 0.01, null);
        // A measured x bias of 0.001 rad/s after one step must move the estimate above 0 but not
        // past the measurement.
        Matrix[] out = filter.updateStaticGyroBias(0.01, new double[]{0.001, 0, 0});
        double bias = out[0].get(filter.gyroBiasXIndex, 0);
        assertTrue("bias " + bias, bias > 0 && bias <= 0.001);
    }
}
