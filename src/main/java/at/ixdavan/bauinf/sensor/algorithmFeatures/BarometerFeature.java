package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

/**
 * Built with null variables; apply must bind an AlgorithmVariables before computeStep, or every
 * field access throws.
 */
public class BarometerFeature extends AlgorithmFeatureBase{
    public BarometerFeature() {
        super(null);
    }

    @Override
    public void computeStep(List<double[]> stepSamples, List<double[]> intervalSamples) {
        //Pressure readings from barometer: this part calculates height differences from pressure
        // readings using approximation of standard atmosphere equations
        if (variables.baroDataAvailable || variables.storeOnlyBaroData) {
            if (variables.sampleCounter == 0) { // On the first step we initialize the baro measurements to have dummy values in the buffer.
                if (stepSamples.get(0)[variables.pressureIndex] != 0)
                    variables.baroHeight = stepSamples.get(0)[variables.pressureIndex]; // save initial pressure reading for later use
                // If the first reading is 0, the reference keeps the earlier baroHeight value.
                variables.baroReference = variables.baroHeight;
                for (int i = 0; i < variables.barometerStackSize; i++) {
                    variables.baroStack[i] = variables.baroReference; // fill the stack with the initial pressure measurement, to have sane baro values
                }

                variables.heightEstimate = variables.initialHeight;
            }

            // --------------------------------------------------------------------------
            // calculating relative height from pressure data
            // --------------------------------------------------------------------------
            if (stepSamples.get(1)[variables.pressureIndex] > 80000) { // if the read pressure is more than 80kPa
                if (Math.abs(stepSamples.get(1)[variables.pressureIndex] - stepSamples.get(0)[variables.pressureIndex]) > 5000)  // if the pressure difference between the last sample
                { // and the current sample is too big
                    stepSamples.get(1)[variables.pressureIndex] = stepSamples.get(0)[variables.pressureIndex];  // than replace the current measured value with the previous one
                }

                if (variables.baroReference == 0)
                    variables.baroHeight = stepSamples.get(1)[variables.pressureIndex]; // save initial pressure reading for later use
                variables.baroReference = stepSamples.get(1)[variables.pressureIndex]; // save last read pressure reading

                shiftIn(variables.baroStack, variables.barometerStackSize, stepSamples.get(1)[variables.pressureIndex]); // Shift sensor reading into stack
                for (int i = 0; i < variables.barometerStackSize; i++) {
                    if (variables.baroStack[i] < 80000) {
                        variables.baroStack[i] = variables.baroReference; // Check if there are unphysical pressure values in the stack and replace with pressure of last step.
                    }
                }

            } else {
                shiftIn(variables.baroStack, variables.barometerStackSize, variables.baroReference); //Shift last step pressure into stack to replace false pressure measurements.
            }

            // Once the stack has filled over the first barometerStackSize steps, its mean becomes
            // the fixed reference pressure baroHeight.
            if (variables.sampleCounter == variables.barometerStackSize - 1) {
                variables.baroHeight = mean(variables.baroStack, variables.barometerStackSize); //mean value of the pressure array as the reference pressure
            }
        } // end if (baroDataAvailable)

        // --------------------------------------------------------------------------
        // calculating height difference between height at baroReference = baroHeight and the current height at step end
        // using baroHeight and baroReference

        if (variables.baroReference != 0) {
            // The pressure drop from the reference, scaled by 0.08, gives height, so falling
            // pressure means rising height. A mean 12.5 below the reference gives +1.0. The result
            // is then smoothed over verticalStepStack.
            variables.baroHeightDelta = -(mean(variables.baroStack, variables.barometerStackSize) - variables.baroHeight) * 0.08;
            shiftIn(variables.verticalStepStack, variables.verticalStepStackSize, variables.baroHeightDelta);
            variables.baroHeightDelta = mean(variables.verticalStepStack, variables.verticalStepStackSize);
        } // end if (variables.baroReference)
    }

    /**
     * Chooses the height source and adds initialHeight last. This runs on every path, so
     * initialHeight is added even when no branch above set heightEstimate.
     */
    @Override
    public void finishStep(List<double[]> stepSamples, List<double[]> intervalSamples) {
        if (variables.storeOnlyBaroData && (variables.baroReference != 0)) {
            variables.heightEstimate = variables.baroHeightDelta;
        }

        if ((!variables.doBaroDataFusion) && (!variables.storeOnlyBaroData)) {
            variables.heightEstimate = variables.lastBaroHeight;
        }

        if (variables.doBaroDataFusion && (variables.baroReference != 0) && (!variables.storeOnlyBaroData)) {
            // With fusion on, the barometer height is taken only when stairCounter reaches
            // stepsForBaroUpdate. That also resets the counter. Otherwise the last accepted height
            // is held.
            if (variables.stairCounter == variables.stepsForBaroUpdate) {
                variables.heightEstimate = variables.baroHeightDelta;
                variables.lastBaroHeight = variables.baroHeightDelta;
                variables.stairCounter = 0;
            } else {
                variables.heightEstimate = variables.lastBaroHeight;
            }
        }
        variables.heightEstimate = variables.heightEstimate + variables.initialHeight;
    }

}
