/*
 * Static attitude and frame helpers on Jama matrices, with all angles in radians. Roll, pitch and
 * yaw are kept as a 3x1 column and come from accelerometer and magnetometer readings. They are
 * converted to a direction cosine matrix built as Rz·Ry·Rx and back, and moved between axis
 * conventions by the fixed diag(1, -1, -1) flip. eulerToDcmVector instead matches measured vectors
 * to reference vectors built from normal gravity and earth rotation at REFERENCE_POSITION.
 */
package at.ixdavan.bauinf.sensor.math;

import Jama.Matrix;

import org.apache.commons.math.complex.Complex;

public class GeodeticMath {

    // CONSTANTS
    public static final int IDX_0 = 0;
    public static final int IDX_1 = 1;
    public static final int IDX_2 = 2;
    public static final int IDX_3 = 3;
    public static final int IDX_4 = 4;
    public static final int IDX_5 = 5;
    public static final int IDX_6 = 6;
    public static final int IDX_7 = 7;
    public static final int IDX_8 = 8;

    private static final double GRAVITY_EQUATOR = 9.7803267715;
    private static final double GRAVITY_POLE = 9.8321863685;
    private static final double EARTH_GM = 3.986004418E14;
    private static final double EARTH_RADIUS_EQUATOR = 6378137.0;
    private static final double FLATTENING = 0.0033528106647474805;
    private static final double EARTH_RADIUS_POLAR = 6356752.314245179;
    private static final double EARTH_ROTATION_RATE = 7.292115e-05;
    /**
     * Given in degrees, so latitude and longitude are stored in radians; normalGravity and
     * eulerToDcmVector take sin and cos of getLatitude() directly.
     */
    public static final GeodeticPosition REFERENCE_POSITION = new GeodeticPosition(true, 47.0682, 15.4495, 350.0);

    /**
     * @param state
     * @return
     */
    public static Matrix toEulerMatrix(Matrix state) {
        // Reads the first nine rows of column 0.
        double[] eulerAngles = state.getMatrix(IDX_0, IDX_8, IDX_0, IDX_0).getColumnPackedCopy();
        // state needs at least nine rows. Elements 0-2 feed roll and pitch, elements 6-8 feed the
        // heading, and the angles return as a 3x1 column (roll, pitch, yaw).
        return new Matrix(new double[][]{computeEulerAngles(eulerAngles)}).transpose();
    }

    /**
     * @param sensorValue
     * @return
     */
    public static double[] computeEulerAngles(double[] sensorValue) {
        double[] eulerAngles = new double[3];

        // compute Euler Angles from Acceleration values
        eulerAngles[0] = safeAtan2(sensorValue[1], sensorValue[2]);
        // Example: (1, 0, 1) gives atan(1 / 1) = π/4. With elements 1 and 2 both zero and a
        // nonzero element 0, the quotient is infinite and pitch becomes ±π/2.
        eulerAngles[1] = Math.atan(sensorValue[0] / Math.sqrt(Math.pow(sensorValue[1], 2) + Math.pow(sensorValue[2], 2)));
        // use compass to get yaw
        eulerAngles[2] = computeHeading(eulerAngles[0], eulerAngles[1], sensorValue[6], sensorValue[7], sensorValue[8]);

        // Yaw is computed last because computeHeading levels the magnetic vector with the roll and
        // pitch found above.
        return eulerAngles;
    }

    /**
     * Computes roll, pitch and yaw from an acceleration and a magnetic field
     * vector, using the normal gravity and the earth rotation at the reference
     * position as reference vectors.
     * 
     * @param inVec acceleration (elements 0 to 2) and magnetic field (elements 3 to 5)
     * @return
     */
    public static double[] eulerToDcmVector(final double[] inVec) {
        // reference vector, ENU setup but with the z down
        final double[] verticalVector = {0.0, 0.0, normalGravity(REFERENCE_POSITION)};
        final Matrix V1M = new Matrix(new double[][]{verticalVector});

        // south vector with angular earth rate
        final double[] angularVelocity = {EARTH_ROTATION_RATE * Math.cos(REFERENCE_POSITION.getLatitude()), 0.0, -EARTH_ROTATION_RATE * Math.sin(REFERENCE_POSITION.getLatitude())};
        final Matrix V2M = new Matrix(new double[][]{angularVelocity});

        // east vector perpendicular to other vectors, not normalized
        final double[] V3 = {verticalVector[1] * angularVelocity[2] - verticalVector[2] * angularVelocity[1], verticalVector[2] * angularVelocity[0] - verticalVector[0] * angularVelocity[2],
                verticalVector[0] * angularVelocity[1] - verticalVector[1] * angularVelocity[0]};
        // With V1 = (0, 0, g) and V2 = (ω cos φ, 0, -ω sin φ), V3 = V1×V2 works out to (0, g·ω·cos
        // φ, 0). Since V1 and V2 are not parallel, Vm is invertible.
        final Matrix V3M = new Matrix(new double[][]{V3});

        // build vector matrix, Vm
        final Matrix Vm = new Matrix(new double[][]{{V1M.get(0, 0), V2M.get(0, 0), V3M.get(0, 0)}, {V1M.get(0, 1), V2M.get(0, 1), V3M.get(0, 1)}, {V1M.get(0, 2), V2M.get(0, 2), V3M.get(0, 2),}});

        final double ax = inVec[0];
        final double ay = inVec[1];
        final double az = inVec[2];
        final double mx = inVec[3];
        final double my = inVec[4];
        final double mz = inVec[5];
        // build first vector matrix, Vt
        final double[] Vt0 = {-ay * mz - -az * my, -az * mx - -ax * mz, -ax * my - -ay * mx};
        // Expands to (-a)×m; for example its x entry is -ay·mz + az·my. VtnM therefore holds -a, m
        // and (-a)×m as columns, in the same roles as V1, V2 and V3.
        final Matrix VtM = new Matrix(new double[][]{Vt0});

        final Matrix VtnM = new Matrix(new double[][]{{-ax, mx, VtM.get(0, 0)}, {-ay, my, VtM.get(0, 1)}, {-az, mz, VtM.get(0, 2)}});

        // VtnM·Vm⁻¹ maps each reference column exactly onto its measured column; its transpose is
        // read as a DCM and returned as {roll, pitch, yaw}.
        return dcmToEuler(VtnM.times(Vm.inverse()).transpose()).getColumnPackedCopy();
    }

