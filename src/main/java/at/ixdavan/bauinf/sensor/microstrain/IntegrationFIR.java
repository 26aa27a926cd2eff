/*
 * Turns calibrated samples into two running position values in two stages that keep state across
 * calls. filterSamples pushes each sample into the inherited window (super.samples) and convolves
 * indices 1..3 with the configured FIR coefficients. It stores the filtered values, the time step
 * and their rate of change in int_hist. Once more than 30 entries are held, it emits rows that are
 * zeroed whenever either 15-entry mean of the absolute index 7 falls below the X threshold.
 * doubleIntegrate then accumulates these rows, scaled by elapsed time and gains, into x and y.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Class for integrating accelerometer samples with the use of a FIR filter.
 *
 */
public class IntegrationFIR extends Integration {
	private static final Logger logger = Logger.getLogger(IntegrationFIR.class);
	
	/** Static threshold for X direction */
	private final double static_threshold_x = 0.4;
	/** Static threshold for Y direction */
	private final double static_threshold_y = 0.4;
	/** Gain for X direction */
	private final double gain_x = 2.4;
	/** Gain for Y direction */
	private final double gain_y = 2.4;

	/**
	 * Together with last_sample2, holds doubleIntegrate's state between calls. Both stay null
	 * until the first call.
	 */
	private double[] last_output = null;
	private double[] last_sample2 = null;

	/** Contains the last samples computed by the first step of the integration (FIR filter) */
	private ArrayList<double[]> int_hist = new ArrayList<double[]>();

	/** Calibration applied to the samples before integration. */
	private Calibration calibration;
	
	private final double[] fir_coeffs;
		
	public IntegrationFIR(Configuration config) {
		super(config);
		calibration = new Calibration(Calibration.MODE_SIMPLE);
		//selected FIR coefficients are stored as a configuration parameter
		fir_coeffs = FirCoefficients.getCoefficients(config.getProperty("fir_filter", "FIR_151"));
	}

	/** Returns the FIR window size */
	@Override
	public int getWindowSize() {
		// Equals the number of FIR coefficients, and filterSamples reads super.samples at exactly
		// these indices.
		return fir_coeffs.length;
	}

	/** Returns the calibration applied before integration */
	@Override
	protected Calibration getAccelRange() {
		return calibration;
	}

	@Override
	public ArrayList<double[]> integrate(ArrayList<double[]> samples) {
		ArrayList<double[]> result = new ArrayList<double[]>();
		ArrayList<double[]> filtered = filterSamples(samples);
		// Fewer than 31 history entries yield an empty filtered list. doubleIntegrate is skipped
		// then, because it reads the first element unconditionally.
		if(filtered.size() > 0) {
			result = doubleIntegrate(filtered);
		}
		return result;
	}

	public ArrayList<double[]> filterSamples(ArrayList<double[]> samples) {
		prepareSamples(samples);

		while(samples.size() > 0) {
			shiftSample(samples);
			// Layout: [0] time, [1] time step, [2..4] filtered values, [5..7] their rate of
			// change.
			double[] new_sample = new double[] {
					super.samples.get(super.samples.size() - 1)[0], 0, 0, 0, 0, 0, 0, 0 };
			// The time step comes from the last two window entries, so the window must hold at
			// least two samples.
			new_sample[1] = new_sample[0] - super.samples.get(super.samples.size() - 2)[0];

			for (int i = 0; i < fir_coeffs.length; i++) {
				double[] old_sample = super.samples.get(i);
				for (int j = 2; j < 5; j++) {
					new_sample[j] += old_sample[j - 1] * fir_coeffs[i];
				}
			}

			if(!int_hist.isEmpty()) {
				double[] last_sample = int_hist.get(int_hist.size() - 1);
				for(int i = 0; i < 3; i++) {
					new_sample[5 + i] = (new_sample[2 + i] - last_sample[2 + i]);
					// Divides the change by 100 times the time step. A zero time step gives
					// infinity or NaN.
					new_sample[5 + i] /= (100 * new_sample[1]);

				}
			}
			int_hist.add(new_sample);
		}

		ArrayList<double[]> result = new ArrayList<double[]>();
		// Each pass judges entry 14 using means over entries 0..14 and 14..28, then drops the
		// oldest entry. This leaves 30 entries buffered to continue the history on the next call.
		while(int_hist.size() > 30) {
			double[] sample = int_hist.get(14);

			double average_old = 0;
			for (int i = 0; i < 15; i++) {
				average_old += Math.abs(int_hist.get(i)[7]);
			}
			average_old /= 15;

			double average_new = 0;
			for (int i = 14; i < 29; i++) {
				average_new += Math.abs(int_hist.get(i)[7]);
			}
			average_new /= 15;

			boolean condition = average_old < static_threshold_x || average_new < static_threshold_x;
			double[] result_new = new double[] { sample[0], 0, 0, 0 };
			// Builds on the inherited lastSample: each component adds its filtered value times the
			// time step, unless the static condition resets it to 0.
			result_new[1] = condition ? 0 : lastSample[1] + sample[2] * sample[1];
			result_new[2] = condition ? 0 : lastSample[2] + sample[3] * sample[1];

			result.add(result_new);
			int_hist.remove(0);
			lastSample = result_new;
		}

		return result;
	}

	public ArrayList<double[]> doubleIntegrate(ArrayList<double[]> samples) {
		ArrayList<double[]> result = new ArrayList<double[]>();
		
		// On the first call the output starts at the first row's time with both position values at
		// zero.
		if(last_output == null) {
			last_output = new double[4];
			last_output[0] = samples.get(0)[0];
			last_output[1] = 0;
			last_output[2] = 0;
			last_output[3] = 0;
		}
		
		if(last_sample2 == null) {
			// The very first row only serves as the time reference and produces no output.
			last_sample2 = samples.remove(0);
		}
		
		while(samples.size() > 0) {
			double[] sample = samples.remove(0);
			double[] output = new double[4];
			output[0] = sample[0];

			double helper = sample[0] - last_sample2[0];
			// x accumulates index 2 and y index 1, each times the elapsed time and a gain of 2.4.
			// For example, a value of 0.5 over 0.01 s adds 0.012.
			double x = (sample[2] * helper) * gain_x;
			double y = (sample[1] * helper) * gain_y;
			output[1] = last_output[1] + x;
			output[2] = last_output[2] + y;

			result.add(output);
			last_output = output;
			last_sample2 = sample;
		}

		return result;
	}


}
