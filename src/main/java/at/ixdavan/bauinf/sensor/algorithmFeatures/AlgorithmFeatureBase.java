/*
 * Gives each feature no-op versions of every hook, a shouldRun that returns false, and a reference
 * to the shared AlgorithmVariables. It also offers static helpers for rolling buffers, mean and
 * standard deviation. Subclasses override only the hooks they need and exchange state through
 * variables, with enabled recording whether that reference is set.
 */
package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

/**
 * Basisklasse für alle AlgorithmFeatures
 */

public abstract class AlgorithmFeatureBase implements AlgorithmFeature {
    protected AlgorithmVariables variables;
    protected boolean enabled = false;

    public AlgorithmFeatureBase(AlgorithmVariables av){
        setVariables(av);
    }

    /**
     * Passing null leaves the feature disabled; AlgorithmVariables.ALGORITHM_FEATURE.apply calls
     * this to attach shared state after construction.
     */
    public void setVariables(AlgorithmVariables av) {
        variables = av;
        enabled = (av!=null);
    }

    @Override
    public void onStart(List<double[]> stepSamples, List<double[]> intervalSamples) {

    }

    @Override
    public void onSample(List<double[]> stepSamples, List<double[]> intervalSamples) {

    }

    @Override
    public void onStop(List<double[]> stepSamples, List<double[]> intervalSamples) {

    }

    @Override
    public boolean shouldRun(List<double[]> step, List<double[]> interval) {
        return false;
    }

    @Override
    public void beforeStep(List<double[]> stepSamples, List<double[]> intervalSamples) {

    }

    @Override
    public void computeStep(List<double[]> stepSamples, List<double[]> intervalSamples) {

    }

    @Override
    public void afterStep(List<double[]> stepSamples, List<double[]> intervalSamples) {

    }

    @Override
    public void finishStep(List<double[]> stepSamples, List<double[]> intervalSamples) {

    }


    /**
     * Moves elements 0..arraySize-2 up one slot, dropping the last, then puts newValue at index 0;
     * e.g. {3,2,1} with 4 becomes {4,3,2}. The array needs at least one element, and arraySize
     * must not exceed its length.
     */
    protected static void shiftIn(double[] array, int arraySize, double newValue) {
        // Shift array
        for (int i = arraySize - 1; i >= 1; i--) {
            array[i] = array[i - 1];
        }

        // Insert new value
        array[0] = newValue;
    }

    /**
     * Same shift for the first four columns only, so every row and newRow need at least four
     * entries.
     */
    protected static void shiftInRow(double[][] array, int arraySize, double[] newRow) {
        // Shift array elementwise
        for (int col = 0; col < 4; col++) {
            for (int row = arraySize - 1; row >= 1; row--) {
                array[row][col] = array[row - 1][col];
            }

            // Insert new value
            array[0][col] = newRow[col];
        }
    }

    protected static double standardDeviation(double[] array, int arraySize) {
        // Calculate mean value
        double sum = 0;
        double m = mean(array, arraySize);

        // Calculate standard deviation
        for (int i = 0; i < arraySize; i++) {
            sum += Math.pow((array[i] - m), 2.0);
        }

        // Divides by arraySize-1 as a sample deviation; {1,3} gives mean 2, sum 2 and sqrt(2) ≈
        // 1.414, while arraySize 1 gives 0/0, i.e. NaN.
        return Math.sqrt(sum / (arraySize - 1));
    }

    protected static double mean(double[] vector, int size) {
        double totalSum = 0;

        for (int i = 0; i < size; i++) {
            totalSum += vector[i];
        }
        // Averages only the first size entries; size 0 yields NaN.
        return totalSum / size;
    }
}
