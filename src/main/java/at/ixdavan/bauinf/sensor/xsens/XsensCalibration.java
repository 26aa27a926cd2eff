/*
 * Computes start values and a reference sample for a motion-sensor stream from stretches of
 * samples that stay flat over time. processSamples calls calibrate before calibration succeeds and
 * recalibrate afterwards. Both slide an 80-sample window over the input and pass each full window
 * to isBelowNoiseBound, which fits a least-squares line per masked field and compares its slope
 * angle with stdDevBound. Accepted windows are kept both raw and rotated by transformSample.
 * computeStatisticsWithOutlierRemoval turns them into medians, deviations and a clean count, which
 * setStartValues and setCalibrationValues store for the getters. The no-movement thresholds used
 * by isStationary are static, so every instance shares them.
 */
package at.ixdavan.bauinf.sensor.xsens;

import Jama.Matrix;

import at.ixdavan.bauinf.io.TextFileWriter;
import at.ixdavan.bauinf.sensor.ResultHandler;
import at.ixdavan.bauinf.sensor.math.DirectionCosine;
import at.ixdavan.bauinf.sensor.math.GeodeticMath;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Calibrates Xsens samples from windows of samples whose linear trend stays
 * below a noise bound. Start values are the medians of the accepted samples.
 */
public class XsensCalibration extends XsensCalibrator {
	
	private static final Logger LOG = Logger.getLogger(XsensCalibration.class);
	/**
	 * WINDOW_DIM is how many samples are trimmed from an accepted batch before its statistics are
	 * computed. QUAT_OFFSET shortens the copy in transformSample: 22 mask fields minus 8 copies
	 * indices 0 to 13, which run from time through the quaternion.
	 */
	public static final int WINDOW_DIM = 5, QUAT_OFFSET = 8;

	/**
	 * Upper limit in degrees on stdDevBound once isBelowNoiseBound starts tightening it after
	 * calibration.
	 */
	private static final double MAX_EPSILON = 1;
	private static final int MIN_CLEAN_SAMPLES = 200;
	/**
	 * With MIN_CLEAN_SAMPLES at 200, MIN_SAMPLES is 400 and MAX_BATCH_SIZE is 1200. Accepted
	 * windows grow in steps of 80, so a scan stops at 1200 accepted samples, because 1120 is still
	 * below 1199.
	 */
	private static final int MIN_SAMPLES = 2 * MIN_CLEAN_SAMPLES, MAX_BATCH_SIZE = 6 * MIN_CLEAN_SAMPLES;
	
	//samplewise holding thresholds
	protected static double accThresholdMax2, gyroThresholdMax2, 
							accThresholdMin2 = 0.0, gyroThresholdMin2 = 0.0;
	private static boolean dynamicThresholds;
	private static final boolean VERBOSE = false;
	private static final long TIMEOUT_MS = 60 * 1000;
	private static final String FIELD_SEPARATOR = "\t";
	private static final String OUTPUT_DIR = "output/calibration/";
	
	/**
	 * Selects the fields whose statistics become start values: acceleration, angular velocity,
	 * index 14 and pressure at index 20. Its length of 22 also sets the length of every
	 * transformed sample and of the global statistics arrays.
	 */
	protected static boolean[] 	
			fieldMask = {
					false,		//time
					true,   	//acc1
					true,		//acc2
					true,		//acc3
					true,		//gyro1
					true,		//gyro2
					true,		//gyro3
					false,		//magnetic1
					false,		//magnetic2
					false,		//magnetic3
					false,		//quaternion1
					false,		//quaternion2
					false,		//quaternion3
					false,		//quaternion4
					true,		//gravityZ
					false,		//yaw (gyro)
					false,		//yaw (compass)
					false,	//GPS valid
					false,	//GPS lat x
					false,	//GPS lat y
					true,		//barometric pressure
					false};		//pressure valid
	
	/**
	 * Column headers for logStatistics and for the files written by computeMedian and computeMean,
	 * in the same index order as the masks.
	 */
	private static final String FIELD_NAMES[] = {
		"time",
		"accX", 
		"accY", 
		"accZ", 
		"gyroX", 
		"gyroY", 
		"gyroZ", 
		"magnX", 
		"magnY",
		"magnZ",
		"quatW","quatX","quatY","quatZ","localAccZ"
		,"yawGyro","yawMagn",
		"GPSValid","GPSxLat","GPSyLat",
		"Pressure","PressureValid"
	};
	/**
	 * Mask for raw samples, both in noise checks and in reference statistics. Every field except
	 * time is selected, so raw samples need at least 14 fields.
	 */
	protected static boolean[]
	   sampleMask2 				= {
			   false, 		//time
			   true, 		//acc x
			   true,		//acc y
			   true,		//acc z
			   true,		//gyro x
			   true,		//gyro y
			   true,		//gyro z
			   true,		//magn x
			   true,		//magn y
			   true,		//magn z
			   true,		//q1
			   true,		//q2
			   true,		//q3
			   true			//q4
	};
	private static final double[] scaleFactors = new double[fieldMask.length];
	static{
		scaleFactors[3] = 10;
		scaleFactors[2] = 10;
		scaleFactors[1] = 10;
		scaleFactors[6] = 10;
		scaleFactors[5] = 10;
		scaleFactors[4] = 10;
	}
	
