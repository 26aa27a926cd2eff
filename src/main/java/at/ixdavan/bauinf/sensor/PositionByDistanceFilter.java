/*
 * Thins a position stream by dropping points within a minimum distance of the last accepted point.
 * lastPosition persists across calls, so each new buffer is compared against the last point kept
 * from the previous one.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.utils.ConfigRegistry;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PositionByDistanceFilter
extends PositionFilter
{
	private static final Logger LOGGER = Logger.getLogger(PositionByDistanceFilter.class);
	
	private static final double MINIMAL_DISTANCE = ConfigRegistry
	.getConfig("General")
	.getDouble("position_filter_minimal_distance", 0.1);
	
	private RawPosition lastPosition = null;
	
	@Override
	public List<RawPosition> filter(List<RawPosition> buffer) {

		List<RawPosition> result = new ArrayList<RawPosition>();
		for (RawPosition p : buffer) {

			validateAlgorithm(p);

			double distance = 0d;
			if (lastPosition != null)
				distance = p.distanceTo(lastPosition);

			// The very first point is kept. With a threshold of 0.1, a point 0.05 from the last
			// kept one is dropped, while one 0.15 away is kept and becomes the new reference. A
			// point exactly 0.1 away is dropped.
			if (distance > MINIMAL_DISTANCE || lastPosition == null) {
				result.add(p);
				lastPosition = p;
			}
		}

		int numOfFilteredItems = buffer.size() - result.size();
		LOGGER.debug("positions passed-through/filtered-out: " + result.size() + "/" + numOfFilteredItems);
		return result;
	}

}
