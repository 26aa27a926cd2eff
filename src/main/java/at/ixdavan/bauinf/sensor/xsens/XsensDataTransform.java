package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.sensor.PositionFilter;
import at.ixdavan.bauinf.sensor.PositionTransformer;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorSource;
import at.ixdavan.bauinf.sensor.xsens.command.MeasurementMessage;
import at.ixdavan.bauinf.sensor.xsens.data.GpsElement;
import at.ixdavan.bauinf.sensor.xsens.data.PositionElement;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.Configuration;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Helper class for calculating positions from raw sensor data.
 * 
 */
public class XsensDataTransform extends PositionTransformer {
	static final Logger log = Logger.getLogger(XsensDataTransform.class);
	
	/**
	 * Must the algorithm return at least one position value for each sensor sample? 
	 * This will ensure a steady position flow. 
	 */
	public static final boolean atLeastOnePositionPerSample =
			ConfigRegistry.getConfig("General").getBoolean("at_least_one_position_per_sample_processing", false);
	
	private final PositionFilter positionFilter;
	private final MovementTimeout timeout;
	private final LastPositionHolder lastPositionHolder;
	
	private UtmCoordinate lastPosition;
	
	private DataConfiguration dataConfig = null;
	
	/**
	 * Samples taken from incoming commands wait here until the integration is initialized or
	 * integrated; integrateSamples filters this list in place and it is not cleared afterwards.
	 */
	private final ArrayList<double[]> pendingSamples = new ArrayList<double[]>();
	/**
	 * Only messages carrying a position or a temperature are kept here; they are matched to
	 * samples by timestamp and removed once consumed.
	 */
	private final ArrayList<MeasurementMessage> pendingCommands = new ArrayList<MeasurementMessage>();
	
	private Integration integration;
	
	public final boolean tryGyroRecalibrations;
	
	/**
	 * Ctor - creates both a holder class and an integration algorithm.
	 * @param managedSource the sensor connection to monitor.
	 * @param integrationInstance initialized integration object
	 */
	public XsensDataTransform(SensorSource managedSource, Integration integrationInstance) {
		super(managedSource);
		
		positionFilter = PositionFilter.fromConfig();
		timeout = new MovementTimeout();
		lastPositionHolder = new LastPositionHolder();
		
		lastPosition = null;
		
		String xsensId = managedSource.getInfo().type.toString();
		
		Configuration config = null;
		/* without an instance, the integration class is created by reflection from the configuration */
		if(integrationInstance == null) {
			String className = ConfigRegistry.getConfig("General").getProperty(
					"default_xsens_integration_class", "at.ixdavan.bauinf.sensor.xsens.Integration2Body");
			// For a dotted class name this keeps only the simple name, e.g. "a.b.Foo" gives "Foo",
			// which selects the per-integration properties.
			String integrationName = className.substring(className.lastIndexOf('.')+1); 
			
			try {
				config = loadProperties(xsensId, integrationName);
				
				
				Constructor<?> constructor = Class.forName(className).getConstructor(Configuration.class);
				integration = (Integration) constructor.newInstance(config);
				
				log.trace("changed integration version to: " + className);
				
			} catch(Exception ex) {
				log.error("could not set integration version: " + className, ex);
			}
		} else {
			integration = integrationInstance;
		}
		
		// Stays false whenever an integration instance was passed in, because no configuration is
		// loaded on that path.
		tryGyroRecalibrations = config != null && config.getBoolean("try_gyro_recalibrations", false);

		// Registers the integration in use, whether it was passed in or created by
		// reflection.
		ApplicationState.setSensorDevice(integration);

		log.debug("created new XsensDataTransform instance");
	}
	
	@Override
	public String getName() {
		return getId();
	}
	
	@Override
	public String getId() {
		return "Xsens: "+integration.getClass().getSimpleName();
	}
	
