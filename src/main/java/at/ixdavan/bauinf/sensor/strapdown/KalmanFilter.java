package at.ixdavan.bauinf.sensor.strapdown;

import Jama.Matrix;

/**
 * Provides the predict and update steps of a linear Kalman filter.
 */ 
public abstract class KalmanFilter {

    protected Matrix state;
    protected Matrix statePrior;
    protected Matrix transition;
    protected Matrix processNoise;
    protected Matrix measurementMatrix;
    protected Matrix measurementNoise;
    protected Matrix gain;
    protected Matrix covariance;
    protected Matrix predictedCovariance;
    protected double[] zeroRow = {0.0, 0.0, 0.0, 0.0};
    protected double[] unitRow0 = {1.0, 0.0, 0.0, 0.0};
    protected double[] unitRow1 = {0.0, 1.0, 0.0, 0.0};
    protected double[] unitRow2 = {0.0, 0.0, 1.0, 0.0};
    protected double[] unitRow3 = {0.0, 0.0, 0.0, 1.0};
    public String description = "";

    /**
     * Predicts the prior state and covariance with the transition model.
     */
    public void predict() {
        // The prior is derived from the current state with the transition model, so predict must
        // run before every update.
        statePrior = transition.times(state);
        // Prior covariance is F P F^T + Q, with h() used as the transpose.
        predictedCovariance = transition.times(covariance).times(transition.transpose()).plus(processNoise);
    }

    /**
     * Updates the kalman filter estimate using a measurement
     */
    public void update(final Matrix measurement) {
        // Innovation covariance is S = H P H^T + R. A zero row in H, together with a zero row in
        // R, leaves S singular, so its inverse needs that row's noise to be nonzero.
        Matrix innovationCovariance = measurementMatrix.times(predictedCovariance).times(measurementMatrix.transpose()).plus(measurementNoise);
        // Gain is K = P H^T S^-1.
        gain = predictedCovariance.times(measurementMatrix.transpose()).times(innovationCovariance.inverse());
        // The state is corrected by the gain times the residual between the measurement and the
        // predicted measurement H x.
        state = statePrior.plus(gain.times(measurement.minus(measurementMatrix.times(statePrior))));
        // Covariance becomes (I - K H) P, with the identity sized from the prior covariance.
        covariance = Matrix.identity(predictedCovariance.getRowDimension(), predictedCovariance.getColumnDimension()).minus(gain.times(measurementMatrix)).times(predictedCovariance);
    }

    /**
     * Runs a predict step, selects the valid measurements and updates the estimate with them.
     */
    public void initialize(double x, boolean xValid, double y, boolean yValid, double vx, boolean vxValid, double vy, boolean vyValid) {
        // The measurement matrix is rebuilt on every call, so flags from one call never carry over
        // to the next.
        predict();
        setMeasurementFlags(xValid, yValid, vxValid, vyValid);
        // Measurement order must match the state order (x, y, vx, vy) and the unit rows of the
        // measurement matrix.
        update(new Matrix(new double[][]{{x}, {y}, {vx}, {vy}}));
    }

    /**
     * Choose which measurements are valid to include in the measurement matrix
     */
    private void setMeasurementFlags(final boolean x, final boolean y, final boolean vx, final boolean vy) {
        // An invalid measurement gets a zero row, so it adds nothing to the residual and its gain
        // column has no effect.
        setMeasurementMatrix(new Matrix(new double[][]{(x ? unitRow0 : zeroRow), (y ? unitRow1 : zeroRow), (vx ? unitRow2 : zeroRow), (vy ? unitRow3 : zeroRow),}));
    }

    /**
     * Returns the estimated state of the Kalman filter.
     */
    public Matrix getState() {
        return state;
    }

    public abstract void configureModel(double timeStep, double accelX, double accelY);

    public abstract void configureNoise(double accelerometerNoiseX, double accelerometerNoiseY, double speed, double heading);

    public void setState(Matrix state) {
        this.state = state;
    }

    public Matrix getStatePrior() {
        return statePrior;
    }

    public void setStatePrior(Matrix statePrior) {
        this.statePrior = statePrior;
    }

    /**
     * Return the transition matrix of the model used by the kalman filter.
     */
    public Matrix getTransition() {
        return transition;
    }

    /**
     * Sets the transition model for the filter.
     */
    public void setTransition(Matrix transition) {
        this.transition = transition;
    }

    /**
     * Returns the process noise matrix.
     */
    public Matrix getProcessNoise() {
        return processNoise;
    }

    public void setProcessNoise(Matrix processNoise) {
        this.processNoise = processNoise;
    }

    /**
     * Return the model used for fusion of the measurements.
     */
    public Matrix getMeasurementMatrix() {
        return measurementMatrix;
    }

    /**
     * Set the measurment model of the kalman filter
     */
    public void setMeasurementMatrix(Matrix measurementMatrix) {
        this.measurementMatrix = measurementMatrix;
    }

    /**
     * Return the noise matrix for the measurements
     */
    public Matrix getMeasurementNoise() {
        return measurementNoise;
    }

    public void setMeasurementNoise(Matrix measurementNoise) {
        this.measurementNoise = measurementNoise;
    }

    public Matrix getCovariance() {
        return covariance;
    }

    public void setCovariance(Matrix covariance) {
        this.covariance = covariance;
    }

    public Matrix getPredictedCovariance() {
        return predictedCovariance;
    }

    public void setPredictedCovariance(Matrix predictedCovariance) {
        this.predictedCovariance = predictedCovariance;
    }

    public Matrix getGain() {
        return gain;
    }
}
