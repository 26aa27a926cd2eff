/*
 * Holds a UTM position and a local 3D point, both reassignable after construction.
 */
package at.ixdavan.bauinf.utils;

class MutablePositionPair {

    public UtmCoordinate position;
    public Vector3D point;

    @Override
    public String toString() {
        return (position != null ? position.toShortString() : "null") + " " + point;
    }

}
