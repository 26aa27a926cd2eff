/*
 * Converts batches of sensor commands into filtered positions. Each command is reshaped into the
 * 14-value layout read by Calibration and the integration, then appended to a persistent buffer.
 * Once start values exist, the buffer is calibrated, integrated and passed through the position
 * filter. The integration class is named in the General configuration and built reflectively with
 * a configuration chosen by sensor type and the class's simple name. If construction fails,
 * integration stays null and the error is only logged.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.PositionFilter;
import at.ixdavan.bauinf.sensor.PositionTransformer;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorSource;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MicroStrainDataTransform extends PositionTransformer {
	private boolean accumulateSamples = true;
	private PositionFilter positionFilter;
	public static final int MIN_SAMPLES = 0;
	private static final Logger logger = Logger.getLogger(MicroStrainDataTransform.class);
	
	private final ArrayList<double[]> sampleBuffer = new ArrayList<double[]>();
	private Integration integration;

	public MicroStrainDataTransform(SensorSource source) {
		super(source);
		positionFilter = PositionFilter.fromConfig(); 
		String calibrationType = source.getInfo().type.toString();
		      
		String className = ConfigRegistry.getConfig("General").getProperty("default_microstrain_integration_class", "at.ixdavan.bauinf.sensor.microstrain.IntegrationFIR");
		// Simple class name, for example "IntegrationFIR" for the default class.
		String configName = className.substring(className.lastIndexOf('.') + 1);
		
		
		try {	
			Configuration configuration = loadProperties(calibrationType, configName);
			// The named class must have a public constructor taking a Configuration and must be an
			// Integration.
			integration = (Integration)Class.forName(className).getConstructor(Configuration.class).newInstance(configuration);
			
			if(integration instanceof IntegrationFIR) {
				accumulateSamples = false;
			}
			
			ApplicationState.setSensorDevice(integration);
			logger.trace("changed integration version to: " + className);
		} catch (Exception e) {
			logger.error("could not set integration version: " + className, e);
		}

		logger.debug("created new MicroStrainDataTransform instance");
	}
	
	@Override
	public String getName() {
		return getId();
	}
	
	@Override
	public String getId() {
		return "MicroStrain: " + integration.getClass().getSimpleName();
	}
	
	private List<RawPosition> integrate(ArrayList<double[]> samples) {
		logger.trace("start integrating " + samples.size() + " samples");
		
		// calibrate drains the list it is given, so sampleBuffer is empty afterwards. Further
		// history lives only inside the integration.
		ArrayList<double[]> calibrated_samples = integration.getAccelRange().calibrate(samples);
		List<RawPosition> positions =  toRawPositions(integration.integrate(calibrated_samples));
		return positionFilter.filter(positions);
	}
	
	@Override
	protected List<RawPosition> transform(SensorCommand[] values) {
		logger.trace("enter computePositionsFromSensorData");
		
		for(SensorCommand command : values) {
			double[] sample = toDoubleArray((MicroStrainSample)command);
			// Every command must be a MicroStrainSample; any other type fails this cast.
			sampleBuffer.add(sample);
		}
		
		//try to setup initial values
		if(integration.getAccelRange().getStartValues() == null) {
			if(integration instanceof IntegrationFIR) {
				// FIR integration uses fixed start values with only index 3 set to -9.81.
				// Calibration therefore adds 9.81 to the corrected z acceleration and leaves the
				// other offsets at zero.
				double[] init_val = new double[14];
				init_val[3] = -9.81;
				integration.getAccelRange().setStartValues(init_val);
			} else if(accumulateSamples) {
				// The boolean result is ignored. Start values are set only when a static run is
				// found, and leading samples are dropped from the buffer either way.
				integration.getAccelRange().initFromStationary(sampleBuffer);
			} else {
				double[] init_val = computeInitialValue();
				integration.getAccelRange().setStartValues(init_val);
			}
		}

		List<RawPosition> positions = new ArrayList<RawPosition>();
		// Without start values, samples stay buffered and are processed on a later call.
		if(integration.getAccelRange().getStartValues() != null && sampleBuffer.size() > 0) {
			positions = integrate(sampleBuffer);
			if(positions.isEmpty()) {
				logger.debug("movement to small, no new position available");
			}
		}
	
		logger.trace("leave computePositionsFromSensorData");
		return positions;
	}


	private double[] computeInitialValue() {
		double[] result = null;
		
		if(sampleBuffer.size() >= MIN_SAMPLES) {
			result = integration.getAccelRange().computeStartValues(sampleBuffer, 0);
			if(result != null) {
				logger.info("initial value successfully setup");
			}
		} else if(logger.isTraceEnabled()) {
			logger.trace("not enough samples available: " + sampleBuffer.size() + " instead of " + MIN_SAMPLES);
		}
		
		logger.debug("initial value computed: " + result);
		return result;
	}
	

	
	/**
	 * Maps the sample's index layout into the fixed array order read by Calibration: time first,
	 * then indices 7..12, 4..6 and 0..3. The array needs at least 14 entries, and parseSample
	 * reverses this mapping exactly.
	 */
	public static final double[] toDoubleArray(MicroStrainSample sample) {
		double[] result = new double[sample.valueCount()];
		//timetag
		result[0] = sample.values[MicroStrainSample.INDEX_13];
		
		//accelerations
		result[1] = sample.values[MicroStrainSample.INDEX_7];
		result[2] = sample.values[MicroStrainSample.INDEX_8];
		result[3] = sample.values[MicroStrainSample.INDEX_9];
		
		result[4] = sample.values[MicroStrainSample.INDEX_10];
		result[5] = sample.values[MicroStrainSample.INDEX_11];
		result[6] = sample.values[MicroStrainSample.INDEX_12];
		
		//magnetic field
		result[7] = sample.values[MicroStrainSample.INDEX_4];
		result[8] = sample.values[MicroStrainSample.INDEX_5];
		result[9] = sample.values[MicroStrainSample.INDEX_6];
		
		//orientation quaternion
		result[10] = sample.values[MicroStrainSample.INDEX_0];
		result[11] = sample.values[MicroStrainSample.INDEX_1];
		result[12] = sample.values[MicroStrainSample.INDEX_2];
		result[13] = sample.values[MicroStrainSample.INDEX_3];
		
		return result;
	}
}
