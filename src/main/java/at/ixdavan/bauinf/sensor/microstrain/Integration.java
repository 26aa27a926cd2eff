/*
 * Base for integrators that consume batches of timestamped sample arrays through a sliding window.
 * A subclass's integrate first calls prepareSamples, which seeds lastSample and fills the window,
 * possibly across several batches. It then calls shiftSample once for each remaining input sample.
 * The initialized flag is set through the StateListener callback and read by subclasses.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.StateListener;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public abstract class Integration implements StateListener{

    private static final Logger LOG = Logger.getLogger(Integration.class);

    protected ArrayList<double[]> samples;
    protected double[] lastSample;

    private ArrayList<double[]> initSamples;

    private boolean initialized = false;
    protected Configuration settings;

    public Integration(Configuration settings) {
        this.settings = settings;
    }


    public abstract int getWindowSize();


    public abstract ArrayList<double[]> integrate(ArrayList<double[]> sampleQueue);

    protected abstract Calibration getAccelRange();

    /**
     * Moves samples from inputQ into initSamples until windowSize - 1 are held, then builds the
     * window behind a dummy entry that the first shiftSample drops. With a window of 9, the dummy
     * plus eight copies become nine real samples after one shift. If inputQ runs dry first,
     * samples stays null and inputQ is left empty, so no shift follows.
     */
    protected ArrayList<double[]> prepareSamples(ArrayList<double[]> inputQ) {
        ArrayList<double[]> outputQ = new ArrayList<>();

        if(lastSample == null) {
            if(inputQ.size() > 0) {
                //initialize lastSample
                lastSample = new double[]{inputQ.get(0)[0], 0, 0, 0};
                outputQ.add(lastSample);
            }
        }

        int fillUpTo = getWindowSize() - 1;

        if(samples == null) {

            if(initSamples == null) {
                initSamples = new ArrayList<>();
            }

            while (initSamples.size() < fillUpTo && inputQ.size() > 0) {
                initSamples.add(inputQ.remove(0));
            }

            if(initSamples.size() >= fillUpTo) {
                samples = new ArrayList<>();
                samples.add(new double[1]);//this is the dummy entry
                for(int i=0; i < fillUpTo; i++) {
                    double[] sample = initSamples.remove(0);
                    double[] newSample = new double[sample.length];
                    System.arraycopy(sample, 0, newSample, 0, sample.length);
                    samples.add(newSample);
                }
                if(initSamples.size() != 0) {
                    LOG.error("tmpInitSamples should be empty, size = " + initSamples.size());
                }
                initSamples = null;
            }
        }

        return outputQ;
    }

    /**
     * Requires a built window and a non-empty queue. Removing the oldest entry before appending
     * keeps the window size constant. Appended rows are copies, so in-place edits leave the
     * caller's arrays untouched.
     */
    protected void shiftSample(ArrayList<double[]> queue) {
        samples.remove(0);

        double[] sample = queue.remove(0);
        double[] newSample = new double[sample.length];
        System.arraycopy(sample, 0, newSample, 0, sample.length);
        samples.add(newSample);
    }
    
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void onStateChanged(boolean state) {
        initialized = state;
    }

}
