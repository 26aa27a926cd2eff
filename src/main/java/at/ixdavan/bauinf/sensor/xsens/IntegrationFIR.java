package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * integration using the FIR approach with a sliding window step detection
 */
public class IntegrationFIR extends Integration {
    /**
     * the threshold used to determine whether the quiver step is active or paused
     */
    private final double accelThreshold;
    private final double rotThreshold;
    /**
     * the coefficients used within the convolution
     */
    private final double[] coefficients;
    private ArrayList<double[]> sampleWindow;

    private XsensCalibrator filter4;

    public IntegrationFIR(Configuration settings) {
        super(settings);
        // Fixed thresholds here; they are not read from the configuration.
        accelThreshold = 2.5; // threshold for quiverstep detection
        rotThreshold = 0.75;
        coefficients = new double[]{1.0, -1.0, 1.0};
        sampleWindow = new ArrayList<double[]>();
        filter4 = new XsensCalibrator(false, settings);
    }

    /**
     * for the FIR algorithm, this value is fixed to 19
     *
     * @return the window-size is uneven && greater or equal 3
     */
    @Override
    public int getWindowSize() {
        // samples.get(9) is the centre of the 19-entry window, and mean/stdDev read entries 0 to
        // 18.
        return 19;
    }

    @Override
    public void setInitialSamples(ArrayList<double[]> calibrationSamples) {
        // Start values are fixed and do not depend on calibrationSamples; column 3 holds the
        // gravity value.
        double[] startSample = new double[14];
        startSample[3] = 9.81; // setzt Urwert fuer Erdbeschleunigung
        filter4.setStartValues(new double[][]{ startSample, new double[startSample.length] });
    }

    @Override
    public boolean hasResult() {
        return (filter4.getStartValues() != null);
    }

    @Override
    public boolean usesGps() {
        return false;
    }

    @Override
    protected XsensCalibrator getFilter() {
        return filter4;
    }

    /**
     * performs the quiver step detection and the integration using the FIR algorithm (?)
     * the implementation uses a sliding window approach
     * @param accelerations the acceleration data in [m/(s^2)]
     * @param originalSamples the samples that are the origin for the giving acceleration data
     * @return a list of all calculated positions
     */
    @Override
    public ArrayList<RawPosition> integrate(List<double[]> accelerations, List<double[]> originalSamples) {
        // initialize "samples" and internal state
        prepareSamples(accelerations, originalSamples);

        ArrayList<RawPosition> result = new ArrayList<RawPosition>();

        /* PLEASE NOTE:
         * index 4 of a window entry holds 1.0 if a step was detected,
         * indices 5 to 7 hold the velocity and indices 8 to 10 the position
         */

        while (accelerations.size() > 0) {
            shiftSample(accelerations, samples);

            // The centre entry is classified using the 10 entries before and including it and the
            // 10 from it on.
            double[] currentSample = samples.get(9);

            double[] window = new double[]{currentSample[0], currentSample[1], currentSample[2], currentSample[3],
                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};

            // quiverstep detection
            double meanFL = mean(samples, 3, 0, 10);
            double meanFM = mean(samples, 3, 9, 10);
            double stdevFL = stdDev(samples, 3, 0, 10, meanFL);
            double stdevFM = stdDev(samples, 3, 9, 10, meanFM);
            // Column 3 counts as step when both halves vary by at least rotThreshold or either
            // half's mean reaches accelThreshold.
            boolean stepA = !((stdevFL < rotThreshold) || (stdevFM < rotThreshold));
            boolean stepF = !((Math.abs(meanFL) < accelThreshold) && (Math.abs(meanFM) < accelThreshold));
            window[4] = (stepF || stepA) ? 1.0 : 0.0;
            // end quiver step

            // Fensterintegration
            sampleWindow.add(window);
        }

        // Keeps entries across calls; processing needs more than 33 so indices 0 to 33 exist for
        // the step checks at 5, 16 and 27 with their neighbours plus 5.
        while (sampleWindow.size() > 33) { // fenstergroesse fuer integration
            double[] dataCurrent = sampleWindow.get(16); // entspricht data[k]
            double[] dataPrev = sampleWindow.get(15); // entspricht data[k-1]

            boolean stepAtK = isStepPhase(sampleWindow, 5);
            boolean stepAtKm400ms = isStepPhase(sampleWindow, 5 + 11);
            boolean stepAtKm800ms = isStepPhase(sampleWindow, 5 + 2 * 11);

            /* evaluation of the phases: step/pause/end-of-step */
            boolean isStep = (!stepAtKm400ms && stepAtKm800ms) && stepAtK
                    || stepAtKm400ms
                    || (!stepAtKm400ms && stepAtKm800ms) && stepAtK && stepAtKm400ms;
            double deltaT = (dataCurrent[0] - dataPrev[0]);

            if (isStep) {
                // op1 velocity : F
                for (int a = 0; a < 3; a++) {
                    // Velocity is integrated only during step phases and zeroed otherwise, so
                    // positions move only while stepping.
                    dataCurrent[5+a] = dataCurrent[1+a] * deltaT + dataPrev[5+a];
                }
            } else {
                // no step: velocity is set to zero
                dataCurrent[5] = 0.0;
                dataCurrent[6] = 0.0;
                dataCurrent[7] = 0.0;
            }

            // B: Integration from velocity: xyz 8,9,10
            double[] temp = new double[]{dataCurrent[0], 0.0, 0.0, 0.0};
            for (int a = 0; a < 3; a++) {
                // Coefficients 1, -1, 1 invert the second axis.
                dataCurrent[8+a] = dataCurrent[5+a] * deltaT * coefficients[a] + dataPrev[8+a];
                temp[1+a] = dataCurrent[8+a];
            }

            // The first two integrated axes are swapped in the output position.
            RawPosition resultPosition = new RawPosition(temp[0], temp[2], temp[1], temp[3]); //TODO data ordering
            result.add(resultPosition);

            sampleWindow.remove(0); // verschieben des Datenfensters
        }

        return result;
    }

    /**
     * checks whether the entry at the given index counts as a step phase using the step flags
     *
     * @param windowRef the sliding window array of double values
     * @param idx       index of the entry to check
     * @return true, if the entry is flagged as step or both neighbours 5 entries away are
     */
    private boolean isStepPhase(List<double[]> windowRef, final int idx) {
        double w1 = ((windowRef.get(idx-5) [4] == 1.0) ? 1 : 0);
        double w2 = ((windowRef.get(idx)   [4] == 1.0) ? 1 : 0);
        double w3 = ((windowRef.get(idx+5) [4] == 1.0) ? 1 : 0);
        // True when the entry is flagged and at least one neighbour 5 entries away is flagged too.
        return !((w2 == 0.0 && w3 == 0.0) || (w2 == 0.0 && w1 == 0.0));
    }

    /**
     * computes the mean value for the given data array and offset at the provided index
     *
     * @param index  the index used within the array ("axis")
     * @param offset the first list entry to use
     * @param n      number of entries
     * @return mean value for the values at index
     */
    private double mean(List<double[]> array, final int index, final int offset, final int n) {
        double sum = 0;
        for (int i = 0; i < n; i++) {
            sum += array.get(i + offset)[index];
        }
        return sum / n;
    }

    /**
     * Population standard deviation, dividing by n; n must be positive.
     */
    private double stdDev(List<double[]> array, final int index, final int offset, final int n, double avg) {
        double sum = 0;
        double deviation = 0.0;
        for (int i = 0; i < n; i++) {
            deviation = array.get(offset + i)[index] - avg;
            sum += deviation * deviation;
        }
        return Math.sqrt(sum / n);
    }
}
