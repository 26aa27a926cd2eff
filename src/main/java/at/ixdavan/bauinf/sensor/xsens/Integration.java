/*
 * Abstract base for step-based position integrators. It buffers incoming rows until a window of
 * getWindowSize() entries can be built, then subclasses slide that window one row at a time with
 * shiftSample and return RawPosition lists from integrate. Shared state is the window, the last
 * integrated row in previousSample, and a pause flag set through StateListener. When a subclass
 * reports usesGps, it attaches an IntegrationTracker to the first GPS-based sensor the
 * application's sensor manager lists, and finalize stops it. Subclasses call prepareSamples at the
 * start of integrate, before reading samples or previousSample.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.CoordinateSource;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.StateListener;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * base class for the (FIR-) filtered integration implementations
 */
public abstract class Integration implements StateListener {
    public static final int INDEX_0 = 0;
    public static final int INDEX_1 = 1;
    public static final int INDEX_2 = 2;
    public static final int INDEX_3 = 3;
    public static final int INDEX_4 = 4;
    public static final int INDEX_5 = 5;
    public static final int INDEX_6 = 6;
    public static final int INDEX_7 = 7;
    public static final int INDEX_8 = 8;
    public static final int INDEX_9 = 9;
    public static final int INDEX_10 = 10;
    public static final int INDEX_11 = 11;
    public static final int INDEX_12 = 12;
    public static final int INDEX_13 = 13;
    public static final int INDEX_14 = 14;
    public static final int INDEX_15 = 15;
    public static final int INDEX_16 = 16;
    public static final int INDEX_17 = 17;
    public static final int INDEX_18 = 18;
    public static final int INDEX_19 = 19;
    public static final int INDEX_20 = 20;
    public static final int INDEX_21 = 21;
    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(Integration.class);
    private static final org.apache.log4j.Logger specialLogger = org.apache.log4j.Logger.getLogger("SPECIAL_ALGORITHM_LOGGER");
    protected Configuration settings;
    protected CoordinateSource filter;
    private boolean paused = false;
    /**
     * Last integrated row in the layout [time, x, y, z]. prepareSamples creates it from the first
     * incoming timestamp with zero components, and subclasses replace it after every processed
     * row, so it is set before any integration loop reads it.
     */
    protected double[] previousSample;
    protected double[] referenceSample;
    private IntegrationTracker gpsUpdater;
    /**
     * Holds rows taken from accelerations, with the matching originalSamples rows in
     * tmpInitOthers, until getWindowSize() - 1 have arrived, possibly across several calls. Both
     * are set back to null once the window is built.
     */
    private ArrayList<double[]> tmpInitSamples;
    private ArrayList<double[]> tmpInitOthers;
    /**
     * Sliding window of copied rows. It stays null until enough rows are buffered; after that
     * shiftSample keeps its length at getWindowSize().
     */
    protected ArrayList<double[]> samples;
    /**
     * Copies of the originalSamples rows collected during initialization, with the same
     * one-element placeholder at index 0 as samples.
     */
    protected ArrayList<double[]> sampleHistory;
    protected CoordinateSource secondFilter;

    /**
     * initGpsUpdater runs here, before the subclass constructor body, so usesGps must not depend
     * on subclass fields set in that body. prepareSamples retries the setup later.
     */
    public Integration(Configuration settings) {
        this.settings = settings;
        initGpsUpdater();
    }

    protected void reset() {
    }

