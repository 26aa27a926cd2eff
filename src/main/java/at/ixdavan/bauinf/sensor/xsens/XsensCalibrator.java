package at.ixdavan.bauinf.sensor.xsens;

import Jama.Matrix;

import at.ixdavan.bauinf.io.TextFileWriter;
import at.ixdavan.bauinf.sensor.ResultHandler;
import at.ixdavan.bauinf.sensor.SampleSource;
import at.ixdavan.bauinf.sensor.math.DirectionCosine;
import at.ixdavan.bauinf.sensor.math.GeodeticMath;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class acts as a buffer for the xsens device in order to do some kind of calibration before new values are handed down the chain
 */
public class XsensCalibrator implements SampleSource {
	private static final boolean verbose = false;
	/** MILLISECONDS threshold for timeout */
	private static final long sampleTimeoutMs = 60000;

	private static final String TAB_SEPARATOR = "\t";
	/**
	 * Directory that computeMean and computeMedian write their per-sample logs to when called with
	 * calibrationLog true.
	 */
	private static final String outputDirectory = "output/calibration/";

	/** identification unit format indicator [1 = m/s²], no longer needed */
	private static final double unit = 1.0;
	/**
	 * A window's statistics are accepted only if at least this many samples survive outlier
	 * removal.
	 */
	private static final int minRecalibrationSamples = 100;
	/**
	 * Smallest stationary window, in samples, that calibrate and recalibrate will take statistics
	 * from.
	 */
	private static final int minCalibrationSamples = 200;
	/**
	 * Upper bound of 400 samples; calibrate stops collecting at one less than this, recalibrate at
	 * this size.
	 */
	private static final int maxCalibrationSamples = minCalibrationSamples*2;

	/**
	 * Static, so the value read by the most recently constructed instance applies to all
	 * instances.
	 */
	private static boolean determineThresholdsDynamically = false; // determine acc/gyro thresholds dynamically

	/**
	 * The no-movement bounds are static: each constructor overwrites the maxima and
	 * updateDynamicThresholds rewrites all four, so every instance sees the same limits.
	 */
	protected static double accThresholdMax;
	protected static double accThresholdMin = 0;
	protected static double gyroThresholdMax;
	protected static double gyroThresholdMin = 0;
	/**
	 * Number of samples dropped from a window edge before statistics are computed: the newest ones
	 * in calibrate, the oldest ones in recalibrate.
	 */
	public static final int discardBatchSize = 5;
	//number of trailing fields that are not copied from the input sample
	public static final int trailingFieldCount = 8;
	
	private static final Logger logger = Logger.getLogger(XsensCalibrator.class);
	
	// indices: see fieldNames
	protected static boolean[] calibrationMask = new boolean[] {
		false,//time
		true, true, true,//x,y,z ACCELERATION
		true, true, true,//x,y,z GYRO
		false, false, false,//x,y,z MAGNET
		false, false, false, false,//QUATERNION
		true,//localAccZ
		false,//yawGyro
		false,//yawMagn
		false, false, false,//GPS
		true,//pressure
		false//pressure valid
	};
	
	/**
	 * Names for the 22 fields of a transformed sample, indexed like calibrationMask; logStatistics
	 * and the logging in computeMean and computeMedian use them as column headers.
	 */
	private static final String[] fieldNames = new String[] {
		"time",
		"accX", "accY", "accZ",
		"gyroX", "gyroY", "gyroZ",
		"magnX", "magnY", "magnZ",
		"quatW", "quatX", "quatY", "quatZ",
		"localAccZ",
		"yawGyro",
		"yawMagn",
		"GPSValid",
		"GPSxLat",
		"GPSyLat",
		"Pressure",
		"PressureValid"
	};

	//mask for the raw (not rotated) samples
	protected static boolean[] sampleMask = new boolean[] {
		false,//time
		true, true, true,//x,y,z ACCELERATION
		true, true, true,//x,y,z GYRO
		true, true, true,//x,y,z MAGNET
		true, true, true, true//QUATERNION
	};
	
	/**
	 * Sized like calibrationMask; the static block puts 10 on the acceleration and gyro axes
	 * (indices 1 to 6) and leaves every other field at 0.
	 */
	private static final double[] defaultStdDev =  new double[calibrationMask.length];
	static {
		defaultStdDev[3] = 10;
		defaultStdDev[2] = 10;
		defaultStdDev[1] = 10;
		defaultStdDev[6] = 10;
		defaultStdDev[5] = 10;
		defaultStdDev[4] = 10;
	}
	/**
	 * Row 0 of the global statistics: per-field means of transformed (rotated) samples, indexed
	 * like calibrationMask.
	 */
	protected double[] startValues;
	private double[] startDeviations;
	/**
	 * Row 0 of the local statistics over raw samples, indexed like sampleMask (14 fields); the
	 * channel getters read gyro, magnetometer and acceleration from here.
	 */
	private double[] calibratedValues;
	private double[] calibratedDeviations;
	/**
	 * Upper limit in degrees on the absolute trend angle of any field; isBelowNoiseBound lowers it
	 * once calibrated, and nothing in this class raises it again.
	 */
	protected double maxNoMovementDeviation = 2.0;
	private double[] trendValues = null;
	/**
	 * Largest trend angle of the last passing window before calibration; isBelowNoiseBound uses it
	 * to cap maxNoMovementDeviation once calibrated.
	 */
	protected double bestNoMovementDeviation = maxNoMovementDeviation;
	/**
	 * A window needs this many samples before its noise bound is checked in isStationary or
	 * thresholds are derived in updateDynamicThresholds.
	 */
	private final int minWindowSize = 40;
	/**
	 * Set once a threshold has been derived from a quiet window; while false,
	 * updateDynamicThresholds opens or recomputes that threshold.
	 */
	protected boolean accThresholdSet = false;
	protected boolean gyroThresholdSet = false;
	protected int accIncreaseCounter = 0;
	protected int gyroIncreaseCounter = 0;
	private double[] dynamicMean = null;
	private double[] dynamicStdDev = null;
	final boolean strictMode = false;
	/**
	 * Read by processSamples to choose between calibrate and recalibrate, and by getStartValues
	 * and getCalibrationValues to hide values before calibration.
	 */
	protected boolean calibrated = false;
	private final List<double[]> pendingSamples = new ArrayList<double[]>();
	/**
	 * Raw samples gathered between recalibration attempts; recalibrate empties it after each
	 * attempt and puts back only the carried-over remainder.
	 */
	protected final List<double[]> sampleBuffer = new ArrayList<double[]>();
	/**
	 * Euler angles from computeCalibrationMatrix; null until that runs, and getChannel5 returns
	 * null until then.
	 */
	private double[] calibrationMatrix = null;
	private long lastTimestamp = -1;
	/**
	 * Timestamp (field 0) of the first sample ever passed to calibrate; -1 until then.
	 */
	protected double calibrationStartTime = -1;
	private final List<ResultHandler> listeners = new ArrayList<ResultHandler>();
	/**
	 * Subtracted from the acceleration norm in isStationary and used as the z start value when
	 * custom calibration is off.
	 */
	private final double gravity = 9.81;
	/**
	 * When true, transformSample fills fields 14 and 15 (localAccZ, yawGyro); otherwise they stay
	 * 0.
	 */
	boolean computeYaw = true;