	/**
	 * Medians of the rotated samples. subtractStartValues subtracts them, and startStdDev holds
	 * their deviations.
	 */
	protected double[] startValues2;
	/**
	 * Medians and deviations of raw accepted samples in sampleMask2 layout: acceleration at 1-3,
	 * angular velocity at 4-6, magnetic field at 7-9 and quaternion at 10-13. Every getter below
	 * reads these, so they need setCalibrationValues to have run first.
	 */
	private double[] startStdDev, referenceSample, referenceSampleStdDev;
	/**
	 * stdDevBound is the largest absolute slope angle in degrees a field may have in a flat
	 * window. minSpread records the largest angle of the last window accepted before calibration.
	 * After calibration both are used to lower stdDevBound.
	 */
	protected double stdDevBound = 2.0, minSpread = stdDevBound;
	private double[] candidateSpread = null;
	/**
	 * Number of samples in a checked window, 80.
	 */
	private final int windowSize = 16*5;
	/**
	 * Set flags stop computeTrendAngle from deriving a threshold again. Each derivation raises its
	 * counter, which widens the next derived range.
	 */
	protected boolean accThresholdSet2=false, gyroThresholdSet2=false;
	protected int accIncreaseCounter2=0, gyroIncreaseCounter2=0;
	
	private double[] dynamicMedian = null, dynamicStdDev2 = null;
	
	final boolean enabled = true;
	protected boolean calibrated2 = false;
	
	private final List<double[]> samples = new ArrayList<double[]>();
	/**
	 * Collects recalibration input across calls until at least MIN_SAMPLES samples are present.
	 */
	protected final List<double[]> bufferedSamples = new ArrayList<double[]>();
	/**
	 * Euler angles from computeCalibrationMatrix. While this is null, getChannel5 and getChannel6
	 * return null.
	 */
	private double[] alignmentMatrix = null;
	private long lastTimestamp2 = -1;
	protected double calibrationStartTime2=-1;
	
	private final List<ResultHandler> listeners2 = new ArrayList<ResultHandler>();
	
	/**
	 * Gravity magnitude. It is subtracted from the acceleration norm in the stationarity tests and
	 * is used as the z start value when custom calibration is off.
	 */
	private final double gravity4 = 9.81;
	boolean computeYaw2 = true;
	private final boolean customCalibration, discardAccelMovement, discardGyroMovement;
	/**
	 * Defaults to -1, and any value not above 0 turns outlier removal off in
	 * computeStatisticsWithOutlierRemoval.
	 */
	private final double maxStdDevMultiplier;
	
	public XsensCalibration(final boolean computeYaw, Configuration config){
		super(computeYaw,config);
		this.customCalibration = config.getBoolean("do_custom_calibration", true);		
		maxStdDevMultiplier = config.getDouble("calibration_max_stdDev_multiplier", - 1);
		discardAccelMovement = config.getBoolean("calibration_discards_movement_samples_based_on_acceleration", true);
		discardGyroMovement = config.getBoolean("calibration_discards_movement_samples_based_on_angularVelocity", false);
		// A per-axis limit times sqrt(3) is the norm of a vector with that value on all three
		// axes. The default 0.25 gives about 0.433. These fields are static, so constructing
		// another instance overwrites them for all instances.
		accThresholdMax2 = Math.sqrt(3 * Math.pow(config.getDouble("no_movement_acceleration_threshold_m_s2", 0.25), 2));
		gyroThresholdMax2 = Math.sqrt(3 * Math.pow(config.getDouble("no_movement_angularVelocity_threshold_rad_s", 0.02), 2));
		dynamicThresholds = config.getBoolean("calibration_determines_thresholds_dynamically", false);
		
		this.computeYaw2 = computeYaw; 
		throw new RuntimeException("this class contains errors, its behaviour depends on the number of samples passed with one call to its method");
	}
	
	@Override
	protected synchronized void setStartValues(double[][] values) {
		this.startValues2 = values[0];
		this.startStdDev = values.length > 1?values[1]: new double[startValues2.length];
	}
	
	@Override
	protected synchronized void setCalibrationValues(double[][] values) {
		this.referenceSample = values[0];
		this.referenceSampleStdDev = values.length > 1?values[1]: new double[referenceSample.length];
		
	}
	
	@Override
	protected double[] getStartValues(){
		return calibrated2?startValues2:null;
	}
	
	@Override
	protected double[] getCalibrationValues(){
		return calibrated2?referenceSample:null;
	}

	/**
	 * Builds a header row, a mean row and a deviation row separated by tabs for one info log
	 * entry. With a null count the sample count reads 0.
	 */
	private void logStatistics(String tag, double[] values, double[] deviations, double[] count){
		String header = ("\n" + tag + FIELD_SEPARATOR + FIELD_SEPARATOR),
				stdDev = " stdDev: " + FIELD_SEPARATOR, avg = " mean: " + FIELD_SEPARATOR;
		for(int i = 0; i < values.length; i++){
			if(i < FIELD_NAMES.length) header += FIELD_NAMES[i] + FIELD_SEPARATOR;
			if(i < values.length) avg += TextFileWriter.formatNumber(values[i]) + FIELD_SEPARATOR;
			if(deviations != null && i < deviations.length) stdDev += TextFileWriter.formatNumber(deviations[i]) + FIELD_SEPARATOR;
		}
		String statistics = header + avg + stdDev + "\n(gathered from " + (count != null?count[0]:0) + " calibration samples)" + FIELD_SEPARATOR;
		LOG.info(statistics);
	}
	
	@Override
	protected ArrayList<double[]> subtractStartValues(List<double[]> newSamples){
		ArrayList<double[]> samples;
		if(startValues2 == null){
			LOG.error("startwerte has to be set before calib_int(..) can be called");
			samples = new ArrayList<double[]>();
		}else{
			samples = new ArrayList<double[]>();
			while(newSamples.size() > 0){
				double[] transformed = transformSample(newSamples.remove(0));
				// Loops over startValues2, which has 22 entries like every transformed sample.
				for(int i = 0; i < startValues2.length; i++){
					transformed[i] -= startValues2[i];
				}
				samples.add(transformed);
			}
		}
		return samples;
	}

