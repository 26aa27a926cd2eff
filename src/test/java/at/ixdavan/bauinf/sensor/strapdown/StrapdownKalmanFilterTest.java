package at.ixdavan.bauinf.sensor.strapdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.sensor.SensorTestSupport;

import org.junit.Test;

/**
 * The strapdown Kalman filter corrects its attitude from measured angles.
 */
public class StrapdownKalmanFilterTest {

    // at rest the specific force is -g along the body down axis; rolled by 10 degrees it gains a -y part
    @Test
    public void rollPitchFromAccelPullsRollTowardTheTilt() {
        double[] zero = {0, 0, 0};
        StrapdownKalmanFilter filter = new StrapdownKalmanFilter("test", false, false,
                zero, zero, zero, zero, zero, 100, SensorTestSupport.general());
        double roll = Math.toRadians(10);
        filter.updateRollPitchFromAccel(0.01, 0, -9.81 * Math.sin(roll), -9.81 * Math.cos(roll));
        double estimated = filter.getAttitude().get(filter.rollIndex, 0);
        assertTrue("roll " + Math.toDegrees(estimated), estimated > Math.toRadians(5) && estimated <= roll + 1e-9);
        assertEquals(0, filter.getAttitude().get(filter.pitchIndex, 0), 1e-6);
    }
}
