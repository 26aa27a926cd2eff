/*
 * Builds 3x3 matrices from a gravity and a magnetic direction. Row 2 is the normalized gravity
 * vector, and the other two rows come from cross products, so the three rows are mutually
 * perpendicular. Calibration uses buildRotation to get the heading in two-axis mode.
 */
package at.ixdavan.bauinf.sensor.microstrain;

public class RotationMatrices {

	/**
	 * Same construction as buildRotation, but with both inputs fixed at zero. Magnetic goes into
	 * row 1 first, row 0 becomes row 1 cross row 2, and row 1 is then rebuilt as row 2 cross row
	 * 0.
	 */
	public static double[][] zeroRotation() {
		double[][] rot_source = new double[3][3];
		double[] gravity = new double[] { 0, 0, 0 };
		double[] magnetic = new double[] { 0, 0, 0 };
		
		double m = Math.sqrt(Math.pow(gravity[0], 2) + Math.pow(gravity[1], 2) + Math.pow(gravity[2], 2));
		rot_source[2][0] = gravity[0] / m;
		rot_source[2][1] = gravity[1] / m;
		rot_source[2][2] = gravity[2] / m;
		
		m = Math.sqrt(Math.pow(magnetic[0], 2) + Math.pow(magnetic[1], 2) + Math.pow(magnetic[2], 2));
		rot_source[1][0] = magnetic[0] / m;
		rot_source[1][1] = magnetic[1] / m;
		rot_source[1][2] = magnetic[2] / m;
		
		rot_source[0][0] = (rot_source[1][1] * rot_source[2][2]) - (rot_source[1][2] * rot_source[2][1]);
		rot_source[0][1] = (rot_source[1][2] * rot_source[2][0]) - (rot_source[1][0] * rot_source[2][2]);
		rot_source[0][2] = (rot_source[1][0] * rot_source[2][1]) - (rot_source[1][1] * rot_source[2][0]);
		
		rot_source[1][0] = (rot_source[2][1] * rot_source[0][2]) - (rot_source[2][2] * rot_source[0][1]);
		rot_source[1][1] = (rot_source[2][2] * rot_source[0][0]) - (rot_source[2][0] * rot_source[0][2]);
		rot_source[1][2] = (rot_source[2][0] * rot_source[0][1]) - (rot_source[2][1] * rot_source[0][0]);
		
		return rot_source;
	}
	
	public static double[][] buildRotation(double[] gravity, double[] magnetic) {
		double[][] rot_source = new double[3][3];
	
		// A zero gravity vector has magnitude zero, so the divisions give NaN.
		double m = Math.sqrt(Math.pow(gravity[0], 2) + Math.pow(gravity[1], 2) + Math.pow(gravity[2], 2));
		rot_source[2][0] = gravity[0] / m;
		rot_source[2][1] = gravity[1] / m;
		rot_source[2][2] = gravity[2] / m;
		
	
		m = Math.sqrt(Math.pow(magnetic[0], 2) + Math.pow(magnetic[1], 2) + Math.pow(magnetic[2], 2));
		// Row 0 holds the normalized magnetic vector only temporarily, as input for row 1.
		rot_source[0][0] = magnetic[0] / m;
		rot_source[0][1] = magnetic[1] / m;
		rot_source[0][2] = magnetic[2] / m;
		
		// Row 1 is row 0 cross row 2, perpendicular to both gravity and the magnetic vector.
		rot_source[1][0] = (rot_source[0][1] * rot_source[2][2]) - (rot_source[0][2] * rot_source[2][1]);
		rot_source[1][1] = (rot_source[0][2] * rot_source[2][0]) - (rot_source[0][0] * rot_source[2][2]);
		rot_source[1][2] = (rot_source[0][0] * rot_source[2][1]) - (rot_source[0][1] * rot_source[2][0]);
		
		// Row 0 becomes row 2 cross row 1, the magnetic component perpendicular to gravity. For
		// example, gravity (0,0,1) with magnetic (1,0,0) gives rows (1,0,0), (0,-1,0), (0,0,1),
		// and the heading from them is 0.
		rot_source[0][0] = (rot_source[2][1] * rot_source[1][2]) - (rot_source[2][2] * rot_source[1][1]);
		rot_source[0][1] = (rot_source[2][2] * rot_source[1][0]) - (rot_source[2][0] * rot_source[1][2]);
		rot_source[0][2] = (rot_source[2][0] * rot_source[1][1]) - (rot_source[2][1] * rot_source[1][0]);
		
		return rot_source;
	}
}