	/**
	 * When false, calibrate and recalibrate skip the window search and install fixed start values
	 * (zeros with gravity on accZ).
	 */
	private final boolean doCustomCalibration;
	/**
	 * Outlier bound in standard deviations for computeStatisticsWithOutlierRemoval; the default -1
	 * disables filtering because only positive values trigger it.
	 */
	private final double stdDevMultiplier;
	private final boolean discardByAcceleration;
	private final boolean discardByAngularVelocity;

	/**
	 * Reads calibration options from the configuration, with the second argument of each getter as
	 * the default.
	 */
	public XsensCalibrator(boolean computeYawAngle, Configuration configuration) {
		this.doCustomCalibration = configuration.getBoolean("do_custom_calibration", true);
		this.stdDevMultiplier = configuration.getDouble("calibration_max_stdDev_multiplier", -1.0);
		this.discardByAcceleration = configuration.getBoolean("calibration_discards_movement_samples_based_on_acceleration", true);
		this.discardByAngularVelocity = configuration.getBoolean("calibration_discards_movement_samples_based_on_angularVelocity", false);
		// Turns a per-axis limit a into the norm of a vector with a on all three axes, a·√3; the
		// default 0.25 m/s² gives about 0.433 m/s², and the gyro default 0.02 rad/s gives about
		// 0.0346 rad/s.
		accThresholdMax = Math.sqrt(3 * Math.pow(configuration.getDouble("no_movement_acceleration_threshold_m_s2", 0.25),2));
		gyroThresholdMax = Math.sqrt(3 * Math.pow(configuration.getDouble("no_movement_angularVelocity_threshold_rad_s", 0.02),2));
		XsensCalibrator.determineThresholdsDynamically = configuration.getBoolean("calibration_determines_thresholds_dynamically", false);
		this.computeYaw = computeYawAngle;
	}

	/**
	 * @param values first index average (mean) of sensor values (axes) second index: standard deviation (no moving background: 0 - rotation continuously or abrupt changes!)
	 */
	protected synchronized void setStartValues(double values[][]) {
		this.startValues = values[0];
		// With only one row given, deviations default to zeros of the same length; a third row,
		// such as the sample count from computeStatisticsWithOutlierRemoval, is ignored.
		this.startDeviations = values.length > 1 ? values[1] : new double[this.startValues.length];
	}

	/**
	 * @param values first index average (mean) of sensor values (axes) second index: standard deviation (no moving background: 0 - rotation continuously or abrupt changes!)
	 */
	protected synchronized void setCalibrationValues(double values[][]) {
		this.calibratedValues = values[0];
		this.calibratedDeviations = values.length > 1 ? values[1] : new double[this.calibratedValues.length];
	}

	/**
	 * Both getters return null while uncalibrated, even if values have been set.
	 */
	protected double[] getStartValues() {
		return this.calibrated ? this.startValues : null;
	}

	protected double[] getCalibrationValues() {
		return this.calibrated ? this.calibratedValues : null;
	}

	/**
	 * Builds one header line of field names and one line each for mean and, if given, standard
	 * deviation; the sample count comes from samples[0], or 0 when samples is null.
	 */
	private void logStatistics(String title, double[] mean, double[] stdDev, double [] samples) {
		title = "\n" + title + "\t\t";
		String stdDevLine = " stdDev: \t";
		String meanLine = " mean: \t";
		for (int i = 0; i < mean.length; i++) {
			if (i <  fieldNames.length) title += fieldNames[i] + "\t";
			if (i < mean.length) meanLine += TextFileWriter.formatNumber(mean[i]) + "\t";
			if (stdDev != null && i < stdDev.length) stdDevLine += TextFileWriter.formatNumber(stdDev[i]) + "\t";
		}
		String message = title + meanLine + stdDevLine + "\n(gathered from " + (samples != null ? samples[0] : 0) + " calibration samples)" + "\t";
		logger.info(message);
	}

	/**
	 * @return list with the start values subtracted from every transformed sample
	 */
	protected ArrayList<double[]> subtractStartValues(List<double[]> samples) {
		ArrayList<double[]> result = null;
		// Without start values the input list is left untouched and an empty list is returned.
		if (this.startValues == null) {
			logger.error("startwerte has to be set before calib_int(..) can be called");
			result = new ArrayList<double[]>();
		} else {
			result = new ArrayList<double[]>();
			// Consumes the input: each sample is removed, rotated by transformSample and then
			// offset field by field, so only the first startValues.length fields are shifted.
			while(samples.size() > 0) {
				double[] sensorValues = transformSample(samples.remove(0));

				for (int i = 0; i < this.startValues.length; i++) {
					sensorValues[i] -= this.startValues[i];
				}
				result.add(sensorValues);
			}
		}
		return result;
	}

	// recalibrates once calibrated, otherwise runs the initial calibration
	protected boolean processSamples(List<double[]> samples) {

		// Once calibrated, all later samples go to recalibrate, which never clears the flag, so
		// the initial calibrate does not run again.
		if(calibrated) recalibrate(samples);
		else this.calibrate(samples);
		return this.calibrated;
	}

