/*
 * Converts a unit quaternion with scalar part q0 into a 3x3 rotation matrix and applies such a
 * matrix to a vector.
 */
package at.ixdavan.bauinf.sensor.microstrain;

public class RotationMath {
    public static double[][] quaternionToMatrix(final double q0, final double q1, final double q2, final double q3) {
        final double[][] mat = new double[3][3];

        // The quaternion is not normalised here; (1, 0, 0, 0) gives the identity, and (0.7071, 0,
        // 0, 0.7071) turns the x axis into the y axis.
        mat[0][0] = 1.0f - 2.0f * (q2 * q2 + q3 * q3);
        mat[0][1] = -2.0f * q0 * q3 + 2.0f * q1 * q2;
        mat[0][2] = 2.0f * q0 * q2 + 2.0f * q1 * q3;

        mat[1][0] = 2.0f * q0 * q3 + 2.0f * q1 * q2;
        mat[1][1] = 1.0f - 2.0f * (q1 * q1 + q3 * q3);
        mat[1][2] = -2.0f * q0 * q1 + 2.0f * q2 * q3;

        mat[2][0] = -2.0f * q0 * q2 + 2.0f * q1 * q3;
        mat[2][1] = 2.0f * q0 * q1 + 2.0f * q2 * q3;
        mat[2][2] = 1.0f - 2.0f * (q1 * q1 + q2 * q2);

        return mat;
    }

    public static double[] multiplyVector(final double[] v, final double[][] m) {
        final double vout[] = new double[3];
        for (int i = 0; i < 3; i++) {
            vout[i] = 0.0;
            for (int j = 0; j < 3; j++) {
                // Computes m times v, each output being row i of m dotted with v, despite the
                // parameter order.
                vout[i] += v[j] * m[i][j];
            }
        }

        return vout;
    }
}