	@Override
	protected boolean processSamples(List<double[]> newSamples) {
		if(calibrated2){
			recalibrate(newSamples);
		}else{
			calibrate(newSamples);
		}
		return calibrated2;
	}

	@Override
	protected void recalibrate(List<double[]> newSamples){
		
		List<double[]> tempSamples = null;
		if(newSamples.size() > 0) this.bufferedSamples.addAll(newSamples);
		if(this.bufferedSamples.size() >= MIN_SAMPLES){
			if(customCalibration){
				List<double[]> transformedSamples = new ArrayList<double[]>(), samples = new ArrayList<double[]>();
				List<double[]> window = new ArrayList<double[]>();
				int lastMatch = 0;
				if(bufferedSamples.size() > MIN_SAMPLES){
					for(int i = 0; i < this.bufferedSamples.size() 
							&& transformedSamples.size() < MAX_BATCH_SIZE -1; i++){
	
						double[] sample = this.bufferedSamples.get(i);
						// An empty window is filled with up to 80 samples from i onward. Once a
						// window has been accepted and cleared, the next window therefore starts
						// right after it and does not overlap it.
						if(window.size() == 0){
							for(int j = i; j < i + windowSize && j < bufferedSamples.size(); j++){
								window.add(bufferedSamples.get(j));							
							} 
							// Same jump as in calibrate: i moves to the last sample just copied into
							// the window.
							i = i + window.size() - 1;
						}else{
							while(window.size() >= windowSize) window.remove(0);
							window.add(sample);
						}
						// A window is only tested when it is full, which also gives the trend fit
						// enough points.
						boolean measurement = window.size() >= windowSize?isBelowNoiseBound(window, sampleMask2):false;
						// The whole accepted window is stored rotated and raw, at matching
						// positions in the two lists. lastMatch records the index of its last
						// sample.
						if(measurement){
							for(double[] windowSample: window){
								transformedSamples.add(transformSample(windowSample));
								samples.add(windowSample);
							}
							window.clear();
							lastMatch = i;
						}
					}				
				}
				if(transformedSamples.size() < MIN_SAMPLES 
						&& samples.size() > 0
						&& lastMatch == bufferedSamples.size() -1){
					
					tempSamples = new ArrayList<double[]>(samples);
				}
				// When the last accepted window ends at the last buffered sample, the accepted raw
				// samples are put back into the buffer instead of being evaluated. The flat
				// stretch can then keep growing with the next call.
				if(lastMatch == bufferedSamples.size() - 1){ //if the new samples all matched
					tempSamples = new ArrayList<double[]>(samples);										
				}else if(transformedSamples.size() >= MIN_SAMPLES){
					
					int i;
					// Drops the first five accepted samples from both lists so they stay aligned.
					// Then the whole remaining raw batch must pass the noise check again before
					// statistics are computed.
					for(i = 0; i < WINDOW_DIM; i++){
						transformedSamples.remove(0);
						samples.remove(0);						
					}
					if(transformedSamples.size() > 0){
						if(isBelowNoiseBound(samples, sampleMask2)){
							int initialSamples = transformedSamples.size();
							double[][] stDevStartValues = computeStatisticsWithOutlierRemoval(transformedSamples, transformedSamples.size(), fieldMask,
									maxStdDevMultiplier, "global");
							setStartValues(stDevStartValues);
							setCalibrationValues(
									computeStatisticsWithOutlierRemoval(samples, samples.size(), sampleMask2, maxStdDevMultiplier, "localRaw"));
							// Row 2 holds the clean sample count. At least 200 samples must
							// survive outlier removal, and the raw batch must still count as flat.
							if(stDevStartValues[2][0] >= MIN_CLEAN_SAMPLES
									&& isBelowNoiseBound(samples, sampleMask2)
									&& stDevStartValues[2][0] >= initialSamples * 0){
								LOG.info("recalibrating with " + initialSamples + " global samples");
								LOG.info("recalibrated with " + (int) stDevStartValues[2][0] +
										" clean global samples samples (Std.Dev. multiplier bound=" + maxStdDevMultiplier + ")");							
								LOG.info("set recalibration values, first sample used " + transformedSamples.get(0)[0] 
										+ " - last sample used " + transformedSamples.get(transformedSamples.size() - 1)[0]);
								this.calibrated2 = true;
								LOG.info("used No-Movement-Thresholds: " +
										"Acceleration [m/s2]: " + 
										(discardAccelMovement?(accThresholdMin2 + "-" + accThresholdMax2):"Acc Threshold not used") + 
										" Angular Velocity [rad/s]: " +  
										(discardAccelMovement?(gyroThresholdMin2 + "-" + gyroThresholdMax2):"Acc Threshold not used"));
							}else{
								LOG.debug("too few clean recalibration samples, or user moved too much based on gauss distribution. restart");
								// Passing false clears the stored values and calibrated2 but keeps
								// the derived thresholds and their counters.
								reset(false);
							}
						}
					}
				}
			}else{
				// Without custom calibration, recalibration succeeds at once with zero values and
				// deviations, except a start z acceleration equal to gravity.
				this.calibrated2 = true;
				double[] values = new double[fieldMask.length];
				values[3] = gravity4;
				double[] deviations = new double[fieldMask.length];
				double[] referenceValues = new double[sampleMask2.length];
				double[] referenceDeviations = new double[sampleMask2.length];
				setStartValues(new double[][]{values, deviations});
				setCalibrationValues(new double[][]{referenceValues, referenceDeviations});
			}
			// The buffer is emptied whenever 400 samples were reached, whatever the outcome.
			this.bufferedSamples.clear();
			if(tempSamples != null){
				this.bufferedSamples.addAll(tempSamples);
			}			
		}
	}
	
