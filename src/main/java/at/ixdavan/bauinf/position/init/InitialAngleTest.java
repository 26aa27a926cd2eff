/*
 * Describes one test, either from a start point toward an end point or at a single position. The
 * two-point constructor records the measured distance, the three-argument one fixes the distance,
 * and the single-point one uses the same position for both with distance 0. getTestPoint turns
 * this into the point actually used.
 */
package at.ixdavan.bauinf.position.init;

import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.Vector2D;

/**
 * Class for the structure of initial angle test.
 */
public class InitialAngleTest 
{
	/**
	 * Read once when the class loads, with 3 as the default passed to the config lookup.
	 */
	public static final double INITIAL_ANGLE_TEST_DISTANCE = ConfigRegistry.getConfig("General").getDouble("initial_angle_test_distance", 3.);	

	private final Vector2D  start;
	private final Vector2D    end;
	
	private final boolean distanceFixed;
	private final double  distance;
	private final boolean singlePoint;
	
	public InitialAngleTest(Vector2D start, Vector2D end)
	{
		this(start, end, false, computeDistance(start, end), false);
	}

	public InitialAngleTest(Vector2D start, Vector2D end, double distance)
	{
		this(start, end, true, distance, false);
	}
	
	public InitialAngleTest(Vector2D position)
	{
		// Distance is not fixed here, so getTestPoint returns the position itself.
		this(position, position, false, 0, true);
	}
	
	private InitialAngleTest(Vector2D start, Vector2D end, boolean distanceFixed, double distance, boolean singlePoint)
	{
		this.start       = start;
		this.end         = end;
		this.distanceFixed = distanceFixed;
		this.distance    = distance;
		this.singlePoint = singlePoint;
	}
	
	private static double computeDistance(Vector2D start, Vector2D end)
	{
		// A null point gives NaN rather than an exception, so the two-point constructor accepts
		// missing endpoints.
		return (start != null && end != null) ? start.distanceTo(end) : Double.NaN;
	}
	
	public Vector2D getStart() {
		return start;
	}

	public Vector2D getEnd() {
		return end;
	}
	
	public Vector2D getTestPoint() 
	{
		Vector2D point = end;
		// Only a fixed distance moves the point. For example, start (0,0), end (10,0) and distance
		// 3 give the direction (1,0) scaled to (3,0), so the point is (3,0). Otherwise the end
		// point is returned unchanged.
		if (isDistanceFixed()) {
			Vector2D diff = end.minus(start);
			diff.normalize();
			diff.scale(distance);
			point = start.plus(diff);
		}
		return point;
	}

	public double getDistance() {
		return distance;
	}
	
	public boolean isDistanceFixed() {
		return distanceFixed;
	}
	
	public boolean isSinglePoint() {
		return singlePoint;
	}
	
}
