/*
 * Declares start, per-sample and stop callbacks, each given the current step's samples and the
 * interval's samples.
 */
package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

public interface SampleProcessor {
    public void onStart(List<double[]> stepSamples, List<double[]> intervalSamples);

    public void onSample(List<double[]> stepSamples, List<double[]> intervalSamples);

    public void onStop(List<double[]> stepSamples, List<double[]> intervalSamples);

}