	@Override
	public boolean calibrate(List<double[]> newSamples){
		if(calibrationStartTime2 == -1){
			calibrationStartTime2 = newSamples.get(0)[0];
			LOG.debug("*** calibration start sample time: " + calibrationStartTime2);
		}
		// Compares the first sample's field count with the 22-entry fieldMask. It is evaluated
		// before samples are removed.
		final boolean FIELDS_MISMATCH = !newSamples.isEmpty() && newSamples.get(0).length != fieldMask.length;
		// Cleared first, so an attempt that fails leaves the instance uncalibrated.
		calibrated2 = false;
		if(customCalibration){
			List<double[]> transformedSamples = new ArrayList<double[]>(), samples = new ArrayList<double[]>();
			List<double[]> window = new ArrayList<double[]>();
			int consumed = 0, lastMatch = 0;
			// Only batches of more than 1200 samples are scanned. Smaller batches accept nothing,
			// consumed stays 0 and the list is left unchanged.
			if(newSamples.size() > MAX_BATCH_SIZE){
				for(int i = 0; i < newSamples.size() 
						&& transformedSamples.size() < MAX_BATCH_SIZE - 1; i++){
	
					double[] sample = newSamples.get(i);
					// An empty window is filled with up to windowSize samples starting at i, and i
					// moves to the last of them so the loop increment steps past them.
					if(window.size() == 0){
						for(int j = i; j < i + windowSize && j < newSamples.size(); j++){
							window.add(newSamples.get(j));							
						} 
						i = i + window.size() - 1;
					}else{
						while(window.size() >= windowSize) window.remove(0);
						window.add(sample);
					}
					boolean measurement = window.size() >= windowSize? isBelowNoiseBound(window, sampleMask2):false;
					if(measurement){
						for(double[] windowSample: window){
							transformedSamples.add(transformSample(windowSample));
							samples.add(windowSample);
						}
						window.clear();
						// consumed equals the index of the last sample in the last accepted
						// window. It marks how much input can be dropped if the batch is not
						// evaluated.
						lastMatch = consumed = i;
					}
				}				
			}
			// With too few accepted samples, or fewer than 1200 ending exactly at the last input
			// sample, nothing is evaluated. The first consumed samples are removed: if the last
			// window ended at index 959, indices 0 to 958 go and sample 959 stays at the front.
			if(transformedSamples.size() < MIN_SAMPLES || (transformedSamples.size() < MAX_BATCH_SIZE &&
					lastMatch == newSamples.size() -1)){
				for(int j = 0; j < consumed; j++){
					newSamples.remove(0);
				}
			}else{
				// Example: if lastMatch is 1199, until is 1194. The last five accepted samples are
				// dropped from both lists, and 1195 input samples are removed from the front.
				int until = Math.max(0,lastMatch - WINDOW_DIM);
				for(int j = 0; j < lastMatch - until; j++){
					transformedSamples.remove(transformedSamples.size() - 1);
					samples.remove(samples.size() - 1);
				}
				for(int j = 0; j <= until; j++){
					newSamples.remove(0);
				}
					
				int initialSamples = transformedSamples.size();
				double[][] stDevStartValues = computeStatisticsWithOutlierRemoval(transformedSamples, transformedSamples.size(), fieldMask,
						maxStdDevMultiplier, "global");
				setStartValues(stDevStartValues);
				setCalibrationValues(
						computeStatisticsWithOutlierRemoval(samples, samples.size(), sampleMask2, maxStdDevMultiplier, "localRaw"));
				// The acceptance test is the same as in recalibrate: at least 200 clean samples,
				// and the trimmed raw batch passes the noise check.
				if(stDevStartValues[2][0] >= MIN_CLEAN_SAMPLES
						&& isBelowNoiseBound(samples, sampleMask2)
						&& stDevStartValues[2][0] >= initialSamples * 0){
					LOG.info("calibrating with " + initialSamples + " global samples");
					LOG.info("calibrated with " + (int) stDevStartValues[2][0] +
							" clean global samples samples (Std.Dev. multiplier bound=" + maxStdDevMultiplier + ")");							
					LOG.info("set initial values, first sample used " + transformedSamples.get(0)[0] 
							+ " - last sample used " + transformedSamples.get(transformedSamples.size() - 1)[0]);
					this.calibrated2 = true;
					LOG.info("used No-Movement-Thresholds: " +
							"Acceleration [m/s2]: " + 
							(discardAccelMovement?(accThresholdMin2 + "-" + accThresholdMax2):"Acc Threshold not used") + 
							" Angular Velocity [rad/s]: " +  
							(discardAccelMovement?(gyroThresholdMin2 + "-" + gyroThresholdMax2):"Acc Threshold not used"));
				}else{
					LOG.debug("too few clean calibration samples, or user moved too much based on gauss distribution. restart");
					reset(false);
				}
			}
		}else{
			// Without custom calibration, calibration succeeds immediately with zero statistics
			// and gravity as the z start value.
			this.calibrated2 = true;
			double[] values = new double[fieldMask.length];
			values[3] = gravity4;
			double[] deviations = new double[fieldMask.length];
			double[] referenceValues = new double[sampleMask2.length];
			double[] referenceDeviations = new double[sampleMask2.length];
			setStartValues(new double[][]{values, deviations});
			setCalibrationValues(new double[][]{referenceValues, referenceDeviations});
		}
		//log if sample mask and field mask lengths mismatch
		if(FIELDS_MISMATCH && newSamples.size() > 0 && calibrated2){
			String warning = "number of fields in sample (" + newSamples.get(0).length + ")";
			warning += "does not match length of calibration mask (" + fieldMask.length + ")";
			LOG.warn(warning);
		}
		return calibrated2;
	}

