/*
 * Declares the per-step hooks a feature implements, a shouldRun test plus beforeStep, computeStep,
 * afterStep and finishStep, each given the step's and the interval's sample lists.
 */
package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

/**
 * Interface für alle AlgorithmFeatures
 */
public interface AlgorithmFeature extends  SampleProcessor {

    public boolean shouldRun(List<double[]> stepSamples, List<double[]> intervalSamples);

    public void beforeStep(List<double[]> stepSamples, List<double[]> intervalSamples);

    public void computeStep(List<double[]> stepSamples, List<double[]> intervalSamples);

    public void afterStep(List<double[]> stepSamples, List<double[]> intervalSamples);

    public void finishStep(List<double[]> stepSamples, List<double[]> intervalSamples);
}
