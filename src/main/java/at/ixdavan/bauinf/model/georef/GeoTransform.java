/*
 * Two-way mapping between a picture's local coordinates and UTM easting and northing, held as a
 * forward matrix and its inverse. A Picture yields the matrix from its four geo-referenced
 * corners. A DbImage yields it by chaining its pixel-to-local transform with the local origin of
 * its location. Either constructor throws if no usable inverse comes out. toGlobal needs the
 * stored origin for the UTM zone of its result; toLocal needs only the inverse matrix.
 */
package at.ixdavan.bauinf.model.georef;

import at.ixdavan.bauinf.db.DbImage;
import at.ixdavan.bauinf.db.GeoInformation;
import at.ixdavan.bauinf.db.GeoInformation.CoordinateInPixel;
import at.ixdavan.bauinf.db.GeoInformation.PixelInPicture;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;

public class GeoTransform {

    /**
     * Local (pixel or image) coordinates to UTM easting and northing.
     */
    private final Matrix3x3 localToGlobal;

    /**
     * Inverse of localToGlobal, computed once so toLocal never inverts again.
     */
    private final Matrix3x3 globalToLocal;

    /**
     * Supplies the UTM zone number and letter that toGlobal attaches to its results.
     */
    private final UtmCoordinate origin;

    public GeoTransform(Picture picture) {
        Matrix3x3 localToGlobal = computeTransform(picture);
        Matrix3x3 globalToLocal = null;
        if (localToGlobal != null) {
            // inverse() is only attempted on a non-null matrix; a null result means the corner
            // data gave no invertible mapping.
            globalToLocal = localToGlobal.inverse();
        }

        if (localToGlobal == null || globalToLocal == null) {
            throw new IllegalArgumentException("not enough information for geo-referencing");
        }

        this.localToGlobal = localToGlobal;
        this.globalToLocal = globalToLocal;
        this.origin = picture.getCenter();
    }

    public GeoTransform(DbImage picture) {
        Location location = picture.getLocation();

        Matrix3x3 localToGlobalTx = CoordinateTransform.extractAffine2D(location.getLocalOriginPoint().getMatrix());
        Matrix3x3 pictureTx = picture.getPixelToLocalTx();

        // The copy leaves the matrix from extractAffine2D untouched while the two transforms are
        // combined into one pixel-to-UTM matrix.
        localToGlobalTx = new Matrix3x3(localToGlobalTx).multiplyBy(pictureTx);

        Matrix3x3 globalToLocalTx = localToGlobalTx.inverse();

        if (localToGlobalTx == null || globalToLocalTx == null) {
            throw new IllegalArgumentException("not enough information for geo-referencing");
        }

        this.localToGlobal = localToGlobalTx;
        this.globalToLocal = globalToLocalTx;
        this.origin = location.getLocalOrigin();
    }

