package at.ixdavan.bauinf.sensor.strapdown;

import Jama.Matrix;

/**
 * Implements a 2D constant velocity Kalman filter
 */
public class MotionFilter extends KalmanFilter {

    protected Matrix measurementNoiseBlock = Matrix.identity(2, 2);
    protected Matrix positionNoiseBlock = Matrix.identity(2, 2);

    /**
     * Constant velocity model with the state (x, y, vx, vy), all of which are measured.
     * The process noise is driven by the acceleration noise; the position part of the
     * measurement noise is fixed, the velocity part is set by configureNoise.
     * 
     * @param description
     * @param timeStep time step of the prediction
     * @param accelNoiseX
     * @param accelNoiseY
     * @param initX position noise in x
     * @param initY position noise in y
     * @param measurementNoiseX
     * @param measurementNoiseY
     */
    public MotionFilter(final String description, final double timeStep, final double accelNoiseX, final double accelNoiseY, final double initX, final double initY, final double measurementNoiseX, final double measurementNoiseY) {
        // This runs before the row arrays are replaced, which is fine because configureModel only
        // uses the time step and the noise values.
        configureModel(timeStep, accelNoiseX, accelNoiseY);
        this.description = description;
        
        zeroRow = new double[]{0, 0, 0, 0};
        unitRow0 = new double[]{1, 0, 0, 0};
        unitRow1 = new double[]{0, 1, 0, 0};
        unitRow2 = new double[]{0, 0, 1, 0};
        unitRow3 = new double[]{0, 0, 0, 1};
        setMeasurementMatrix(new Matrix(new double[][]{unitRow0, unitRow1, unitRow2, unitRow3}));
        // Standard deviations are squared into variances. For example, initX = 2 gives a variance
        // of 4.
        positionNoiseBlock = new Matrix(new double[][]{{Math.pow(initX, 2), 0.0}, {0.0, Math.pow(initY, 2)}});
        measurementNoiseBlock = new Matrix(new double[][]{{Math.pow(measurementNoiseX, 2), 0.0}, {0.0, Math.pow(measurementNoiseY, 2)}});
        // The measurement noise stays all zero until configureNoise is called. Until then the
        // innovation covariance depends only on the predicted covariance.
        setMeasurementNoise(Matrix.identity(4, 4));
        
        // The state starts at (1, 1, 1, 1) as a 4x1 column, built as a row and then transposed.
        setState(new Matrix(new double[][]{{1, 1, 1, 1}}).transpose());
        // With a zero starting covariance the first predict gives P = Q alone.
        setCovariance(Matrix.identity(4, 4));
    }

    public MotionFilter(final String description, final double accelNoiseX, final double accelNoiseY, final double initX, final double initY, final double measurementNoiseX, final double measurementNoiseY) {
        this(description, 1.0, accelNoiseX, accelNoiseY, initX, initY, measurementNoiseX, measurementNoiseY);
    }

    /**
     * Change the model for the kalman filter
     * 
     * @param timeStep
     *            time step of the prediction
     * @param vehicleInputNoiseX
     * @param vehicleInputNoiseY
     */
    @Override
    public void configureModel(final double timeStep, final double vehicleInputNoiseX, final double vehicleInputNoiseY) {
        // Position is advanced by velocity times the time step, so dt = 1 gives x' = x + vx.
        final double[] row0 = {1, 0, timeStep, 0};
        final double[] row1 = {0, 1, 0, timeStep};
        setTransition(new Matrix(new double[][]{row0, row1, {0, 0, 1, 0}, {0, 0, 0, 1}}));
        // Acceleration noise enters position as dt^2/2 and velocity as dt. For dt = 1 these are
        // 0.5 and 1.
        final Matrix G = new Matrix(new double[][]{{Math.pow(timeStep, 2) / 2.0, 0.0}, {0.0, Math.pow(timeStep, 2) / 2.0}, {timeStep, 0.0}, {0.0, timeStep}});
        // Q = G diag(sigmaX^2, sigmaY^2) G^T.
        setProcessNoise(G.times(new Matrix(new double[][]{{Math.pow(vehicleInputNoiseX, 2), 0.0}, {0.0, Math.pow(vehicleInputNoiseY, 2)}})).times(G.transpose()));
    }

    /**
     * Sets the measurement noise from the fixed position noise and a velocity noise
     * transformed with the speed and heading.
     * 
     * @param ignoredX
     * @param ignoredY
     * @param speedNoiseStd
     * @param headingNoiseStd
     */
    @Override
    public void configureNoise(final double ignoredX, final double ignoredY, final double speedNoiseStd, final double headingNoiseStd) {
        final Matrix velocityNoiseBlock = headingRotation(speedNoiseStd, headingNoiseStd);
        Matrix R = Matrix.identity(4, 4);
        // Upper-left 2x2 block is the position variances fixed in the constructor.
        R.setMatrix(0, 1, 0, 1, positionNoiseBlock);
        // Lower-right block is the velocity noise from headingRotation, and the cross blocks stay
        // zero.
        R.setMatrix(2, 3, 2, 3, velocityNoiseBlock);
        setMeasurementNoise(R);
    }
    
    private Matrix headingRotation(final double speedNoiseStd, final double headingNoiseStd) {
        // Angles are taken in radians. The second column scales the heading terms by the speed
        // value.
        Matrix transformedVariance = new Matrix(new double[][]{{Math.cos(headingNoiseStd), -speedNoiseStd * Math.sin(headingNoiseStd)}, {Math.sin(headingNoiseStd), Math.cos(headingNoiseStd) * speedNoiseStd}});
        // Computes J M J^T, where M is the fixed measurementNoiseBlock, giving a symmetric 2x2
        // result.
        return transformedVariance.times(measurementNoiseBlock).times(transformedVariance.transpose());
    }
}
