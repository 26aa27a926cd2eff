package at.ixdavan.bauinf.sensor.android;

import at.ixdavan.bauinf.sensor.StateListener;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Base for step-based dead reckoning over a sliding window of samples. Subclasses must call
 * prepareSamples before shiftWindow, because samples stays null until the window has been primed
 * with getWindowSize() - 1 entries.
 */
public abstract class Integration implements StateListener {
    private static final Logger logger = Logger.getLogger(Integration.class);

    protected ArrayList<double[]> samples;
    protected Configuration settings;
    protected double[] lastSample;
    private boolean initialized = false;
    private ArrayList<double[]> initSamples;

    public Integration(Configuration settings) {
        this.settings = settings;
    }

    /**
     * The length of the internal sliding window, to be defined by concrete sub classes.
     * @return the length of the window as number of samples.
     */
    public abstract int getWindowSize();

    /**
     * Get an instance of the step calibration procedure.
     * @return the calibration procedure.
     */
    protected abstract Calibration getDetector();

    /**
     * Perform integration according to the given samples. Note that the internal sample window is filled up first,
     * if at least (window size - 1) unprocessed samples are found in <code>unprocessed</code>. Samples are detached
     * from this list, i.e. list must be regarded as dirty regardless of outcome.
     * @param unprocessed samples to be considered.
     * @return list of estimates, if enough step data is available.
     */
    public abstract ArrayList<double[]> process(ArrayList<double[]> unprocessed);

    /**
     * Determines if the calibration step has performed already successfully.
     * @return true if a step has been detected during calibration, false otherwise.
     */
    public abstract boolean hasStep();

    /**
     * Feeds in steps from the given sample list.
     * @param samples the samples to be scanned for steps.
     */
    public abstract void feed(ArrayList<double[]> samples);

    /**
     * Drops the oldest entry and appends a copy of the head of unprocessed, so the window size
     * never changes. This needs samples to be non-null and unprocessed to be non-empty.
     */
    protected void shiftWindow(ArrayList<double[]> unprocessed) {
        samples.remove(0);

        // performs deep copy
        double[] src = unprocessed.remove(0);
        double[] sample = new double[src.length];
        System.arraycopy(src, 0, sample, 0, src.length);

        samples.add(sample);
    }

    protected ArrayList<double[]> prepareSamples(ArrayList<double[]> unprocessed) {
        ArrayList<double[]> result = new ArrayList<double[]>();

        // The first sample seen seeds lastSample with its timestamp and zero integrals. The
        // integration in subclasses adds onto lastSample, so it must exist before the first window
        // shift.
        if (lastSample == null && unprocessed.size() > 0) {
            lastSample = new double[]{unprocessed.get(0)[0], 0, 0, 0};
            result.add(lastSample);
        }
        if (samples == null) {
            if (initSamples == null) {
                initSamples = new ArrayList<double[]>();
            }
            // The window can be filled across several calls. initSamples keeps the partial fill
            // until getWindowSize() - 1 samples have arrived.
            while (initSamples.size() < getWindowSize() - 1 && unprocessed.size() > 0) {
                initSamples.add(unprocessed.remove(0));
            }
            if (initSamples.size() >= getWindowSize() - 1) {
                samples = new ArrayList<double[]>();
                // A one-element placeholder occupies slot 0. The first shiftWindow removes it,
                // which leaves exactly getWindowSize() real samples.
                samples.add(new double[1]);
                for (int i = 0; i < getWindowSize() - 1; i++) {
                    // performs deep copy
                    double[] src = initSamples.remove(0);
                    double[] sample = new double[src.length];
                    System.arraycopy(src, 0, sample, 0, src.length);

                    samples.add(sample);
                }
                if (initSamples.size() != 0) {
                    logger.error("tmpInitSamples should be empty, size = " + initSamples.size());
                }
                // Set to null so a later call with samples already built never fills the window
                // again.
                initSamples = null;
            }
        }

        return result;
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void onStateChanged(boolean newState) {
        initialized = newState;
    }
}