    // Pixel-to-UTM transform from the four corner coordinates: center, scale, rotate, move to geo position.
    private static Matrix3x3 computeTransform(Picture pic) {
        // These asserts run only with assertions enabled; the corner positions are taken to refer
        // to pixel centres.
        assert pic.hasGeoReference();
        for (GeoInformation info : pic.getAllGeoInformation()) {
            assert info.getCoordinatePositionsInPixel().equals(GeoInformation.CoordinateInPixel.CENTER);
        }

        UtmCoordinate upperLeft = pic.getCoordinate(GeoInformation.PixelInPicture.UPPER_LEFT);
        UtmCoordinate lowerLeft = pic.getCoordinate(GeoInformation.PixelInPicture.LOWER_LEFT);
        UtmCoordinate upperRight = pic.getCoordinate(GeoInformation.PixelInPicture.UPPER_RIGHT);
        UtmCoordinate lowerRight = pic.getCoordinate(GeoInformation.PixelInPicture.LOWER_RIGHT);

        // Corners at index 0 and width-1 or height-1, which matches the corner coordinates
        // describing pixel centres.
        Vector2D pxUL = new Vector2D(0, 0);
        Vector2D pxUR = new Vector2D(pic.getWidth() - 1, 0);
        Vector2D pxLL = new Vector2D(0, pic.getHeight() - 1);
        Vector2D pxLR = new Vector2D(pxUR.x, pxLL.y);

        UtmCoordinate[] geoCorners = new UtmCoordinate[] {
            upperLeft, lowerLeft, lowerRight, upperRight
        };
        Vector2D[] pxCorners = new Vector2D[] {
            pxUL, pxLL, pxLR, pxUR
        };

        // The map centre is the midpoint of the upper-left and lower-right corners.
        double originLat = (upperLeft.getLatitude() + lowerRight.getLatitude()) / 2.;
        double originLng = (upperLeft.getLongitude() + lowerRight.getLongitude()) / 2.;
        UtmCoordinate picCenter = new UtmCoordinate(originLat, originLng);

        // Pixel centre of the picture; for a 101 x 51 picture this is (50, 25), and the first
        // translation moves it to (0, 0).
        Vector2D picCenterInPx = pxUL.plus(pxLR).scale(0.5);
        Matrix3x3 translation = Matrix3x3.translation(-picCenterInPx.x, -picCenterInPx.y);

        // Scale is the ratio of the sums of all six corner-to-corner distances, map over pixel,
        // which averages out small corner errors. For 101 x 51 the pixel sum is
        // 50+100+50+100+2*111.8 = 523.6; map distances twice as long give scale 2.
        double scale = 0, selfDist = 0, geoDist = 0;
        for (int i = 0; i < pxCorners.length; i++) {
            for (int j = i + 1; j < pxCorners.length; j++) {
                selfDist += pxCorners[i].distanceTo(pxCorners[j]);
                geoDist += geoCorners[i].distanceTo(geoCorners[j]);
            }
        }
        scale = geoDist / selfDist;
        // The negative y factor flips the axis, since pixel rows grow downward while northing
        // grows upward.
        Matrix3x3 s = Matrix3x3.scale(scale, -scale);

        Vector2D off;
        off = upperLeft.offsetTo(upperRight);
        double dy1 = off.y, dx1 = off.length();
        off = lowerLeft.offsetTo(lowerRight);
        double dx2 = off.length(), dy2 = off.y;
        // Rotation from the mean northing change of the top and bottom edges over their mean
        // length, e.g. a mean rise of 10 along a mean length of 200 gives asin(0.05), about 0.05
        // rad.
        double gamma = Math.asin((dy1 + dy2) / 2. / ((dx1 + dx2) / 2.));

        Matrix3x3 rotation = Matrix3x3.rotation(gamma, 0, 0);

        Matrix3x3 toGeoPosition = Matrix3x3.translation(picCenter.getEasting(), picCenter.getNorthing());

        Matrix3x3 m = new Matrix3x3();
        // Each preMultiplyBy puts the new matrix in front, so a point is first centred, then
        // scaled, then rotated, then moved to the map centre.
        m.preMultiplyBy(translation);
        m.preMultiplyBy(s);
        m.preMultiplyBy(rotation);
        m.preMultiplyBy(toGeoPosition);
        return m;
    }

    public UtmCoordinate toGlobal(Vector2D local) {
        // origin is null when the picture or location gives no centre; then no zone can be
        // attached.
        if (origin == null) {
            throw new IllegalStateException("cannot convert to global if no real mapping is available: " + this.toString());
        }
        Vector2D utm = localToGlobal.transformPoint(local, null);
        String letter = origin.getZoneLetter();
        int zone = origin.getZoneNumber();
        // The altitude is passed as 0.0 and then cleared, so the result carries no height.
        UtmCoordinate global = new UtmCoordinate(utm.x, utm.y, letter, zone, 0.0);
        global.clearAltitude();
        return global;
    }

    public Vector2D toLocal(UtmCoordinate global) {
        // A new vector is mapped in place, so the caller's coordinate is not changed; its zone is
        // not compared with origin.
        Vector2D utm = new Vector2D(global.getEasting(), global.getNorthing());
        globalToLocal.transformPoint(utm);
        return utm;
    }

    public Matrix3x3 getLocalToGlobal() {
        return localToGlobal;
    }

    public Matrix3x3 getGlobalToLocal() {
        return globalToLocal;
    }

    @Override
    public String toString() {
        return "localToGlobal: " + this.getLocalToGlobal() + " "
                + "globalToLocal" + this.getGlobalToLocal();
    }

}