	protected void recalibrate(List<double[]> samples) {
		ArrayList<double[]> remainder = null;

		// Incoming samples accumulate until at least minCalibrationSamples are buffered; below
		// that the call only stores them.
		if (samples.size() > 0) this.sampleBuffer.addAll(samples);

		if (this.sampleBuffer.size() >= minCalibrationSamples) {
			// maybe data format is not as expected, this may be because of wrong sensor configuration which could lead to length mismatch!!!
			boolean lengthMismatch = !sampleBuffer.isEmpty() && sampleBuffer.get(0).length != calibrationMask.length;
			if (doCustomCalibration) {
				ArrayList<double[]> tempBuffer = new ArrayList<double[]>();
				ArrayList<double[]> tempRawBuffer = new ArrayList<double[]>();
				// startIndex stays at the last buffer index until the first rejection, which tells
				// later steps whether the current window still reaches the newest sample.
				int startIndex = this.sampleBuffer.size() -1;
				int currentIndex = this.sampleBuffer.size() - 1;
				// walk backwards through the buffer to find the latest static window
				while (currentIndex >= 0 && tempBuffer.size() < maxCalibrationSamples) {
					// Null entries are skipped without breaking the window.
					double[] current = this.sampleBuffer.get(currentIndex);
					if (current == null) {
						currentIndex--;
					} else {
						double[] rawSampleValues = current;
						double[] sampleValues = transformSample(rawSampleValues);
						boolean accepted = true;
						// With calibrate=false, isStationary only judges the sample and leaves the
						// threshold flags alone.
						accepted &= this.isStationary(rawSampleValues, tempRawBuffer, false);
						if(accepted) {
							// Samples are prepended so both temp buffers stay in time order
							// although the walk runs from newest to oldest.
							tempBuffer.add(0,sampleValues);
							tempRawBuffer.add(0,rawSampleValues);
							currentIndex--;
						}
						else if (tempBuffer.size() < minCalibrationSamples) {
							// At the first rejection, the stationary samples collected from the
							// buffer end are kept as remainder, so a quiet stretch that is still
							// growing can be completed with the next batch.
							remainder = remainder == null && tempRawBuffer.size() > 0 && startIndex == this.sampleBuffer.size() - 1 ? new ArrayList<double[]>(tempRawBuffer) : remainder;
							tempBuffer.clear();
							tempRawBuffer.clear();
							// The next window starts below the rejected sample, which is itself
							// skipped.
							startIndex = currentIndex-1;
							currentIndex--;
						}
						else {
							// A rejection after 200 samples ends the window, so the most recent
							// complete static window is the one used.
							break;
						}
					}
				} //end of while loop
				// A window that still reaches the newest buffered sample is not used; all of it is
				// carried over to be extended later. Example: 300 buffered samples, all
				// stationary, give a 300-sample window with startIndex unchanged, so nothing is
				// recalibrated yet.
				if (startIndex == this.sampleBuffer.size() - 1) {
					remainder = new ArrayList<double[]> (tempRawBuffer);
				} else if (tempBuffer.size() >= minCalibrationSamples) {
					//discard the first samples of the window
					for (int i = 0; i < discardBatchSize; i++) {
						// Drops the oldest discardBatchSize samples of the window, which lie next
						// to the movement that preceded it; the minCalibrationSamples check
						// guarantees enough samples to remove.
						tempBuffer.remove(0);
						tempRawBuffer.remove(0);
					}
					//now you have tempBuffer.Size() normal values
					if (tempBuffer.size() > 0 && isBelowNoiseBound(tempRawBuffer, sampleMask)) {
						int recalibrationSummary = tempBuffer.size();
						// Global statistics use the rotated samples and calibrationMask; row 2
						// holds the number of samples kept after outlier removal.
						double[][] statistics = computeStatisticsWithOutlierRemoval(tempBuffer, tempBuffer.size(), calibrationMask, stdDevMultiplier, "global");
						// Needs at least minRecalibrationSamples surviving samples; the second
						// comparison holds for any non-negative count because its factor is 0.0.
						if (statistics[2][0] >= minRecalibrationSamples && statistics[2][0] >= recalibrationSummary * 0.0) {
							// Values, matrix and notification change under the instance lock, the
							// same lock the synchronized getters take, so those getters never read
							// a half-updated set.
							synchronized(this) {
								logger.debug("recalibrating with " + recalibrationSummary+ " global samples");
								logger.debug("recalibrated with " + (int) statistics[2][0] + " clean global samples samples (Std.Dev. multiplier bound=" + this.stdDevMultiplier + ")");
								logger.debug("set recalibrated values, first sample used " + tempBuffer.get(0)[0] +  " - last sample used " + tempBuffer.get(tempBuffer.size()-1)[0]);
								this.calibrated = true;
								logger.debug("used No-Movement-Thresholds: " + "Acceleration [m/s2]: " + accThresholdMin + "-" + accThresholdMax + " Angular Velocity [rad/s]: " + gyroThresholdMin + "-" + gyroThresholdMax);
								setStartValues(statistics);
								// Local statistics come from the untransformed samples with
								// sampleMask, giving raw means and deviations for the channel
								// getters.
								setCalibrationValues(computeStatisticsWithOutlierRemoval(tempRawBuffer, tempRawBuffer.size(), sampleMask, this.stdDevMultiplier, "localRaw"));
								// Must follow setCalibrationValues, because it reads the new
								// acceleration, gyro and magnetometer means.
								computeCalibrationMatrix();
								this.notifyListeners();
							}
						} else if (!this.calibrated) {
							// Clears values only while uncalibrated; a calibrated instance keeps
							// its previous values when the new window fails.
							this.reset(false);
						}
					}
				}

			} else if (!this.calibrated) {
				// Default calibration: accZ start value is gravity, and all other start values,
				// deviations and raw values are zero; listeners are not notified here.
				this.calibrated = true;
				double[] startValues = new double[calibrationMask.length];
				startValues[3] = gravity;
				double[] startDeviations = new double[calibrationMask.length];
				double[] calibratedValues = new double[sampleMask.length];
				double[] calibrationDeviations = new double[sampleMask.length];
				synchronized(this) {
					this.setStartValues(new double[][] {startValues,startDeviations});
					this.setCalibrationValues(new double[][] {calibratedValues,calibrationDeviations});
				}
			}
			// The buffer is rebuilt from the remainder alone, so samples older than a used or
			// rejected window are dropped.
			sampleBuffer.clear();
			if (remainder != null) this.sampleBuffer.addAll(remainder);
			if (lengthMismatch && sampleBuffer.size() > 0 && calibrated) {
				String message = 		  "number of fields in sample ("      + sampleBuffer.get(0).length + ")";
				message                  += "does not match length of calibration mask (" + 	calibrationMask.length 	  + ")";
				logger.debug(message);
			}
		}
	}

