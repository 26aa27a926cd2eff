/*
 * Base for turning YEI sensor samples into positions. Subclasses supply the window size, sensor
 * availability, sample updates and position computation. This class builds the first sampling
 * window and holds the latest GPS fix and barometer pressure, which GpsHandler and
 * BarometerHandler write directly into its fields. processInitialSamples gathers the first
 * getSampleSize() - 1 samples across calls and retries starting the handlers, and finalize stops
 * them.
 */
package at.ixdavan.bauinf.sensor.yei;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.StateListener;
import at.ixdavan.bauinf.sensor.nmea.GgaSentence;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class YeiBaseIntegration implements StateListener {

    public static final int CHANNEL_0 = 0, CHANNEL_1 = 1, CHANNEL_2 = 2, CHANNEL_3 = 3, CHANNEL_4 = 4,
            CHANNEL_5 = 5, CHANNEL_6 = 6, CHANNEL_7 = 7, CHANNEL_8 = 8, CHANNEL_9 = 9,
            CHANNEL_10 = 10, CHANNEL_11 = 11, CHANNEL_12 = 12, CHANNEL_13 = 13, CHANNEL_14 = 14,
            CHANNEL_15 = 15, CHANNEL_16 = 16, CHANNEL_17 = 17, CHANNEL_18 = 18, CHANNEL_19 = 19,
            CHANNEL_20 = 20, CHANNEL_21 = 21;

    private static final Logger LOG = Logger.getLogger(YeiBaseIntegration.class);
    private static final Logger SPECIAL_LOG = Logger.getLogger("SPECIAL_ALGORITHM_LOGGER");
    private GpsHandler gpsHandler;

    private BarometerHandler barometerHandler;

    /**
     * Buffers samples and values across calls until enough exist for the first window, then reset
     * to null.
     */
    private ArrayList<double[]> tmpInitSamples;

    private ArrayList<double[]> tmpInitValues;

    /**
     * Set once from the first value of the first sample seen, with the other three entries zero.
     */
    protected double[] startValues;

    protected double[] lastValues;

    protected GgaSentence prevSample;
    protected GgaSentence currentSample;
    private boolean active = false;

    /**
     * Null until the first window is complete. After that, each list starts with a one-element
     * placeholder followed by getSampleSize() - 1 copied arrays.
     */
    protected ArrayList<double[]> xSamples, ySamples;

    protected double prevPressure = 0;
    protected double pressure = 0;

    protected Configuration settings;

    /**
     * startGpsListener calls the abstract isSensorAvailable before any subclass constructor body
     * has run. GPS may therefore stay unstarted until processInitialSamples tries again.
     */
    public YeiBaseIntegration(Configuration settings) {
        this.settings = settings;
        startGpsListener();
    }

    public abstract boolean isRunning();

    public abstract boolean isSensorAvailable();

    /**
     * Gets the size of the sampling window.
     */
    public abstract int getSampleSize();

    protected void onInit() {}

    /* starts GPS and barometer handlers, and obtains initial start values */
    protected ArrayList<double[]> processInitialSamples(List<double[]> samples,
                                                        List<double[]> vals) {
        // Returns the start values only on the call that first sets them, otherwise an empty list.
        // Elements are removed from the front of samples and vals, so both must be mutable and
        // vals at least as long as samples.
        ArrayList<double[]> calibrated = new ArrayList<>();
        if (startValues == null && samples.size() > 0) {

            /* start values */
            startValues = new double[]{samples.get(0)[0], 0, 0, 0};
            calibrated.add(startValues);
        }

        if (xSamples == null) {

            /* create arrays on first update */
            if (tmpInitSamples == null) {
                tmpInitSamples = new ArrayList<>();
                tmpInitValues = new ArrayList<>();
            }
            /* collects initial samples */
            while (tmpInitSamples.size() < getSampleSize() - 1 && samples.size() > 0) {
                // The loop stops at getSampleSize() - 1 and leaves the rest in the caller's lists.
                // With size 5, a first batch of 3 is kept whole, and only one of a next batch of 2
                // is taken.
                tmpInitSamples.add(samples.remove(0));
                tmpInitValues.add(vals.remove(0));
            }
            /* finally, copy all collected samples */
            if (tmpInitSamples.size() >= getSampleSize() - 1) {
                // With size 5, each list ends with five entries: the placeholder and four copies,
                // independent of the caller's arrays.
                xSamples = new ArrayList<>();
                xSamples.add(new double[1]);
                ySamples = new ArrayList<>();
                ySamples.add(new double[1]);
                for (int i = 0; i < getSampleSize() - 1; i++) {
                    double[] w;
                    w = tmpInitSamples.remove(0);
                    double[] tmp = new double[w.length];
                    System.arraycopy(w, 0, tmp, 0, w.length);
                    xSamples.add(tmp);
                    w = tmpInitValues.remove(0);
                    tmp = new double[w.length];
                    System.arraycopy(w, 0, tmp, 0, w.length);
                    ySamples.add(tmp);
                }
                if (tmpInitSamples.size() != 0)
                    LOG.error("tmpInitSamples should be empty, size = " + tmpInitSamples.size());
                tmpInitSamples = null;
                tmpInitValues = null;
            }
        }
        // Retried on every call, so a sensor that was unavailable earlier can still be picked up.
        if (barometerHandler == null && isSensorAvailable()) {
            startBarometerListener();
        }
        if (gpsHandler == null && isSensorAvailable()) {
            startGpsListener();
        }
        return calibrated;
    }

    /**
     * Drops the head of vals and appends a copy of the head of window. vals keeps its length while
     * window shrinks by one: window [a, b] and vals [p, q] become [b] and [q, a'].
     */
    protected static void shiftSample(List<double[]> window,
                                      List<double[]> vals) {
        vals.remove(0);
        double[] w = window.remove(0);
        double[] tmp = new double[w.length];
        System.arraycopy(w, 0, tmp, 0, w.length);
        vals.add(tmp);
    }

    public abstract void updateSamples(ArrayList<double[]> calibrated);

    public abstract ArrayList<RawPosition> computePositions(List<double[]> samples, List<double[]> vals);

    public boolean isActive() {
        return active;
    }

    @Override
    public void onStateChanged(boolean running) {
        this.active = running;
    }

    /* used to log information on core algorithm */
    protected void logTrace(String text) {
        SPECIAL_LOG.trace(text);
    }

    protected abstract YeiXsensAdapter createAdapter();

    /* gps, barometer */

    private void startGpsListener() {
        // Takes the first sensor key of either GPS type. With none registered the handler stays
        // null and a later call can retry.
        if (isSensorAvailable() && gpsHandler == null) {
            SensorManager sManager = ApplicationState.getSensorManager();
            /* start GPS listener */
            List<SensorId> sensors = sManager.getSensorKeys(SensorType.VILIV_GPS, SensorType.GT750GPS);
            if (sensors.size() > 0) {
                gpsHandler = new GpsHandler(this, sManager.getSensor(sensors.get(0))); /* try to get first gps */
            }
        }
    }

    private void startBarometerListener() {
        if (isSensorAvailable() && barometerHandler == null) {

            SensorManager sManager = ApplicationState.getSensorManager();
            /* start barometer listener */
            List<SensorId> sensors = sManager.getSensorKeys(SensorType.BAROMETER);
            if (sensors.size() > 0) {
                barometerHandler = new BarometerHandler(this, sManager.getSensor(sensors.get(0))); /* try to get first barometer */
            }
        }
    }

    /**
     * Stops each started handler and clears its reference, so a later start call would create a
     * new one.
     */
    @Override
    public void finalize() {
        if (gpsHandler != null) {
            gpsHandler.stop();
            gpsHandler = null;
        }
        if (barometerHandler != null) {
            barometerHandler.stop();
            barometerHandler = null;
        }
    }
}