	@Override
	protected void reset(boolean calibrated) {
		this.calibrated2 = false;
		startValues2 = null;
		startStdDev = null;
		referenceSample = null;
		referenceSampleStdDev = null;
		if(calibrated){
			accIncreaseCounter2=0;gyroIncreaseCounter2 =0;
			gyroThresholdSet2 = false; accThresholdSet2 = false;
		}
	}

	@Override
	protected boolean isStationary(double[] xsensSample, List<double[]> samples, boolean allowCalibration) {
		boolean belowNoiseBound = false, result = false, noiseChecked = false;
		if(discardAccelMovement){
			double acc = xsensSample[0+1]*xsensSample[0+1]+
					xsensSample[1+1]*xsensSample[1+1]+xsensSample[2+1]*xsensSample[2+1];
			double normAcc = Math.abs(Math.sqrt(acc)-gravity4);
			
			if(normAcc <= accThresholdMax2 && normAcc >= accThresholdMin2){
				result = true;
			}else{
				result = false;
				// If a sample fails but the window of at least 80 samples is still flat, the
				// threshold counts as set. If the window is not flat, the flag is cleared so
				// computeTrendAngle may derive the range again.
				if(allowCalibration){
					if(samples.size() >= windowSize){
						belowNoiseBound = isBelowNoiseBound(samples, sampleMask2);
						noiseChecked = true;
					}
					accThresholdSet2 = noiseChecked?belowNoiseBound:false;
				}
			}
		}else{
			result = true;
		}
		if(discardGyroMovement){
			boolean gyroIsClean = true;
			double gyro = xsensSample[3+1]*xsensSample[3+1]+
					xsensSample[4+1]*xsensSample[4+1]+xsensSample[5+1]*xsensSample[5+1];
			gyro = Math.sqrt(gyro);
			if(!(gyro <= gyroThresholdMax2 && gyro >= gyroThresholdMin2)){
				if(allowCalibration){
					// Ternary binds looser than &&. A noise result already computed in the
					// acceleration branch is reused instead of running isBelowNoiseBound, and its
					// side effects, a second time.
					boolean res = !noiseChecked && samples.size() >= windowSize?isBelowNoiseBound(samples, sampleMask2):belowNoiseBound;
					gyroThresholdSet2 = samples.size()>=windowSize?res:false;
				}
				gyroIsClean = false;
			}
			result&= gyroIsClean;
		}
		return result;
	}
		
	/**
	 * Derives the no-movement ranges from a window. Below 80 samples, any range not yet set is
	 * opened to plus and minus Integer.MAX_VALUE, so every sample passes isStationary.
	 */
	protected boolean computeTrendAngle(List<double[]> newSamples, boolean[] targetMask){
		boolean result;
		int valuesPerSet = newSamples.size();
		if(valuesPerSet < windowSize){
			if(!accThresholdSet2){
				accThresholdMax2 = Integer.MAX_VALUE;
				accThresholdMin2 = -Integer.MAX_VALUE;
			}
			if(!gyroThresholdSet2){
				gyroThresholdMax2 = Integer.MAX_VALUE;
				gyroThresholdMin2 = -Integer.MAX_VALUE;
			}
			result = true;
		} else{
			LOG.debug("searching for dynamic not-moving-threshold:");
			double[] median = computeMedian(newSamples, valuesPerSet, targetMask, false, "dynamicThresholds");
			this.dynamicMedian = computeMean(newSamples, valuesPerSet, targetMask, false, "dynamicThresholds");
			// The deviations are taken around the median, while dynamicMedian stores the mean.
			this.dynamicStdDev2 = computeStdDev(newSamples, valuesPerSet, targetMask, median);
			
			result = isBelowNoiseBound(newSamples, targetMask);
			LOG.debug("++++++ No Movement: " + result);
			if(!accThresholdSet2 && result){
				accIncreaseCounter2++;
				double normAcc = Math.abs(Math.sqrt(median[0+1]*median[0+1]+
						median[1+1]*median[1+1]+median[2+1]*median[2+1]) - gravity4);
				
				double normAccDev = Math.abs(Math.sqrt(
							dynamicStdDev2[0+1]*dynamicStdDev2[0+1] + dynamicStdDev2[1+1]*dynamicStdDev2[1+1] + dynamicStdDev2[2+1]*dynamicStdDev2[2+1]));
				// The range is the median norm plus or minus two deviations, widened by a fifth of
				// a deviation per derivation. Example: a norm of 0.05, a deviation of 0.02 and
				// counter 1 give 0.006 to 0.094.
				accThresholdMin2 = normAcc - 2.0 * normAccDev - ((normAccDev / 5) * accIncreaseCounter2);
				accThresholdMax2 = normAcc + 2.0 * normAccDev + ((normAccDev / 5) * accIncreaseCounter2);
				accThresholdSet2 = true;
			}
			LOG.debug("dynamic acc threshold: "+ accThresholdMin2 + "-" + accThresholdMax2 +"\nincrease-counter: " + accIncreaseCounter2);
			if(!gyroThresholdSet2 && result){
				gyroIncreaseCounter2++;
				double gyro = Math.sqrt(median[3+1]*median[3+1]+
						median[4+1]*median[4+1]+median[5+1]*median[5+1]);
				
				double gyroDev = Math.abs(Math.sqrt(
						dynamicStdDev2[3+1]*dynamicStdDev2[3+1]+dynamicStdDev2[4+1]*dynamicStdDev2[4+1]+dynamicStdDev2[5+1]*dynamicStdDev2[5+1]));
				gyroThresholdMin2 = gyro - 2.0 * gyroDev - ((gyroDev / 5) * gyroIncreaseCounter2);
				gyroThresholdMax2 = gyro + 2.0 * gyroDev + ((gyroDev / 5) * gyroIncreaseCounter2);
				gyroThresholdSet2 = true;
			}
			LOG.debug("dynamic gyro threshold: "+ gyroThresholdMin2 + "-" + gyroThresholdMax2 +"\nincrease-counter: " + gyroIncreaseCounter2);
		}		
		return result;
	}