    /**
     * Consumes rows from the front of both lists until the window can be built. It returns a list
     * holding only a freshly created previousSample, or an empty list. Afterwards either samples
     * is set or accelerations has been emptied, so a caller's loop over accelerations never reads
     * a null window. Example: window size 9 needs 8 rows. A first call with 5 rows buffers all of
     * them and returns with samples null; a second call with 10 rows takes 3 more and leaves 7 for
     * integration.
     */
    protected ArrayList<double[]> prepareSamples(List<double[]> accelerations, List<double[]> originalSamples) {
        ArrayList<double[]> result = new ArrayList<double[]>();
        // initialization with first value
        if (previousSample == null && accelerations.size() > 0) {
            previousSample = new double[]{accelerations.get(0)[0], 0.0, 0.0, 0.0};
            result.add(previousSample);
        }

        // initialization calculate start values for the first fixed number of timesteps
        if (samples == null) {
            if (tmpInitSamples == null) {
                tmpInitSamples = new ArrayList<double[]>();
                tmpInitOthers = new ArrayList<double[]>();
            }
            while (tmpInitSamples.size() < getWindowSize() - 1 && accelerations.size() > 0) {
                tmpInitSamples.add(accelerations.remove(0));
                // originalSamples is consumed in lockstep, so it must hold at least as many rows
                // as accelerations hands over here.
                tmpInitOthers.add(originalSamples.remove(0));
            }
            if (tmpInitSamples.size() >= getWindowSize() - 1) {
                // The window gets getWindowSize() entries: a one-element placeholder plus the
                // buffered rows. The first shiftSample drops the placeholder, so subclasses read
                // index 0 only after a shift.
                samples = new ArrayList<double[]>();
                // padding index 0
                samples.add(new double[1]);
                sampleHistory = new ArrayList<double[]>();
                sampleHistory.add(new double[1]);

                // transfer the first getWindowSize() - 1 collected samples
                for (int j = 0; j < getWindowSize() - 1; j++) {
                    double[] accel = tmpInitSamples.remove(0);
                    double[] tmp = new double[accel.length];
                    // Rows are copied, so later in-place changes to the window do not reach the
                    // caller's arrays.
                    System.arraycopy(accel, 0, tmp, 0, accel.length);
                    samples.add(tmp);
                    accel = tmpInitOthers.remove(0);
                    tmp = new double[accel.length];
                    System.arraycopy(accel, 0, tmp, 0, accel.length);
                    sampleHistory.add(tmp);
                }

                if (tmpInitSamples.size() != 0) {
                    logger.error("tmpInitSamples should be empty, size = " + tmpInitSamples.size());
                }
                tmpInitSamples = null;
                tmpInitOthers = null;
            }
        }
        // GPS setup is retried on every call until a tracker exists, so a GPS sensor registered
        // after construction is still picked up.
        if (gpsUpdater == null && usesGps()) {
            initGpsUpdater();
        }
        return result;
    }

    /**
     * Drops the oldest window row and appends a copy of the next incoming row, so the window
     * length stays the same and the former index 2 becomes index 1. accelerations must be
     * non-empty.
     */
    protected static void shiftSample(List<double[]> accelerations, List<double[]> samples) {
        // use "copy on write" semantics for arrays
        samples.remove(0);
        double[] tmp = accelerations.remove(0);
        double[] val = new double[tmp.length];
        System.arraycopy(tmp, 0, val, 0, tmp.length);
        samples.add(val);
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void onStateChanged(boolean paused) {
        // Subclasses read this flag through isPaused, for example to switch step thresholds.
        this.paused = paused;
    }

    /**
     * logs the message at trace level on the special algorithm logger
     */
    protected void logTrace(String msg) {
        specialLogger.trace(msg);
    }

    /**
     * Attaches a tracker to the first GPS-based sensor in the manager's key list; any further GPS
     * sensors are only logged. It does nothing when usesGps is false or a tracker already exists.
     */
    private void initGpsUpdater() {
        if (usesGps() && gpsUpdater == null) {
            SensorManager sensorManager = ApplicationState.getSensorManager();
            // search for a gps sensor and use it
            for (SensorId sensorId : sensorManager.getSensorKeys(new SensorType[0])) {
                if (sensorId.type.isGpsBased()) {
                    if (gpsUpdater == null) {
                        gpsUpdater = new IntegrationTracker(this, sensorManager.getSensor(sensorId));
                        logger.info("successfully initialized gpsUpdater with sensor: " + sensorId);
                    } else {
                        logger.error("multiple GPS sensors found. Not used: " + sensorId);
                    }
                }
            }
        }
    }

    /**
     * finalizes and cleans up all data allocated in this Integration
     */
    @Override
    public void finalize() {
        // cleanup gpsUpdater
        if (gpsUpdater != null) {
            // Nulling the tracker after stopping it makes repeated calls do nothing.
            gpsUpdater.stop();
            gpsUpdater = null;
        }
    }

    public abstract boolean usesGps();

    /**
     * Implementations consume rows from the front of accelerations and the matching
     * originalSamples, and return the positions produced from this batch. State carries over
     * between calls.
     */
    public abstract ArrayList<RawPosition> integrate(List<double[]> accelerations, List<double[]> originalSamples);

    /**
     * 'calibrates' the integration by setting the initial values for the used filter
     * @param calibrationSamples samples that are assumed to record an idle state
     */
    public abstract void setInitialSamples(ArrayList<double[]> calibrationSamples);

    protected abstract XsensCalibrator getFilter();

    /**
     * Number of rows the sliding window holds. Both the buffering in prepareSamples and the index
     * ranges the subclasses read depend on it.
     */
    public abstract int getWindowSize();

    /**
     * indicates whether the integration algorithm has the start values calculated
     * @return true if the filter has start values
     */
    public abstract boolean hasResult();
}
