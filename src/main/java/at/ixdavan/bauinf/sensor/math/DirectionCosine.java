/*
 * Static conversion of a quaternion to a rotation matrix, plus a matrix-vector product.
 */
package at.ixdavan.bauinf.sensor.math;

public class DirectionCosine {

	/**
	 * q0 acts as the scalar part: (1, 0, 0, 0) gives the identity, since each diagonal entry is
	 * 2·1 - 1 = 1.
	 */
	public static double[][] quaternionToDcm(final double q0, final double q1,
			final double q2, final double q3) {
		double m[][] = new double[3][3];
		m[0][0] = 2 * (q0 * q0 + q1 * q1) - 1;
		m[0][1] = -2 * q0 * q3 + 2 * q1 * q2;
		m[0][2] = 2 * q0 * q2 + 2 * q1 * q3;

		m[1][0] = 2 * q0 * q3 + 2 * q1 * q2;
		m[1][1] = 2 * (q0 * q0 + q2 * q2) - 1;
		m[1][2] = -2 * q0 * q1 + 2 * q2 * q3;

		m[2][0] = -2 * q0 * q2 + 2 * q1 * q3;
		m[2][1] = 2 * q0 * q1 + 2 * q2 * q3;
		m[2][2] = 2 * (q0 * q0 + q3 * q3) - 1;

		return m;
	}

	/**
	 * Returns m2·v2, where each entry is the dot product of a row of m2 with v2.
	 */
	public static double[] multiplyVector(final double[] v2,
			final double[][] m2) {
		double[] v1 = new double[3];
		for (int i = 0; i < 3; i++) {
			v1[i] = 0;
			for (int j = 0; j < 3; j++) {
				v1[i] += v2[j] * m2[i][j];
			}
		}
		return v1;
	}

}
