/*
 * Pairs a UTM position with a local 3D point in final fields; it is the input handed to the
 * position conversion in GeoPositionUpdater.
 */
package at.ixdavan.bauinf.utils;

class PositionPair {

    public final UtmCoordinate position;
    public final Vector3D point;

    public PositionPair(UtmCoordinate position, Vector3D point) {
        this.position = position;
        this.point = point;
    }

    @Override
    public String toString() {
        return position.toShortString() + " " + point;
    }

}
