/*
 * Once the Kalman filter is enabled and the walked distance reaches twice initialAngleGpsDistance,
 * feeds the current gravityVector position and the step's displacement into kalmanModel. The
 * model's first two state entries are then written back into gravityVector. rotateVector
 * configures the model, sets its noise and initializes it, in that order, before reading the
 * state.
 */
package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

public class PositionRotator extends AlgorithmFeatureBase {

    public PositionRotator() {
        super(null);
    }

    @Override
    public void finishStep(List<double[]> outsamples, List<double[]> samples) {
        if (!variables.useKalmanFilter) return;
        if (variables.stepLength < 2*variables.initialAngleGpsDistance) return;

        //in parallel compute position using kalman filter 2d
        boolean y = variables.useGpsInKalman, z = variables.useImuInKalman;
        // angle describes the displacement (magnitudeB - headingRate, pitchRate - timestep). x and
        // dy are that displacement divided by headingOffset. For example, (3, -4) with
        // headingOffset 2 gives x 1.5, dy 2 and length 2.5. A headingOffset of zero gives infinite
        // values.
        double angle = Math.atan2(variables.magnitudeB - variables.headingRate, variables.pitchRate - variables.timestep);
        double x = (variables.magnitudeB - variables.headingRate) / variables.headingOffset;
        double dy = (variables.timestep - variables.pitchRate) / variables.headingOffset;
        double length = Math.hypot(x, dy);
        double[] rotatedPosition = rotateVector(
                variables.headingOffset,y,
                variables.gravityVector[0],variables.gravityVector[1],z,-dy,x,length,angle);
        variables.gravityVector[0] = rotatedPosition[0];
        variables.gravityVector[1] = rotatedPosition[1];
    }

    private double[] rotateVector(
            double step, boolean y, double v, double w, boolean z, double a, double b, double acc,
            double gpsDirection) {

        double[] res = new double[2];

        // step receives headingOffset, v and w the position, a and b the scaled displacement, acc
        // its length and gpsDirection its angle. Each value is initialized together with the flag
        // for its source.
        variables.kalmanModel.configureModel(step, variables.systemAccelMs2, variables.systemAccelMs2);
        variables.kalmanModel.configureNoise(v, w, acc, gpsDirection);
        variables.kalmanModel.initialize(v, y, w, y, a, z, b, z);
        res[0] = variables.kalmanModel.getState().get(0, 0);
        res[1] = variables.kalmanModel.getState().get(1, 0);
        return res;
    }
}
