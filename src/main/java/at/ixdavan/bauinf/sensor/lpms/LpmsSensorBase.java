/*
 * Adapts XsensCalibrator for LPMS sensors. It shares the calibrator's masks, and each overridden
 * step passes straight to the superclass, so the only change in behavior is the tighter
 * no-movement limit set in the constructor.
 */
package at.ixdavan.bauinf.sensor.lpms;

import at.ixdavan.bauinf.sensor.xsens.XsensCalibrator;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;
import java.util.List;

public class LpmsSensorBase extends XsensCalibrator  {

    protected final static boolean[]
            CALIBRATION_MASK = XsensCalibrator.calibrationMask,
            SAMPLE_MASK = XsensCalibrator.sampleMask;

    public LpmsSensorBase(boolean derivator, Configuration settings) {
        super(derivator, settings);
        // Stricter limit for the no-movement deviation
        maxNoMovementDeviation = 5;
        // bestNoMovementDeviation is set after maxNoMovementDeviation is overwritten, so both
        // start at 5 instead of any value the superclass constructor assigned.
        bestNoMovementDeviation = maxNoMovementDeviation;
    }

    /**
     * Returns the superclass start values under another name.
     */
    protected double[] getRawData() {
        return super.getStartValues();
    }

    @Override
    protected boolean processSamples(List<double[]> sensorSamples) {
        return super.processSamples(sensorSamples);
    }

    @Override
    protected double[][] getOrientationMatrix(double[] values) {
        return super.getOrientationMatrix(values);
    }

    @Override
    protected double[][] getCalibratedRotation() {
        return super.getCalibratedRotation();
    }

    @Override
    protected void recalibrate(List<double[]> samples) {
        super.recalibrate(samples);
    }

    @Override
    protected ArrayList<double[]> subtractStartValues(List<double[]> samples) {
        return super.subtractStartValues(samples);
    }
}
