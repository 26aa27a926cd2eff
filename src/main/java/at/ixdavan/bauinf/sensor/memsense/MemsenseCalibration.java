/*
 * Calibrates Memsense IMU samples by finding a run of stationary samples and using its statistics
 * as start and calibration values, then rotates later samples and subtracts the start values.
 * processSamples sends each chunk to calibrate until calibrated is set, and to recalibrate
 * afterwards. calibrate scans the given chunk forwards and trims consumed samples off its front.
 * recalibrate accumulates chunks in sampleBuffer and scans backwards from the newest sample. When
 * do_custom_calibration is false, both paths install fixed values without inspecting the data.
 */
package at.ixdavan.bauinf.sensor.memsense;

import at.ixdavan.bauinf.sensor.math.DirectionCosine;
import at.ixdavan.bauinf.sensor.memsense.MemSenseWirelessIMUCmd.MEMSENSE_DATA;
import at.ixdavan.bauinf.sensor.memsense.algorithmFeatures.MemSenseAlgorithmVariables;
import at.ixdavan.bauinf.sensor.xsens.XsensCalibrator;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MemsenseCalibration extends XsensCalibrator {

    private static final Logger log = Logger.getLogger(MemsenseCalibration.class);
    private static final int MIN_CLEAN_SAMPLES = 80;
    /**
     * Channel masks are shared by all instances and filled once in the static blocks.
     * accelerationMask covers acceleration and gyro; gyroMask also covers the magnetometer;
     * neither covers time.
     */
    protected static boolean[] accelerationMask = new boolean[MEMSENSE_DATA.count()];

    static {
        accelerationMask[MemSenseAlgorithmVariables.TIME_INDEX] = false;
        accelerationMask[MemSenseAlgorithmVariables.ACCX_INDEX] = true;
        accelerationMask[MemSenseAlgorithmVariables.ACCY_INDEX] = true;
        accelerationMask[MemSenseAlgorithmVariables.ACCZ_INDEX] = true;
        accelerationMask[MemSenseAlgorithmVariables.GYROX_INDEX] = true;
        accelerationMask[MemSenseAlgorithmVariables.GYROY_INDEX] = true;
        accelerationMask[MemSenseAlgorithmVariables.GYROZ_INDEX] = true;
        accelerationMask[MemSenseAlgorithmVariables.MAGNX_INDEX] = false;
        accelerationMask[MemSenseAlgorithmVariables.MAGNY_INDEX] = false;
        accelerationMask[MemSenseAlgorithmVariables.MAGNZ_INDEX] = false;
    }

    protected static boolean[] gyroMask = new boolean[MEMSENSE_DATA.count()];

    static {
        gyroMask[MemSenseAlgorithmVariables.TIME_INDEX] = false;
        gyroMask[MemSenseAlgorithmVariables.ACCX_INDEX] = true;
        gyroMask[MemSenseAlgorithmVariables.ACCY_INDEX] = true;
        gyroMask[MemSenseAlgorithmVariables.ACCZ_INDEX] = true;
        gyroMask[MemSenseAlgorithmVariables.GYROX_INDEX] = true;
        gyroMask[MemSenseAlgorithmVariables.GYROY_INDEX] = true;
        gyroMask[MemSenseAlgorithmVariables.GYROZ_INDEX] = true;
        gyroMask[MemSenseAlgorithmVariables.MAGNX_INDEX] = true;
        gyroMask[MemSenseAlgorithmVariables.MAGNY_INDEX] = true;
        gyroMask[MemSenseAlgorithmVariables.MAGNZ_INDEX] = true;
    }

    /**
     * A stationary run needs 160 samples (80 * 2) before it counts as calibration data, and
     * MAX_WINDOW_SIZE caps a run at 500.
     */
    private static final int CALIBRATION_WINDOW = MIN_CLEAN_SAMPLES * 2;
    private static final int MAX_WINDOW_SIZE = 500;
    private final double unitScale = 1.0d;
    private final double gravity2 = 9.81;
    private boolean computeAngle = false;
    /**
     * This field is static, so the value read by the most recently constructed instance applies to
     * every instance.
     */
    private static boolean thresholdsDynamic;
    /**
     * Scratch triples are overwritten by every transformSample call, so their contents only hold
     * until the next call.
     */
    final double[] accelValues = new double[3];
    final double[] gyroValues = new double[3];
    final double[] magValues = new double[3];
    private final boolean doCustomCalibration2;
    private final double stdDevMultiplierBound;

    public MemsenseCalibration(boolean computeYaw, Configuration config) {
        super(computeYaw, config);

        // By default custom calibration is on and dynamic thresholds are off. The standard
        // deviation multiplier bound defaults to -1 and is passed unchanged to every statistics
        // call.
        doCustomCalibration2 = config.getBoolean("do_custom_calibration", true);
        thresholdsDynamic = config.getBoolean("calibration_determines_thresholds_dynamically", false);
        stdDevMultiplierBound = config.getDouble("calibration_max_stdDev_multiplier", -1d);

        // The static arrays are assigned by reference, so calibrationMask and sampleMask are the
        // same objects as the shared masks.
        calibrationMask = accelerationMask;
        sampleMask = gyroMask;

        this.computeAngle = computeYaw;
        maxNoMovementDeviation = 4d;
    }

    @Override
    protected double[] getStartValues() {
        return super.getStartValues();
    }

    @Override
    protected void setStartValues(double[][] startValues) {
        super.setStartValues(startValues);
    }

    @Override
    protected double[] getCalibrationValues() {
        return super.getCalibrationValues();
    }

    @Override
    protected boolean processSamples(List<double[]> chunk) {
        if (calibrated) {
            recalibrate(chunk);
        } else {
            calibrate(chunk);
        }
        // The result is whatever calibrate or recalibrate left in calibrated, so a calibrated
        // instance whose recalibration is not accepted can still report true.
        return calibrated;
    }

    @Override
    protected void recalibrate(List<double[]> chunk) {
        ArrayList<double[]> unused = null;
        // Chunks accumulate in sampleBuffer, and nothing is evaluated until the buffer holds at
        // least 160 samples.
        if (chunk.size() > 0) {
            sampleBuffer.addAll(chunk);
        }

        if (sampleBuffer.size() >= CALIBRATION_WINDOW) {
            boolean logTip = true;
            int currentPos;
            double[] currentSample;

            // check whether the sample length matches the calibration mask
            if (!sampleBuffer.isEmpty()) {
                // logTip becomes false when the first buffered sample's length differs from the
                // mask length. The mismatch is only logged at the end, if the instance is
                // calibrated and samples remain.
                logTip &= sampleBuffer.get(0).length == accelerationMask.length;
            }

            if (doCustomCalibration2) {
                ArrayList<double[]> stationarySamples = new ArrayList<double[]>();
                // lastPos stays on the newest index as long as the backwards scan has not met a
                // moving sample. Once movement is seen, lastPos points just below the moving
                // sample.
                int lastPos = currentPos = sampleBuffer.size() - 1;

                // search the buffer backwards for a run of stationary samples
                while (currentPos >= 0 && stationarySamples.size() < MAX_WINDOW_SIZE) {
                    currentSample = sampleBuffer.get(currentPos);

                    // Null entries are stepped over without ending the current run.
                    if (currentSample == null) {
                        currentPos--;
                        continue;
                    }

                    // data below movement detection limit
                    boolean stationary = isStationary(currentSample, stationarySamples, false);
                    if (stationary) {
                        // Inserting at the front keeps the run in time order even though the scan
                        // walks backwards.
                        stationarySamples.add(0, currentSample);
                        currentPos--;
                        continue;
                    } else {
                        // used data below movement detection limit not enough
                        if (stationarySamples.size() < CALIBRATION_WINDOW) {
                            // remember the stationary samples at the end of the buffer
                            if (unused == null && stationarySamples.size() > 0 && lastPos == sampleBuffer.size() - 1) {
                                unused = new ArrayList<double[]>(stationarySamples);
                            }
                            lastPos = currentPos - 1;
                            stationarySamples.clear();
                            currentPos--;
                            continue;
                        }
                    }

                    break;
                }

                // no movement interrupted the newest samples: keep them for the next call
                if (lastPos == sampleBuffer.size() - 1) {
                    unused = new ArrayList<double[]>(stationarySamples);
                } else if (stationarySamples.size() >= CALIBRATION_WINDOW) {
                    // drop the 5 oldest samples of the run
                    for (int i = 0; i < 5; i++) {
                        stationarySamples.remove(0);
                    }

                    if (stationarySamples.size() > 0 && isBelowNoiseBound((List) stationarySamples, gyroMask)) {
                        final int initialSize = stationarySamples.size();
                        // Start values come from the accelerationMask "global" statistics, and row
                        // 2 column 0 is read as the count of clean samples.
                        final double[][] stats = computeStatisticsWithOutlierRemoval(stationarySamples, stationarySamples.size(), accelerationMask, stdDevMultiplierBound, "global");

                        // The run is accepted only if at least 80 samples remain clean after
                        // outlier removal.
                        final boolean fillTimedOutOrEmpty = stats[2][0] >= MIN_CLEAN_SAMPLES && stats[2][0] >= initialSize * 0d;
                        if (fillTimedOutOrEmpty) {
                            // The lock makes the value updates, matrix computation and listener
                            // notification happen as one step with respect to other code
                            // synchronized on this instance.
                            synchronized (this) {
                                log.debug("recalibrating with " + initialSize + " global samples");
                                log.debug("recalibrated with " + (int) stats[2][0] + " clean global samples samples (Std.Dev. multiplier bound=" + stdDevMultiplierBound + ")");
                                log.debug("set recalibrated values, first sample used " + stationarySamples.get(0)[0] + " - last sample used " + stationarySamples.get(stationarySamples.size() - 1)[0]);
                                calibrated = true;
                                log.debug("used No-Movement-Thresholds: Acceleration [m/s2]: " + accThresholdMin + "-" + accThresholdMax + " Angular Velocity [rad/s]: " + gyroThresholdMin + "-" + gyroThresholdMax);
                                // fill (possibly old) data set with new values
                                setStartValues(stats);
                                setCalibrationValues(computeStatisticsWithOutlierRemoval(stationarySamples, stationarySamples.size(), gyroMask, stdDevMultiplierBound, "localRaw"));
                                computeCalibrationMatrix();
                                notifyListeners();
                            }
                        }
                        if (!calibrated) {
                            reset(false);
                        }
                    }
                }

                // doCustomCalibration == false
            } else {
                // The fixed path runs only once. Start values are all zero except index 3, which
                // is 9.81, and the calibration means and standard deviations are all zero.
                if (!calibrated) {
                    calibrated = true;
                    final double[] startValues1 = new double[accelerationMask.length];
                    startValues1[3] = 9.81;
                    final double[] startValues2 = new double[accelerationMask.length];
                    final double[] means = new double[gyroMask.length];
                    final double[] stdDev = new double[gyroMask.length];
                    synchronized (this) {
                        setStartValues(new double[][]{startValues1, startValues2});
                        setCalibrationValues(new double[][]{means, stdDev});
                    }
                }
            }

            // add unused entry samples to buffer
            sampleBuffer.clear();
            if (unused != null) {
                sampleBuffer.addAll(unused);
            }

            if (!logTip && sampleBuffer.size() > 0 && calibrated) {
                String msg = "number of fields in sample (" + sampleBuffer.get(0).length + ")";
                msg += "does not match length of calibration mask (" + accelerationMask.length + ")";
                log.debug(msg);
            }
        }
    }

    @Override
    public boolean calibrate(List<double[]> chunk) {
        // -1 marks an unset start time, which is taken from the time field (index 0) of the first
        // non-empty chunk.
        if (calibrationStartTime == -1 && !chunk.isEmpty()) {
            // The start time is taken from the first non-empty chunk.
            calibrationStartTime = chunk.get(0)[0];
            log.debug("*** calibration start sample time: " + calibrationStartTime);
        }

        // An empty chunk counts as matching, so no mismatch warning can follow from it.
        boolean logTip = chunk.isEmpty() || chunk.get(0).length == accelerationMask.length;
        // Clearing the flag first means this call returns true only if this chunk completes
        // calibration or the fixed path runs.
        calibrated = false;

        if (doCustomCalibration2) {
            ArrayList<double[]> stationarySamples = new ArrayList<double[]>();

            int pos = 0;
            int lastStationary = 0;
            int restartPos = 0;
            // The forward scan stops at the end of the chunk or once the run holds 499 samples.
            for (double[] sample = null; pos < chunk.size() && stationarySamples.size() < MAX_WINDOW_SIZE - 1; pos++) {
                boolean stationary = true;
                // With dynamic thresholds and either threshold not yet set, the run collected so
                // far must pass the noise bound. If it fails, the next sample is not read and is
                // treated as moving.
                if (thresholdsDynamic) {
                    if (!accThresholdSet || !gyroThresholdSet) {
                        stationary &= isBelowNoiseBound(stationarySamples, gyroMask);
                    }
                }
                if (stationary) {
                    sample = chunk.get(pos);
                    // data below movement detection limit
                    stationary &= isStationary(sample, stationarySamples, true);
                }
                if (stationary) {
                    // new stationary sample
                    stationarySamples.add(sample);
                    lastStationary = pos;
                } else {
                    // no stationary sample found
                    if (stationarySamples.size() < CALIBRATION_WINDOW) {
                        stationarySamples.clear();
                        log.debug("Restart calibration (Acc " + accIncreaseCounter + "x | Gyro " + gyroIncreaseCounter + "x)\n" + "calibration with accThreshold: " + accThresholdMin + "-" + accThresholdMax + "\ngyroThreshold: " + gyroThresholdMin + "-" + gyroThresholdMax);
                        restartPos = pos + 1;
                    } else {
                        break;
                    }
                }

            }


            // A run is used only if it has at least 160 samples and either reached the cap or
            // ended before the chunk's last sample. A run still open at the end of the chunk waits
            // for more data.
            if (stationarySamples.size() >= CALIBRATION_WINDOW && (stationarySamples.size() >= MAX_WINDOW_SIZE || lastStationary != chunk.size() - 1)) {
                // drop up to 5 samples next to the detected movement
                int offset = Math.max(0, lastStationary - 5);
                for (int i = 0; i < (lastStationary - offset); i++) {
                    stationarySamples.remove(stationarySamples.size() - 1);
                }
                for (int i = 0; i <= offset; i++) {
                    chunk.remove(0);
                }

                final int initialSize = stationarySamples.size();

                // Calibration values are stored before the quality check, so they stay set even
                // when the check fails and reset(false) is called.
                final double[][] stats = computeStatisticsWithOutlierRemoval(stationarySamples, stationarySamples.size(), gyroMask, stdDevMultiplierBound, "localRaw");
                setCalibrationValues(stats);
                // Acceptance needs at least 80 clean samples and a run that passes the gyroMask
                // noise bound.
                if (!(stats[2][0] >= MIN_CLEAN_SAMPLES && isBelowNoiseBound((List) stationarySamples, gyroMask) && stats[2][0] >= initialSize * 0d)) {
                    log.debug("too few clean calibration samples, or user moved too much based on gauss distribution. restart");
                    reset(false);
                } else {
                    log.debug("calibrating with " + initialSize + " global samples");
                    log.debug("calibrated with " + (int) stats[2][0] + " clean global samples samples (Std.Dev. multiplier bound=" + stdDevMultiplierBound + ")");
                    log.debug("set initial values, first sample used " + stationarySamples.get(0)[0] + " - last sample used " + stationarySamples.get(stationarySamples.size() - 1)[0]);
                    calibrated = true;

                    log.debug("used No-Movement-Thresholds: Acceleration [m/s2]: " + accThresholdMin + "-" + accThresholdMax + " Angular Velocity [rad/s]: " + gyroThresholdMin + "-" + gyroThresholdMax);
                }
            } else {
                // remove samples before the last restart
                for (int i = 0; i < restartPos; i++) {
                    chunk.remove(0);
                }
            }

        } else {
            // if doCustomCalibration == false
            calibrated = true;
            final double[] startValues1 = new double[accelerationMask.length];
            startValues1[3] = 9.81;
            final double[] startValues2 = new double[accelerationMask.length];
            final double[] means = new double[gyroMask.length];
            final double[] stdDev = new double[gyroMask.length];
            setStartValues(new double[][]{startValues1, startValues2});
            setCalibrationValues(new double[][]{means, stdDev});
        }
        // The length mismatch is only warned about when calibration succeeded on a non-empty
        // chunk.
        if (!logTip && chunk.size() > 0) {
            if (calibrated) {
                String msg = "number of fields in sample (" + chunk.get(0).length + ")";
                msg += "does not match length of calibration mask (" + accelerationMask.length + ")";
                log.warn(msg);
            }
        }

        return calibrated;
    }

    @Override
    protected double[][] getOrientationMatrix(double[] sample) {
        return super.getOrientationMatrix(sample);
    }

    @Override
    protected double[][] getCalibratedRotation() {
        return super.getCalibratedRotation();
    }

    @Override
    protected ArrayList<double[]> subtractStartValues(List<double[]> chunk) {
        // With no matrix given, each sample gets its own rotation from getOrientationMatrix.
        return transformSamples(chunk, (double[][]) null);
    }

    /**
     * map samples to corrected values and subtract the start values
     */
    public ArrayList<double[]> transformSamples(List<double[]> chunk, double[][] R) {
        // If no start values are set, an error is logged, an empty list is returned, and the chunk
        // is left untouched.
        if (super.getStartValues() == null) {
            log.error("startwerte has to be set before calib_int(..) can be called");

        } else {
            ArrayList<double[]> cleanSamplesList = new ArrayList<double[]>();
            // Samples are removed from the caller's list as they are transformed, so the chunk is
            // empty on return.
            while (chunk.size() > 0) {
                double[] sample;
                if (R != null) {
                    sample = transformSample(chunk.remove(0), R);
                } else {
                    // no R matrix provided
                    sample = transformSample(chunk.remove(0));
                }

                double[] startValues = super.getStartValues();
                // Start values are subtracted only on accelerationMask channels, and each sample
                // must be at least as long as the start values.
                for (int i = 0; i < startValues.length; i++) {
                    if (accelerationMask[i]) {
                        sample[i] -= startValues[i];
                    }
                }
                cleanSamplesList.add(sample);
            }
            return cleanSamplesList;

        }
        return new ArrayList<double[]>();
    }

    protected double[] transformSample(double[] sample) {
        return transformSample(sample, (double[][]) null);
    }

    public double[] transformSample(double[] sample1, double[][] R) {
        // Copying into a fresh array of mask length keeps the input unchanged. Input shorter than
        // the mask leaves trailing zeros, and longer input makes arraycopy throw
        // IndexOutOfBoundsException.
        double[] sample = new double[accelerationMask.length];
        System.arraycopy(sample1, 0, sample, 0, sample1.length);

        // Fixed layout: indices 1 to 3 hold acceleration, 4 to 6 gyro and 7 to 9 magnetometer.
        accelValues[0] = sample[1];
        accelValues[1] = sample[2];
        accelValues[2] = sample[3];

        gyroValues[0] = sample[4];
        gyroValues[1] = sample[5];
        gyroValues[2] = sample[6];

        magValues[0] = sample[7];
        magValues[1] = sample[8];
        magValues[2] = sample[9];

        // read orientation quaternion
        if (R == null) {
            double q0 = sample[-1];
            double q1 = sample[-1];
            double q2 = sample[-1];
            double q3 = sample[-1];

            if (computeAngle) {
                sample[-1] = accelValues[2];

                // heading from the quaternion using atan2
                sample[-1] = Math.atan2(2 * (q2 * q1 + q3 * q0), 2 * (q0 * q0 + q1 * q1) - 1);
            }
        }
        // calibration transformation
        if (R == null) {
            R = getOrientationMatrix(sample);
        }

        // The same matrix rotates all three triples, and each result is written back into its
        // original slots.
        double[] matrixAccelValues = DirectionCosine.multiplyVector(accelValues, R);
        sample[1] = matrixAccelValues[0];
        sample[2] = matrixAccelValues[1];
        sample[3] = matrixAccelValues[2];

        double[] gyroMatrixValues = DirectionCosine.multiplyVector(gyroValues, R);
        sample[4] = gyroMatrixValues[0];
        sample[5] = gyroMatrixValues[1];
        sample[6] = gyroMatrixValues[2];

        double[] magnMatrixValues = DirectionCosine.multiplyVector(magValues, R);
        sample[7] = magnMatrixValues[0];
        sample[8] = magnMatrixValues[1];
        sample[9] = magnMatrixValues[2];

        return sample;
    }
}