	@Override
	protected boolean isBelowNoiseBound(List<double[]> newSamples, boolean[] sampleMask){
		double[] degreePerSample = computeTrendAngle2(newSamples, sampleMask);
		boolean result = true;
		// After calibration the bound is lowered to minSpread, capped at 1 degree. Example: a
		// window accepted before calibration with a largest angle of 0.4 leads to a bound of 0.4.
		if(minSpread < stdDevBound && calibrated2){
			stdDevBound = Math.min(minSpread, MAX_EPSILON);
		}
		// Double.MIN_VALUE is the smallest positive double, so maxAngle starts just above zero.
		double maxAngle = Double.MIN_VALUE;
		for(double angle: degreePerSample){
			angle = Math.abs(angle);
			result &= (angle <= stdDevBound);
			if(!result) break; 
			else{
				if(angle > maxAngle) maxAngle = angle;
			}
		}
		if(result){
			// An accepted window after calibration lowers the bound to its largest angle, so the
			// bound never rises again. Before calibration it records that angle in minSpread.
			if(calibrated2){
				if(stdDevBound > maxAngle) stdDevBound = maxAngle;
			}else{
				this.candidateSpread = degreePerSample;
				minSpread = maxAngle;
			}
		}
		return result;
	}
	//----------BEGIN helper methods-----------

	//double[0] stores the medians, double[1] stores the standard deviations
	private double[][] computeStatistics(List<double[]> samples, int validSampleCount, boolean[] selectedFields){
		// With multiplier -1, outlier removal is skipped and the count is validSampleCount.
		return computeStatisticsWithOutlierRemoval(samples, validSampleCount, selectedFields, -1, "");
	}
	
	@Override
	protected double[][] computeStatisticsWithOutlierRemoval(List<double[]> samples, int validSampleCount, boolean[] selectedFields, double maxStdDevMultiplier, String tag){
		double[] values = computeMedian(samples, samples.size(), selectedFields, false, tag);
		double[] means = computeMean(samples, samples.size(), selectedFields, false,tag);
		double[] deviations = computeStdDev(samples, samples.size(), selectedFields, values);
		double[] sampleCountHolder = new double[]{validSampleCount};
		if(maxStdDevMultiplier > 0){
			List<double[]> cleanSamples = new ArrayList<double[]>();
			maxStdDevMultiplier = Math.abs(maxStdDevMultiplier);
			for(int j = 0; j < validSampleCount; j++){//collect the minimal number of clean samples
				double[] sample = samples.get(j);
				boolean clean = true;
				for(int i = 0; i < means.length;i++){
					
					// A sample is clean only if every selected field lies within mean ± deviation
					// × multiplier. Example: a mean of 9.8, a deviation of 0.1 and a multiplier of
					// 3 keep values from 9.5 to 10.1.
					if(selectedFields[i] && (sample[i] < means[i] - deviations[i] * maxStdDevMultiplier
							|| sample[i] > means[i] + deviations[i] * maxStdDevMultiplier)){
						clean&= false;
						LOG.debug("discarded sample " + sample[0]);
					}
				}
				if(clean){
					cleanSamples.add(sample);
				}
			}
			sampleCountHolder = new double[]{cleanSamples.size()};
			double[] cleanMeans = computeMean(cleanSamples, (int) sampleCountHolder[0], selectedFields, false,"clean");
			// The deviations are recomputed around the clean mean, but row 0 still holds the
			// medians of all samples.
			deviations = computeStdDev(cleanSamples, (int) sampleCountHolder[0], selectedFields, cleanMeans);
		}else {
			LOG.debug("calibrating with all " + ((int) sampleCountHolder[0]) +" " + tag +" samples");
		}
		
		double[][] result = new double[][]{values, deviations, sampleCountHolder};
		return result;
		
	}
	
	/**
	 * Collects each field's values, sorts them and takes the element at size/2. For an even count
	 * this is the upper middle value: with four values it is the third smallest. Unselected fields
	 * give 0. When log is set, the selected fields of each sample are also written to a file.
	 */
	private double[] computeMedian(List<double[]> newSamples, int validSampleCount, boolean[] selectedFields, boolean log, String tag){
		double[] values = new double[selectedFields.length];
		String file = tag + "_startwerteWithMedian.txt";
		if(log) TextFileWriter.writeList(FIELD_NAMES, new ArrayList<String>(), OUTPUT_DIR, file);
		List<List<Double>> mediansPerSample = new ArrayList<List<Double>>();
		List<Double> medians = null;
		for(int i3 = 0; log && i3 < validSampleCount; i3++){
			double[] sample = newSamples.get(i3);
			String line = TextFileWriter.formatNumber(sample[0]) + "; ";
			for(int i = 0; i < values.length; i++){
				if(selectedFields[i]){
					line+= TextFileWriter.formatNumber(sample[i]) + ";  ";
				}
			}
			TextFileWriter.appendLines(FIELD_NAMES, line + "\n", OUTPUT_DIR, file);
		}
		if(log) TextFileWriter.closeWriter(OUTPUT_DIR, file);
		
		for(int i = 0; i < validSampleCount; i++){
			double[] sample = newSamples.get(i);
			for(int k = 0; k < values.length; k ++){
				if(mediansPerSample.size() <= k){
					medians = new ArrayList<Double>();
					mediansPerSample.add(medians);
				}else{
					medians = mediansPerSample.get(k);
				}
				if(selectedFields[k]){
					medians.add(sample[k]);
				}
			}
		}
		for(int i = 0; i < values.length; i++){
			medians = mediansPerSample.get(i);
			Collections.sort(medians);
			if(selectedFields[i]){
				values[i] = medians.get(medians.size() / 2);
			}else{
				values[i] = 0;
			}
		}
		return values;
	}
	
