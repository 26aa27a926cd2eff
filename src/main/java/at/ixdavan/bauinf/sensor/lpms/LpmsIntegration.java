/*
 * Connects LPMS-B samples to the shared step dead reckoning. applyState passes calibration samples
 * to the processor, which is the same instance createProcessor returns and isCalibrated inspects.
 * computePositions feeds the samples straight into one StepDeadReckoning, whose position and
 * velocity persist between calls.
 */
package at.ixdavan.bauinf.sensor.lpms;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.math.StepDeadReckoning;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * LPMS-B integration: the samples are calibrated on a still phase by {@link LpmsSensorBase},
 * turned to the world frame by their quaternion and integrated step by step with zero velocity
 * updates.
 */
public class LpmsIntegration extends LpmsBaseIntegration {

    /**
     * One processor instance is shared by applyState, isCalibrated and createProcessor, so all of
     * them see the same calibration state.
     */
    private final LpmsSensorBase processor;
    private final StepDeadReckoning deadReckoning;

    public LpmsIntegration(Configuration settings) {
        super(settings);
        processor = new LpmsSensorBase(false, settings);
        // Acceleration starts at column 1 and angular rate at column 4, each three columns wide,
        // after the time in column 0. Both zero velocity thresholds default to 0.6.
        deadReckoning = new StepDeadReckoning(1, 4,
                settings.getDouble("zupt_acceleration_threshold_m_s2", 0.6),
                settings.getDouble("zupt_angularVelocity_threshold_rad_s", 0.6));
    }

    @Override
    public int getWindowSize() {
        return 1;
    }

    @Override
    public ArrayList<RawPosition> computePositions(List<double[]> sensorData, List<double[]> baroData) {
        // The barometer data are not read here. The result is copied into a new ArrayList because
        // process returns a plain List.
        return new ArrayList<RawPosition>(deadReckoning.process(sensorData));
    }

    @Override
    public void applyState(ArrayList<double[]> data) {
        processor.processSamples(data);
    }

    @Override
    protected LpmsSensorBase createProcessor() {
        return processor;
    }

    @Override
    public boolean isCalibrated() {
        return processor.getRawData() != null;
    }

    @Override
    public boolean isSensorActive() {
        return false;
    }
}
