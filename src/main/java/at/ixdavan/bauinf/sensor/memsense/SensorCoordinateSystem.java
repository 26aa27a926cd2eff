package at.ixdavan.bauinf.sensor.memsense;

/**
 * This enum describes the coordinate system of the sensor.
 */
public enum SensorCoordinateSystem
{
	/**
	 * Coordinate system with x pointing north, y pointing east and z pointing down
	 */
	xNORTH_yEAST_zDOWN,
	/**
	 * Coordinate system with x pointing north, y pointing west and z pointing up
	 */
	xNORTH_yWEST_zUP
}