	/**
	 * Since we cannot rule out that the sensor gets unpredictably lifted up or carried around while
	 * powered up, this calibration procedure works as follows:
	 *
	 * 1. All samples are analyzed, a window of at least 200 relatively static samples is searched
	 * 2. The last 5 samples of the window are discarded as a shock might occur when the sensor is lifted.
	 * 3. If no such window is found or it is not clean enough, the procedure is restarted with the remaining samples.
	 *
	 * @param list samples, the consumed ones are removed
	 * @return is calibrated
	 */
	public boolean calibrate(List<double[]> list) {
		// The first sample's time is taken only once, from the first non-empty list.
		if(this.calibrationStartTime == -1 && !list.isEmpty()) {
			// Fixed once, from the first non-empty list; later calls and restarts keep it.
			this.calibrationStartTime = list.get(0)[0];
			logger.debug("*** calibration start sample time: " + this.calibrationStartTime);
		}
		// Only used to log a warning after a successful calibration.
		boolean lengthMismatch = !list.isEmpty() && list.get(0).length != calibrationMask.length;
		// Every call starts uncalibrated, so a failed attempt leaves calibrated false even if an
		// earlier call succeeded.
		calibrated = false;
		// Index of the first sample of the current candidate window; samples before it are dropped
		// from the list when no usable window is found.
		int startIndex = 0;
		if (doCustomCalibration) {
			ArrayList<double[]> tempBuffer = new ArrayList<double[]>();
			ArrayList<double[]> tempRawBuffer = new ArrayList<double[]>();
			int endIndex = 0;
			int currentIndex = 0;
			double[] currentRaw = null;
			// Collection stops at 399 accepted samples, at the end of the list, or at a rejection
			// once 200 samples are held.
			while (currentIndex < list.size() && tempBuffer.size() < maxCalibrationSamples-1) {
				boolean accepted = true;
				// While dynamic thresholds are not yet set for both sensors, the window is tested
				// first; a false result rejects the current position without reading its sample.
				if(determineThresholdsDynamically && (!this.accThresholdSet || !this.gyroThresholdSet)) {
					accepted &= updateDynamicThresholds(tempRawBuffer, sampleMask);
				}
				if (accepted) {
					currentRaw = list.get(currentIndex);
					accepted &= this.isStationary(currentRaw, tempRawBuffer, true);
				}
				if (accepted) {
					// Both buffers grow together: the rotated copy for global statistics and the
					// raw sample for local statistics and noise checks.
					tempBuffer.add(transformSample(currentRaw));
					tempRawBuffer.add(currentRaw);
					endIndex = currentIndex;
				} else {
					if (tempBuffer.size() < minCalibrationSamples) {
						tempBuffer.clear();
						tempRawBuffer.clear();
						logger.debug("Restart calibration (Acc " + this.accIncreaseCounter + "x | Gyro " + this.gyroIncreaseCounter + "x)\ncalibration with accThreshold: " + accThresholdMin + "-" + accThresholdMax + "\ngyroThreshold: " + gyroThresholdMin + "-" + gyroThresholdMax);
						// The window restarts after the rejected sample. Example: rejections at
						// indices 50 and 120, each before 200 samples, leave startIndex at 121.
						startIndex = currentIndex+1;
					} else {
						// A rejection after 200 samples ends collection; the window runs up to
						// endIndex.
						break;
					}
				}
				currentIndex++;
			}


			// A window is used when it holds at least 200 samples and its last accepted sample is
			// not the last list entry, meaning a rejection or the size cap closed it; a window
			// running to the end of the list waits for more data.
			if (tempBuffer.size() >= minCalibrationSamples && (tempBuffer.size() >= maxCalibrationSamples || endIndex != list.size() -1)){
				//delete trailing samples that might be affected by a shock
				int lastKeptIndex = Math.max(0, endIndex - discardBatchSize);

				// Removes endIndex - lastKeptIndex samples, normally discardBatchSize, from the
				// end of both buffers. Example: endIndex 250 gives lastKeptIndex 245, five samples
				// dropped, and list indices 0 to 245 cleared, leaving index 246 onward.
				for (int i = 0; i < endIndex - lastKeptIndex; i++) {
					tempBuffer.remove(tempBuffer.size()-1);
					tempRawBuffer.remove(tempRawBuffer.size()-1);
				}

				lastKeptIndex++;//remove all samples up to and including the last kept one
				// Consumed samples leave the caller's list, including earlier rejected ones; the
				// dropped trailing samples stay in it.
				list.subList(0, lastKeptIndex).clear();

				//now compute start values based on default calibration array
				int recalibrationSummary = tempBuffer.size();
				// setStartValues takes rows 0 and 1; values are stored before the quality check
				// below, so a failing window stores them and reset then clears them.
				double[][] statistics = computeStatisticsWithOutlierRemoval(tempBuffer, tempBuffer.size(), calibrationMask, stdDevMultiplier, "global");
				this.setStartValues(statistics);
				this.setCalibrationValues(computeStatisticsWithOutlierRemoval(tempRawBuffer, tempRawBuffer.size(), sampleMask, this.stdDevMultiplier, "localRaw"));

				// Besides the surviving-sample count, the raw window must pass the trend-angle
				// test of isBelowNoiseBound; the 0.0 factor makes the last comparison hold for any
				// non-negative count.
				if (statistics[2][0] >= minRecalibrationSamples && isBelowNoiseBound(tempRawBuffer, sampleMask) && statistics[2][0] >= recalibrationSummary * 0.0) {
					logger.info("calibrating with " + recalibrationSummary + " global samples");
					logger.info("calibrated with " + (int) statistics[2][0] + " clean global samples samples (Std.Dev. multiplier bound=" + this.stdDevMultiplier + ")");
					logger.info("set initial values, first sample used " + tempBuffer.get(0)[0] +  " - last sample used " + tempBuffer.get(tempBuffer.size()-1)[0]);
					this.calibrated = true;

					logger.info("used No-Movement-Thresholds: " + "Acceleration [m/s2]: " + accThresholdMin + "-" + accThresholdMax + " Angular Velocity [rad/s]: " + gyroThresholdMin + "-" + gyroThresholdMax);
				} else {
					logger.info("too few clean calibration samples, or user moved too much based on gauss distribution. restart");
					// reset(false) clears the stored values but leaves the threshold flags and
					// increase counters as they are, so dynamic thresholds carry into the retry.
					this.reset(false);
					// Retries on what remains; at least the samples up to lastKeptIndex were
					// removed, so each recursion works on a shorter list.
					if(list.size() > 0) this.calibrate(list);
				}
			} else {
				// No usable window: samples before the current candidate start are dropped and the
				// partial window is kept, so the next call re-tests it from the beginning and can
				// extend it.
				list.subList(0, startIndex).clear();
			}
		} else {
			// Without custom calibration the call succeeds at once and leaves the list untouched.
			calibrated = true;
			double[] startValues = new double[calibrationMask.length];
			startValues[3] = gravity;
			double[] startDeviations = new double[calibrationMask.length];
			double[] calibratedValues = new double[sampleMask.length];
			double[] calibrationDeviations = new double[sampleMask.length];
			this.setStartValues(new double[][] {startValues,startDeviations});
			this.setCalibrationValues(new double[][] {calibratedValues,calibrationDeviations});
		}

		if (lengthMismatch && list.size() > 0 && calibrated) {
			String message = 		  "number of fields in sample ("      + list.get(0).length + ")";
			message                  += "does not match length of calibration mask (" + 	calibrationMask.length 	  + ")";
			logger.warn(message);
		}

		return this.calibrated;
	}

	/**
	 * Clears calibration state; the static threshold bounds themselves are not touched.
	 */
	protected void reset(boolean keepThresholds) {
		this.calibrated = false;
		this.startValues = null;
		this.startDeviations = null;
		this.calibratedValues = null;
		this.calibratedDeviations = null;
		// The increase counters and threshold-set flags are cleared only when the argument is
		// true.
		if (keepThresholds) {

			accIncreaseCounter = 0;
			gyroIncreaseCounter = 0;
			gyroThresholdSet = false;
			accThresholdSet = false;
		}
	}

