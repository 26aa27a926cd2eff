/*
 * When the strapdown Kalman filter is enabled, turns the filter's east, north and down position
 * into a per-step displacement and writes it into accelBuffer. The displacement either replaces
 * the buffer or is averaged with what the buffer held. The previous position is kept in dampingA
 * to dampingC and the current one in processNoise, measurementNoise and positionDelta, so these
 * fields carry state from one call to the next.
 */
package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

public class AttitudeDeltaTracker extends AlgorithmFeatureBase {

    public AttitudeDeltaTracker() {
        super(null);
    }

    @Override
    public void finishStep( List<double[]> outsamples, List<double[]> samples ) {

        if (variables.useStrapdownKalmanFilter) {
            variables.dampingA = variables.processNoise;
            variables.dampingB = variables.measurementNoise;
            variables.dampingC = variables.positionDelta;

            // Down is negated so that positionDelta grows upward. On the first call the deltas are
            // taken against whatever these fields held before.
            variables.processNoise = variables.sensorSource.getPosEast();
            variables.measurementNoise = variables.sensorSource.getPosNorth();
            variables.positionDelta = -variables.sensorSource.getPosDown();

            double deltaEast = variables.processNoise-variables.dampingA;
            double deltaNorth = variables.measurementNoise-variables.dampingB;
            double deltaDown = variables.positionDelta-variables.dampingC;

            if (variables.mergePositionsWithImu) {
                // The axis order is north, then minus east (west), then up. For example,
                // deltaNorth 2 with a buffer value of 4 gives (2 + 4) / 2 = 3.
                variables.accelBuffer[0] = (deltaNorth+variables.accelBuffer[0])/2;
                variables.accelBuffer[1] = (variables.accelBuffer[1]-deltaEast)/2;
                variables.accelBuffer[2] = (variables.accelBuffer[2]+deltaDown)/2;
            } else {
                variables.accelBuffer[0] = deltaNorth;
                variables.accelBuffer[1] = -deltaEast;
                variables.accelBuffer[2] = deltaDown;
            }
        }

    }

}
