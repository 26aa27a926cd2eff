package com.beltavio.android.backend.views;

import android.graphics.Matrix;

import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.UtmCoordinate;

public class CoordinateTransforms {
    /**
     * Use Matrices that map between global an image coordinates to transform a
     * point to a pixel.
     *
     * @param location
     *            the point in the local Ips
     * @param mapLocalToGlobal
     *            the Matrix that maps the local IPS to the global IPS
     * @param mapGlobalToMap
     *            the Matrix that maps a global IPs to the map
     * @return a pixel point in the map
     */
    public static int[] transformToPixelInts(UtmCoordinate location, Matrix3x3 mapLocalToGlobal,
            Matrix3x3 mapGlobalToMap) {

        // The point is packed into column 0 as (easting, northing, 1); entries (1,1) and (2,2) are
        // cleared so the remaining columns add nothing, assuming a new Matrix3x3 starts as
        // identity.
        Matrix3x3 transform = new Matrix3x3();
        transform.setEntry(0, 0, location.getEasting());
        transform.setEntry(1, 0, location.getNorthing());
        transform.setEntry(1, 1, 0);
        transform.setEntry(2, 0, 1);
        transform.setEntry(2, 2, 0);

        // The map transform is applied before the local-to-global one; transformBy results depend
        // on this order, so swapping these two calls gives a different pixel.
        transform.preMultiplyBy(mapGlobalToMap);
        transform.preMultiplyBy(mapLocalToGlobal);

        // Casting truncates toward zero, so -0.7 becomes 0 rather than -1 and a point just left of
        // or above the image lands on pixel 0.
        return new int[] { (int) transform.getEntry(0, 0), (int) transform.getEntry(1, 0) };
    }

    /**
     * Use Matrices that map between global an image coordinates to transform a
     * point to a global gps conform coordinate.
     *
     * @param x
     *            the x coordinate of the point in the map
     * @param y
     *            the y coordinate of the point in the map
     * @param mapLocalToGlobal
     *            the Matrix that maps the local IPS to the global IPS
     * @param mapGlobalToMap
     *            the Matrix that maps a global IPs to the map
     * @return a point in the given global IPs
     */
    public static double[] transformIndexPoint(int x, int y, Matrix3x3 mapLocalToGlobal, Matrix3x3 mapGlobalToMap) {
        // Unlike the pixel methods, (1,1) is not cleared, so column 1 keeps its identity entry;
        // only column 0 is read back, so the result still comes from (x, y, 1).
        Matrix3x3 transform = new Matrix3x3();
        transform.setEntry(0, 0, x);
        transform.setEntry(1, 0, y);
        transform.setEntry(2, 0, 1);
        transform.setEntry(2, 2, 0);

        // The inverse is taken on every call; a singular local-to-global matrix makes this step
        // fail or yield unusable values.
        transform.preMultiplyBy(mapLocalToGlobal.inverse());
        transform.preMultiplyBy(mapGlobalToMap);

        return new double[] { transform.getEntry(0, 0), transform.getEntry(1, 0) };
    }

    /**
     * Maps a UTM location through the global-to-map matrix only, returning doubles without
     * truncation.
     */
    public static double[] transformLocation(UtmCoordinate location, Matrix3x3 mapGlobalToMap) {
        Matrix3x3 transform = new Matrix3x3();
        transform.setEntry(0, 0, location.getEasting());
        transform.setEntry(1, 0, location.getNorthing());
        transform.setEntry(2, 0, 1);
        transform.setEntry(2, 2, 0);

        transform.preMultiplyBy(mapGlobalToMap);
        return new double[] { transform.getEntry(0, 0), transform.getEntry(1, 0) };
    }

    public static double[] transformPoint(double x, double y, Matrix3x3 mapGlobalToMap) {
        Matrix3x3 transform = new Matrix3x3();
        transform.setEntry(0, 0, x);
        transform.setEntry(1, 0, y);
        transform.setEntry(2, 0, 1);
        transform.setEntry(2, 2, 0);

        transform.preMultiplyBy(mapGlobalToMap);
        return new double[] { transform.getEntry(0, 0), transform.getEntry(1, 0) };
    }

    /**
     * Same as transformPoint but truncates to int, so fractional pixel positions are dropped.
     */
    public static int[] toPixelPoint(double x, double y, Matrix3x3 mapGlobalToMap) {
        Matrix3x3 transform = new Matrix3x3();
        transform.setEntry(0, 0, x);
        transform.setEntry(1, 0, y);
        transform.setEntry(1, 1, 0);
        transform.setEntry(2, 0, 1);
        transform.setEntry(2, 2, 0);

        transform.preMultiplyBy(mapGlobalToMap);
        return new int[] { (int) transform.getEntry(0, 0), (int) transform.getEntry(1, 0) };
    }

    /**
     * Use Matrices that map between global an image coordinates to transform a
     * point to a pixel. <b>This is the inverse of the pixel to global method</b>
     *
     * @param x
     *            the x coordinate of the point
     * @param y
     *            the y coordinate of the point
     * @param mapGlobalToMap
     *            the Matrix that maps from a global list point to pixel
     * @return the surface xy pixel coordiantes in the given map
     */
    public static double[] transformPointInverse(double x, double y, Matrix3x3 mapGlobalToMap) {
        Matrix3x3 transform = new Matrix3x3();
        transform.setEntry(0, 0, x);
        transform.setEntry(1, 0, y);
        transform.setEntry(1, 1, 0);
        transform.setEntry(2, 0, 1);
        transform.setEntry(2, 2, 0);

        // Applies the inverse of the given matrix, undoing transformPoint for the same matrix, up
        // to rounding.
        transform.preMultiplyBy(mapGlobalToMap.inverse());
        return new double[] { transform.getEntry(0, 0), transform.getEntry(1, 0) };
    }

    /**
     * Entries are copied row by row, which is the order Matrix.setValues expects; converting
     * double to float loses precision for large UTM values.
     */
    public static Matrix toAndroidMatrix(Matrix3x3 transform) {
        float matarr[] = { (float) transform.getEntry(0, 0), (float) transform.getEntry(0, 1),
                (float) transform.getEntry(0, 2), (float) transform.getEntry(1, 0), (float) transform.getEntry(1, 1),
                (float) transform.getEntry(1, 2), (float) transform.getEntry(2, 0), (float) transform.getEntry(2, 1),
                (float) transform.getEntry(2, 2) };

        Matrix matrix = new Matrix();
        matrix.setValues(matarr);

        return matrix;
    }
}
