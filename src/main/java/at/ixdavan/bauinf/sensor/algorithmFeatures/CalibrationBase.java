package at.ixdavan.bauinf.sensor.algorithmFeatures;

import Jama.Matrix;

import at.ixdavan.bauinf.io.TextFileWriter;
import at.ixdavan.bauinf.sensor.ResultHandler;
import at.ixdavan.bauinf.sensor.SampleSource;
import at.ixdavan.bauinf.sensor.math.DirectionCosine;
import at.ixdavan.bauinf.sensor.math.GeodeticMath;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Calibration of sensor samples: detects phases without movement and derives
 * reference means and standard deviations from them.
 */
public abstract class CalibrationBase extends AlgorithmFeatureBase implements
		SampleSource {

	private static final boolean DEBUG = false;
	
	// ------------------------------------- calibration constants
	private static final String SEPARATOR = "\t";
	private static final String OUTPUT_DIR = "output/calibration/";
	protected static double[] cachedValues;
	public static final int SAMPLES_TO_DISCARD = 5;
	/**
	 * Cap in degrees for the trend limit after calibration; 1 degree is a slope of about 0.0175
	 * per time unit.
	 */
	private static final double MAX_TREND_INCLINATION = 1;
	private static final Logger LOGGER = Logger
			.getLogger(CalibrationBase.class);
	// the minimum number of samples that are good to have for
	// calibrating
	protected static int MIN_CLEAN_SAMPLES = 100;

	// the number of samples to collect before starting to
	// calibrate (after the last user-movement)
	protected static int MIN_CALIB_SAMPLES = MIN_CLEAN_SAMPLES * 2;

	// the maximum numbers of samples to be used by calibration
	protected static int MAX_CALIB_SAMPLES = 400;

	// start thresholds for movement detection
	private static double accMinThreshold = 0;
	/**
	 * Both minimum thresholds are static and shared by all instances, unlike the maximum
	 * thresholds.
	 */
	private static double gyroMinThreshold = 0;

	// number of trailing fields of a corrected sample that are not copied
	// from the input sample
	public static int sampleOffset = 0;

	// ------------------------------------- end of constants
	// PTU-Sensor field-names
	private static final String[] FIELD_NAMES = { "time", "accX", "accY",
			"accZ", "gyroX", "gyroY", "gyroZ", "magnX", "magnY", "magnZ",
			"quatW", "quatX", "quatY", "quatZ", "localAccZ", "yawGyro",
			"yawMagn", "GPSValid", "GPSxLat", "GPSyLat", "Pressure",
			"PressureValid" };

	private double[] startValues; // mean-values, initial
	private double[] startStdDevs; // std.dev. values, initial
	private double[] calibrationStdDevs; // std.dev. values, current
											// (recomputed during algorithm)
	protected double[] calibrationMeans; // mean, current (recomputed during
											// algorithm)
	private double trendInclinationLimit = 1.5;
	private double[] trendInclinations = null;
	/**
	 * The limit starts at 1.5 degrees (slope ≈ 0.026) and only decreases. initialTrendInclination
	 * equals it until a passing check before calibration records the measured maximum.
	 */
	private double initialTrendInclination = trendInclinationLimit;

	// dynamic calibration fields
	private final int minMovementSamples = MIN_CALIB_SAMPLES / 5;
	/**
	 * minMovementSamples is 200 / 5 = 40 with the defaults, fixed when the instance is built.
	 */
	private boolean accThresholdsSet = false;
	private boolean gyroThresholdsSet = false;
	private int accIncreaseCount = 0;
	private int gyroIncreaseCount = 0;
	private double[] dynamicMeans = null;
	private double[] dynamicStdDevs = null;

	private boolean calibrated = false;

	private final List<double[]> sampleBuffer = new ArrayList<double[]>();
	private final List<ResultHandler> listeners = new ArrayList<ResultHandler>();

	public boolean computeYaw = true;
	private double[] rotationMatrix = null;

	// temporarily store sensor values while correcting them
	final double[] accVector = new double[3];
	final double[] gyroVector = new double[3];
	final double[] magnVector = new double[3];

	private final boolean customCalibration;
	private final double maxStdDevMultiplier;
	private final boolean discardsAccMovement;
	private final boolean discardsGyroMovement;
	private double accMaxThreshold;
	private double gyroMaxThreshold;
	private boolean determinesThresholdsDynamically;
	protected boolean[] calibrationMask;
	protected boolean[] trendMask;

	public CalibrationBase(AlgorithmVariables algorithmVariables2,
			boolean computeYaw, Configuration config) {
		super(algorithmVariables2);

		// read required configuration
		customCalibration = config.getBoolean("do_custom_calibration", true);
		// A value of zero or below turns off the std.dev. filter in computeFilteredStatistics, as
		// the default -1 does.
		maxStdDevMultiplier = config.getDouble(
				"calibration_max_stdDev_multiplier", -1);
		discardsAccMovement = config
				.getBoolean(
						"calibration_discards_movement_samples_based_on_acceleration",
						true);
		discardsGyroMovement = config
				.getBoolean(
						"calibration_discards_movement_samples_based_on_angularVelocity",
						false);

		double tempAccThreshold = Math.pow(
				config.getDouble("no_movement_acceleration_threshold_m_s2",
						0.25), 2);
		// Norm reached when each of the three axes deviates by the per-axis threshold. With the
		// default 0.25 m/s2 this is sqrt(3 * 0.0625) ≈ 0.433 m/s2.
		accMaxThreshold = Math.sqrt(tempAccThreshold * 3);
		double tempGyroThreshold = Math.pow(
				config.getDouble("no_movement_angularVelocity_threshold_rad_s",
						0.02), 2);
		// Same rule: the default 0.02 rad/s gives sqrt(3 * 0.0004) ≈ 0.0346 rad/s.
		gyroMaxThreshold = Math.sqrt(tempGyroThreshold * 3);

		determinesThresholdsDynamically = config.getBoolean(
				"calibration_determines_thresholds_dynamically", false);
		// Sample copies and statistic arrays take their length from these masks, so subclasses
		// replace them with one entry per sample field.
		calibrationMask = new boolean[] { false }; // placeholder mask
		trendMask = new boolean[] { false }; // placeholder mask

		// recalibrate removes SAMPLES_TO_DISCARD samples from a run of at least MIN_CALIB_SAMPLES;
		// this check keeps that run non-empty.
		if (SAMPLES_TO_DISCARD >= MIN_CALIB_SAMPLES) {
			throw new RuntimeException(
					"CALIB_SAMPLES_TO_DISCARD must be smaller than MIN_CALIB_SAMPLES");
		}

		this.computeYaw = computeYaw;

	}

	/**
	 * sets default values for calibration.
	 * 
	 * @param values
	 *            start-values to be set (means and optionally std.dev.)
	 */
	public synchronized void setStartValues(double[][] values) {
		// values[0] holds the means, values[1] optional std.dev. values, otherwise zeros of the
		// same length; further rows are ignored.
		startValues = values[0];
		startStdDevs = values.length > 1 ? values[1]
				: new double[startValues.length];
	}

	/**
	 * sets the current calibration means and std.dev. values.
	 * 
	 * @param values
	 *            means and optionally std.dev. values to be set
	 */
	protected synchronized void setCalibrationValues(double[][] values) {
		calibrationMeans = values[0];
		calibrationStdDevs = values.length > 1 ? values[1]
				: new double[calibrationMeans.length];
	}

	public double[] getStartValues() {
		// Returns the stored array itself, or null until calibration has succeeded.
		return calibrated ? startValues : null;
	}

	public double[] getCalibrationMeans() {
		return calibrated ? calibrationMeans : null;
	}

	/**
	 * Logs the computed calibration values as tab-separated text.
	 */
	private void logCalibration(String type, double[] mean, double[] stdDev,
			double[] length) {
		String str1 = "\n" + type + "\t\t";
		String str2 = " stdDev: \t";
		String str3 = " mean: \t";
		for (int i = 0; i < mean.length; i++) {
			if (i < FIELD_NAMES.length) {
				str1 += FIELD_NAMES[i] + "\t";
			}
			if (i < mean.length) {
				str3 += TextFileWriter.formatNumber(mean[i]) + "\t";
			}
			if ((stdDev != null) && (i < stdDev.length)) {
				str2 += TextFileWriter.formatNumber(stdDev[i]) + "\t";
			}
		}
		String msg = str1 + str3 + str2 + "\n(gathered from "
				+ (length != null ? length[0] : 0) + " calibration samples)"
				+ "\t";
		LOGGER.debug(msg);
	}

	/**
	 * Apply calibration to a list of samples.
	 * 
	 * @param samples
	 * @return corrected samples
	 */
	public ArrayList<double[]> correctSamples(List<double[]> samples) {
		return correctSamplesWithValues(samples, (double[][]) null);
	}

	/**
	 * Apply calibration given calibration values to a list of samples.
	 * 
	 * @param samples
	 * @param values
	 * @return corrected samples
	 */
	public ArrayList<double[]> correctSamplesWithValues(List<double[]> samples,
			double[][] values) {
		ArrayList<double[]> ret;
		// Without start values nothing is corrected and the input list is left untouched.
		if (startValues == null) {
			LOGGER.error("startwerte has to be set before calib_int(..) can be called");
			ret = new ArrayList<double[]>();
		} else {
			ret = new ArrayList<double[]>();
			// Consumes the caller's list: every sample is removed from it, and only the corrected
			// copies are returned.
			while (samples.size() > 0) {
				double[] sample;

				if (values != null) {
					sample = samples.remove(0); // get & remove first sample
					sample = correctSampleWithMatrices(sample, values);
				} else {
					sample = samples.remove(0); // get & remove first sample
					sample = correctSample(sample);
				}

				// remove startwerte
				for (int i = 0; i < startValues.length; i++) {
					// startValues must not be longer than calibrationMask or the corrected sample.
					if (calibrationMask[i]) {
						sample[i] -= startValues[i];
					}
				}

				ret.add(sample);
			}
		}
		return ret;
	}

	/**
	 * use a single function to deal with both calibration and re-calibration
	 */
	public boolean updateCalibration(List<double[]> samples) {
		// Calibrates until the first success, then only recalibrates.
		if (calibrated) {
			recalibrate(samples);
		} else {
			calibrate(samples);
		}
		return calibrated;
	}

	/**
	 * Collects samples and recalibrates from the most recent block of samples
	 * without movement.
	 * 
	 * @param samples
	 */
	private void recalibrate(List<double[]> samples) {
		List<double[]> unusedSamples = null;
		if (samples.size() > 0) {
			sampleBuffer.addAll(samples);
		}
		// Samples are only collected until MIN_CALIB_SAMPLES (200) are buffered.
		if (sampleBuffer.size() >= MIN_CALIB_SAMPLES) {
			boolean logError = !sampleBuffer.isEmpty()
					&& sampleBuffer.get(0).length != calibrationMask.length;
			if (customCalibration) {

				ArrayList<double[]> rawSamples = new ArrayList<double[]>();
				ArrayList<double[]> sample = new ArrayList<double[]>();
				boolean cleanSamplesFound = true;
				int partitionStart = sampleBuffer.size() - 1;
				// Walks from the newest sample back. cleanSamplesFound stays false after the first
				// movement sample until it is reset, so sample and rawSamples always hold one
				// contiguous still run, oldest first.
				for (int i = partitionStart; i >= 0
						&& sample.size() < MAX_CALIB_SAMPLES; i--) {
					double[] currentSample = sampleBuffer.get(i);
					if (currentSample == null) {
						continue;
					}
					double[] rotatedSample = correctSample(currentSample);

					// Movement is judged on the raw sample; the rotated copy is only used for the
					// start values.
					cleanSamplesFound &= isNoMovement(currentSample, rawSamples, false);
					if (cleanSamplesFound) {
						// insert at front, since samples are traversed from
						// newest to oldest
						sample.add(0, rotatedSample);
						rawSamples.add(0, currentSample);
					} else { // no clean samples found
						if (sample.size() < MIN_CALIB_SAMPLES) {
							// discard movement samples
							if ((unusedSamples == null)
									&& (rawSamples.size() > 0)
									&& partitionStart == sampleBuffer.size() - 1) {
								unusedSamples = new ArrayList<double[]>(
										rawSamples);
							}
							partitionStart = i - 1;
							sample.clear();
							rawSamples.clear();
							cleanSamplesFound = true;
						} else { // enough samples for recalibration found,
									// additional loop iterations are not
									// necessary
							break;
						}
					}
				}
				// If partitionStart is still the newest index, the run reaches the newest sample,
				// even when the loop ended in a break. Such a run is never used for recalibration.
				// It stays in the buffer so later samples can extend it.
				if (partitionStart == sampleBuffer.size() - 1) { // no movement
																	// found
					unusedSamples = new ArrayList<double[]>(rawSamples); // keep
																			// all
																			// samples
				} else if (sample.size() >= MIN_CALIB_SAMPLES) {
					// discard the oldest samples next to the movement
					for (int i = 0; i < SAMPLES_TO_DISCARD; i++) {
						// Index 0 is the oldest sample. The run holds at least MIN_CALIB_SAMPLES
						// samples and SAMPLES_TO_DISCARD is smaller, so these removals never empty
						// the lists.
						sample.remove(0);
						rawSamples.remove(0);
					}

					// Re-Calibration only if samples contain no
					// movement on trend:
					if ((sample.size() > 0)
							&& isNoMovementOnTrend(rawSamples, trendMask)) {
						int samplesSize = sample.size();
						// calculate mean-values, std.dev.
						double[][] results = computeFilteredStatistics(sample,
								sample.size(), calibrationMask,
								maxStdDevMultiplier, "global");
						// results[2][0] is the number of samples left after the std.dev. filter.
						// With fewer than MIN_CLEAN_SAMPLES (100), the old calibration stays in
						// place.
						if (results[2][0] < MIN_CLEAN_SAMPLES
								|| results[2][0] < samplesSize * 0.0) {
							if (!calibrated) {
								resetCalibration(false);
							}
						} else {
							// Start values, calibration values and rotation values are replaced
							// under one lock, so synchronized getters never see a mix of old and
							// new. computeRotationMatrix reads the calibrationMeans set just
							// before it. Listeners run last, inside the lock, and see the finished
							// state.
							synchronized (this) {
								LOGGER.info("recalibrating with " + samplesSize
										+ " global samples");
								LOGGER.debug("recalibrated with "
										+ (int) results[2][0]
										+ " clean global samples samples (Std.Dev. multiplier bound="
										+ maxStdDevMultiplier + ")");

								// overwrite reference
								// values
								LOGGER.debug("set recalibrated values, first sample used "
										+ sample.get(0)[variables.timeIndex]
										+ " - last sample used "
										+ sample.get(sample.size() - 1)[variables.timeIndex]);
								calibrated = true;
								LOGGER.debug("used No-Movement-Thresholds: Acceleration [m/s2]: "
										+ accMinThreshold
										+ "-"
										+ accMaxThreshold
										+ " Angular Velocity [rad/s]: "
										+ gyroMinThreshold
										+ "-"
										+ gyroMaxThreshold);
								// Start values come from rotated samples with calibrationMask. The
								// calibration values below come from raw samples with trendMask.
								// The setters ignore the third result row, which holds the sample
								// count.
								setStartValues(results);
								setCalibrationValues(computeFilteredStatistics(
										rawSamples, rawSamples.size(),
										trendMask, maxStdDevMultiplier,
										"localRaw"));
								computeRotationMatrix();
								notifyListeners();
							}
						}
					}
				}
			} else { // no custom calibration --> use dummy values
				if (!calibrated) {
					calibrated = true;
					double[] means = new double[calibrationMask.length];
					means[variables.accelIndexZ] = 9.81;
					double[] stdDevs = new double[calibrationMask.length];
					double[] calibrationMeans = new double[trendMask.length];
					double[] calibrationStdDevs = new double[trendMask.length];
					synchronized (this) {
						setStartValues(new double[][] { means, stdDevs });
						setCalibrationValues(new double[][] { calibrationMeans,
								calibrationStdDevs });
					}
				}
			}
			// Everything except the kept newest run is dropped. That run holds at most
			// MAX_CALIB_SAMPLES samples, so the buffer never carries more than that into the next
			// call.
			sampleBuffer.clear();
			if (unusedSamples != null) {
				sampleBuffer.addAll(unusedSamples);
			}
			if (logError && sampleBuffer.size() > 0 && calibrated) {
				String msg = "number of fields in sample ("
						+ sampleBuffer.get(0).length + ")";
				msg += "does not match length of calibration mask ("
						+ calibrationMask.length + ")";
				LOGGER.debug(msg);
			}
		}
	}

	/**
	 * compute initial calibration values from the clean samples at the start
	 * of the given list.
	 * 
	 * @param samples
	 * @return whether calibration is done
	 */
	public boolean calibrate(List<double[]> samples) {
		boolean logError = !samples.isEmpty()
				&& samples.get(0).length != calibrationMask.length;
		// invalidate calibration before it is done
		calibrated = false;

		// compute calibrationvalues like with startvalues, but using samples
		if (customCalibration) {
			ArrayList<double[]> sample = new ArrayList<double[]>();
			ArrayList<double[]> rawSamples = new ArrayList<double[]>(); // raw
																		// samples
																		// for
																		// calculating
																		// statistics
																		// later
			int unusedSamples = 0;
			int lastCleanIndex = 0;
			double[] currentSample = null;
			for (int i = 0; i < samples.size() && sample.size() < MAX_CALIB_SAMPLES - 1; i++) {
				boolean cleanSampleFound = true;
				// update thresholds based on recent samples only, if
				// necessary
				if (determinesThresholdsDynamically
						&& (!accThresholdsSet || !gyroThresholdsSet)) {
					// A false result counts the sample as movement without reading it;
					// currentSample keeps the previous sample.
					cleanSampleFound &= updateDynamicThresholds(rawSamples,
							trendMask);
				}
				if (cleanSampleFound) {
					currentSample = samples.get(i);
					cleanSampleFound &= isNoMovement(currentSample, rawSamples, true);
				}
				if (cleanSampleFound) {
					if (!variables.zuptEnabled) {
						sample.add(correctSample(currentSample));
					}
					rawSamples.add(currentSample);
					lastCleanIndex = i;
				} else { // no clean samples found
					if (rawSamples.size() < MIN_CALIB_SAMPLES) { // not
																	// enough
																	// raw
																	// samples
																	// for
																	// calibration
						unusedSamples = i + 1;
						// unusedSamples now counts every input sample up to this movement sample.
						// They are dropped from the input if this call yields no calibration.
						if (!variables.zuptEnabled) {
							sample.clear();
						}
						rawSamples.clear();
						LOGGER.debug("Restart calibration (Acc "
								+ accIncreaseCount + "x" + " | Gyro "
								+ gyroIncreaseCount + "x)\n"
								+ "calibration with accThreshold: "
								+ accMinThreshold + "-" + accMaxThreshold
								+ "\ngyroThreshold: " + gyroMinThreshold + "-"
								+ gyroMaxThreshold);
					} else { // enough samples for calibration found, exit
								// additional loop iterations are not necessary
						break;
					}
				}
			}
			// Calibrates only from a finished run of at least MIN_CALIB_SAMPLES raw samples. A run
			// that still reaches the last input sample waits for more samples.
			if (rawSamples.size() >= MIN_CALIB_SAMPLES
					&& (rawSamples.size() >= MAX_CALIB_SAMPLES || lastCleanIndex != samples
							.size() - 1)) {
				// enough clean samples found for calibration
				// drop the last samples before the movement from each list
				int counter = Math.max(0, lastCleanIndex - SAMPLES_TO_DISCARD);
				for (int j = 0; j < lastCleanIndex - counter; j++) {
					if (!variables.zuptEnabled) {
						sample.remove(sample.size() - 1);
					}
					rawSamples.remove(rawSamples.size() - 1);
				}

				// remove samples from input buffer that have been used for
				// calibration
				for (int j = 0; j <= counter; j++) {
					samples.remove(0);
				}

				int samplesSize = rawSamples.size();
				// calculate mean-values, std.dev. (means are only saved here,
				// not returned)
				if (!variables.zuptEnabled) {
					// With zuptEnabled no rotated samples were collected, so start values are left
					// unchanged.
					double[][] results = computeFilteredStatistics(sample,
							sample.size(), calibrationMask, maxStdDevMultiplier,
							"global");
					setStartValues(results);
				}

				double[][] results = computeFilteredStatistics(rawSamples,
						rawSamples.size(), trendMask, maxStdDevMultiplier,
						"localRaw");
				setCalibrationValues(results);
				// Calibration values are stored before this check, and a failure clears them
				// again. calibrated is still false here, so a passing trend check records the
				// initial inclination that bounds later checks.
				if (results[2][0] < MIN_CLEAN_SAMPLES
						|| results[2][0] < samplesSize * 0.0
						|| !isNoMovementOnTrend(rawSamples, trendMask)) {
					// too few clean samples, or user moved too much based on
					// gauss distribution, have user again gather data
					LOGGER.debug("too few clean calibration samples, or user moved too much based on gauss distribution. restart");
					// false keeps the threshold counters, so dynamic thresholds keep widening
					// across attempts.
					resetCalibration(false);
				} else {
					// calibration successful
					LOGGER.debug("calibrating with " + samplesSize
							+ " raw samples");
					LOGGER.debug("calibrated with " + (int) results[2][0]
							+ " clean raw samples samples (Std.Dev. multiplier bound="
							+ maxStdDevMultiplier + ")");
					LOGGER.debug("set initial values, first sample used "
							+ rawSamples.get(0)[variables.timeIndex]
							+ " - last sample used "
							+ rawSamples.get(rawSamples.size() - 1)[variables.timeIndex]);
					calibrated = true;
					LOGGER.debug("used No-Movement-Thresholds: Acceleration [m/s2]: "
							+ accMinThreshold
							+ "-"
							+ accMaxThreshold
							+ " Angular Velocity [rad/s]: "
							+ gyroMinThreshold + "-" + gyroMaxThreshold);
				}
			} else {
				// Drops the samples up to the last movement so the next call starts at the current
				// still run. The remaining samples stay in the caller's list.
				for (int j = 0; j < unusedSamples; j++) {
					samples.remove(0);
				}

			}
		} else {
			calibrated = true;
			double[] means = new double[calibrationMask.length];
			means[variables.accelIndexZ] = 9.81;
			double[] stdDevs = new double[calibrationMask.length];
			double[] calibrationMeans = new double[trendMask.length];
			double[] calibrationStdDevs = new double[trendMask.length];
			setStartValues(new double[][] { means, stdDevs });
			setCalibrationValues(new double[][] { calibrationMeans,
					calibrationStdDevs });
		}
		if (logError && samples.size() > 0 && calibrated) {
			String msg = "number of fields in sample (" + samples.get(0).length
					+ ")";
			msg += "does not match length of calibration mask ("
					+ calibrationMask.length + ")";
			LOGGER.warn(msg);
		}
		return calibrated;
	}

	/**
	 * set variables to start calibration process from anew. also resets the
	 * threshold counters and flags if completeReset is true
	 */
	private void resetCalibration(boolean completeReset) {
		calibrated = false;
		startValues = null;
		startStdDevs = null;
		calibrationMeans = null;
		calibrationStdDevs = null;
		if (completeReset) {
			gyroIncreaseCount = 0;
			accIncreaseCount = 0;
			accThresholdsSet = false;
			gyroThresholdsSet = false;
		}
	}

	// ------------------- Helper functions -------------------
	private boolean isNoMovement(double[] currentSample,
			List<double[]> rawSamples, boolean calibrating) {
		boolean accTrendChecked = false;
		boolean accTrendValid = false;
		boolean isNoMovement = true;
		// With both checks disabled, every sample counts as no movement.
		if (discardsAccMovement) {
			// discard based on acceleration
			double accNorm = Math.sqrt(Math.pow(
					currentSample[variables.accelIndexX], 2)
					+ Math.pow(currentSample[variables.accelIndexY],
							2)
					+ Math.pow(currentSample[variables.accelIndexZ],
							2));
			// At rest the accelerometer measures only gravity, so the test uses the distance of
			// the norm from 9.81 m/s2. Example: norm 9.95 gives 0.14, inside the default 0.433.
			double accDiff = Math.abs(accNorm - 9.81);
			boolean accValid = accDiff <= accMaxThreshold
					&& accDiff >= accMinThreshold;
			if (!accValid) {
				// Only initial calibration touches the threshold flags; recalibrate passes false.
				if (calibrating) {
					// calculate trend over this movement if enough samples are
					// available; the thresholds count as set only when the
					// trend indicates movement
					if (rawSamples.size() >= minMovementSamples) {
						accTrendValid = isNoMovementOnTrend(rawSamples,
								trendMask);
						accTrendChecked = true;
					}
					// Set only when a trend was computed and shows movement. A rejection after a
					// steady run clears it, and updateDynamicThresholds then derives a wider
					// threshold.
					accThresholdsSet = accTrendChecked ? !accTrendValid : false;
				}
			}
			isNoMovement &= accValid;
		}
		// The gyro check runs even after the acceleration check failed, so its flag is updated
		// too.
		if (discardsGyroMovement) {
			// discard based on gyro's
			double gyroNorm = Math
					.sqrt(Math.pow(
							currentSample[variables.gyroIndexX], 2)
							+ Math.pow(
									currentSample[variables.gyroIndexY],
									2)
							+ Math.pow(
									currentSample[variables.gyroIndexZ],
									2));
			boolean gyroValid = gyroNorm <= gyroMaxThreshold
					&& gyroNorm >= gyroMinThreshold;
			if (!gyroValid) {
				if (calibrating) {
					// reuse the trend of the acceleration check if it was
					// already computed
					boolean gyroTrendValid = !accTrendChecked
							&& rawSamples.size() >= minMovementSamples ? isNoMovementOnTrend(
							rawSamples, trendMask) : accTrendValid;
					gyroThresholdsSet = rawSamples.size() >= minMovementSamples
							&& !gyroTrendValid;
				}
			}
			isNoMovement &= gyroValid;
		}
		return isNoMovement;
	}

	// helper function for "dynamic thresholds"
	private boolean updateDynamicThresholds(ArrayList<double[]> rawSamples,
			boolean[] mask) {
		boolean isNoMovement = true;
		int sampleSize = rawSamples.size();
		if (sampleSize < minMovementSamples) {
			// since thresholds are set dynamically, no movement is assumed at
			// least a certain number of samples, if no threshold has been
			// determined yet
			if (!accThresholdsSet) {
				// Integer bounds let every sample pass, so the first minMovementSamples of a run
				// are accepted until a threshold can be measured.
				accMaxThreshold = Integer.MAX_VALUE;
				accMinThreshold = Integer.MIN_VALUE;
			}
			if (!gyroThresholdsSet) {
				gyroMaxThreshold = Integer.MAX_VALUE;
				gyroMinThreshold = Integer.MIN_VALUE;
				isNoMovement = true;
			}
		} else {
			LOGGER.debug("searching for dynamic not-moving-threshold:");
			dynamicMeans = computeMeans(rawSamples, sampleSize, mask, false,
					"dynamicThresholds");
			dynamicStdDevs = computeStdDevs(rawSamples, sampleSize, mask,
					dynamicMeans);
			isNoMovement &= isNoMovementOnTrend(rawSamples, mask);
			LOGGER.debug("++++++ No Movement: " + isNoMovement);
			if (!accThresholdsSet) {
				if (isNoMovement) {
					accIncreaseCount++;
					// Distance of the mean acceleration norm from 9.81. Example: accMean 0.05 and
					// stdDev 0.02 on the first pause give a min of 0.05 - 0.04 - 0.004 = 0.006 and
					// a max of 0.094. Each further pause widens both sides by another 0.004.
					double accMean = Math.abs(Math.sqrt(Math.pow(
							dynamicMeans[variables.accelIndexX], 2)
							+ Math.pow(
									dynamicMeans[variables.accelIndexY],
									2)
							+ Math.pow(
									dynamicMeans[variables.accelIndexZ],
									2))
							- 9.81);
					double stdDev = Math.abs(Math.sqrt(Math
							.pow(dynamicStdDevs[variables.accelIndexX],
									2)
							+ Math.pow(
									dynamicStdDevs[variables.accelIndexY],
									2)
							+ Math.pow(
									dynamicStdDevs[variables.accelIndexZ],
									2)));
					// increase the threshold (span) with every detected pause
					accMinThreshold = accMean - 2 * stdDev - stdDev / 5
							* accIncreaseCount;
					accMaxThreshold = accMean + 2 * stdDev + stdDev / 5
							* accIncreaseCount;
					accThresholdsSet = true;
				}
			}
			LOGGER.debug("dynamic acc threshold: " + accMinThreshold + "-"
					+ accMaxThreshold + "\nincrease-counter: "
					+ accIncreaseCount);
			if (!gyroThresholdsSet) {
				if (isNoMovement) {
					gyroIncreaseCount++;
					double gyroNorm = Math.sqrt(Math.pow(
							dynamicMeans[variables.gyroIndexX], 2)
							+ Math.pow(
									dynamicMeans[variables.gyroIndexY],
									2)
							+ Math.pow(
									dynamicMeans[variables.gyroIndexZ],
									2));
					double stdDev = Math.abs(Math.sqrt(Math
							.pow(dynamicStdDevs[variables.gyroIndexX],
									2)
							+ Math.pow(
									dynamicStdDevs[variables.gyroIndexY],
									2)
							+ Math.pow(
									dynamicStdDevs[variables.gyroIndexZ],
									2)));
					// increase the threshold (span) with every detected pause
					gyroMinThreshold = -2 * stdDev + gyroNorm - stdDev / 5
							* gyroIncreaseCount;
					gyroMaxThreshold = 2 * stdDev + gyroNorm + stdDev / 5
							* gyroIncreaseCount;
					gyroThresholdsSet = true;
				}
			}
			LOGGER.debug("dynamic gyro threshold: " + gyroMinThreshold
					+ "-" + gyroMaxThreshold + "\nincrease-counter: "
					+ gyroIncreaseCount);
		}
		// false makes calibrate treat the current sample as movement.
		return isNoMovement;
	}

	// checks that the trend inclination of every masked dimension stays
	// within the current limit
	private boolean isNoMovementOnTrend(List<double[]> samples, boolean[] mask) {
		// Callers pass at least one sample; for an empty list computeTrendInclinations returns
		// null.
		double[] currentTrendInclinations = computeTrendInclinations(samples,
				mask);
		// take the maximal inclination over all dimensions used for calibration
		// as trend value
		double maxCurrentTrendInclination = Double.MIN_VALUE;
		// once calibrated, limit the trend to the inclination of the initial
		// calibration
		if (initialTrendInclination < trendInclinationLimit && calibrated) {
			// Runs once the first calibration has recorded a flatter trend than the current limit;
			// the limit is capped at MAX_TREND_INCLINATION.
			trendInclinationLimit = Math.min(initialTrendInclination,
					MAX_TREND_INCLINATION);
		}
		boolean isNoMovement = true;
		// Unmasked dimensions hold 0 and always pass. The loop stops at the first failing
		// dimension, so the maximum covers all dimensions only when all pass.
		for (double trendInclination : currentTrendInclinations) {
			isNoMovement &= Math.abs(trendInclination) <= trendInclinationLimit;
			if (!isNoMovement) {
				break;
			}
			maxCurrentTrendInclination = Math.abs(trendInclination) > maxCurrentTrendInclination ? Math
					.abs(trendInclination) : maxCurrentTrendInclination;
		}
		if (isNoMovement) {
			// if calibrated, reduce trendInclinationLimit, in case it was higher
			if (calibrated) {
				if (trendInclinationLimit > maxCurrentTrendInclination) {
					// The limit never grows: each passing check after calibration tightens it to
					// the steepest trend just seen.
					trendInclinationLimit = maxCurrentTrendInclination;
				}
			} else {
				// not calibrated yet: remember the inclinations of the
				// initial calibration
				this.trendInclinations = currentTrendInclinations;
				this.initialTrendInclination = maxCurrentTrendInclination;
			}
			System.out.println("maxCurrentTrendInclination: "
					+ maxCurrentTrendInclination);
		}
		System.out.println("no movement on trend: " + isNoMovement
				+ " with max " + maxCurrentTrendInclination);
		return isNoMovement;
	}

	// helper function for "dynamic thresholds"
	private double[][] computeStatistics(List<double[]> samples, int rawLength,
			boolean[] mask) {
		return computeFilteredStatistics(samples, rawLength, mask, -1, "");
	}

	/**
	 * Returns {means, std.devs, {count}}. With bound > 0, samples outside mean ± bound·stdDev on
	 * any masked field are dropped, and the statistics are recomputed from the rest. Example: mean
	 * 1.0, stdDev 0.1 and bound 3 keep values from 0.7 to 1.3.
	 */
	private double[][] computeFilteredStatistics(List<double[]> samples,
			int rawLength, boolean[] mask, double bound, String type) {
		double[] mean = computeMeans(samples, samples.size(), mask, false, type);
		double[] stdDev = computeStdDevs(samples, samples.size(), mask, mean);
		double[] statisticsLength = new double[] { rawLength };
		if (bound > 0) {
			// remove samples exceeding stdDev threshold
			List<double[]> clean = new ArrayList<double[]>();
			bound = Math.abs(bound);
			for (int i = 0; i < rawLength; i++) {
				double[] rawSample = samples.get(i);
				boolean cleanSample = true;
				for (int j = 0; j < mean.length; j++) {
					if (mask[j]) {
						if ((rawSample[j] < (mean[j] - stdDev[j] * bound))
								|| (rawSample[j] > (mean[j] + stdDev[j] * bound))) {
							cleanSample = false;
							LOGGER.debug("discarded sample "
									+ rawSample[variables.timeIndex]);
						}
					}
				}
				if (cleanSample) {
					clean.add(rawSample);
				}
			}
			statisticsLength = new double[] { clean.size() };
			// calculate stdDev of filtered samples
			mean = computeMeans(clean, (int) statisticsLength[0], mask, false,
					"clean");
			stdDev = computeStdDevs(clean, (int) statisticsLength[0], mask, mean);
		} else {
			LOGGER.debug("calibrating with all "
					+ (int) statisticsLength[0] + " " + type + " samples");
		}
		return new double[][] { mean, stdDev, statisticsLength };
	}

	/**
	 * Only masked fields are summed; the rest stay 0. Every caller passes write = false. A
	 * rawLength of 0 gives NaN for masked fields.
	 */
	private double[] computeMeans(List<double[]> rawSamples, int rawLength,
			boolean[] mask, boolean write, String type) {
		double[] mean = new double[mask.length];
		String fileName = type + "_startwerte.txt";
		if (write) {
			TextFileWriter.writeList(FIELD_NAMES, new ArrayList<double[]>(),
					OUTPUT_DIR, fileName);
		}
		for (int i = 0; i < rawLength; i++) {
			double[] rawSample = rawSamples.get(i);
			String line = TextFileWriter
					.formatNumber(rawSample[variables.timeIndex])
					+ "; ";

			for (int j = 0; j < mean.length; j++) {
				if (mask[j]) {
					mean[j] += rawSample[j];
					line += TextFileWriter.formatNumber(rawSample[j]) + ";  ";
				}
			}
			if (write) {
				TextFileWriter.appendLines(FIELD_NAMES, line + "\n", OUTPUT_DIR,
						fileName);
			}
		}
		if (write) {
			TextFileWriter.closeWriter(OUTPUT_DIR, fileName);
		}

		for (int k = 0; k < mean.length; k++) {
			if (mask[k]) {
				mean[k] /= rawLength;
			}
		}
		return mean;
	}

	/**
	 * Sample std.dev. with divisor n - 1; a single sample gives 0/0, which is NaN.
	 */
	private double[] computeStdDevs(List<double[]> rawSamples, int rawLength,
			boolean[] mask, double[] mean) {
		double[] stdDev = new double[mask.length];
		for (int i = 0; i < rawLength; i++) {
			double[] rawSample = rawSamples.get(i);
			for (int j = 0; j < mean.length; j++) {
				if (mask[j]) {
					stdDev[j] += Math.pow(rawSample[j] - mean[j], 2);
				}
			}
		}
		for (int k = 0; k < mean.length; k++) {
			if (mask[k]) {
				stdDev[k] = Math.sqrt(stdDev[k] / (rawLength - 1));
			}
		}
		return stdDev;
	}

	// slope of a linear regression over time for each masked dimension, in
	// degrees
	private double[] computeTrendInclinations(List<double[]> rawSamples,
			boolean[] mask) {
		// Least-squares slope of each masked field over time, given as an angle in degrees. A
		// value rising 1 per time unit gives 45 degrees; 0.0175 per unit gives about 1 degree.
		// Unmasked entries stay 0.
		double[] xAxis;
		int rawLength;
		double firstTimeStamp;
		double timeDiff;

		if ((rawSamples == null) || (rawSamples.size() == 0)) {
			return null;
		}
		rawLength = rawSamples.size();
		int dataDimension = mask.length;
		List<double[]> allXValues = new ArrayList<double[]>();
		// first time stamp used as reference time
		firstTimeStamp = rawSamples.get(0)[variables.timeIndex];
		for (double[] rawSample : rawSamples) {
			xAxis = new double[dataDimension];
			// Measuring time from the first sample leaves the slope unchanged but keeps the values
			// small.
			timeDiff = rawSample[variables.timeIndex] - firstTimeStamp;
			for (int j = 0; j < dataDimension; j++) {
				xAxis[j] = timeDiff; // all dimensions use the time stamp
			}
			allXValues.add(xAxis);
		}
		double[] xAverage = computeMeans(allXValues, rawLength, mask, false,
				"trendXAvg");
		double[] yAverage = computeMeans(rawSamples, rawLength, mask, false,
				"trendYAvg");
		double[] mi = new double[dataDimension];
		double[] jaehler = new double[dataDimension];
		double[] jaehler2 = new double[dataDimension];
		for (int i = 0; i < rawLength; i++) {
			for (int j = 0; j < dataDimension; j++) {
				if (mask[j]) {
					double x = allXValues.get(i)[j];
					// mi holds the current deviation from the mean time while summing; afterwards
					// it is overwritten with the angle.
					mi[j] = x - xAverage[j];
					jaehler[j] += (rawSamples.get(i)[j] - yAverage[j]) * mi[j];
					jaehler2[j] += Math.pow(mi[j], 2);
				}
			}
		}
		for (int j = 0; j < dataDimension; j++) {
			if (mask[j]) {
				mi[j] = Math.toDegrees(Math.atan(jaehler[j] / jaehler2[j]));
			}
		}
		return mi;
	}

	// ----------------- Rotation -----------------
	protected final double[] correctSample(double[] sample) {
		return correctSampleWithMatrices(sample, (double[][]) null);
	}

	/**
	 * apply calibration to a sample. The input sample is left unchanged, a
	 * corrected copy is returned
	 * 
	 * @param sample
	 *            the sample to correct
	 * @param values
	 *            rotation matrices to use, or null to compute them from the
	 *            sample
	 * @return the corrected sample
	 */
	public final double[] correctSampleWithMatrices(double[] sample,
			double[][] values) {

		// Fields past sample.length and the last sampleOffset fields stay zero. Example: mask
		// length 22, sampleOffset 2 and a 22-field sample copy fields 0 to 19.
		double[] correctedSample = new double[calibrationMask.length];
		System.arraycopy(sample, 0, correctedSample, 0,
				Math.min(sample.length, correctedSample.length - sampleOffset));

		// All three vectors are read from the copy before any field is rotated, because the
		// rotated values overwrite the same indices. They are instance fields shared by every
		// call, so calls must not overlap on one instance.
		accVector[0] = correctedSample[variables.accelIndexX];
		accVector[1] = correctedSample[variables.accelIndexY];
		accVector[2] = correctedSample[variables.accelIndexZ];
		gyroVector[0] = correctedSample[variables.gyroIndexX];
		gyroVector[1] = correctedSample[variables.gyroIndexY];
		gyroVector[2] = correctedSample[variables.gyroIndexZ];
		magnVector[0] = correctedSample[variables.magIndexX];
		magnVector[1] = correctedSample[variables.magIndexY];
		magnVector[2] = correctedSample[variables.magIndexZ];

		if (values == null) {
			double qw = correctedSample[variables.quatWIndex];
			double qx = correctedSample[variables.quatXIndex];
			double qy = correctedSample[variables.quatYIndex];
			double qz = correctedSample[variables.quatZIndex];

			// Yaw and localAccZ are written only when no matrices are passed in. They are written
			// before computeMatrices runs, so the subclass sees the new yaw.
			if (computeYaw) {
				correctedSample[variables.localAccZIndex] = accVector[2];

				// yaw from the quaternion in rad
				double value = 2 * (qy * qx + qz * qw);
				// For a unit quaternion this equals qw²+qx²-qy²-qz². Example: a 90 degree turn
				// about Z (qw = qz = 0.7071) gives atan2(1, 0) = π/2; the identity quaternion
				// gives 0.
				double value1 = (qw * qw + qx * qx) * 2 - 1;
				double yaw = Math.atan2(value, value1);
				correctedSample[variables.yawIndex] = yaw;
			}
		}
		if (values == null) {
			values = computeMatrices(correctedSample);
		}

		// Rotate Acceleration and Gyrscope from sensor-frame to world frame
		double[] temp1 = DirectionCosine.multiplyVector(accVector, values);
		correctedSample[variables.accelIndexX] = temp1[0];
		correctedSample[variables.accelIndexY] = temp1[1];
		correctedSample[variables.accelIndexZ] = temp1[2];

		double[] temp2 = DirectionCosine.multiplyVector(gyroVector, values);
		correctedSample[variables.gyroIndexX] = temp2[0];
		correctedSample[variables.gyroIndexY] = temp2[1];
		correctedSample[variables.gyroIndexZ] = temp2[2];
		return correctedSample;
	}

	// ------------------ Channels Functions ----------------------

	public double[] getGyroMeans() {
		// Requires calibration values; this getter and the other channel getters throw
		// NullPointerException while the arrays are null.
		return new double[] {
				calibrationMeans[variables.gyroIndexX],
				calibrationMeans[variables.gyroIndexY],
				calibrationMeans[variables.gyroIndexZ] };
	}

	public synchronized double[] getNormalizedGyroMeans() {
		return GeodeticMath.rotateVector(getGyroMeans());
	}

	@Override
	public synchronized double[] getChannel3() {
		return new double[] {
				calibrationStdDevs[variables.gyroIndexX],
				calibrationStdDevs[variables.gyroIndexY],
				calibrationStdDevs[variables.gyroIndexZ] };
	}

	@Override
	public synchronized double[] getChannel4() {
		return GeodeticMath.rotateVector(getChannel3());
	}

	@Override
	public synchronized double[] getChannel9() {
		return new double[] {
				calibrationMeans[variables.magIndexX],
				calibrationMeans[variables.magIndexY],
				calibrationMeans[variables.magIndexZ] };
	}

	@Override
	public double[] getChannel10() {
		return GeodeticMath.rotateVector(getChannel9());
	}

	@Override
	public synchronized double[] getChannel11() {
		return new double[] {
				calibrationStdDevs[variables.magIndexX],
				calibrationStdDevs[variables.magIndexY],
				calibrationStdDevs[variables.magIndexZ] };
	}

	@Override
	public synchronized double[] getChannel12() {
		return GeodeticMath.rotateVector(getChannel11());
	}

	@Override
	public synchronized double[] getChannel1() {
		return getGyroMeans();
	}

	@Override
	public double[] getChannel2() {
		return GeodeticMath.rotateVector(getChannel1());
	}

	public synchronized double[] getAccMeans() {
		return new double[] {
				calibrationMeans[variables.accelIndexX],
				calibrationMeans[variables.accelIndexY],
				calibrationMeans[variables.accelIndexZ] };
	}

	/**
	 * combines the normalized acceleration means with gravity expressed
	 * through the given rotation
	 * 
	 * @param rotation
	 *            rotation matrix
	 * 
	 * @return the resulting vector
	 */
	public synchronized double[] rotateToWorldFrame(Matrix rotation) {
		// The local name shadows the field; the field itself is not changed.
		double[] calibrationMeans = GeodeticMath.rotateVector(getAccMeans()); // normalize
																				// sensor
																				// frame
		Matrix h = new Matrix(new double[][] { calibrationMeans }).transpose();
		Matrix g = new Matrix(new double[][] { new double[] { 0 },
				new double[] { 0 }, new double[] { 9.81 } });
		Matrix gSensorFrame = rotation.transpose().times(g);
		Matrix result = h.plus(gSensorFrame);
		Matrix finalResult = GeodeticMath.flipRowsInverse(result);
		return finalResult.getColumnPackedCopy();
	}

	/**
	 * @return the normalized result of rotateToWorldFrame for the cached
	 *         rotation values, or null if none have been computed
	 */
	@Override
	public synchronized double[] getChannel5() {
		// null until computeRotationMatrix has run; in this class that happens on each successful
		// recalibration.
		return rotationMatrix != null ? GeodeticMath
				.rotateVector(rotateToWorldFrame(GeodeticMath
						.eulerToDcm(new Matrix(new double[][] { rotationMatrix })
								.transpose()))) : null;
	}

	/**
	 * @return the normalized form of getChannel5(), or null
	 */
	@Override
	public synchronized double[] getChannel6() {
		double[] value = getChannel5();
		return value != null ? GeodeticMath.rotateVector(value) : null;
	}

	@Override
	public synchronized double[] getChannel7() {
		return new double[] { calibrationStdDevs[variables.accelIndexX],
				calibrationStdDevs[variables.accelIndexY],
				calibrationStdDevs[variables.accelIndexZ] };
	}

	@Override
	public synchronized double[] getChannel8() {
		return GeodeticMath.rotateVector(getChannel7());
	}

	// --------------------------------------------------------

	/**
	 * computes and caches the rotation values from the normalized
	 * acceleration, gyro and magnetic means
	 * 
	 * @return the cached rotation values
	 */
	public synchronized double[] computeRotationMatrix() {
		double[] accMeans = GeodeticMath.rotateVector(getAccMeans());
		double[] gyroMeans = GeodeticMath.rotateVector(getGyroMeans());
		double[] magMeans = GeodeticMath.rotateVector(getChannel9());
		// computeEulerAngles receives the nine values in this order: acc, gyro, magnetic field,
		// each x, y, z.
		double[] collect = new double[] { accMeans[0], accMeans[1],
				accMeans[2], gyroMeans[0], gyroMeans[1], gyroMeans[2],
				magMeans[0], magMeans[1], magMeans[2] };
		rotationMatrix = GeodeticMath.computeEulerAngles(collect);
		return rotationMatrix;
	}

	/**
	 * @return the cached rotation values, or null
	 */
	@Override
	public synchronized double[] getChannel13() {
		return rotationMatrix;
	}

	// ------------------ Listener functions ----------------------
	// listeners are notified after a recalibration

	@Override
	public synchronized void addListener(ResultHandler listener) {
		// null and already registered (equal) listeners are ignored.
		if (listener != null) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	// notify all listeners that the calibration has changed
	private synchronized void notifyListeners() {
		// Handlers run while this lock is held, so they may call the synchronized getters. Adding
		// a listener from a handler can break the iteration with ConcurrentModificationException.
		for (ResultHandler listener : listeners) {
			listener.handle(this);
		}
	}

	/**
	 * Subclasses have to implement this method.
	 * 
	 * Compute matrices that describe rotation of the device in space for the
	 * given sample.
	 * 
	 * @return matrices used to rotate the sample's vectors
	 */
	public abstract double[][] computeMatrices(double[] sample);

	/**
	 * Subclasses have to implement this method.
	 * 
	 * Compute matrices that describe rotation of the device in space for the
	 * current calibration values.
	 */
	public abstract double[][] getCalibrationMatrices();
}
