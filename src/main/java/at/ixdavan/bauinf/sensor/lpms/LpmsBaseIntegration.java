package at.ixdavan.bauinf.sensor.lpms;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.StateListener;
import at.ixdavan.bauinf.sensor.nmea.GgaSentence;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class LpmsBaseIntegration implements StateListener {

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
    private static final Logger log = Logger.getLogger(LpmsBaseIntegration.class);
    private static final Logger algorithmLog = Logger.getLogger("SPECIAL_ALGORITHM_LOGGER");

    /**
     * Indicates whether this algorithm is running or not. This is only a
     * hint for implementors of LpmsBaseIntegration, and is not "enforced".
     */
    private boolean enabled = false;

    /**
     * Written by GpsListener from its own callback. previousGpsData keeps the fix from before the
     * latest one.
     */
    protected GgaSentence
            previousGpsData,
            gpsData;

    /**
     * Written by BarometerListener. It stays 0 until the first barometer sample arrives.
     */
    protected double pressure = 0;
    protected double previousPressure = 0;

    protected double[]
            initialState,
            extraState;

    private GpsListener gpsListener;
    private BarometerListener barometerListener;

    private ArrayList<double[]>
            tmpInitSamples,
            tmpInitMeasurements;


    protected ArrayList<double[]>
            samples,
            referenceSamples;

    /**
     * The settings object passed to the constructor.
     */
    protected Configuration settings;

    /**
     * Stores the settings and creates the GPS listener if the sensor is active.
     * @param settings The application run configuration object.
     */
    public LpmsBaseIntegration(Configuration settings) {
        this.settings = settings;
        // isSensorActive is abstract and runs here before subclass fields are set, so it may see
        // defaults. prepareSamples tries again later.
        createGpsListener();
    }

    protected void onStart() {
        // Override if needed by subclass
    }


    /**
     * Caches incoming sample arrays until getWindowSize() - 1 of them are collected, then copies them
     * into the internal sample lists.
     *
     * @param rawData list of raw sensor data arrays
     * @param diffData list of measurement arrays matching rawData
     * @return a list holding the initial state if it was created by this call, empty otherwise
     */
    protected ArrayList<double[]> prepareSamples(List<double[]> rawData, List<double[]> diffData) {

        ArrayList<double[]> initialStates = new ArrayList<double[]>();

        // The first sample defines the initial state
        if (initialState == null && rawData.size() > 0) {
            // Only element 0 of the first raw sample is kept; the other three state values start
            // at zero. The state is set once and never reset here.
            initialState = new double[]{ rawData.get(0)[0], 0f, 0f, 0f };
            initialStates.add(initialState);
        }

        if (samples == null) {
            if (tmpInitSamples == null) {
                tmpInitSamples = new ArrayList<double[]>();
                tmpInitMeasurements = new ArrayList<double[]>();
            }

            // Cache all data arrays until we have window_size - 1 elements
            while (tmpInitSamples.size() < getWindowSize()-1 && rawData.size() > 0) {
                tmpInitSamples.add(rawData.remove(0));
                tmpInitMeasurements.add(diffData.remove(0));
            }

            // With a window size of 1 or less the threshold is 0 or below, so the window is built
            // on the very first call, even with no data.
            if (tmpInitSamples.size() >= getWindowSize()-1) {

                // Copy the cached values into our new internal arrays
                samples = new ArrayList<double[]>();
                // A one-element placeholder fills slot 0, so each window holds getWindowSize()
                // entries: the placeholder plus getWindowSize() - 1 copies. For a window size of 5
                // that is 1 + 4.
                samples.add(new double[1]);

                referenceSamples = new ArrayList<double[]>();
                referenceSamples.add(new double[1]);

                // Copies are made so later changes to the caller's arrays don't reach the window.
                for (int i = 0; i < getWindowSize()-1; i++) {
                    // Copy the sample array
                    double[] values = tmpInitSamples.remove(0);
                    double[] newValues = new double[values.length];
                    System.arraycopy(values, 0, newValues, 0, values.length);
                    samples.add(newValues);

                    // Copy the measurement array
                    double[] refValues = tmpInitMeasurements.remove(0);
                    double[] newRefValues = new double[refValues.length];
                    System.arraycopy(refValues, 0, newRefValues, 0, refValues.length);
                    referenceSamples.add(newRefValues);
                }
                if (tmpInitSamples.size() != 0) {
                    log.error("tmpInitSamples should be empty, size = " + tmpInitSamples.size());
                }
                // Nulling the caches means a later call goes straight past the caching step,
                // because samples is no longer null.
                tmpInitSamples = null;
                tmpInitMeasurements = null;
            }
        }

        // Create barometer and GPS listeners once the sensor is active
        if (barometerListener == null && isSensorActive()) {
            createBarometerListener();
        }
        if (gpsListener == null && isSensorActive()) {
            createGpsListener();
        }

        // Holds at most one element, and only on the call that first set initialState.
        return initialStates;
    }

    /**
     * Removes the oldest element of window_list and appends a copy of the first element,
     * which is removed from in.
     * @param in sensor data array
     * @param window_list list of sensor data arrays
     */
    protected static void advanceSample(List<double[]> in, List<double[]> window_list) {
        // Drops the oldest entry first so the window length stays fixed. Both lists must be
        // non-empty, or remove(0) throws.
        window_list.remove(0);
        double[] values = in.remove(0);
        double[] newValues = new double[values.length];
        System.arraycopy(values, 0, newValues, 0, values.length);
        window_list.add(newValues);
    }

    /**
     * Indicates whether this algorithm is running or not. This is only a
     * hint for implementors of LpmsBaseIntegration, and is not "enforced".
     * @return True if algorithm is running. False otherwise.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * This method will be called if the "running"-state of the algorithm changes. This
     * is only a hint for implementors of LpmsBaseIntegration, and is not "enforced".
     * @param state  True if algorithm is running. False otherwise.
     */
    @Override
    public void onStateChanged(boolean state) {
        // The flag is only recorded here; no method in this class checks it.
        this.enabled = state;
    }

    /**
     * Writes a trace message to the special algorithm logger.
     * @param msg Debug message.
     */
    protected void logTrace(String msg) {
        algorithmLog.trace(msg);
    }

    /**
     * Does nothing while the sensor is inactive or a listener already exists. The first sensor of
     * either GPS type is used.
     */
    private void createGpsListener() {
        if (isSensorActive() && gpsListener == null) {
            SensorManager sensorManager = ApplicationState.getSensorManager();
            List<SensorId> gpsSensors = sensorManager.getSensorKeys(SensorType.VILIV_GPS, SensorType.GT750GPS);
            if (gpsSensors.size() > 0) {
                gpsListener = new GpsListener(this, sensorManager.getSensor(gpsSensors.get(0)));
            }
        }
    }

    /**
     * Same rules as createGpsListener: only while active, only once, first barometer found.
     */
    private void createBarometerListener() {
        if (isSensorActive() && barometerListener == null) {
            SensorManager sensorManager = ApplicationState.getSensorManager();
            List<SensorId> baroSensors = sensorManager.getSensorKeys(SensorType.BAROMETER);
            if (baroSensors.size() > 0) {
                barometerListener = new BarometerListener(this, sensorManager.getSensor(baroSensors.get(0)));
            }
        }
    }

    /**
     * Both listeners are stopped and cleared, so running this twice is harmless.
     */
    @Override
    public void finalize() {
        if (gpsListener != null) {
            gpsListener.stop();
            gpsListener = null;
        }
        if (barometerListener != null) {
            barometerListener.stop();
            barometerListener = null;
        }
    }

    /********************************************************************
     *
     *
     * Abstract methods, which have to be implemented throughout
     * the inheritance hierarchy
     *
     *
     ********************************************************************/

    /**
     * Returns the window size; prepareSamples caches getWindowSize() - 1 initial samples.
     * @return Window size.
     */
    public abstract int getWindowSize();

    /**
     * Computes positions from the given sensor and barometer data.
     *
     * @param sensorData Corresponding sensor data.
     * @param baroData Corresponding barometer data.
     * @return Corresponding computed RawPosition holders.
     */
    public abstract ArrayList<RawPosition> computePositions(List<double[]> sensorData, List<double[]> baroData);


    /**
     * Applies the given state data to the implementation.
     *
     * @param data State data.
     */
    public abstract void applyState(ArrayList<double[]> data);

    /**
     * @return A newly created sensor processor
     */
    protected abstract LpmsSensorBase createProcessor();

    /**
     * @return True if the integration strategy is ready for usage.
     */
    public abstract boolean isCalibrated();

    /**
     * @return True if the integration strategy is currently being used.
     */
    public abstract boolean isSensorActive();

}
