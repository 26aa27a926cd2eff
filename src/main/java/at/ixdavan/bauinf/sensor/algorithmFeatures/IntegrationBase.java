/*
 * Base for integration routines. Subclasses supply the window size, GPS needs, calibration setup
 * and integrate. initializeSamples collects the first window of samples and times into history
 * lists and picks up the newest GGA fix from a GPS queue. The started flag mirrors state-change
 * notifications, and the GPS queue is created only when requiresGps returns true and a GT750GPS or
 * VILIV_GPS sensor is registered.
 */
package at.ixdavan.bauinf.sensor.algorithmFeatures;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.StateListener;
import at.ixdavan.bauinf.sensor.nmea.GgaSentence;
import at.ixdavan.bauinf.sensor.nmea.NmeaReader;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

/**
 * Base class for integration routines.
 */

public abstract class IntegrationBase implements StateListener {

	private static final Logger LOG = Logger.getLogger(IntegrationBase.class);

	private boolean started = false;

	/**
	 * Null until connectGps finds a GPS sensor; initializeSamples retries the connection on each
	 * call while it stays null.
	 */
	private BlockingQueue<SensorCommand[]> gpsQueue = null;
	/**
	 * Both stay null until getWindowSize()-1 samples are staged. Each then starts with a
	 * one-element placeholder array followed by copies of those entries, so it holds
	 * getWindowSize() arrays.
	 */
	protected ArrayList<double[]> sampleHistory;
	protected ArrayList<double[]> timeHistory;

	protected Configuration settings;

	protected GgaSentence currentSource;
	protected GgaSentence previousSource;
	/**
	 * Set once, from column 0 of the first sample seen, followed by three zeros.
	 */
	protected double[] firstSample;
	protected double[] lastEstimate;

	/**
	 * Staging lists that exist only while the first window fills; they are reset to null once
	 * copied.
	 */
	private ArrayList<double[]> initSamples;
	private ArrayList<double[]> initTimes;

	public IntegrationBase(Configuration settings) {
		this.settings = settings;
	}

	public void reset() {
	}

	public boolean isReady() {
		return true;
	}

	/**
	 * Overwrite this to calculate algorithm-specific calibration parameters.
	 *
	 * @param initSamples An ArrayList containing the calibration samples.
	 */
	public abstract void setInitialSamples(ArrayList<double[]> initSamples);

	/**
	 * Creates a CalibrationBase instance configured to calibrate using
	 * your specific algorithm.
	 */
	public abstract CalibrationBase createIntegrator();


	/**
	 * Returns the number of samples required to run the algorithm.
	 */
	public abstract int getWindowSize();

	/**
	 * Returns if the algorithm should use GPS data.
	 */
	public abstract boolean usesGps();

	/**
	 * Returns if the algorithm requires position information to be available
	 * in addition to sensor measurements (e.g., GPS or starting position)
	 *
	 * @return true if the algorithm needs position information
	 */
	public abstract boolean requiresGps();

	/**
	 * Removes entries from the front of both caller lists, which must be parallel, until
	 * getWindowSize()-1 are staged. For example, with window 5, calls bringing 2 and then 2
	 * samples build the histories on the second call. The returned list holds firstSample only on
	 * the call that creates it and is empty otherwise.
	 */
	protected ArrayList<double[]> initializeSamples(List<double[]> samples, List<double[]> times) {
		ArrayList<double[]> calibrationSamples = new ArrayList<>();

		if (firstSample == null && samples.size() > 0) {
			firstSample = new double[]{samples.get(0)[0], 0, 0, 0};
			calibrationSamples.add(firstSample);
		}

		if (sampleHistory == null) {
			if (initSamples == null) {
				initSamples = new ArrayList<>();
				initTimes = new ArrayList<>();
			}

			while (initSamples.size() < getWindowSize()-1 && samples.size() > 0) {
				initSamples.add(samples.remove(0));
				initTimes.add(times.remove(0));
			}

			if (initSamples.size() >= getWindowSize()-1) {
				sampleHistory = new ArrayList<>();
				sampleHistory.add(new double[1]);
				timeHistory = new ArrayList<>();
				timeHistory.add(new double[1]);
				double[] dataCopy;

				for (int i = 0; i < getWindowSize()-1; i++) {

					dataCopy = initSamples.remove(0);
					// Copying each array keeps later writes to the caller's arrays out of the
					// history.
					double[] tmp = new double[dataCopy.length];

					System.arraycopy(dataCopy, 0, tmp, 0, dataCopy.length);

					sampleHistory.add(tmp);

					double[] timeCopy = initTimes.remove(0);
					double[] timeCopy2 = new double[timeCopy.length];

					System.arraycopy(timeCopy, 0, timeCopy2, 0, timeCopy.length);

					timeHistory.add(timeCopy2);
				}

				if(initSamples.size()!=0) LOG.error("tmpInitSamples should be empty, size = " + initSamples.size());

				initSamples = null;
				initTimes = null;

			}
		}

		if(gpsQueue == null) connectGps();
		// Drains the queue and keeps only the last command batch, dropping older ones. That
		// batch's last command is cast to NmeaReader, and only a GGA sentence moves currentSource
		// to previousSource and replaces it.
		if(gpsQueue != null) {
			SensorCommand[] commands = null;
			while(gpsQueue.peek()!=null) {
				commands=gpsQueue.poll();
			}

			if(commands!=null && commands.length > 0) {
				NmeaReader reader = (NmeaReader) commands[commands.length-1];
				if(reader.getSentence() != null) {
					if(reader.getSentence() instanceof GgaSentence) {
						previousSource = currentSource;
						currentSource = (GgaSentence) reader.getSentence();
					}
				}
			} else {
				connectGps();
			}
		}

		return calibrationSamples;
	}

	protected static void shiftWindow(List<double[]> samples, List<double[]> times) {
		times.remove(0);
		double[] data = samples.remove(0);
		double[] dataCopy = new double[data.length];
		System.arraycopy(data, 0, dataCopy, 0, data.length);
		times.add(dataCopy);
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Stores the flag from the state notification; isStarted reports it.
	 */
	@Override
	public void onStateChanged(boolean started) {
		this.started = started;
	}

	private void connectGps() {
		if(requiresGps() && gpsQueue == null) {
			SensorManager sensorManager = ApplicationState.getSensorManager();
			List<SensorId> keys = new ArrayList<>();

			// GT750GPS keys are listed before VILIV_GPS keys, so a GT750GPS sensor is chosen when
			// both exist.
			keys.addAll(sensorManager.getSensorKeys(SensorType.GT750GPS));
			keys.addAll(sensorManager.getSensorKeys(SensorType.VILIV_GPS));

			if(keys.size()>0) gpsQueue = sensorManager.getSensor(keys.get(0)).createQueue();
		}
	}

	public abstract ArrayList<RawPosition> integrate(List<double[]> data, List<double[]> times);

}