	/**
	 * Checks one raw sample against the static no-movement bounds. With calibrate=true a rejection
	 * also updates accThresholdSet and gyroThresholdSet from the noise bound of the window so far,
	 * which drives updateDynamicThresholds in calibrate.
	 */
	protected boolean isStationary(double[] rawSampleValues, List<double[]> tempRawBuffer, boolean calibrate) {
		boolean accepted = true;
		boolean noMovement = false;
		boolean dynamicThresholdsUpdated = false;
		//a sample is accepted if its norm lies within the no-movement thresholds
		if (discardByAcceleration) {
			// Distance of the acceleration norm from gravity. Example: (0, 0, 9.81) gives 0 and is
			// accepted; (0, 0, 10.5) gives 0.69, above the default 0.433, and is rejected.
			double norm = Math.abs(Math.sqrt(Math.pow(rawSampleValues[1], 2) + Math.pow(rawSampleValues[2], 2) + Math.pow(rawSampleValues[3], 2)) - gravity);
			if (norm > accThresholdMax || norm < accThresholdMin) {
				if (calibrate) {
					// Windows shorter than minWindowSize always mark the threshold as not set.
					if (tempRawBuffer.size() >= minWindowSize) {
						noMovement = isBelowNoiseBound(tempRawBuffer, sampleMask);
						dynamicThresholdsUpdated = true;
					}
					accThresholdSet = dynamicThresholdsUpdated ? noMovement : false;
				}
				accepted = false;
			}
		}

		if (discardByAngularVelocity) {
			double norm = Math.sqrt(Math.pow(rawSampleValues[4], 2) + Math.pow(rawSampleValues[5], 2) + Math.pow(rawSampleValues[6], 2));
			if (norm > gyroThresholdMax || norm < gyroThresholdMin) {
				if (calibrate) {
					//not necessary to recalculate if it has already been done
					boolean gyroNoMovement = !dynamicThresholdsUpdated && tempRawBuffer.size() >= minWindowSize ? isBelowNoiseBound(tempRawBuffer, sampleMask) : noMovement;
					// Reuses the acceleration result when the window was already tested in this
					// call, so isBelowNoiseBound runs at most once per sample.
					gyroThresholdSet = tempRawBuffer.size() < minWindowSize ? false : gyroNoMovement;
				}
				accepted = false;
			}
		}
		return accepted;
	}

	/**
	 * Called before each sample in calibrate while dynamic thresholds are on and unset. Below
	 * minWindowSize it opens unset bounds wide; from then on it derives bounds from the window's
	 * mean and deviation, widening them each time it recomputes.
	 */
	protected boolean updateDynamicThresholds(ArrayList<double[]> tempRawBuffer, boolean[] sampleMask) {

		int recalibrationSummary = tempRawBuffer.size();

		boolean accepted = true;
		if (recalibrationSummary < minWindowSize){
			if (!accThresholdSet) {
				// Integer limits as bounds accept any norm until enough samples exist to derive
				// real ones.
				accThresholdMax = Integer.MAX_VALUE;
				accThresholdMin = Integer.MIN_VALUE;
			}
			if (!gyroThresholdSet) {
				gyroThresholdMax = Integer.MAX_VALUE;
				gyroThresholdMin = Integer.MIN_VALUE;
			}
		} else {
			logger.debug("searching for dynamic not-moving-threshold:");
			computeMedian(tempRawBuffer, recalibrationSummary, sampleMask, false, "dynamicThresholds");
			//compute mean and deviation
			this.dynamicMean = computeMean(tempRawBuffer, recalibrationSummary, sampleMask, false, "dynamicThresholds");
			// Per-axis sample standard deviation around dynamicMean over the raw window.
			this.dynamicStdDev = computeStdDev(tempRawBuffer, recalibrationSummary, sampleMask, this.dynamicMean);
			// Bounds are only derived from a window that passes the trend-angle test; a failing
			// window returns false, which calibrate treats as a rejection.
			accepted &= isBelowNoiseBound(tempRawBuffer, sampleMask);
			logger.debug("++++++ No Movement: " + accepted);
			if (!accThresholdSet && accepted) {
				accIncreaseCounter++;
				double zDevPlus =  Math.abs(Math.sqrt(Math.pow(this.dynamicMean[1],2) + Math.pow(this.dynamicMean[2],2) + Math.pow(this.dynamicMean[3],2)) - gravity);
				double stdDevPlus = Math.abs(Math.sqrt(Math.pow(this.dynamicStdDev[1],2) + Math.pow(this.dynamicStdDev[2],2) + Math.pow(this.dynamicStdDev[3],2)));
				// Band of |‖mean‖ − g| ± (2σ + σ/5·counter), with σ the norm of the per-axis
				// deviations. Example: mean (0, 0, 9.80) and deviations (0.01, 0.01, 0.02) give
				// 0.01 and σ ≈ 0.0245; the first pass yields about −0.044 to 0.064, and each
				// further pass widens it by σ/5 per side.
				accThresholdMin = zDevPlus - (2*stdDevPlus) - ((stdDevPlus / 5.0) * accIncreaseCounter);
				accThresholdMax = zDevPlus + (2*stdDevPlus) + ((stdDevPlus / 5.0) * accIncreaseCounter);
				accThresholdSet = true;
			}
			logger.debug("dynamic acc threshold: " + accThresholdMin + "-" + accThresholdMax +"\nincrease-counter: " + accIncreaseCounter);

			if (!gyroThresholdSet && accepted) {
				gyroIncreaseCounter++;
				double zDevPlus =  Math.sqrt(Math.pow(this.dynamicMean[4],2) + Math.pow(this.dynamicMean[5],2) + Math.pow(this.dynamicMean[6],2));
				double stdDevPlus = Math.abs(Math.sqrt(Math.pow(this.dynamicStdDev[4],2) + Math.pow(this.dynamicStdDev[5],2) + Math.pow(this.dynamicStdDev[6],2)));
				// Same band for the gyro norm, centred on the norm of the mean angular velocity
				// with nothing subtracted.
				gyroThresholdMin = -(2*stdDevPlus) + zDevPlus - ((stdDevPlus / 5.0) * gyroIncreaseCounter);
				gyroThresholdMax = zDevPlus + (2*stdDevPlus) + ((stdDevPlus / 5.0) * gyroIncreaseCounter);
				gyroThresholdSet = true;
			}
			logger.debug("dynamic gyro threshold: " + gyroThresholdMin + "-" + gyroThresholdMax  +"\nincrease-counter: " + gyroIncreaseCounter);
		}
		return accepted;
	}

