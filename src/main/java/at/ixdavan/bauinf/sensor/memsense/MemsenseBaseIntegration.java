package at.ixdavan.bauinf.sensor.memsense;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.StateListener;
import at.ixdavan.bauinf.sensor.nmea.GgaSentence;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base for the MemSense integrations: collects the first samples into sliding sample and input
 * windows and links GPS and barometer sources.
 */
public abstract class MemsenseBaseIntegration implements StateListener
{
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

	public static final int WINDOW_SIZE_11 = 11;
	/**
	 * All NOT_SET_ constants share the value -1.
	 */
	private static final int NOT_SET = -1;
	public static final int NOT_SET_K = NOT_SET;
	public static final int NOT_SET_L = NOT_SET;
	public static final int NOT_SET_M = NOT_SET;
	public static final int NOT_SET_N = NOT_SET;
	public static final int NOT_SET_O = NOT_SET;
	public static final int NOT_SET_P = NOT_SET;
	public static final int NOT_SET_Q = NOT_SET;
	public static final int NOT_SET_R = NOT_SET;
	public static final int NOT_SET_S = NOT_SET;
	public static final int NOT_SET_T = NOT_SET;
	public static final int NOT_SET_V = NOT_SET;

	private final static Logger LOG = Logger.getLogger(MemsenseBaseIntegration.class);
	private final static Logger SPECIAL_LOG = Logger.getLogger("SPECIAL_ALGORITHM_LOGGER");
	private boolean started = false;
	protected GgaSentence firstFilter;
	protected GgaSentence secondFilter;
	protected double offsetA = 0.0d;
	protected double offsetB = 0.0d;
	protected double[] firstSample;
	protected double[] scratch;
	protected ArrayList<double[]> inputs;
	protected ArrayList<double[]> samples;
	protected Configuration config;
	/* temporary variables -> for the initialization of the core-algo*/
	private ArrayList<double[]> tmpInitSamples;
	private ArrayList<double[]> tmpInitInputs;
	/**
	 * Set up only while the integration is active and a matching sensor exists; retried on each
	 * processSamples call.
	 */
	private MemsenseAccelHistoryUpdater gpsSource;
	private MemsenseGyroHistoryUpdater barometerSource;

	public MemsenseBaseIntegration(Configuration config)
	{
		this.config = config;
		// The constructor calls the abstract isActive, so a subclass answers before its own fields
		// are set.
		initGps();
	}

	/**
	 * Does nothing by default. Override if needed.
	 */
	protected void onReset()
	{
	}

	/**
	 * The base processSamples algorithm
	 * @param tempSamples the sensor data packets.
	 * @param tempInputs the input data.
	 * @return the calibration samples.
	 */
	protected ArrayList<double[]> processSamples(List<double[]> tempSamples, List<double[]> tempInputs)
	{
		// Only the first call with samples returns a non-empty list, holding the first sample's
		// index 0 value and three zeros.
		ArrayList<double[]> calibrationSamples = new ArrayList<>();
		// remember the leading value of the first sample
		if ( firstSample == null && tempSamples.size() > 0 )
		{
			firstSample = new double[]{ tempSamples.get(0)[INDEX_0],0.0,0.0,0.0 };
			calibrationSamples.add(firstSample);
		}
		// initialize the algorithm only once
		if ( samples == null )
		{
			if(tmpInitSamples==null){
				tmpInitSamples = new ArrayList<>();
				tmpInitInputs = new ArrayList<>();
			}
			// Takes samples and inputs in pairs from the front of the caller's lists; tempInputs
			// must be at least as long as tempSamples.
			while(tmpInitSamples.size()<getWindowSize()-1 && tempSamples.size()>0){
				tmpInitSamples.add(tempSamples.remove(0));
				tmpInitInputs.add(tempInputs.remove(0));
			}
			//once enough samples are collected, initialize the sample and input windows
			if(tmpInitSamples.size()>=getWindowSize()-1)
			{
				// initialzing the samples and inputs
				samples = new ArrayList<>();
				// A one-element placeholder at index 0 gives each window windowSize entries; with
				// size 11 that is the placeholder plus 10 copies.
				samples.add(new double[1]);
				inputs = new ArrayList<>();
				inputs.add(new double[1]);

				double[] sourceSample;
				double[] tmp;
				for(int i=0;i<getWindowSize()-1;i++)
				{
					//samples
					sourceSample = tmpInitSamples.remove(0);
					tmp = new double[sourceSample.length];
					System.arraycopy(sourceSample, 0, tmp, 0, sourceSample.length);
					samples.add(tmp);
					//inputs
					sourceSample = tmpInitInputs.remove(0);
					tmp = new double[sourceSample.length];
					System.arraycopy(sourceSample, 0, tmp, 0, sourceSample.length);
					inputs.add(tmp);
				}
				if(tmpInitSamples.size()!=0){
					LOG.error("tmpInitSamples should be empty, size = " + tmpInitSamples.size());
				}
				// Cleared so later calls skip initialization, which now checks that samples is
				// non-null.
				tmpInitSamples=null;
				tmpInitInputs=null;
			}

		}
		//END of initializing the algo

		if (gpsSource == null && isActive())
		{
			initGps();
		}
		if (barometerSource == null && isActive())
		{
			initBarometer();
		}

		return calibrationSamples;
	}

