/*
 * Turns DrmPacket commands into positions relative to the first packet transformed. transform
 * ignores other command types and subtracts the stored origin from each packet's raw X and Y.
 * origin lives on the instance, so it is set once and shared by every later call.
 */
package at.ixdavan.bauinf.sensor.drm;

import at.ixdavan.bauinf.sensor.PositionTransformer;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorSource;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * converts the packets received from the Honeywell DRM-4000 into positions
 * relative to the first received position
 */
public class HoneywellDrm4000Sensor extends PositionTransformer {

	private static final Logger logger = Logger.getLogger(HoneywellDrm4000Sensor.class);
	
	private RawPosition origin = null;
	
	/**
	 * constructor
	 * 
	 * @param sensorSource
	 */
	public HoneywellDrm4000Sensor(final SensorSource sensorSource) {
		super(sensorSource);
	}

	@Override
	public String getName() {
		return getId();
	}

	@Override
	public String getId() {
		return "Honeywell DRM 4000";
	}

	@Override
	protected List<RawPosition> transform(SensorCommand[] cmds) {
		logger.trace("enter getAndProcessData");
		List<RawPosition> l = new ArrayList<RawPosition>();
		for (SensorCommand c : cmds) {
			if (c instanceof DrmPacket) {
				DrmPacket cmd = (DrmPacket)c;
				double z = 0.0;
				// This is the time of processing, not a value read from the packet.
				final double timestamp = System.currentTimeMillis();
				
				final double curX = cmd.getRawX();
				final double curY = cmd.getRawY();
				
				// Example: a first packet with X = 1000, Y = 500 yields (0, 0); a later X = 1010,
				// Y = 495 yields (10, -5). z is always 0.
				if (origin == null) {
					origin = new RawPosition(timestamp, curX, curY, z);
				}
				l.add(new RawPosition(timestamp, curX - origin.x, curY - origin.y, z - origin.z));

			}
		}
		
		logger.trace("leave getAndProcessData");
		return l;
	}


}