	/**
	 * Sums each selected field over the first validSampleCount samples and divides by that count.
	 * Unselected fields stay 0.
	 */
	private double[] computeMean(List<double[]> newSamples, int validSampleCount, boolean[] selectedFields, boolean log, String tag){
		double[] values = new double[selectedFields.length];
		String file = tag + "_startwerte.txt";
		if(log) TextFileWriter.writeList(FIELD_NAMES, new ArrayList<String>(), OUTPUT_DIR, file);
		for(int i = 0; i < validSampleCount; i++){
			double[] sample = newSamples.get(i);
			String line = TextFileWriter.formatNumber(sample[0]) + "; ";
			for(int k = 0; k < values.length; k ++){
				if(selectedFields[k]){
					values[k]+= sample[k];
					line+= TextFileWriter.formatNumber(sample[k]) + ";  ";
				}
			}
			if(log){
				TextFileWriter.appendLines(FIELD_NAMES, line + "\n", OUTPUT_DIR, file);
			}
		}
		if(log) TextFileWriter.closeWriter(OUTPUT_DIR, file);
		for(int i = 0; i < values.length; i++){
			if(selectedFields[i]) values[i]/= validSampleCount;
		}
		return values;
	}
	
	/**
	 * Sample standard deviation with divisor n - 1 around the given centre, which may be a median
	 * or a mean. The local array shadows the startStdDev field and leaves it untouched.
	 */
	private double[] computeStdDev(List<double[]> newSamples, int validSampleCount, boolean[] selectedFields, double[] values){
		double[] startStdDev = new double[selectedFields.length];
		for(int i = 0; i < validSampleCount; i++){
			double[] sample = newSamples.get(i);
			for(int k = 0; k < values.length; k ++){
				if(selectedFields[k]){
					startStdDev[k]+= Math.pow(sample[k] - values[k],2); 
				}
			}
		}
		for(int i = 0; i < values.length; i++){
			if(selectedFields[i]) startStdDev[i] = Math.sqrt((startStdDev[i]) / (validSampleCount-1));
		}
		return startStdDev;
	}

	/**
	 * Fits a least-squares line per masked field against time relative to the first sample: slope
	 * = Σ(y−ȳ)(t−t̄) / Σ(t−t̄)². The result is returned as atan(slope) in degrees, so a slope of 1
	 * gives 45° and 0.01 gives about 0.57°. Empty or null input gives null.
	 */
	private double[] computeTrendAngle2(List<double[]> samples, boolean[] sampleMask){
		double[] result;
		if (samples != null && samples.size() != 0) {
			int valuesPerSet = samples.size();
			int fieldCount = sampleMask.length; 
			List<double[]> timesPerSet = new ArrayList<double[]>();
			double start = samples.get(0)[0];
			for(double[] sample: samples){
				// Repeats the timestamp once per field so computeMean can average times with the
				// same mask.
				double[] times = new double[fieldCount];
				double timestamp = sample[0]-start; 
				for(int i = 0; i < times.length; i++) times[i] = timestamp;
				timesPerSet.add(times);
			}
			double[] meantime = computeMean(timesPerSet, valuesPerSet, sampleMask, false, "trendXAvg");
			double[] meanvalue = computeMean(samples, valuesPerSet, sampleMask, false, "trendYAvg");
			
			result  = new double[fieldCount];
			double[] up = new double[result.length];		// upper part of the linear regression line fitter fraction 
			double[] down = new double[result.length];		// lower part of the linear regression line fitter fraction 
			
			for(int i = 0; i < valuesPerSet; i++){			// fit straight line to the trend   
				
				for(int j=0; j < fieldCount; j++){
					if(sampleMask[j]){
						double x = (timesPerSet.get(i))[j] - meantime[j];
						up[j]   += (samples.get(i)[j] - meanvalue[j]) * x;
						down[j] += Math.pow(x, 2);			
					}
				}
			}
	
			for(int i=0; i < fieldCount; i++){
				if(sampleMask[i])
					result[i] = Math.toDegrees(Math.atan(up[i]/down[i]));		// slope angle in degrees
			}
		} else {
			result = null;
		}
		return result;
		
	}

	// rotates acceleration, angular velocity and magnetic field with the sample's orientation
	private final double[] transformSample(double[] sample){
		double[] values = new double[fieldMask.length];
		System.arraycopy(sample, 0, values, 0, Math.min(sample.length, values.length - QUAT_OFFSET));
		double[] acc = new double[3], gyro = new double[3], magn = new double[3];
		acc[0] = values[1];
		acc[1] = values[2];
		acc[2] = values[3];
		gyro[0] = values[4];
		gyro[1] = values[5];
		gyro[2] = values[6];
		magn[0] = values[7];
		magn[1] = values[8];
		magn[2] = values[9];
		double q1 = values[10+0];
		double q2 = values[10+1];
		double q3 = values[10+2];
		double q4 = values[10+3];
		
		double[][] fromTo = getOrientationMatrix(values);
		double[] xyz = DirectionCosine.multiplyVector(acc, fromTo);
		values[1] = xyz[0];
		values[2] = xyz[1];
		values[3] = xyz[2];
		
		xyz = DirectionCosine.multiplyVector(gyro, fromTo);
		values[4] = xyz[0];
		values[5] = xyz[1];
		values[6] = xyz[2];
		
		xyz = DirectionCosine.multiplyVector(magn, fromTo);
		values[7] = xyz[0];
		values[8] = xyz[1];
		values[9] = xyz[2];
		
	    if(computeYaw2){
	    	// acc still holds the unrotated values, so index 14 receives the raw z acceleration.
	    	// Index 15 receives the yaw computed from the quaternion.
	    	values[14] = acc[2];
	    	values[15] = Math.atan2(2*(q3*q2+q4*q1), (q1*q1 + q2*q2)*2 - 1);	//computing yaw
		}
		
		return values;
	}