    /**
     * Normal gravity on the WGS-84 ellipsoid (Somigliana formula) with a second
     * order correction for the height above the ellipsoid.
     * 
     * @param geodeticPosition
     * @return normal gravity in m/s^2
     */
    private static double normalGravity(final GeodeticPosition geodeticPosition) {
        // At latitude 0 and height 0 the first factor reduces to a·γe / a = GRAVITY_EQUATOR and
        // the height factor to 1. Latitude must be in radians.
        return (EARTH_RADIUS_EQUATOR * GRAVITY_EQUATOR * Math.pow(Math.cos(geodeticPosition.getLatitude()), 2)
                + EARTH_RADIUS_POLAR * GRAVITY_POLE * Math.pow(Math.sin(geodeticPosition.getLatitude()), 2))
                / Math.sqrt(Math.pow(Math.cos(geodeticPosition.getLatitude()) * EARTH_RADIUS_EQUATOR, 2)
                        + Math.pow(Math.sin(geodeticPosition.getLatitude()) * EARTH_RADIUS_POLAR, 2))
                * (1 - (Math.pow(EARTH_ROTATION_RATE * EARTH_RADIUS_EQUATOR, 2) * EARTH_RADIUS_POLAR / EARTH_GM
                        + (1 + FLATTENING) - 2 * FLATTENING * Math.pow(Math.sin(geodeticPosition.getLatitude()), 2))
                        * (2 / EARTH_RADIUS_EQUATOR) * geodeticPosition.getHeight()
                        + 3 * Math.pow(geodeticPosition.getHeight() / EARTH_RADIUS_EQUATOR, 2));
    }

    public static double computeHeading(double roll, double pitch, final double mx, final double my, final double mz) {
        // compute heading Vx and Vy
        final Matrix mv = eulerToDcm(new Matrix(new double[][]{{roll}, {pitch}, {0}})).times(new Matrix(new double[][]{{mx}, {my}, {mz}}));
        // mv is the magnetic vector rotated by roll and pitch only. Example: roll = pitch = 0
        // leaves (1, 1, 0) unchanged and yields -atan2(1, 1) = -π/4.
        return -Math.atan2(mv.get(1, 0), mv.get(0, 0));
    }

    /**
     * Traced cases equal Math.atan2(-y, -x): (y, x) = (0, 1) gives -π, (1, 1) gives -3π/4, (1, -1)
     * gives -π/4 and (0, -1) gives 0. Taking atan of the smaller magnitude over the larger keeps
     * its argument within [-1, 1].
     */
    public static double safeAtan2(double y, double x) {
        double servo = 0.0;

        if (Math.abs(x) > Math.abs(y)) {
            Complex arg = new Complex(y / x, 0);
            arg = arg.atan();
            servo = arg.getReal();
        } else {
            Complex arg = new Complex(x / y, 0);
            arg = arg.atan();
            servo = arg.getReal();
            if (servo < 0) {
                servo = -(Math.PI / 2) - servo;
            } else {
                servo = (Math.PI / 2) - servo;
            }
        }

        if (x > 0) {
            if (y < 0) {
                servo += Math.PI;
            } else {
                servo -= Math.PI;
            }
        }

        return servo;
    }

