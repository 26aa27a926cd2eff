/*
 * Turns an orientation quaternion into a 3×3 rotation matrix and applies such a matrix to a
 * three-component vector. The diagonal terms use 2(w² + axis²) - 1, which matches the usual
 * rotation matrix only for a unit quaternion.
 */
package at.ixdavan.bauinf.sensor.xsens;

public class Rotations {
  /**
   * For example, the identity quaternion (1, 0, 0, 0) gives the identity matrix.
   */
  public static double[][] quaternionToMatrix(double w, double x, double y, double z) {
    double[][] m = new double[3][3];
    m[0][0] = (2.0D * (w * w + x * x) - 1.0D);
    m[0][1] = (-2.0D * w * z + 2.0D * x * y);
    m[0][2] = (2.0D * w * y + 2.0D * x * z);
    m[1][0] = (2.0D * w * z + 2.0D * x * y);
    m[1][1] = (2.0D * (w * w + y * y) - 1.0D);
    m[1][2] = (-2.0D * w * x + 2.0D * y * z);
    m[2][0] = (-2.0D * w * y + 2.0D * x * z);
    m[2][1] = (2.0D * w * x + 2.0D * y * z);
    m[2][2] = (2.0D * (w * w + z * z) - 1.0D);
    return m;
  }


  /**
   * Computes rotationMatrix times the vector: each result component is one matrix row dotted with
   * orientation.
   */
  public static double[] multiplyVector(double[] orientation, double[][] rotationMatrix) {
    double[] result = new double[3];
    for (int i = 0; i < 3; i++) {
      result[i] = 0.0D;
      for (int j = 0; j < 3; j++) {
        result[i] += orientation[j] * rotationMatrix[i][j];
      }
    }
    return result;
  }
}