	/**
	 * Fits a least-squares line against time to each masked field and accepts the window only if
	 * every absolute slope angle stays within maxNoMovementDeviation degrees. Expects a non-empty
	 * list, because computeTrendAngle returns null for an empty one.
	 */
	protected boolean isBelowNoiseBound(List<double[]> sampleBuffers, boolean[] mask) {
		double[] trendValues = computeTrendAngle(sampleBuffers, mask);

		boolean accepted = true;
		// After calibration the limit becomes the smaller of the best pre-calibration trend and 1
		// degree. Example: a best trend of 1.1 gives a limit of 1.0.
		if (this.bestNoMovementDeviation < this.maxNoMovementDeviation && this.calibrated) {
			// it is possible that the user has walked around with the sensor before a recalibration attempt occured, thus the found trend values may be confounded.
			this.maxNoMovementDeviation = Math.min(this.bestNoMovementDeviation,1.0);
		}
		// Double.MIN_VALUE is the smallest positive double, so an all-zero trend still records a
		// tiny positive best deviation.
		double bestDeviation = Double.MIN_VALUE;
		for(double trendval : trendValues) {
			//the absolute trend angle has to stay below the allowed deviation
			trendval = Math.abs(trendval);
			// Unmasked fields have angle 0 and pass; a NaN angle fails, since comparisons with NaN
			// are false.
			accepted &= trendval <= this.maxNoMovementDeviation;
			if (!accepted) {
				break;
			} else {
				if(trendval > bestDeviation) {
					bestDeviation = trendval;
				}
			}
		}
		if (accepted){
			if (this.calibrated) {
				//keep the most confident value regarding the best noise suppression
				if (this.maxNoMovementDeviation > bestDeviation) {
					// Once calibrated, each passing window can only lower the limit to its own
					// largest angle.
					this.maxNoMovementDeviation = bestDeviation;
				}
			} else {
				// Before calibration, the latest passing window's largest angle is kept for the
				// cap above.
				this.trendValues = trendValues;
				this.bestNoMovementDeviation = bestDeviation;
			}
		}
		return accepted;
	}

	/**
	 * @return mean and standard deviation (and number of samples)
	 */
	private double[][] computeStatistics(List<double[]> samples, int usedSampleMarker, boolean[] mask) {
		// Plain statistics without outlier removal, since -1 is not positive.
		return this.computeStatisticsWithOutlierRemoval(samples, usedSampleMarker, mask, -1, "");
	}

	/**
	 * computes and removes outliers based on the confidence interval provided by the standard deviation and a multiplier
	 *
	 * @return mean, standard deviation and number of used samples
	 */
	protected double[][] computeStatisticsWithOutlierRemoval(List<double[]> sampleBuffers, int usedSampleMarker, boolean[] maskOfSamplesToCalibrate, double multiplierBound, String snapshotDescription) {
		// Returns three rows: per-field mean, per-field sample standard deviation, and a
		// one-element array with the number of samples used; unmasked fields stay 0.
		double[] mean = this.computeMean(sampleBuffers, sampleBuffers.size(), maskOfSamplesToCalibrate, false, snapshotDescription);
		mean = this.computeMean(sampleBuffers, sampleBuffers.size(), maskOfSamplesToCalibrate, false, snapshotDescription);

		double[] currentStdDev = this.computeStdDev(sampleBuffers, sampleBuffers.size(), maskOfSamplesToCalibrate, mean);

		double[] usedSamples = new double[1];
		usedSamples[0] = usedSampleMarker;
		// With a positive bound k, a sample is dropped if any masked field lies outside mean ±
		// k·σ, then mean and deviation are recomputed from the survivors. Example: k = 2, mean 9.8
		// and σ 0.05 keep values from 9.7 to 9.9.
		if (multiplierBound > 0) {
			List<double[]> filteredBuffers = new ArrayList<double[]> ();
			double stdDevMultiplierBound = Math.abs(multiplierBound);
			for (int i = 0; i < usedSampleMarker; i++) {
				double[] sample = sampleBuffers.get(i);
				boolean valid = true;
				for(int fieldIndex = 0; fieldIndex < mean.length; fieldIndex++) {
					if (maskOfSamplesToCalibrate[fieldIndex] && (sample[fieldIndex] < mean[fieldIndex] - currentStdDev[fieldIndex] * stdDevMultiplierBound || sample[fieldIndex] > mean[fieldIndex] + currentStdDev[fieldIndex] * stdDevMultiplierBound)) {
						valid = false;
						logger.debug("discarded sample " + sample[0]);
					}
				}
				if (valid) {
					filteredBuffers.add(sample);
				}
			}
			// If no sample survives, masked means become 0/0, which is NaN, and the count 0 fails
			// the minRecalibrationSamples checks.
			usedSamples = new double[]{filteredBuffers.size()};
			mean = this.computeMean(filteredBuffers, (int) usedSamples[0], maskOfSamplesToCalibrate, false, "clean");
			currentStdDev = this.computeStdDev(filteredBuffers, (int) usedSamples[0], maskOfSamplesToCalibrate, mean);
		} else {
			logger.debug("calibrating with all " + (int) usedSamples[0] + " " + snapshotDescription + " samples");
		}
		return new double[][] { mean, currentStdDev, usedSamples };
	}

	/**
	 * @return Median of samples
	 */
	private double[] computeMedian(List<double[]> tempBuffer, int usedSampleMarker, boolean[] mask,  boolean calibrationLog, String snapshotDescription) {
		// Returns per-field medians of the first usedSampleMarker samples, with unmasked fields at
		// 0; with calibrationLog the masked values are written to a text file first.
		double[] finalMedianValues = new double[mask.length];
		String filePath = snapshotDescription + "_" + "startwerteWithMedian.txt";
		if (calibrationLog) TextFileWriter.writeList(fieldNames, new ArrayList<double[]>(), XsensCalibrator.outputDirectory, filePath);
		List<List<Double>> medianArray = new ArrayList<List<Double>>();
		double[] samples;
		if (calibrationLog) {
			for (int currentIndex = 0; currentIndex < usedSampleMarker; currentIndex++) {
				samples = tempBuffer.get(currentIndex);
				String line = TextFileWriter.formatNumber(samples[0]) + "; ";
				for ( int sampleValue = 0; sampleValue < finalMedianValues.length; sampleValue++) {
					if (mask[sampleValue]) line += TextFileWriter.formatNumber(samples[sampleValue]) + ";  ";
				}


				TextFileWriter.appendLines(fieldNames, line + "\n", XsensCalibrator.outputDirectory, filePath);
			}
			TextFileWriter.closeWriter(XsensCalibrator.outputDirectory, filePath);
		}
		//collect all values of every field
		for (int currentIndex = 0; currentIndex < usedSampleMarker; currentIndex++) {
			samples = tempBuffer.get(currentIndex);
			for ( int sampleValue = 0; sampleValue < finalMedianValues.length; sampleValue++) {
				// Creates one list per field, unmasked ones included, so list index matches field
				// index.
				if (medianArray.size() <= sampleValue) {
					medianArray.add(new ArrayList<Double>());
				}
				if (mask[sampleValue]) medianArray.get(sampleValue).add(samples[sampleValue]);
			}
		}

		//now compute median
		for (int sampleValue = 0; sampleValue < finalMedianValues.length; sampleValue++) {
			List<Double> current = medianArray.get(sampleValue);
			Collections.sort(current);
			if (mask[sampleValue]) {
				// For an even count this takes the upper of the two middle values. Example: 1, 2,
				// 3, 4 gives index 2, value 3.
				finalMedianValues[sampleValue] = current.get(current.size()/2);
			} else {
				finalMedianValues[sampleValue] = 0;
			}
		}

		return finalMedianValues;
	}


