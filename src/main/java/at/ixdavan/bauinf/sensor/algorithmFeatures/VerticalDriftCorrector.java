/*
 * Runs at the end of each step and holds the height at the previous step's value unless stairs
 * were detected.
 */
package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

/**
 * Holds the height on steps without stairs: the height change of such a step is taken as
 * vertical drift, summed in verticalDrift, and removed from posZ.
 */
public class VerticalDriftCorrector extends AlgorithmFeatureBase {

    public VerticalDriftCorrector() {
        super(null);
    }

    @Override
    public void finishStep(List<double[]> stepSamples, List<double[]> intervalSamples) {
        // For example, lastZ 1.0 and posZ 1.2 without stairs add 0.2 to verticalDrift and reset
        // posZ to 1.0.
        if (!variables.stairsDetected) {
            variables.verticalDrift += variables.posZ - variables.lastZ;
            variables.posZ = variables.lastZ;
        }
        // Updated on every step, so after a step on stairs the new height becomes the reference.
        variables.lastZ = variables.posZ;
    }
}
