/*
 * Exposes XsensCalibrator behaviour to the YEI integration. Every override only delegates to the
 * superclass, and readStartValues returns getStartValues under another name.
 */
package at.ixdavan.bauinf.sensor.yei;

import at.ixdavan.bauinf.sensor.xsens.XsensCalibrator;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;
import java.util.List;

public class YeiXsensAdapter extends XsensCalibrator {

    /* the masks of the xsens calibrator are reused */
    protected static final boolean[] sampleMask = XsensCalibrator.sampleMask;
    /**
     * Both mask fields refer to the superclass arrays themselves, so a change to an element shows
     * through either name.
     */
    protected static final boolean[] calibrationMask = XsensCalibrator.calibrationMask;

    public YeiXsensAdapter(boolean tryMode, Configuration configuration) {
        super(tryMode, configuration);
    }

    /**
     * Only adds a name for getStartValues; the calibration logic lives entirely in
     * XsensCalibrator.
     */
    protected double[] readStartValues() {
        return super.getStartValues();
    }

    @Override
    protected boolean processSamples(List<double[]> samples) {
        return super.processSamples(samples);
    }

    @Override
    protected double[][] getOrientationMatrix(double vals[]) {
        return super.getOrientationMatrix(vals);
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
    protected ArrayList<double[]> subtractStartValues(List<double[]> vals) {
        return super.subtractStartValues(vals);
    }

}