	/**
	 * @return Mean of samples (important!)
	 */
	private double[] computeMean(List<double[]> tempBuffer, int usedSampleMarker, boolean[] mask,  boolean calibrationLog, String snapshotDescription) {
		// Sums masked fields over the first usedSampleMarker samples and divides; unmasked fields
		// stay 0, and a count of 0 makes masked means NaN.
		double[] mean = new double[mask.length];
		String filePath = snapshotDescription + "_" +"startwerte.txt";
		if (calibrationLog) TextFileWriter.writeList(fieldNames, new ArrayList<double[]>(), XsensCalibrator.outputDirectory, filePath);
		for (int i = 0; i < usedSampleMarker; i++) {
			double[] samples = tempBuffer.get(i);
			String line = TextFileWriter.formatNumber(samples[0]) + "; ";
			for ( int sampleValue = 0; sampleValue < mean.length; sampleValue++) {
				if (mask[sampleValue]) {
					mean[sampleValue] += samples[sampleValue];
					line += TextFileWriter.formatNumber(samples[sampleValue]) + ";  ";
				}
			}
			if (calibrationLog) {
				TextFileWriter.appendLines(fieldNames, line + "\n", XsensCalibrator.outputDirectory, filePath);
			}
		}
		if (calibrationLog) {
			TextFileWriter.closeWriter(XsensCalibrator.outputDirectory, filePath);
		}
		for (int average = 0; average < mean.length; average++){
			// Divides by usedSampleMarker, not the list size, so callers pass the number of
			// samples they want included.
			if (mask[average]) mean[average] /= usedSampleMarker;
		}
		return mean;
	}

	/**
	 * Sample standard deviation (divisor n − 1) of masked fields around the given mean; a single
	 * sample gives 0/0, which is NaN.
	 */
	private double[] computeStdDev(List<double[]> tempBuffer, int usedSampleMarker, boolean[] mask, double[] mean) {
		// compute standard deviation
		double[] currentStdDev = new double[mask.length];
		double[] samples;
		for (int i = 0; i < usedSampleMarker; i++) {
			samples = tempBuffer.get(i);
			for ( int sampleValue = 0; sampleValue < mean.length; sampleValue++){
				if (mask[sampleValue]) currentStdDev[sampleValue] += Math.pow(samples[sampleValue] - mean[sampleValue], 2);
			}
		}
		for (int average = 0; average < mean.length; average++) {
			if (mask[average]) currentStdDev[average] = Math.sqrt(currentStdDev[average] / (usedSampleMarker -1));
		}

		return currentStdDev;
	}

	/**
	 * For each masked field, fits y = b0 + b1·t by least squares and returns atan(b1) in degrees;
	 * returns null for a null or empty list. Example: a field rising 0.01 per time unit gives
	 * about 0.57 degrees.
	 */
	private double[] computeTrendAngle(List<double[]> samples, boolean[] mask) {
		double[] angles = null;
		if (samples != null && samples.size() != 0) {
			// For multiple time series data like: t1={t_1,v_{1,1},...v_{1,p}}...,tn={t_n,v_{n,1},...v_{n,p}}
			// the trend is described by the line equation y_i=f_i(t)=b_0^i+b_1^i*t, i in {1,p}
			// where the trend angle a_i=arctan(b_1^i) for each sensor i has to be maintained below an arbitrary threshold
			int sampleCount = samples.size();
			int maskLength = mask.length;
			double start = samples.get(0)[0];

			//compute means
			List<double[]> timeSlices = new ArrayList<double[]>();
			// Time is made relative to the first sample and copied into every field slot so
			// computeMean can average it with the same mask.
			for (double[] currentSample : samples) {
				double[] newSample = new double[maskLength];
				double t = currentSample[0] - start;
				for (int i = 0; i < maskLength; i++) {
					newSample[i] = t;
				}
				timeSlices.add(newSample);
			}
			double[] timeAverage = this.computeMean(timeSlices, sampleCount, mask, false, "trendXAvg");
			double[] valueAverage = this.computeMean(samples, sampleCount, mask, false, "trendYAvg");

			//comput trend angle
			angles = new double[maskLength];
			double[] aPart = new double[maskLength];
			double[] bPart = new double[maskLength];
			for (int i = 0; i < sampleCount; i++) {
				for (int j = 0; j < maskLength; j++) {
					if (mask[j]) {
						// Accumulates Σ(y − ȳ)(t − t̄) and Σ(t − t̄)², the numerator and
						// denominator of the slope.
						double t = timeSlices.get(i)[j] - timeAverage[j];
						aPart[j] = aPart[j] + (samples.get(i)[j] - valueAverage[j]) * t;
						bPart[j] = bPart[j] + Math.pow(t, 2);
					}
				}
			}
			for (int i = 0; i < maskLength; i++) {
				if (mask[i]) {
					// Identical timestamps make the denominator 0, giving NaN or ±90 degrees,
					// which isBelowNoiseBound rejects.
					angles[i] = Math.toDegrees(Math.atan(aPart[i] / bPart[i]));
				}
			}
		}
		return angles;
	}

	/**
	 * Based on new sample provided by xsens, allocate the different bits to always the same bucket.
	 * To change output format, change allocation here. And if it is a number or something else, some
	 * more logic has to be implemented for transparent transformation
	 * @param streamValues
	 * @return rotated sample with the computed orientation fields
	 */
	private final double[] transformSample(double[] streamValues) {
		//map streamValues to new Vector:
		double[] allVals = new double[calibrationMask.length];
		// Copies at most the first 14 fields (22 minus trailingFieldCount); the trailing 8 start
		// at 0, so longer input is truncated and shorter input is zero-padded.
		System.arraycopy(streamValues, 0, allVals, 0, Math.min(streamValues.length, allVals.length - trailingFieldCount));

		double[] acc = new double[3];
		double[] gyro = new double[3];
		double[] magnet = new double[3];
		acc[0] = allVals[1];
		acc[1] = allVals[2];
		acc[2] = allVals[3];
		gyro[0] = allVals[4];
		gyro[1] = allVals[5];
		gyro[2] = allVals[6];
		magnet[0] = allVals[7];
		magnet[1] = allVals[8];
		magnet[2] = allVals[9];
		double w = allVals[10];
		double x = allVals[11];
		double y = allVals[12];
		double z = allVals[13];

		// The rotation comes from the quaternion in fields 10 to 13; the quaternion itself stays
		// unchanged.
		double[][] dcm = this.getOrientationMatrix(allVals);

		// do some matrix multiplication
		double[] accRotated = DirectionCosine.multiplyVector(acc, dcm);
		// Acceleration, gyro and magnetometer are each rotated by the same matrix and written back
		// in place.
		allVals[1] = accRotated[0];
		allVals[2] = accRotated[1];
		allVals[3] = accRotated[2];
		double[] gyroRotated = DirectionCosine.multiplyVector(gyro, dcm);
		allVals[4] = gyroRotated[0];
		allVals[5] = gyroRotated[1];
		allVals[6] = gyroRotated[2];
		double[] magnetRotated = DirectionCosine.multiplyVector(magnet, dcm);
		allVals[7] = magnetRotated[0];
		allVals[8] = magnetRotated[1];
		allVals[9] = magnetRotated[2];

		//be aware! this value is avaiable here but not used by calibrator!!!!
		// arctan2(  2(qyqx+qzqw), (1-2(qx^2 + qy^2)  )
		// now add ORIENTATION INFO (YAW):
		if (computeYaw) {
			// Field 14 gets the unrotated z acceleration, read from the copy taken before
			// rotation.
			allVals[14] = acc[2];
			// Field 15 gets an atan2 of quaternion terms, in radians; fields 16 to 21 stay 0.
			allVals[15] = Math.atan2(2 * (y * x + z * w ), 2*(w * w + x * x) - 1);
		}
		return allVals;
	}



