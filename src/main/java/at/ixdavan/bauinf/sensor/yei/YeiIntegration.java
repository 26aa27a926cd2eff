/*
 * Feeds calibrated YEI samples into step dead reckoning. updateSamples passes the still phase to
 * the adapter, which is the same instance createAdapter returns. computePositions integrates the
 * given samples with a StepDeadReckoning whose state persists between calls. onInit replaces that
 * dead reckoning with a fresh one.
 */
package at.ixdavan.bauinf.sensor.yei;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.math.StepDeadReckoning;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * YEI 3-Space integration: the samples are calibrated on a still phase by the
 * {@link YeiXsensAdapter}, turned to the world frame by their quaternion and integrated step by
 * step with zero velocity updates.
 */
public class YeiIntegration extends YeiBaseIntegration {

    private YeiXsensAdapter adapter;
    private StepDeadReckoning deadReckoning;

    public YeiIntegration(Configuration settings) {
        super(settings);
        adapter = new YeiXsensAdapter(false, settings);
        // Acceleration is at columns 1 to 3 and angular rate at 4 to 6, after the time in column
        // 0; both thresholds default to 0.6.
        deadReckoning = new StepDeadReckoning(1, 4,
                settings.getDouble("zupt_acceleration_threshold_m_s2", 0.6),
                settings.getDouble("zupt_angularVelocity_threshold_rad_s", 0.6));
    }

    @Override
    protected void onInit() {
        // A new instance drops the previous position, velocity and last time, so the next samples
        // start a new track at the origin.
        deadReckoning = new StepDeadReckoning(1, 4,
                settings.getDouble("zupt_acceleration_threshold_m_s2", 0.6),
                settings.getDouble("zupt_angularVelocity_threshold_rad_s", 0.6));
    }

    @Override
    public boolean isRunning() {
        // Counts as running once the adapter holds start values from the still phase.
        return adapter != null && adapter.readStartValues() != null;
    }

    @Override
    public boolean isSensorAvailable() {
        return false;
    }

    @Override
    public int getSampleSize() {
        return 1;
    }

    @Override
    public void updateSamples(ArrayList<double[]> calibrated) {
        adapter.processSamples(calibrated);
    }

    @Override
    public ArrayList<RawPosition> computePositions(List<double[]> samples, List<double[]> vals) {
        // Only samples is integrated; vals is not read.
        return new ArrayList<RawPosition>(deadReckoning.process(samples));
    }

    @Override
    protected YeiXsensAdapter createAdapter() {
        return adapter;
    }
}
