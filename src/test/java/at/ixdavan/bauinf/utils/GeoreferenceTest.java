/*
 * Checks that control-point fits and picture georeferencing agree with layouts built by hand. The
 * first test fits an affine and a translation mapping from local/UTM pairs, then checks the
 * forward and inverse results. The second builds a picture from four corner fixes. It checks that
 * GeoTransform, a PictureMapping-backed transform and the picture-based inverse all send the same
 * pixels to the same places.
 */
package at.ixdavan.bauinf.utils;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.db.GeoInformation;
import at.ixdavan.bauinf.db.GeoInformation.CoordinateInPixel;
import at.ixdavan.bauinf.db.GeoInformation.PixelInPicture;
import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.model.georef.GeoTransform;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GeoreferenceTest {
    /**
     * Base easting and northing; every point built by utm is an offset from them, so each expected
     * value reads as E0 or N0 plus or minus a few metres.
     */
    private static final double E0 = 500000, N0 = 5300000;

    /**
     * Every point gets zone 33 and band "U", so all control points share one zone.
     */
    private static UtmCoordinate utm(double de, double dn, double altitude) {
        return new UtmCoordinate(E0 + de, N0 + dn, "U", 33, altitude);
    }

    @Test
    public void affineAndTranslationFitsFromControlPoints() {
        // local frame rotated by 90 degrees and shifted: local (x, y) -> (E0 - y, N0 + x)
        at.ixdavan.bauinf.model.ips.CoordinateTransform affine =
                new at.ixdavan.bauinf.model.ips.CoordinateTransform(new AffineMapping());
        // Four pairs fitting local (x, y, z) to (E0 - y, N0 + x, 100 + z); the fourth, at (10, 10,
        // 3), is the only one off the z = 0 plane.
        affine.addControlPoint(new Vector3D(0, 0, 0), utm(0, 0, 100), false);
        affine.addControlPoint(new Vector3D(10, 0, 0), utm(0, 10, 100), false);
        affine.addControlPoint(new Vector3D(0, 10, 0), utm(-10, 0, 100), false);
        affine.addControlPoint(new Vector3D(10, 10, 3), utm(-10, 10, 103), false);
        // Traced: local (4, 2) gives easting E0 - 2 and northing N0 + 4.
        UtmCoordinate p = affine.transformPoint(new Vector3D(4, 2, 0));
        assertEquals(E0 - 2, p.getEasting(), 1e-6);
        assertEquals(N0 + 4, p.getNorthing(), 1e-6);
        // Inverse direction: UTM offset (-2, 4) must come back to local (4, 2).
        Vector2D back = affine.toLocal(utm(-2, 4, 100));
        assertEquals(4, back.x, 1e-6);
        assertEquals(2, back.y, 1e-6);

        at.ixdavan.bauinf.model.ips.CoordinateTransform shift =
                new at.ixdavan.bauinf.model.ips.CoordinateTransform(new TranslationMapping());
        // All three pairs are offset by (5, 7), so local (1, 1) must land at E0 + 6, N0 + 8.
        shift.addControlPoint(new Vector3D(0, 0, 0), utm(5, 7, 0), true);
        shift.addControlPoint(new Vector3D(10, 0, 0), utm(15, 7, 0), true);
        shift.addControlPoint(new Vector3D(0, 10, 0), utm(5, 17, 0), true);
        UtmCoordinate q = shift.transformPoint(new Vector3D(1, 1, 0));
        assertEquals(E0 + 6, q.getEasting(), 1e-6);
        assertEquals(N0 + 8, q.getNorthing(), 1e-6);
    }

    /** a 101 x 51 pixel picture of about one metre a pixel, its corners on a lat/lon grid */
    public static List<GeoInformation> pictureCorners() {
        // 0.00045 degrees of latitude is about 50 m, and 0.0013425 degrees of longitude near 48
        // degrees north is about 100 m, so the 50 and 100 pixel steps between corner centres are
        // about a metre each.
        double north = 48.00045, south = 48.0, west = 16.0, east = 16.0013425;
        List<GeoInformation> corners = new ArrayList<GeoInformation>();
        // Each fix is tied to the centre of a corner pixel: x runs from 0 to 100, and y from 0 on
        // the north edge to 50 on the south edge.
        corners.add(new GeoInformation(new UtmCoordinate(north, west), 0, 0, CoordinateInPixel.CENTER, PixelInPicture.UPPER_LEFT));
        corners.add(new GeoInformation(new UtmCoordinate(north, east), 100, 0, CoordinateInPixel.CENTER, PixelInPicture.UPPER_RIGHT));
        corners.add(new GeoInformation(new UtmCoordinate(south, west), 0, 50, CoordinateInPixel.CENTER, PixelInPicture.LOWER_LEFT));
        corners.add(new GeoInformation(new UtmCoordinate(south, east), 100, 50, CoordinateInPixel.CENTER, PixelInPicture.LOWER_RIGHT));
        return corners;
    }

    @Test
    public void pictureCornersGiveTheSameMappingEveryWay() {
        // Must match the bounds in pictureCorners, since the expected centre and lower-right point
        // are computed from these values.
        double north = 48.00045, south = 48.0, west = 16.0, east = 16.0013425;
        Picture picture = new Picture(null, "plan", "", pictureCorners());
        UtmCoordinate centre = new UtmCoordinate((north + south) / 2, (west + east) / 2);
        UtmCoordinate lowerRight = new UtmCoordinate(south, east);

        GeoTransform geoTransform = new GeoTransform(picture);
        // Pixel (50, 25) lies midway between the corner centres, so it must map within 0.1 m of
        // the latitude/longitude midpoint; the far corner is allowed 1 m.
        assertEquals(0, geoTransform.toGlobal(new Vector2D(50, 25)).distanceTo(centre), 0.1);
        assertEquals(0, geoTransform.toGlobal(new Vector2D(100, 50)).distanceTo(lowerRight), 1.0);

        at.ixdavan.bauinf.model.ips.CoordinateTransform viaPictureMapping =
                new at.ixdavan.bauinf.model.ips.CoordinateTransform(new PictureMapping(picture));
        // The control points derived from the picture are appended to the transform one by one
        // before it is used.
        for (at.ixdavan.bauinf.model.ips.ControlPoint cp : PictureMapping.createMappings(picture)) {
            viaPictureMapping.appendControlPoint(cp);
        }
        assertEquals(0, viaPictureMapping.transformPoint2D(new Vector2D(100, 50)).distanceTo(lowerRight), 1.0);

        // The unqualified CoordinateTransform is the one in this package, built from the picture;
        // it must map the centre back to pixel (50, 25) within half a pixel.
        Vector2D pixel = new CoordinateTransform(picture).toLocal(centre);
        assertEquals(50, pixel.x, 0.5);
        assertEquals(25, pixel.y, 0.5);
    }
}
