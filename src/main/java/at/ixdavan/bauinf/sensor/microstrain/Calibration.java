/*
 * Corrects 14-value samples by rotating their acceleration triple with the sample's own
 * orientation quaternion and, in the heading modes, writing a heading angle at index 4. It then
 * subtracts stored start values from the corrected samples. Start values are set directly,
 * averaged from the first count corrected samples by computeStartValues, or taken from a static
 * run found by initFromStationary. A sample counts as static when its corrected z acceleration
 * lies within GRAVITY_TOLERANCE of -9.81. calibrate, computeStartValues and initFromStationary
 * remove entries from the front of the lists passed in, so the caller's buffers shrink. calibrate
 * only logs an error and returns an empty list until start values exist.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class Calibration {
	private static final Logger logger = Logger.getLogger(Calibration.class);
	
	/**
	 * Calibration mode that does not compute the heading
	 */
	public static final int MODE_SIMPLE = 1;
	/**
	 * Calibration mode that also computes the heading
	 */
	public static final int MODE_THREE_AXIS = 3;
	/**
	 * Calibration mode that also computes the heading
	 */
	public static final int MODE_TWO_AXIS = 2;
	/**
	 * Use simple calibration by default
	 */
	public static final int DEFAULT_MODE = MODE_SIMPLE;

	public static final int MIN_SAMPLES = 100;
	
	/** Tolerance for checking if sample is static */
	public static final double GRAVITY_TOLERANCE = 0.4;
	
	private double[] startValues;
	public final int mode;
	public final int valueCount;
	
	public Calibration(int calibrationMode) {
		mode = calibrationMode;
		// Bounds the subtraction loop in calibrate. Simple mode offsets indices 1..6; the heading
		// modes offset only the acceleration indices 1..3, which leaves the heading at index 4 as
		// computed.
		valueCount = (mode == MODE_SIMPLE? 7 : 4);
	}

	public void setStartValues(double[] startValues) {
		this.startValues = startValues;
	}

	public double[] getStartValues() {
		return startValues;
	}

	/**
	 * Calibrates all samples in the buffer using the configured start values.
	 */
	public ArrayList<double[]> calibrate(List<double[]> input_samples) {
		ArrayList<double[]> result = new ArrayList<double[]>();
		
		if(startValues == null) {
			logger.error("startwerte has to be set before calib_int(..) can be called");
		} else {
			// Drains input_samples from the front, so the caller's list is empty afterwards. Each
			// sample is replaced by a corrected copy minus the start values, in the original
			// order.
			while(input_samples.size() > 0) {
				double[] current = input_samples.remove(0);
				
				current = correctSample(current);
					
				for(int i = 1; i < valueCount; i++) {
					current[i] -= startValues[i];
				}
				result.add(current);
			}
		}
		return result;
	}

	/**
	 * Works on a copy, so the caller's array keeps its raw values. The array needs at least 14
	 * entries: acceleration at 1..3, magnetic field at 7..9 and quaternion at 10..13.
	 */
	private final double[] correctSample(double[] original) {
		double[] current = new double[original.length];
		System.arraycopy(original, 0, current, 0, original.length);
		
		double q0 = current[10];
		double q1 = current[11];
		double q2 = current[12];
		double q3 = current[13];
		
		double[] acc = new double[] {
			current[1],
			current[2],
			current[3]
		};
		
		double[] mag = new double[] {
			current[7],
			current[8],
			current[9]
		};

		double[][] rotation = RotationMath.quaternionToMatrix(q0, q1, q2, q3);
		double[] corrected_acc = RotationMath.multiplyVector(acc, rotation);
		
		current[1] = corrected_acc[0];
		current[2] = corrected_acc[1];
		current[3] = corrected_acc[2];
		// Index 5 receives the raw, unrotated z acceleration, overwriting whatever was there.
		current[5] = acc[2];
		
		if (mode == MODE_THREE_AXIS || mode == MODE_TWO_AXIS) {
			// Heading is taken from the first column of the quaternion matrix and negated.
			// Two-axis mode then replaces it with the heading of the matrix built from gravity
			// (the negated third row) and the magnetic vector.
			current[4] = -Math.atan2(rotation[1][0], rotation[0][0]);

			if (mode == MODE_TWO_AXIS) {
				double[] gravity_normalized = new double[] { -rotation[2][0], -rotation[2][1], -rotation[2][2] };

				// calculate rotation matrix from the detected direction of static
				// acceleration and mag. field
				double[][] rot = RotationMatrices.buildRotation(gravity_normalized, mag);

				current[4] = -Math.atan2(rot[1][0], rot[0][0]);
			}
		}
		
		return current;
	}

	public double[] computeStartValues(List<double[]> values, int count) {
		// With fewer than count samples this returns null and removes nothing, so the caller can
		// retry later with the same buffer.
		if(values.size() < count) {
			return null;
		}
		
		List<double[]> corrected_values = new LinkedList<double[]>();
		for(int i = 0; i < count; i++) {
			corrected_values.add(correctSample(values.remove(0)));
		}
		
		return averageSamples(corrected_values, count);
	}
	
	/**
	 * Averages indices 1..9 only, so index 0 (time) stays 0 in the length-10 result. For example,
	 * two samples with index 3 equal to -9.7 and -9.9 give -9.8.
	 */
	private double[] averageSamples(List<double[]> corrected_values, int count) {
		double[] average = new double[10];
		for(int i = 0; i < 10; i++) {
			average[i] = 0;
		}
		
		for(int i = 0; i < count; i++) {
			double[] current = corrected_values.remove(0);
			for(int j = 1; j < 10; j++) {
				average[j] += current[j];
			}
		}
		
		for(int i = 1; i < 10; i++) {
			average[i] = average[i] / count;
		}
		
		return average;
	}

	public boolean initFromStationary(ArrayList<double[]> samples) {
		boolean result = false;
		
		ArrayList<double[]> candidate_samples = new ArrayList<double[]>();
		int start_index = 0;
		int last_start_index = 0;
		
		// Leading non-static samples move start_index past themselves. Static ones are collected
		// until a non-static sample follows the run or 99 are gathered.
		for(int i = 0; i < samples.size() && candidate_samples.size() < 99; i++) {
			double[] sample = correctSample(samples.get(i));
			
			if(Math.abs(sample[3] + 9.81) <= GRAVITY_TOLERANCE) {
				candidate_samples.add(sample);
				last_start_index = i;
			} else if(candidate_samples.size() < 1) {
				start_index = i + 1;
				candidate_samples.clear();
			} else {
				break;
			}
		}

		// If no static sample was found, or the run reaches the last buffered sample, only the
		// leading non-static samples are dropped. The run is then judged again once more data has
		// arrived.
		if(candidate_samples.size() < 1 || candidate_samples.size() < 100 && last_start_index == samples.size() - 1) {
			for(int i = 0; i < start_index; i++) {
				samples.remove(0);
			}
		} else {
			// Drops up to five trailing candidates, keeping at least one, and removes buffer
			// entries 0..endindex. For example, with last_start_index 40, endindex is 35, five
			// candidates go, and samples 0..35 leave the buffer.
			int endindex = Math.max(0, last_start_index - 5);
			for(int i = 0; i < last_start_index - endindex && candidate_samples.size() > 1; i++) {
				candidate_samples.remove(candidate_samples.size() - 1);
			}
			
			for(int i = 0; i <= endindex; i++) {
				samples.remove(0);
			}
			
			logger.info("set initial value, last sample used " + candidate_samples.get(candidate_samples.size() - 1)[0]);
			setStartValues(averageSamples(candidate_samples, candidate_samples.size()));
			result = true;
			
		}
		return result;
	}
}