	/**
	 * Integrates the given samples into positions. For Kalman integrations 
	 * working on global coordinates, the results are converted using the 
	 * last known position.
	 * @param samples filtered input measurements
	 * @return (preliminary) RawPosition instances containing displacement data
	 */
	private List<RawPosition> integrateSamples(ArrayList<double[]> samples) {
		log.trace("start integrating " + samples.size() + " samples");
		
		/* copy of the unfiltered samples */
		ArrayList<double[]> original = new ArrayList<double[]>(samples);
		
		// The filter runs before the GPS data is merged, so the merged GPS and temperature fields
		// are never filtered.
		ArrayList<double[]> filteredSamples = integration.getFilter().subtractStartValues(samples); 
		
		if(integration.usesGps()) {
			/* 
			 * publishAll adds data (GPS) to the filtered samples, so it must be 
			 * called before computation of displacement (integration) starts. 
			 */
			publishAll(filteredSamples);
		}
		
		List<RawPosition> result = integration.integrate(filteredSamples, original);
		
		/* transform global to local coordinates for Kalman Filter 4*/
		List<RawPosition> globalPositions = null;;
		// Conversion only happens when the first result already holds a full UTM easting;
		// otherwise the positions are returned unchanged.
		if(integration instanceof Integration4GpsImuKalman && 
				result.size() > 0 && 
				UtmCoordinate.isFullEasting(result.get(0).x)) {
			CoordinateTransform transform = ApplicationState.getLocalToGlobal();
			// Without a known start position or a local-to-global transform the global UTM results
			// are returned unconverted.
			if(lastPosition != null && transform != null) {
				globalPositions = new ArrayList<RawPosition>();
				for(RawPosition pos: result) {
					// The zone of the last known position is reused for every result, so all
					// positions are assumed to lie in that zone.
					UtmCoordinate utm = new UtmCoordinate(pos.x, pos.y, 
							lastPosition.getZoneLetter(), lastPosition.getZoneNumber(), pos.z);
					RawPosition global = new RawPosition(pos);
					global.set(transform.inverseTransform(utm));
					global.setGlobal(utm); 
					globalPositions.add(global);
				}
			}
		}
		if(globalPositions != null) {
			result = globalPositions;
		}
		
		return result;
			
	}
	
	@Override
	protected List<RawPosition> transform(SensorCommand[] measurements) {
		log.trace("enter computePositionsFromSensorData");
		List<RawPosition> ips = new ArrayList<RawPosition>();
		 
		SensorCommand[] command = measurements;
		// The loop runs at most once per incoming command and stops as soon as no commands remain
		// after a reset split and no samples are pending.
		for(int round = 0; (command != null || pendingSamples.size() > 0) && 
				round < measurements.length; round++) {
			
			if(command != null) {
				command = splitAtReset(command);
			}
			// Before a first result, pending samples serve as initial samples; recalibration only
			// applies to runs that already have a result.
			if(!integration.hasResult()) {
				integration.setInitialSamples(pendingSamples);
			} else if(tryGyroRecalibrations) {
				/* currently, recalibrations are allowed for continuous integration runs
				 * only, but not for initial integrations (e.g. after reset)
				 */
				integration.getFilter().recalibrate(pendingSamples);
			} 
			
			if(integration.hasResult() && pendingSamples.size() > 0) {
				List<RawPosition> newData = integrateSamples(pendingSamples);
				// Each round adds its positions to ips, so the positions from all rounds are returned.
				List<RawPosition> filtered = positionFilter.filter(newData);
				ips.addAll(filtered);

				if(!integration.usesGps() && pendingCommands.size() > 0) {
					/* In case of GPS integrations, publishAll() has already 
					 * been called within integrateSamples(), so the pending 
					 * data is attached to the positions only otherwise.
					 */ 
					attachPositionData(filtered);
				}
			} else {
				log.debug("not yet initialized or no samples left after initialization");
			}
		}
		
		// This must follow the loop so that an empty result can be filled with the repeated last
		// position.
		lastPositionHolder.repeatLastPosition(ips);
		timeout.accumulate(measurements.length, ips.size());
		
		log.trace("leave computePositionsFromSensorData");
		
		return ips;
	}

	/**
	 * Can be used to set a known start position exactly, e.g. from 
	 * manual input or a marker.
	 * @param start the known start position 
	 */
	public void setLastPosition(UtmCoordinate start) {
		if(integration instanceof Integration4GpsImuKalman) {
			Integration4GpsImuKalman implementation = (Integration4GpsImuKalman) integration;
			// lastPosition only changes when the integration accepts the start position.
			if(implementation.setStartPosition(start.getEasting(), start.getNorthing())) {
				lastPosition = start;
			}
		}
	}
	
	/**
	 * Can be used to set a known initial azimuth manually.
	 * @param headingDegrees
	 */
	public void setHeading(double headingDegrees) {
		if(integration instanceof Integration4GpsImuKalman) {
			Integration4GpsImuKalman implementation = (Integration4GpsImuKalman) integration;
			double headingRadians = Math.toRadians(headingDegrees); 
			// The heading is passed as a unit vector, e.g. 90 degrees gives cos 0 and sin 1.
			implementation.setInitialHeading(Math.cos(headingRadians), Math.sin(headingRadians));
		}
	}

