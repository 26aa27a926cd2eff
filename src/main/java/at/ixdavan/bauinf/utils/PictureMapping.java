/*
 * Estimates the pixel-to-global mapping of a georeferenced picture. Control points are built from
 * the picture's GeoInformation at construction, and fit only checks that the given list matches
 * them and has at least four entries. The matrix itself comes from the picture's four corner
 * coordinates: the pixel center is shifted to the origin, scaled by the ratio of global to pixel
 * corner distances with y negated, rotated by an angle from the top and bottom edges, then shifted
 * to the global center. The inverse is computed by QR, and reset clears both matrices.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.GeoInformation;
import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.model.ips.ControlPoint;
import at.ixdavan.bauinf.model.ips.TransformEstimator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.InvalidMatrixException;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.QRDecompositionImpl;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.log4j.Logger;

public class PictureMapping implements TransformEstimator {
    
    private static final Logger LOG = Logger.getLogger(PictureMapping.class);

    private RealMatrix forwardMatrix;
    private RealMatrix inverseMatrix;
    
    private final Picture picture;
    private final List<ControlPoint> mappings;
    
    public PictureMapping(Picture picture) {
        this.picture = picture;
        // The reference set that matchesPicture compares against.
        this.mappings = createMappings(picture);
    }
    
    public static List<ControlPoint> createMappings(Picture p_picture) {
        List<ControlPoint> mappings = new ArrayList<>();
        for (GeoInformation information : p_picture.getAllGeoInformation()) {
            // Pixel x and y become the local vector with z = 0, and a global coordinate without
            // altitude gets altitude 0.
            Vector3D localCoords = new Vector3D(
                information.getPixelCoordinateX(), 
                information.getPixelCoordinateY(),
                0);
            UtmCoordinate globalCoords = new UtmCoordinate(information.toGeoPoint());
            if (!globalCoords.hasAltitude()) {
                globalCoords.setAltitude(0);
            }
            mappings.add(new ControlPoint(localCoords, globalCoords, false));
        }
        return mappings;
    }

    @Override
    public boolean fit(List<ControlPoint> p_mappings) {
        boolean fit = false;
        // A list that differs from the picture's own points throws IllegalArgumentException
        // instead of returning false. Fewer than four points return false and keep the old
        // matrices.
        if (matchesPicture(p_mappings)) {
            if (p_mappings.size() >= 4) {
                try {
                    final RealMatrix forward = computeFromCorners();
                    
                    inverseMatrix = new QRDecompositionImpl(forward).getSolver().getInverse();
                    forwardMatrix = forward;
                    
                    fit = true;
                    LOG.debug("localToGlobal mapping matrix: " + forwardMatrix);
                } catch (InvalidMatrixException e) {
                    LOG.error("could not create local to global coordinate mapping: ", e);
                    fit = false;
                }
            }  
        } else {
            throw new IllegalArgumentException("the given mappings do not match the ones of the picture");
        }
        
        return fit;
    }
    
    private boolean matchesPicture(List<ControlPoint> p_mappings) {
        // Mutual containsAll compares the lists as sets by ControlPoint equality, ignoring order
        // and repeated entries.
        return mappings.containsAll(p_mappings) && p_mappings.containsAll(mappings);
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
    
    private RealMatrix computeFromCorners() {
        RealMatrix result;
        
        // These checks run only with assertions enabled. Corner pixels are taken as pixel centers
        // at 0 and at width-1 or height-1.
        assert picture.hasGeoReference();
        for (GeoInformation gi : picture.getAllGeoInformation()) {
            assert gi.getCoordinatePositionsInPixel().equals(GeoInformation.CoordinateInPixel.CENTER);
        }
       
        UtmCoordinate ul = picture.getCoordinate(GeoInformation.PixelInPicture.UPPER_LEFT);
        UtmCoordinate ll = picture.getCoordinate(GeoInformation.PixelInPicture.LOWER_LEFT);
        UtmCoordinate ur = picture.getCoordinate(GeoInformation.PixelInPicture.UPPER_RIGHT);
        UtmCoordinate lr = picture.getCoordinate(GeoInformation.PixelInPicture.LOWER_RIGHT);
        
        final Vector2D ulLocal = new Vector2D(0, 0); 
        final Vector2D urLocal = new Vector2D(picture.getWidth() - 1, 0);
        final Vector2D llLocal = new Vector2D(0, picture.getHeight() - 1);
        final Vector2D lrLocal = new Vector2D(urLocal.x, llLocal.y);

        // Both arrays use the same corner order, so index i pairs a global corner with its local
        // corner in the distance sums.
        final UtmCoordinate[] globalCoords = {ul, ll, lr, ur};
        final Vector2D[] localCoords = {ulLocal, llLocal, lrLocal, urLocal};
        
        // The global center is the mean of the upper-left and lower-right latitude and longitude.
        // The local center is the midpoint of the same corners, for example (50, 25) for a 101 x
        // 51 picture.
        final double averageLat = (ul.getLatitude() + lr.getLatitude()) / 2.0;
        final double averageLon = (ul.getLongitude() + lr.getLongitude()) / 2.0;
        final UtmCoordinate centerGlobal = new UtmCoordinate(averageLat, averageLon);
        final Vector2D centerLocal = ulLocal.plus(lrLocal).scale(0.5);
        
        final Matrix3x3 translateToOrigin = Matrix3x3.translation(-centerLocal.x, -centerLocal.y);
        
        double distanceSum = 0;
        double distanceRealSum = 0;
        // Sums the six corner-pair distances in pixels and in global units, and their ratio is one
        // scale for both axes. Example: a 101 x 51 picture has distances 50, 100, 50, 100 and two
        // diagonals of about 111.8, 523.6 in total; a global sum of 261.8 gives 0.5 per pixel.
        for (int i = 0; i < localCoords.length; ++i) {
            for (int j = i + 1; j < localCoords.length; ++j) {
                distanceSum += localCoords[i].distanceTo(localCoords[j]);
                distanceRealSum += globalCoords[i].distanceTo(globalCoords[j]);
            }
        }
        final double averageDistance = distanceRealSum / distanceSum;
        // Negating the y scale turns pixel rows, which grow towards the lower corners, against the
        // global second axis.
        final Matrix3x3 scale = Matrix3x3.scale(averageDistance, -averageDistance); // mirror
        
        // estimate the rotation from the y-offsets along the upper and lower edge
        final Vector2D ab = ul.offsetTo(ur);
        final Vector2D cd = ll.offsetTo(lr);
        // This is the mean length of the two edges. Dividing the mean y offset by it gives the
        // sine of the angle: a y offset of 5 over length 50 gives asin(0.1), about 0.1 rad.
        final double averagePictureRotation = (ab.length() + cd.length()) / 2;
        final double averageYDiff = (ab.y + cd.y) / 2;
        // asin of y-difference (ratio hypotenuse to side) thus equals angle
        final double rotationAngle = Math.asin(averageYDiff / averagePictureRotation);
        
        final Matrix3x3 rotation = Matrix3x3.rotation(rotationAngle, 0, 0);
        
        final Matrix3x3 translateFromOrigin = Matrix3x3.translation(
            centerGlobal.getEasting(), centerGlobal.getNorthing());
        
        final Matrix3x3 mapping = new Matrix3x3();
        
        // The four steps are combined in this order: translate to origin, scale, rotate, translate
        // to the global center.
        mapping.preMultiplyBy(translateToOrigin);
        mapping.preMultiplyBy(scale);
        mapping.preMultiplyBy(rotation);
        mapping.preMultiplyBy(translateFromOrigin);
        
        
        // Embeds the 2D result into a 4x4 homogeneous matrix, with the 2x2 linear part top-left
        // and the translation in column 3, so z passes through unchanged.
        final int dimension = 4;
        RealMatrix homogenous = MatrixUtils.createRealIdentityMatrix(dimension);
        final double[][] homogenousData = homogenous.getData();
        result = new Array2DRowRealMatrix(homogenousData, false);
        result.setEntry(0, 0, mapping.getEntry(0, 0));
        result.setEntry(1, 1, mapping.getEntry(1, 1));
        result.setEntry(0, 1, mapping.getEntry(0, 1));
        result.setEntry(1, 0, mapping.getEntry(1, 0));
        result.setEntry(0, 3, mapping.getEntry(0, 2));
        result.setEntry(1, 3, mapping.getEntry(1, 2));
        return result;
    }
}
