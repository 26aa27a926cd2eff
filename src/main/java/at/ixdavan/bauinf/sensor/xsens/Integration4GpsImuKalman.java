/*
 * Places the parent's relative step positions in the global frame and filters them. Each integrate
 * call gets relative displacements from the parent, rotates them by the stored heading, offsets
 * them by the start position and runs each point through the motion filter. lastX, lastY and
 * lastTime carry the previous global point between calls for the velocity estimate.
 * setStartPosition must come first; without setInitialHeading the heading stays (1, 0).
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.strapdown.MotionFilter;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * GPS/IMU integration: the step displacements of {@link Integration3GPS} are turned by the initial
 * heading, added to the known UTM start position and smoothed by a position/velocity Kalman
 * filter. The positions come out in full UTM coordinates; without a start position nothing is
 * returned.
 */
public class Integration4GpsImuKalman extends Integration3GPS {

    private static final Logger LOG = Logger.getLogger(Integration4GpsImuKalman.class);

    private final MotionFilter kalman;
    private final double accelNoise;
    private double startEasting = Double.NaN;
    private double startNorthing = Double.NaN;
    /** unit vector of the initial heading: (cos, sin) */
    private double headingCos = 1, headingSin = 0;
    /**
     * Previous unfiltered global point and its time. A lastTime of NaN makes the next point
     * restart the filter.
     */
    private double lastX, lastY, lastTime = Double.NaN;

    public Integration4GpsImuKalman(Configuration config) {
        super(config);
        // The same acceleration noise is used for both axes, here and in every model update.
        accelNoise = config.getDouble("system_m_s2", 1.01);
        kalman = new MotionFilter("GpsImuKalman", accelNoise, accelNoise,
                config.getDouble("GPS_X_m", 5.1), config.getDouble("GPS_Y_m", 5.1),
                config.getDouble("speed_m_s", 2.11), config.getDouble("compass_deg", 0.2));
    }

    /**
     * Sets the UTM start position; the filter restarts from it.
     *
     * @return false if the position is not a number
     */
    public synchronized boolean setStartPosition(double easting, double northing) {
        // A NaN start is rejected and leaves the previous start in place.
        if (Double.isNaN(easting) || Double.isNaN(northing)) {
            return false;
        }
        startEasting = easting;
        startNorthing = northing;
        // Clearing lastTime makes the next integrated point seed the filter state instead of
        // updating it.
        lastTime = Double.NaN;
        LOG.debug("start position " + easting + ", " + northing);
        return true;
    }

    /**
     * Sets the initial heading as unit vector (cos, sin) of the heading angle.
     */
    public synchronized void setInitialHeading(double cos, double sin) {
        // Any scaled direction may be passed: (3, 4) becomes (0.6, 0.8). A zero vector is ignored
        // and the previous heading is kept.
        double norm = Math.hypot(cos, sin);
        if (norm > 0) {
            headingCos = cos / norm;
            headingSin = sin / norm;
        }
    }

    @Override
    public synchronized ArrayList<RawPosition> integrate(List<double[]> accelerations, List<double[]> originalSamples) {
        ArrayList<RawPosition> relative = super.integrate(accelerations, originalSamples);
        ArrayList<RawPosition> result = new ArrayList<RawPosition>();
        // Without a start position an empty list is returned, even though the parent has already
        // integrated the data.
        if (relative == null || Double.isNaN(startEasting)) {
            return result;
        }
        for (RawPosition p : relative) {
            // rotate the local displacement by the initial heading
            double e = startEasting + headingCos * p.x - headingSin * p.y;
            double n = startNorthing + headingSin * p.x + headingCos * p.y;
            if (Double.isNaN(lastTime)) {
                // For the first point, the state is seeded with the position and zero velocity.
                kalman.setState(new Jama.Matrix(new double[][]{{e}, {n}, {0}, {0}}));
            } else {
                // The time step is floored at 1 ms, so the velocity division never uses a zero or
                // negative gap; equal timestamps give dt 0.001.
                double dt = Math.max(p.timestamp - lastTime, 1e-3);
                kalman.configureModel(dt, accelNoise, accelNoise);
                // The velocity measurement is the difference to the previous unfiltered point over
                // dt, not to the filter output.
                kalman.initialize(e, true, n, true, (e - lastX) / dt, true, (n - lastY) / dt, true);
            }
            lastX = e;
            lastY = n;
            lastTime = p.timestamp;
            // The copy keeps the timestamp and the other fields of the relative position; only x
            // and y are replaced by the filter state.
            RawPosition global = new RawPosition(p);
            global.x = kalman.getState().get(0, 0);
            global.y = kalman.getState().get(1, 0);
            result.add(global);
        }
        return result;
    }
}
