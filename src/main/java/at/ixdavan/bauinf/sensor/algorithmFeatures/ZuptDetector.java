/*
 * Decides for each step whether the foot is at rest, using only the newest sample of the step. The
 * column indices come from the shared variables, and the results are written back into those same
 * variables for the features that run after it. Nothing is computed when the step is empty or an
 * index is negative.
 */
package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

/**
 * Zero-velocity detection: the newest step sample counts as stance when the gyro rate is small and
 * the acceleration is close to gravity. Sets zuptActive and counts the detections in zuptCount.
 */
public class ZuptDetector extends AlgorithmFeatureBase {

    private static final double GRAVITY = 9.81;
    /** rad/s */
    private static final double GYRO_THRESHOLD = 0.6;
    /** m/s^2 */
    private static final double ACCEL_THRESHOLD = 0.8;

    public ZuptDetector() {
        super(null);
    }

    @Override
    public void computeStep(List<double[]> stepSamples, List<double[]> intervalSamples) {
        // A negative index means the channel is absent. Only the X indices are checked, so the Y
        // and Z indices must be valid whenever X is.
        if (stepSamples.isEmpty() || variables.gyroIndexX < 0 || variables.accelIndexX < 0) {
            return;
        }
        double[] s = stepSamples.get(stepSamples.size() - 1);
        // gyroNorm is kept in the shared variables so later features can read it; the acceleration
        // norm stays local.
        variables.gyroNorm = Math.sqrt(s[variables.gyroIndexX] * s[variables.gyroIndexX]
                + s[variables.gyroIndexY] * s[variables.gyroIndexY]
                + s[variables.gyroIndexZ] * s[variables.gyroIndexZ]);
        double accNorm = Math.sqrt(s[variables.accelIndexX] * s[variables.accelIndexX]
                + s[variables.accelIndexY] * s[variables.accelIndexY]
                + s[variables.accelIndexZ] * s[variables.accelIndexZ]);
        // All three conditions must hold: detection enabled, rate below 0.6 rad/s and |a| within
        // 0.8 of 9.81. For example, |a| = 9.3 differs by 0.51 and counts, while 10.7 differs by
        // 0.89 and does not.
        variables.zuptActive = variables.zuptEnabled && variables.gyroNorm < GYRO_THRESHOLD
                && Math.abs(accNorm - GRAVITY) < ACCEL_THRESHOLD;
        if (variables.zuptActive) {
            variables.zuptCount++;
        }
    }
}