	/** 
	 * Splits the incoming commands into those before a reset (see 
	 * {@link MeasurementMessage#isFlagged()}) and the ones after the reset. 
	 * The former ones are processed and stored, the latter are set as return value.    
	 * @param commands
	 * @see MeasurementMessage
	 * @return splitted commands
	 */
	private SensorCommand[] splitAtReset(SensorCommand[] commands) {
		SensorCommand[] outsideCal = null;
		int i=0;
		
		for(; i<commands.length; i++) {
			// Every command must be a MeasurementMessage; any other type throws
			// ClassCastException.
			MeasurementMessage msg = (MeasurementMessage) commands[i];
			DataConfiguration dc = msg.getConfig();
			if(dataConfig == null) {
				dataConfig = dc;
			} else {
				assert dataConfig.typeMask == dc.typeMask;
			}
			
			/* reset detection */
			boolean flagged = msg.isFlagged();
			// A flag on a later command ends this batch; that command and all after it are
			// returned for the next round, where it sits at index 0 and resets the integration.
			if(flagged && i != 0) {
				int len = commands.length - i;
				log.debug("sample counter has been reset, remaining commands in array: " + len);
				outsideCal = new SensorCommand[len];
				System.arraycopy(commands, i, outsideCal, 0, len);
				break;
			} else if(flagged) { 
				assert i == 0;
				
				log.debug("reset integration algorithm");
				
				/* this is a new calibration scenario. reset all state. */
				integration.reset();
			}
			
			pendingSamples.add(msg.values);
			if(msg.hasPosition() || msg.hasTemperature()) {
				pendingCommands.add(msg);
			}
		}
		
		return outsideCal;
	}
	
	/**
	 * Uses pendingCommands and their timestamp values to add GPS data to the 
	 * matching samples in data array.
	 * @param data samples to which GPS data may be added
	 */
	private void publishAll(List<double[]> data) {
		// Both the samples and the pending commands are assumed to be sorted by timestamp, so the
		// search resumes after the last match instead of starting over.
		int lastFoundIndex = 0; 
		outer:
		for(double[] ips : data) {
			int i0 = lastFoundIndex;
			// Flags are cleared first so samples without a matching command carry no stale GPS or
			// temperature data.
			ips[17] = 0; //GPS data flag
			ips[21] = 0; //Temperature data flag
			
			for(int i=lastFoundIndex; i<pendingCommands.size(); i++) {
				MeasurementMessage msg = pendingCommands.get(i);
				if(ips[0] == msg.values[dataConfig.sampleCountOffset]) {
					if(msg.hasPosition()) {
						// A value of 255 in this field marks the GPS fix as invalid; fields 20 and
						// 21 are still copied.
						if(msg.values[dataConfig.gpsOffset+12] != 255) {
							ips[17] = 1; //GPS validity flag
							ips[18] = msg.values[dataConfig.gpsOffset+3];
							ips[19] = msg.values[dataConfig.gpsOffset+4];
						}
						ips[20] = msg.values[dataConfig.gpsOffset+0];
						ips[21] = msg.values[dataConfig.gpsOffset+1];
					} else if(msg.hasTemperature()) {
						ips[20] = msg.values[dataConfig.pressureOffset+0];
						ips[21] = 1; //Temperature data flag
					}

					lastFoundIndex = i + 1; 
					continue outer;
				} else if(ips[0] > msg.values[dataConfig.sampleCountOffset]) {
					// Commands older than the current sample are skipped for good and are removed
					// when the loop ends.
					i0 = i + 1;
				} else if(ips[0] < msg.values[dataConfig.sampleCountOffset]) {
					// The first newer command stops the search; the next sample resumes from
					// there.
					lastFoundIndex = i0;
					continue outer;
				}
			}
			lastFoundIndex = i0;
		}
		
		// Removes every command matched or passed over; newer, unmatched ones stay for the next
		// call.
		pendingCommands.subList(0, lastFoundIndex).clear();
	}
	
	/**
	 * Uses pendingCommands and their timestamp values to attach GPS data to the 
	 * matching RawPosition elements in ips.
	 * @param ips elements for which GPS data should be added
	 */
	private void attachPositionData(List<RawPosition> ips) {
		// Uses the same sorted-merge matching as publishAll, but attaches elements to positions
		// instead of writing into sample arrays.
		int lastFoundIndex = 0; 
		outer:
		for(RawPosition pos : ips) {
			int i0 = lastFoundIndex;
			
			for(int i=lastFoundIndex; i<pendingCommands.size(); i++) {
				MeasurementMessage msg = pendingCommands.get(i);
				if(pos.timestamp == msg.values[dataConfig.sampleCountOffset]) {
					if(msg.hasPosition()) {
						GpsElement element = new GpsElement();
						element.copyFrom(msg.values, dataConfig.gpsOffset); 
						// A GPS match overrides the computed position with the GPS position.
						pos.setCoordinate(element.getPosition());
						pos.setGpsInfo(element);
					} else if(msg.hasSampleCount()) {
						pos.setCoordinate(PositionElement.extractPosition(msg));
					}

					lastFoundIndex = i + 1; 
					continue outer;
				} else if(pos.timestamp > msg.values[dataConfig.sampleCountOffset]) {
					i0 = i + 1;
				} else if(pos.timestamp < msg.values[dataConfig.sampleCountOffset]) {
					lastFoundIndex = i0;
					continue outer;
				}
			}
			lastFoundIndex = i0;
		}
		
		pendingCommands.subList(0, lastFoundIndex).clear();
	}
	
	@Override
	public boolean isAvailable() {
		return integration.hasResult();
	}
}
