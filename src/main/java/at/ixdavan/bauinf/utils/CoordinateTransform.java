/*
 * Fits an affine mapping between a picture's pixel coordinates and UTM coordinates. The
 * constructor adds each of the picture's geo-referenced control points. Once the wrapped transform
 * reports ready, it converts UTM positions to pixels and yields the 2D matrices in both
 * directions. Both matrix getters throw IllegalStateException while it is not ready.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.GeoInformation;
import at.ixdavan.bauinf.db.Picture;

/**
 * Transforms global coordinate to local pixel coordinates
 *
 */
class CoordinateTransform {
    private at.ixdavan.bauinf.model.ips.CoordinateTransform transformation;

    public CoordinateTransform(Picture picture) {
        transformation = new at.ixdavan.bauinf.model.ips.CoordinateTransform(new AffineMapping());
        for (GeoInformation info : picture.getAllGeoInformation()) {
            // intValue drops any fractional part of the stored pixel coordinates, so the control
            // point sits on a whole pixel.
            Vector2D local = new Vector2D(info.getPixelCoordinateX().intValue(), info.getPixelCoordinateY().intValue());
            UtmCoordinate global = new UtmCoordinate(info.getLatitude().doubleValue(), info.getLongitude().doubleValue());
            // Passing true lets a later sample replace a control point already held for the same
            // local point.
            addSample(local, global, true);
        }
    }

    public void addSample(Vector2D local, UtmCoordinate global, boolean overwriteExisting) {
        // The mapping is planar: local points get z 0 and global positions altitude 0, so heights
        // never influence the fit.
        Vector3D point = new Vector3D(local.x, local.y, 0);
        UtmCoordinate position = new UtmCoordinate(global);
        position.setAltitude(0);
        transformation.addControlPoint(point, position, overwriteExisting);
    }

    public boolean isReady() {
        return transformation.isReady();
    }

    public Vector2D toLocal(UtmCoordinate global) {
        isReady();
        return transformation.inverseTransform2D(global);
    }

    public Matrix3x3 getLocalToGlobal() {
        if (!isReady()) {
            throw new IllegalStateException("Matrix does not exist when transformation is not ready.");
        }
        return at.ixdavan.bauinf.model.ips.CoordinateTransform.extractAffine2D(transformation.getMatrix());
    }
    
    public Matrix3x3 getGlobalToLocal() {
        if (!isReady()) {
            throw new IllegalStateException("Matrix does not exist when transformation is not ready.");
        }
        return at.ixdavan.bauinf.model.ips.CoordinateTransform.extractAffine2D(transformation.getInverseMatrix());
    }

    @Override
    public String toString() {
        // Prints both matrices when ready; otherwise it returns a fixed text instead of calling
        // the getters that would throw.
        return isReady() ? "localToGlobal: " + getLocalToGlobal() + " globalToLocal" + getGlobalToLocal() : "invalid mapping";
    }
}