	/**
	 * The quaternion occupies indices 10 to 13 in the order w, x, y, z, matching FIELD_NAMES.
	 */
	@Override protected double[][] getOrientationMatrix(final double[] sample) {
		return DirectionCosine.quaternionToDcm(sample[10+0], sample[10+1], sample[10+2], 
				sample[10+3]);
	}
	
	@Override
	protected double[][] getCalibratedRotation(){
		return DirectionCosine.quaternionToDcm(referenceSample[10+0],referenceSample[10+1],referenceSample[10+2],
				referenceSample[10+3]);
	}

	@Override
	protected double[] getCalibratedGyro() {
		double[] values = {referenceSample[4], referenceSample[5], referenceSample[6]};
		return values;
	}

	@Override
	public synchronized double[] getCalibratedGyroUnit() {
		double[] calibratedGyro = getCalibratedGyro();
		calibratedGyro = GeodeticMath.rotateVector(calibratedGyro);
		return calibratedGyro;
	}
	
	@Override
	public synchronized double[] getChannel3() {
		double[] values = {referenceSampleStdDev[4], referenceSampleStdDev[5], referenceSampleStdDev[6]};
		return values;
	}
	
	@Override
	public synchronized double[] getChannel4() {
		return GeodeticMath.rotateVector(getChannel3());
	}

	@Override
	public synchronized double[] getChannel9() {
		// Magnetic field medians from indices 7 to 9.
		double[] values = {referenceSample[0+7], referenceSample[1+7], referenceSample[2+7]};
		return values;
	}
	
	@Override
	public double[] getChannel10() {
		return GeodeticMath.rotateVector(getChannel9());
	}
	
	
    /** standard deviation of magnetic field */
	@Override
	public synchronized double[] getChannel11() {
		double[] values = {referenceSampleStdDev[0+7], referenceSampleStdDev[1+7], referenceSampleStdDev[2+7]};
		return values;
	}
	
	@Override
	public synchronized double[] getChannel12() {
		return GeodeticMath.rotateVector(getChannel11());
	}
	
	@Override
	public synchronized double[] getChannel1() {
		// Returns the same values as getCalibratedGyro.
		return getCalibratedGyro();
	}

	@Override
	public double[] getChannel2() {
		return GeodeticMath.rotateVector(getChannel1());
	}
	
	@Override
	public synchronized double[] getCalibratedAcc() {
		double[] values = {referenceSample[0+1], referenceSample[1+1], referenceSample[2+1]};
		return values;
	}
	
	@Override
	public synchronized double[] getAccWithoutGravity(Matrix rot) {
		double[] calibratedAcc = GeodeticMath.rotateVector(getCalibratedAcc());

		Matrix  m;
		m = new Matrix(new double[][]{calibratedAcc});
		m = m.transpose();
		
		Matrix minusGravity = new Matrix(new double[][]{{0},{0},{gravity4}});
		
		Matrix intermediate = rot.transpose().times(minusGravity);
		
		intermediate = m.plus(intermediate);
		return GeodeticMath.flipRowsInverse(intermediate).getColumnPackedCopy();
	}
	
	@Override
	public synchronized double[] getChannel5() {
		Matrix rawRotation = null;
		
		if (alignmentMatrix != null){ 			
			rawRotation = GeodeticMath.eulerToDcm(new Matrix(new double[][]{alignmentMatrix}).transpose());
			return GeodeticMath.rotateVector(getAccWithoutGravity(rawRotation));
		} else{
			return null;
		}
	}
	
	@Override
	public synchronized double[] getChannel6() {
		double[] channel5 = getChannel5();
		return channel5 == null?null:GeodeticMath.rotateVector(channel5);
	}

	@Override
	public synchronized double[] getChannel7() {
		// Deviations of the acceleration reference values, indices 1 to 3.
		return new double[]{referenceSampleStdDev[1], referenceSampleStdDev[2], referenceSampleStdDev[3]};
	}
	
	@Override
	public synchronized double[] getChannel8() {
		return GeodeticMath.rotateVector(getChannel7());
	}
	
	@Override
	public synchronized double[] computeCalibrationMatrix() {
		double[] calibratedAccRot = GeodeticMath.rotateVector(getCalibratedAcc());
		double[] calibratedGyroRot = GeodeticMath.rotateVector(getCalibratedGyro());
		double[] calibratedMagnRot = GeodeticMath.rotateVector(getChannel9());
		
		alignmentMatrix = GeodeticMath.computeEulerAngles(new double[]{
					calibratedAccRot[0],calibratedAccRot[1],calibratedAccRot[2],
					calibratedGyroRot[0],calibratedGyroRot[1],calibratedGyroRot[2],
					calibratedMagnRot[0],calibratedMagnRot[1],calibratedMagnRot[2]
				});
				
		
		return alignmentMatrix;
	}
	
	@Override
	public synchronized double[] getChannel13(){
		return alignmentMatrix;
	}
	@Override
	public synchronized void addListener(ResultHandler handler) {
		// Ignores null and handlers already registered, as judged by equals.
		if(handler != null && !listeners2.contains(handler)) listeners2.add(handler);
	}

	@Override
	protected synchronized void notifyListeners() {
		// Passes this instance to each handler in the order they were registered.
		for(ResultHandler handler: listeners2) handler.handle(this);
	}
}
