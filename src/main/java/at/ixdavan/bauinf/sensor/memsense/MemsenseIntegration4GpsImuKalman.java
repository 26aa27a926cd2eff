/*
 * Chains MemSense calibration and step dead reckoning. setSamples hands the still phase to the
 * calibration. computePositions subtracts the start values from the inputs and integrates the
 * result with one StepDeadReckoning, which keeps its state between calls. isInitialized reports
 * true only once the calibration holds start values.
 */
package at.ixdavan.bauinf.sensor.memsense;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.math.StepDeadReckoning;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * MemSense integration: the samples are calibrated on a still phase by
 * {@link MemsenseCalibration}, the calibrated samples are integrated step by step with zero
 * velocity updates. The positions are smoothed by the transform's position filter.
 */
public class MemsenseIntegration4GpsImuKalman extends MemsenseBaseIntegration {

    private MemsenseCalibration calibration;
    private StepDeadReckoning deadReckoning;

    public MemsenseIntegration4GpsImuKalman(Configuration config) {
        super(config);
        calibration = new MemsenseCalibration(false, config);
        // The column indices come from the MemSense data layout: ACCX for acceleration and GYROX
        // for angular rate. Each must be followed by its Y and Z columns, as StepDeadReckoning
        // reads three consecutive columns.
        deadReckoning = new StepDeadReckoning(MEMSENSE_DATA_ACC, MEMSENSE_DATA_GYRO,
                config.getDouble("zupt_acceleration_threshold_m_s2", 0.6),
                config.getDouble("zupt_angularVelocity_threshold_rad_s", 0.6));
    }

    /**
     * These static finals are initialized when the class loads, before any constructor runs, even
     * though they are declared after the constructor that uses them.
     */
    private static final int MEMSENSE_DATA_ACC = MemSenseWirelessIMUCmd.MEMSENSE_DATA.ACCX.getDataIndex();
    private static final int MEMSENSE_DATA_GYRO = MemSenseWirelessIMUCmd.MEMSENSE_DATA.GYROX.getDataIndex();

    /**
     * Integrates all calibrated samples of inputs and removes them from it.
     */
    @Override
    public ArrayList<RawPosition> computePositions(List<double[]> samples, List<double[]> inputs) {
        // Only the inputs list is integrated; the samples argument is not read here.
        ArrayList<double[]> calibrated = calibration.subtractStartValues(inputs);
        return new ArrayList<RawPosition>(deadReckoning.process(calibrated));
    }

    /**
     * Calibrates on the still phase at the start of the samples; the samples used are removed.
     */
    @Override
    public void setSamples(ArrayList<double[]> s) {
        calibration.processSamples(s);
    }

    @Override
    public boolean isInitialized() {
        return calibration != null && calibration.getStartValues() != null;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public int getWindowSize() {
        return 1;
    }

    @Override
    protected MemsenseCalibration getCalibration() {
        return calibration;
    }
}