	/**
	 * Removes the first input and appends a copy of the first sample, which is removed from the samples.
	 *
	 * @param samples
	 * @param inputs
	 */
	protected static void slideWindow(List<double[]> samples, List<double[]> inputs)
	{
		// Both lists shrink by one here and inputs grows by one, so the sample list ends one
		// shorter.
		inputs.remove(0);
		double[] sourceSample = samples.remove(0);
		double[] tmp = new double[sourceSample.length];
		System.arraycopy(sourceSample, 0, tmp, 0, sourceSample.length);
		inputs.add(tmp);
	}

	/**
	 * Computes all the positions for the given samples and inputs for this
	 * base integration.
	 *
	 * @param samples
	 *            the sample data to compute the positions for.
	 * @param inputs
	 *            the input data to compute the positions for.
	 * @return the computed RawPositions.
	 */
	public abstract ArrayList<RawPosition> computePositions(
			List<double[]> samples, List<double[]> inputs);


	public abstract void setSamples(ArrayList<double[]> s);

	/**
	 * Returns true iff this integration is started.
	 *
	 * @return True iff this integration is started, false otherwise.
	 */
	public boolean isStarted()
	{
		return started;
	}

	@Override
	public void onStateChanged(boolean started)
	{
		this.started = started;
	}

	/**
	 * Writes the message to the special algorithm logger at trace level.
	 *
	 * @param msg
	 *            The message to trace.
	 */
	protected void trace(String msg)
	{
		SPECIAL_LOG.trace(msg);
	}

	/**
	 * Returns true iff this configuration is initialized, otherwise returns false.
	 *
	 * @return true iff this configuration is initialized, otherwise returns false.
	 */
	public abstract boolean isInitialized();

	/**
	 * @return whether this integration is active
	 */
	public abstract boolean isActive();

	/**
	 * @return the size of the sliding samples window
	 */
	public abstract int getWindowSize();

	/**
	 * @return the calibration of this integration
	 */
	protected abstract MemsenseCalibration getCalibration();

	/**
	 * Uses the first sensor of the listed GPS types; with none, the source stays null and a later
	 * call tries again.
	 */
	private void initGps()
	{
		if (isActive() && gpsSource == null)
		{
			final SensorManager sensorManager = ApplicationState
					.getSensorManager();
			final List<SensorId> sensorKeys = sensorManager.getSensorKeys(
					SensorType.VILIV_GPS, SensorType.GT750GPS);
			if (sensorKeys.size() > 0)
			{
				gpsSource =
						new MemsenseAccelHistoryUpdater(this,
								sensorManager.getSensor(sensorKeys.get(0)));
			}
		}
	}

	/**
	 * Uses the first barometer sensor found; with none, the source stays null.
	 */
	private void initBarometer()
	{
		if (isActive() && barometerSource == null)
		{
			final SensorManager sensorManager = ApplicationState
					.getSensorManager();
			final List<SensorId> sensorKeys = sensorManager.getSensorKeys(
					SensorType.BAROMETER);
			if (sensorKeys.size() > 0)
			{
				barometerSource =
						new MemsenseGyroHistoryUpdater(this,
								sensorManager.getSensor(sensorKeys.get(0)));
			}
		}
	}

	/**
	 * Disposes of this base integration.
	 */
	@Override
	public void finalize()
	{
		// reset histories
		if (gpsSource != null)
		{
			// Each source is disposed once and set to null, so a second call does nothing.
			gpsSource.stop();
			gpsSource = null;
		}

		if (barometerSource != null)
		{
			barometerSource.stop();
			barometerSource = null;
		}
	}

}