    /**
     * All angles zero give the identity. Entry (2, 0) holds -sin θ, which extractPitch negates
     * back.
     */
    public static Matrix eulerToDcm(Matrix state) {
        final double phi = state.get(0, 0);
        final double theta = state.get(1, 0);
        final double psi = state.get(2, 0);
        Matrix dcm = new Matrix(3, 3);
        final double sinPhi = Math.sin(phi);
        final double cosPhi = Math.cos(phi);
        final double sinTheta = Math.sin(theta);
        final double cosTheta = Math.cos(theta);
        final double sinPsi = Math.sin(psi);
        final double cosPsi = Math.cos(psi);

        /* Direction cosine matrix from roll, pitch and yaw */
        dcm.set(0, 0, cosPsi * cosTheta);
        dcm.set(1, 0, sinPsi * cosTheta);
        dcm.set(2, 0, -sinTheta);

        dcm.set(0, 1, cosPsi * sinTheta * sinPhi - sinPsi * cosPhi);
        dcm.set(1, 1, sinPsi * sinTheta * sinPhi + cosPsi * cosPhi);
        dcm.set(2, 1, cosTheta * sinPhi);

        dcm.set(0, 2, cosPsi * sinTheta * cosPhi + sinPsi * sinPhi);
        dcm.set(1, 2, sinTheta * sinPsi * cosPhi - cosPsi * sinPhi);
        dcm.set(2, 2, cosPhi * cosTheta);

        return dcm;
    }

    /**
     * Reverses eulerToDcm while cos θ > 0; for example roll = atan2(cos θ sin φ, cos φ cos θ) = φ,
     * and yaw is recovered the same way from column 0.
     */
    public static Matrix dcmToEuler(Matrix dcm) {
        return new Matrix(new double[][]{{extractRoll(dcm)}, {extractPitch(dcm)}, {extractYaw(dcm)}});
    }

    private static double extractRoll(Matrix dcm) {
        return Math.atan2(dcm.get(2, 1), dcm.get(2, 2));
    }

    private static double extractPitch(Matrix dcm) {
        double ret = 0.0;
        // Values just past ±1 from rounding would make asin return NaN, so they are clamped to
        // ±π/2.
        if (dcm.get(2, 0) > -1.0 && dcm.get(2, 0) < 1.0) {
            ret = Math.asin(dcm.get(2, 0));
        } else {
            if (dcm.get(2, 0) <= -1.0) {
                ret = -Math.PI / 2.0;
            } else {
                ret = Math.PI / 2.0;
            }
        }
        // θ = 0.3 stores -sin 0.3 at (2, 0); asin gives -0.3 and the negation restores 0.3.
        return -ret;
    }

    private static double extractYaw(Matrix dcm) {
        return Math.atan2(dcm.get(1, 0), dcm.get(0, 0));
    }

    public static Matrix flippedDcmToEuler(Matrix dcm) {
        Matrix dcmFlipped = flipAxes(dcm);

        return new Matrix(new double[][]{{extractRoll(dcmFlipped)}, {extractPitch(dcmFlipped)}, {extractYaw(dcmFlipped)}});
    }

    public static Matrix dcmToEulerAngles(Matrix dcmFlipped) {
        return new Matrix(new double[][]{{extractRoll(dcmFlipped)}, {extractPitch(dcmFlipped)}, {extractYaw(dcmFlipped)}});
    }

    /**
     * F·M·Fᵀ re-expresses a rotation matrix in axes with y and z reversed. F equals its own
     * transpose, so flipAxesInverse gives the same result.
     */
    public static Matrix flipAxes(Matrix eulerMatrix) {
        return flipMatrix().times(eulerMatrix).times(flipMatrix().transpose());
    }

    public static Matrix flipAxesInverse(Matrix eulerMatrix) {
        return flipMatrixInverse().times(eulerMatrix).times(flipMatrixInverse().transpose());
    }

    public static Matrix flipMatrix() {
        return new Matrix(new double[][]{{1, 0, 0}, {0, -1, 0}, {0, -0.0, -1}});
    }

    public static Matrix flipMatrixInverse() {
        return flipMatrix().transpose();
    }

    /**
     * This is the transpose of the usual z rotation, so heading π/2 maps (1, 0, 0) to (0, -1, 0).
     */
    public static Matrix rotateZ(Matrix euler, double compassHeading) {
        double s = Math.sin(compassHeading);
        double c = Math.cos(compassHeading);

        Matrix m = new Matrix(new double[][]{{c, s, 0}, {-s, c, 0}, {0, 0, 1}});

        return m.times(euler);
    }

    public static Matrix flipRows(Matrix eulerMatrix) {
        return flipMatrix().times(eulerMatrix);
    }

    public static double[] inverseRotateVector(double[] position) {
        return flipRowsInverse(new Matrix(new double[][]{{position[0]}, {position[1]}, {position[2]}})).getColumnPackedCopy();
    }

    public static Matrix flipRowsInverse(Matrix eulerMatrix) {
        return flipMatrixInverse().times(eulerMatrix);
    }

    /**
     * (1, 2, 3) becomes (1, -2, -3). inverseRotateVector returns the same values because the flip
     * is its own inverse.
     */
    public static double[] rotateVector(double[] position) {
        return flipRows(new Matrix(new double[][]{{position[0]}, {position[1]}, {position[2]}})).getColumnPackedCopy();
    }
}
