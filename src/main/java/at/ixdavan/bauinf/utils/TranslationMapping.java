/*
 * Fits a translation-only 4x4 matrix from control points. The offset is the mean of global minus
 * local, taken after every pair of points has been checked to have the same local and global
 * distance. fit needs at least two points and stores the matrix with its QR inverse, and reset
 * clears both.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.model.ips.ControlPoint;
import at.ixdavan.bauinf.model.ips.TransformEstimator;

import java.util.List;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.InvalidMatrixException;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.QRDecompositionImpl;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.log4j.Logger;

/**
 * Compute only translation from the given mappings and created a matrix containing only the determined translation.
 *
 */
public class TranslationMapping implements TransformEstimator {
    
    /**
     * Absolute limit, in coordinate units, on how much a local and a global pairwise distance may
     * differ.
     */
    private static final double TOLERANCE = 1e-9;
    
    private static final Logger LOG = Logger.getLogger(TranslationMapping.class);

    private RealMatrix forwardMatrix;
    private RealMatrix inverseMatrix;

    @Override
    public boolean fit(List<ControlPoint> p_mappings) {
        boolean fit = false;
        // Fewer than two points give false. A distance mismatch throws IllegalArgumentException,
        // which is not caught here.
        if (p_mappings.size() >= 2) {
            try {
                final RealMatrix forward = buildMatrix(p_mappings);

                inverseMatrix = new QRDecompositionImpl(forward).getSolver().getInverse();
                forwardMatrix = forward;

                fit = true;
                LOG.debug("localToGlobal mapping matrix: " + forwardMatrix);
            } catch (InvalidMatrixException e) {
                LOG.error("could not create local to global coordinate mapping: ", e);
                fit = false;
            }
        }

        return fit;
    }

    @Override
    public RealMatrix getMatrix() {
        return forwardMatrix;
    }

    @Override
    public RealMatrix getInverseMatrix() {
        return inverseMatrix;
    }

    @Override
    public void reset() {
        forwardMatrix = null;
        inverseMatrix = null;
    }

    private static RealMatrix buildMatrix(List<ControlPoint> p_mappings) {
        RealMatrix matrix;
        Vector3D localAverage = new Vector3D();
        Vector3D globalAverage = new Vector3D();
        for (int i = 0; i < p_mappings.size(); ++i) {
            ControlPoint point = p_mappings.get(i);

            localAverage.add(new Vector3D(point.localCoords));
            globalAverage.add(new Vector3D(point.globalCoords));

            for (int j = i + 1; j < p_mappings.size(); ++j) {
                ControlPoint nextPoint = p_mappings.get(j);
                // The zone check runs only with assertions enabled.
                assert point.geoPosition.getZone().equals(nextPoint.geoPosition.getZone());

                checkDistances(point, nextPoint);
            }
        }

        // Mean translation = (sum of global - sum of local) / n. Example: locals (0,0,0) and
        // (1,0,0) with globals (10,5,0) and (11,5,0) give (21,10,0) - (1,0,0) = (20,10,0), halved
        // to (10,5,0).
        final Vector3D averageTranslation = globalAverage.subtract(localAverage).scale(1d / p_mappings.size());

        RealMatrix homogenous = MatrixUtils.createRealIdentityMatrix(4);
        matrix = new Array2DRowRealMatrix(homogenous.getData(), false);
        // Only the translation column differs from identity, so x, y and z are each shifted by
        // their mean offset.
        matrix.setEntry(0, 3, averageTranslation.x);
        matrix.setEntry(1, 3, averageTranslation.y);
        matrix.setEntry(2, 3, averageTranslation.z);

        return matrix;
    }

    private static void checkDistances(ControlPoint point, ControlPoint nextPoint) throws IllegalArgumentException {
        final double distanceLocal = GeometryUtils.distance(point.localCoords, nextPoint.localCoords);
        final double distanceGlobal = GeometryUtils.distance(point.globalCoords, nextPoint.globalCoords);

        // Local and global distances differing by more than the tolerance throw.
        if (Math.abs(distanceLocal - distanceGlobal) > TOLERANCE) {
            final String doubleEquality = "local and global distance are not equal: " + distanceLocal + " vs." + distanceGlobal;
            throw new IllegalArgumentException(doubleEquality);
        }
    }
}
