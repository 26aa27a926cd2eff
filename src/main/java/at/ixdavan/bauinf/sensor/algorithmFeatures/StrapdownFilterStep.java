/*
 * Drives a strapdown Kalman filter over the sample stream. onStart builds the filter, computeStep
 * propagates it with the gyro and accelerometer readings of the first sample, and finishStep
 * applies a velocity update and a magnetometer attitude update at step end. The filter is stored
 * in variables.sensorSource, which other features read. The calibration adds the filter as a
 * listener. When zero-velocity updates are enabled, onStart also replaces outsamples with
 * calibration-corrected samples, integrating the gyro rotation across them.
 */
package at.ixdavan.bauinf.sensor.algorithmFeatures;

import Jama.Matrix;

import at.ixdavan.bauinf.sensor.math.GeodeticMath;
import at.ixdavan.bauinf.sensor.strapdown.StrapdownKalmanFilter2;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class StrapdownFilterStep extends AlgorithmFeatureBase {

    protected static final Logger log = Logger.getLogger(StrapdownFilterStep.class);
    /**
     * Formats with a comma as decimal separator and at most four fraction digits. For example,
     * 3.14159 becomes 3,1416.
     */
    protected static final DecimalFormat decimalFormat;
    public final boolean initialized = false;
    /**
     * Time of the last sample seen in onStart's loop. It stays -1 until then, so the first sample
     * of the first run uses the 0.01 default step.
     */
    private double lastTime = -1;

    static {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator(',');
        otherSymbols.setGroupingSeparator('.');
        decimalFormat = new DecimalFormat("#.####", otherSymbols);
    }

    public StrapdownFilterStep() {
        super(null);
    }

    @Override
    public void onStart( List<double[]> outsamples, List<double[]> samples ) {
        // The filter is built only when none exists, so a later onStart keeps the existing filter
        // and its state.
        if (variables.useStrapdownKalmanFilter && variables.sensorSource == null) {
            // Merging positions with the IMU forces the calibration-matrix branch of initFilter
            // for the initial attitude.
            if (variables.mergePositionsWithImu) this.variables.useSensorInternalAlignment = true;
            initFilter();

            if (variables.zuptEnabled) {
                // Relies on initFilter having just set sensorSource. The calibration means,
                // corrected with the filter's inverse rotation, become the first row of the start
                // values. This is followed by a zero row of the same length and a one-element zero
                // row.
                double[] zuptSensorIn = variables.calibration.correctSampleWithMatrices(variables.calibration.getCalibrationMeans(), variables.sensorSource.getInverseRotation().getArray());
                double[] accMeans = variables.calibration.getChannel4();
                GeodeticMath.flipRowsInverse(variables.sensorSource.rotate(new Matrix(new double[][]{accMeans}).transpose()));
                double[] gyroMeans = variables.calibration.getChannel8();
                GeodeticMath.flipRowsInverse(variables.sensorSource.rotate(new Matrix(new double[][]{gyroMeans}).transpose()));
                variables.calibration.setStartValues(new double[][]{
                        zuptSensorIn,
                        new double[zuptSensorIn.length],
                        new double[1]
                });
            }
        }

        // Rebuilds outsamples from samples in input order, one output per input. Each gyro reading
        // has the filter's gyro bias removed, the running rotation Ce is advanced by it, and the
        // sample is corrected with the flipped rotation.
        if (variables.zuptEnabled && variables.useStrapdownKalmanFilter) {
            Matrix Ce = variables.sensorSource.getRotationMatrix();
            ArrayList<double[]> ss = new ArrayList<>();
            outsamples.clear();
            for (int i = 0; i < samples.size(); i++) {
                double[] inSamp = samples.get(i);

                ss.add(inSamp);

                double time = inSamp[variables.gpsIndex];
                Matrix gyr = new Matrix(new double[][]{
                        {inSamp[variables.gyroIndexX]},
                        {inSamp[variables.gyroIndexY]},
                        {inSamp[variables.gyroIndexZ]}
                });
                gyr = gyr.minus(GeodeticMath.flipRowsInverse(variables.sensorSource.getGyroBias()));
                // dt falls back to 0.01 only for a first sample with no earlier time above zero.
                // Otherwise it is the gap to lastTime; for example, time 5.02 after 5.00 gives
                // 0.02. This gap carries across calls through lastTime.
                double dt = 0.01;
                if (i > 0) dt = time - lastTime;
                else if (lastTime > 0) dt = time - lastTime;
                Ce = variables.sensorSource.deltaRotation(Ce, dt, GeodeticMath.flipRows((gyr)));

                Matrix Cen2b = GeodeticMath.flipAxesInverse(
                        Ce);
                double[] xxxx = variables.calibration.correctSamplesWithValues(
                        ss, Cen2b.getArray()).get(0);
                outsamples.add(xxxx);
                // ss holds only the current sample, so index 0 of the corrected list is that
                // sample's corrected form.
                ss.clear();
                lastTime = time;
            }

        }

    }

    private void initFilter() {
        String initialAlignment;
        double[] aligned_gyros;
        // The initial roll, pitch and yaw, in radians, come either from the calibration matrices
        // converted to Euler angles or from the calibration's computed rotation.
        if (variables.useSensorInternalAlignment) {
            initialAlignment = "*** use Xsens for INITIAL ALIGNMENT ***\n";
            // use xsens rotation matrix:
            double[][] RNM = variables.calibration.getCalibrationMatrices();
            Matrix r = GeodeticMath.flippedDcmToEuler(new Matrix(RNM));
            double[] d = r.getColumnPackedCopy();
            aligned_gyros = d;
        } else {
            initialAlignment = "*** use INITIAL COARSE ALGINMENT ***\n";
            aligned_gyros = variables.calibration.computeRotationMatrix();
        }
        // The configured correction is in degrees and is added to the yaw entry. For example, 90
        // adds about 1.5708 rad.
        aligned_gyros[2] +=
                Math.toRadians(variables.manualClockwiseHeadingCorrectionDeg); // rad

        log.info("\n" + initialAlignment + "\t" +
                "initial roll [deg]: " + Math.toDegrees(aligned_gyros[0]) + "\n\t" +
                "initial pitch [deg]: " + Math.toDegrees(aligned_gyros[1]) + "\n\t" +
                "initial yaw [deg]: " + Math.toDegrees(aligned_gyros[2]) + "\n");

        double[] initialVelocityNED = new double[]{0, 0, 0};
        double[] initialPositionNED = new double[]{0, 0, 0};

        double[] gyroBias = variables.calibration.getNormalizedGyroMeans();
        log.info("\nSet Gyro Bias [rad/s]\n\t" + gyroBias[0] + " | " + gyroBias[1] + " | " + gyroBias[2]);
        // The accelerometer bias is derived with the DCM of the aligned angles, so it depends on
        // the alignment branch chosen above.
        double[] accBias = GeodeticMath.rotateVector(
                variables.calibration.rotateToWorldFrame(GeodeticMath.eulerToDcm(new Matrix(
                        new double[][]{aligned_gyros}).transpose())));

        log.info("\nSet Acc Bias [m/s^2]\n\t" + accBias[0] + " | " + accBias[1] + " | " + accBias[2]);

        // A configured frequency of zero or below is passed as -1.
        double hz = variables.strapdownKalmanFrequencyHz > 0 ? variables.strapdownKalmanFrequencyHz : -1;

        // Velocity and position start at zero in NED, so positions read later from sensorSource
        // are relative to the starting point.
        variables.sensorSource = new StrapdownKalmanFilter2("StrapdownKalmanFilter",
                false, false,
                aligned_gyros,
                initialVelocityNED,
                initialPositionNED,
                gyroBias,
                accBias,
                hz,
                variables.configuration
        );
        variables.calibration.addListener(variables.sensorSource);
    }

    @Override
    public void computeStep( List<double[]> outsamples, List<double[]> samples ) {
        if (variables.useStrapdownKalmanFilter) {
            // Nothing is propagated until onStart has built the filter, and only the first sample
            // in samples is used.
            if (variables.sensorSource != null) {
                logSamples("STRAPDOWN Bewegung raw (NWU): ", samples);
                Matrix rr = new Matrix(new double[][]{
                        {samples.get(0)[variables.gyroIndexX]},
                        {samples.get(0)[variables.gyroIndexY]},
                        {samples.get(0)[variables.gyroIndexZ]}
                });
                Matrix aa = new Matrix(new double[][]{
                        {samples.get(0)[variables.accelIndexX]},
                        {samples.get(0)[variables.accelIndexY]},
                        {samples.get(0)[variables.accelIndexZ]}
                });
                Matrix m = new Matrix(6, 1);
                // For the north-west-up system both vectors go through flipRows before being
                // stacked; otherwise they are stacked as read. The 6x1 input holds the gyro in
                // rows 0 to 2 and the accelerometer in rows 3 to 5.
                if (variables.coordinateSystem.equals(AlgorithmVariables.SensorCoordinateSystem.xNORTH_yWEST_zUP)) {
                    m.setMatrix(0, 2, 0, 0, GeodeticMath.flipRows(rr));
                    m.setMatrix(3, 5, 0, 0, GeodeticMath.flipRows(aa));
                } else {
                    m.setMatrix(0, 2, 0, 0, rr);
                    m.setMatrix(3, 5, 0, 0, aa);
                }

                // An attitude matrix from the calibration is passed only when
                // useSensorInternalAlignmentAlt is set; otherwise the argument is null.
                variables.sensorSource.propagate(m, samples.get(0)[variables.gpsIndex], !variables.useSensorInternalAlignmentAlt ? null : GeodeticMath.flipAxes(
                        new Matrix(variables.calibration.computeMatrices(samples.get(0)))));
                if (!variables.zuptEnabled) {
                    GeodeticMath.flippedDcmToEuler(
                            new Matrix(variables.calibration.computeMatrices(samples.get(0)))
                    ).getColumnPackedCopy();
                }
            }
        }
    }

    @Override
    public void finishStep( List<double[]> outsamples, List<double[]> samples ) {
        if (variables.useStrapdownKalmanFilter) {
            if (variables.sensorSource != null) {
                logSamples("++++++++ STRAPDOWN ZUPT raw (NWU): +++++++++", samples);
                // The velocity update runs before the attitude update, and both are stamped with
                // the first sample's time.
                variables.sensorSource.updateVelocity(samples.get(0)[variables.gpsIndex]);

                // Magnetometer readings go through GeodeticMath.rotateVector for the north-west-up
                // system and are passed as read otherwise.
                double[] mags = variables.coordinateSystem.equals(AlgorithmVariables.SensorCoordinateSystem.xNORTH_yWEST_zUP) ?
                        GeodeticMath.rotateVector(new double[]{
                                samples.get(0)[variables.magIndexX],
                                samples.get(0)[variables.magIndexY],
                                samples.get(0)[variables.magIndexZ]
                        }) : new double[]{
                        samples.get(0)[variables.magIndexX],
                        samples.get(0)[variables.magIndexY],
                        samples.get(0)[variables.magIndexZ]
                };
                variables.sensorSource.updateSensorAttitude(samples.get(0)[variables.gpsIndex],
                        mags[0],
                        mags[1],
                        mags[2]);
            }
        }
    }

    private void logSamples( String label, List<double[]> samples ) {

        if (variables.logSamples) {
        }
    }
}