	/**
	 * Protected hook, so subclasses can supply another orientation for transformSample.
	 */
	protected double[][] getOrientationMatrix(double[] allVals) {
		return DirectionCosine.quaternionToDcm(allVals[10],allVals[11],allVals[12],allVals[13]);
	}

	/**
	 * Uses the raw mean quaternion from the local statistics, so calibratedValues must be set.
	 */
	protected double[][] getCalibratedRotation() {
		return DirectionCosine.quaternionToDcm(this.calibratedValues[10],this.calibratedValues[11],this.calibratedValues[12],this.calibratedValues[13]);
	}

	protected double[] getCalibratedGyro() {
		return new double[] { this.calibratedValues[4],this.calibratedValues[5],this.calibratedValues[6] };
	}
	
	/**
	 * Gyro means from the raw local statistics, passed through GeodeticMath.rotateVector.
	 */
	public synchronized double[] getCalibratedGyroUnit() {
		return GeodeticMath.rotateVector(this.getCalibratedGyro());
	}
	
	/**
	 * The deviation getters read calibratedDeviations directly and throw a NullPointerException
	 * while it is null, as after reset.
	 */
	@Override
	public synchronized double[] getChannel3() {//gyro deviation --> not rotated
		return new double[] { this.calibratedDeviations[4],this.calibratedDeviations[5],this.calibratedDeviations[6] };
	}
		
	@Override
	public synchronized double[] getChannel4() {//gyro deviation rotated
		return GeodeticMath.rotateVector(this.getChannel3());
	}
	
	/**
	 * Raw magnetometer means from the local statistics.
	 */
	@Override
	public synchronized double[] getChannel9() {//magnetometer values
		return new double[] { this.calibratedValues[7],this.calibratedValues[8],this.calibratedValues[9] };
	}
	
	@Override
	public double[] getChannel10() { //magnetometer values rotated
		return GeodeticMath.rotateVector(this.getChannel9());
	}
	
	@Override
	public synchronized double[] getChannel11() {//magnetometer deviation --> not rotated
		return new double[] { this.calibratedDeviations[7],this.calibratedDeviations[8],this.calibratedDeviations[9] };
	}
	
	@Override
	public synchronized double[] getChannel12() {//magnetometer deviation rotated
		return GeodeticMath.rotateVector(this.getChannel11());
	}
	
	/**
	 * Same values as getCalibratedGyro.
	 */
	@Override
	public synchronized double[] getChannel1() {
		return this.getCalibratedGyro();
	}
	
	@Override
	public double[] getChannel2() { 
		return GeodeticMath.rotateVector(this.getChannel1());
	}

	public synchronized double[] getCalibratedAcc() {
		return new double[] { this.calibratedValues[1],this.calibratedValues[2],this.calibratedValues[3] };
	}
	
	/**
	 * Forms a column vector from the rotated calibrated acceleration and adds the transpose of
	 * Mat_R applied to (0, 0, g); Mat_R must be 3 by 3, and the sum goes through
	 * GeodeticMath.flipRowsInverse before being returned column-packed.
	 */
	public synchronized double[] getAccWithoutGravity(Matrix Mat_R) {
		double[] calibAcc = GeodeticMath.rotateVector(this.getCalibratedAcc());
		Matrix Mat_Acc = (new Matrix(new double[][] {calibAcc})).transpose();
		Matrix gVector = new Matrix(new double[][] { {0}, {0}, {gravity} });

		Matrix tempVect = Mat_Acc.plus((Mat_R.transpose()).times(gVector));

		// Sign Flip and Double array
		return GeodeticMath.flipRowsInverse(tempVect).getColumnPackedCopy();
	}
	
	@Override
	public synchronized double[] getChannel5() {
		// Null until computeCalibrationMatrix has run; otherwise the Euler-angle vector becomes
		// Mat_R via GeodeticMath.eulerToDcm, and the result is rotated once more.
		return this.calibrationMatrix != null ? GeodeticMath.rotateVector(getAccWithoutGravity(GeodeticMath.eulerToDcm((new Matrix(new double[][] {this.calibrationMatrix}).transpose())))) : null;
	}
	
	/**
	 * Applies rotateVector once more to getChannel5's result and keeps its null.
	 */
	@Override
	public synchronized double[] getChannel6() {
		double[] tmp = this.getChannel5();
		return tmp != null ? GeodeticMath.rotateVector(tmp) : null;
	}
	
	@Override
	public synchronized double[] getChannel7() {//acceleration deviation --> not rotated
		return new double[] { this.calibratedDeviations[1],this.calibratedDeviations[2],this.calibratedDeviations[3] };
	}
	
	@Override
	public synchronized double[] getChannel8() {//acceleration devation rotated
		return GeodeticMath.rotateVector(this.getChannel7());
	}
	
	/**
	 * Packs rotated means of acceleration, gyro and magnetometer into one nine-value vector for
	 * GeodeticMath.computeEulerAngles; recalibrate calls it after storing new values, calibrate
	 * does not.
	 */
	public synchronized double[] computeCalibrationMatrix(){
		double[] tmpAcc = GeodeticMath.rotateVector(this.getCalibratedAcc());
		double[] tmpGyro = GeodeticMath.rotateVector(this.getCalibratedGyro());
		double[] tmpMagn = GeodeticMath.rotateVector(this.getChannel9());
		this.calibrationMatrix = GeodeticMath.computeEulerAngles(new double[] {tmpAcc[0],tmpAcc[1],tmpAcc[2],tmpGyro[0],tmpGyro[1],tmpGyro[2],tmpMagn[0],tmpMagn[1],tmpMagn[2]});
		return this.calibrationMatrix;
	}
	
	/**
	 * Returns the stored array itself, not a copy.
	 */
	@Override
	public synchronized double[] getChannel13() {
		return this.calibrationMatrix;
	}
	
	/**
	 * Ignores null and handlers already registered, so each is notified once per recalibration.
	 */
	@Override
	public synchronized void addListener(ResultHandler rh) {
		if (rh != null && !this.listeners.contains(rh)) {
			this.listeners.add(rh);
		}
	}
	
	/**
	 * Calls handlers in registration order while holding the instance lock, so a handler reading
	 * the synchronized getters sees the newly stored values.
	 */
	protected synchronized void notifyListeners() {
		for(ResultHandler rh : this.listeners) {
			rh.handle(this);
		}
	}
}
