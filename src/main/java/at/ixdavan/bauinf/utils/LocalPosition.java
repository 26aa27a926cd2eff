/*
 * Pairs a local 3D vector with a UTM global coordinate and keeps them consistent through a
 * CoordinateTransform. Setting local coordinates derives the global one with transformPoint, and
 * setting the global one derives local coordinates with inverseTransform. Both holders are created
 * once and updated in place, and the getters hand out these same objects, so changes through them
 * alter this position. setCoordinateSystem swaps the transform without recomputing either side.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.poi.AreaPosition;

import java.util.ArrayList;
import java.util.List;

public class LocalPosition {
   
    private final Vector3D localPosition;
    private final UtmCoordinate globalPosition;
    
    // the coordinate system the local coordinates are relative to
    protected at.ixdavan.bauinf.model.ips.CoordinateTransform coordinateSystem;
    
    public LocalPosition() {
        this.localPosition = new Vector3D();
        this.globalPosition = new UtmCoordinate(0, 0, 0);
    }
    
    /**
     * Local values are set first, which also derives a global position. The latitude/longitude
     * pair then replaces it only if setGlobalPosition accepts it, and setGlobalX finally writes
     * the altitude of the global coordinate.
     */
    public LocalPosition(AreaPosition position, at.ixdavan.bauinf.model.ips.CoordinateTransform p_system) {
        this.localPosition = new Vector3D();
        this.globalPosition = new UtmCoordinate(0, 0, 0);
        setLocalCoordinates(position.getLocalX().doubleValue(), position.getLocalY().doubleValue(), position.getLocalZ().doubleValue(), p_system);
        setGlobalPosition(new UtmCoordinate(position.getLatitude().doubleValue(), position.getLongitude().doubleValue()));
        setGlobalX(position.getAltitude());
    }
    
    /**
     * Copies the three local components into the own vector and passes the global coordinate to
     * copyFrom. No transform is applied, so the caller must supply matching values.
     */
    public LocalPosition(Vector3D localCoords, UtmCoordinate globalCoords, at.ixdavan.bauinf.model.ips.CoordinateTransform p_coordinateSystem) {
        this.localPosition = new Vector3D();
        this.globalPosition = new UtmCoordinate(0, 0, 0);
        this.coordinateSystem = p_coordinateSystem;
        localPosition.x = localCoords.x;
        localPosition.y = localCoords.y;
        localPosition.z = localCoords.z;
        globalPosition.copyFrom(globalCoords);
    }  
    
    public LocalPosition(double x, double y, double z, at.ixdavan.bauinf.model.ips.CoordinateTransform p_coordinateSystem) {
        this(new Vector3D(x, y, z), p_coordinateSystem);
    }
    
    /**
     * The global value is computed only for a non-null transform other than IDENTITY; otherwise
     * null is passed on as the global coordinate.
     */
    public LocalPosition(Vector3D localCoords, at.ixdavan.bauinf.model.ips.CoordinateTransform p_coordinateSystem) {
        this(localCoords,
                p_coordinateSystem != null && !p_coordinateSystem
                    .equals(at.ixdavan.bauinf.model.ips.CoordinateTransform.IDENTITY) ?
                            p_coordinateSystem.transformPoint(localCoords) : null,
                            p_coordinateSystem);
        this.coordinateSystem = p_coordinateSystem;
    }
    
    /**
     * Derives the local vector by inverting the transform, which therefore must not be null.
     */
    public LocalPosition(UtmCoordinate globalCoords, at.ixdavan.bauinf.model.ips.CoordinateTransform p_coordinateSystem) {
        this(p_coordinateSystem.inverseTransform(globalCoords), globalCoords, p_coordinateSystem);
    }
    
    /**
     * Copy constructor
     */
    public LocalPosition(LocalPosition ld, at.ixdavan.bauinf.model.ips.CoordinateTransform p_coordinateSystem) {
        // The local vector is copied into a new Vector3D and the global value goes through
        // copyFrom. The given transform replaces that of ld without recomputing either side.
        this(new Vector3D(ld.getLocalPosition()), ld.getGlobalPosition(), p_coordinateSystem);
    }
    
    /**
     * Set coordinate system this LocalCoordinate refers to.
     * Doesn't recompute the position, so this is dangerous ...
     */
    public void setCoordinateSystem(at.ixdavan.bauinf.model.ips.CoordinateTransform p_system) {
        this.coordinateSystem = p_system;
    }
    
    public UtmCoordinate getGlobalPosition() {
        return globalPosition;
    }
    
    /**
     * Transforms the given local coordinates to global ones and update the current object with them
     */
    public void setLocalCoordinates(double x, double y, double z, at.ixdavan.bauinf.model.ips.CoordinateTransform p_coordinateSystem) {
        localPosition.x = x;
        localPosition.y = y;
        localPosition.z = z;
        coordinateSystem = p_coordinateSystem;
        // The assert fires only with assertions enabled; otherwise a null transform is stored and
        // the previous global position stays as it was.
        assert p_coordinateSystem != null;
        if (p_coordinateSystem != null) {
            globalPosition.copyFrom(p_coordinateSystem.transformPoint(localPosition));
        }
    }
    
    /**
     * Transforms the given local coordinates to global ones and update the current object with them
     */
    public void setLocalPosition(Vector3D localCoords, at.ixdavan.bauinf.model.ips.CoordinateTransform p_coordinateSystem) {
        setLocalCoordinates(localCoords.x, localCoords.y, localCoords.z, p_coordinateSystem);
    }
    
    /**
     * Transforms the given global coordinates to local ones and update the current object with them
     */
    public void setGlobalPosition(UtmCoordinate globalCoords) {
        // Input that is null or lacks an altitude is ignored without notice. Otherwise
        // coordinateSystem must already be set, since it is dereferenced for the inverse
        // transform.
        if (globalCoords != null && globalCoords.hasAltitude()) {
            globalPosition.copyFrom(globalCoords);
            Vector3D coords = coordinateSystem.inverseTransform(globalCoords);
            localPosition.set(coords);
        }
    }
    
    public double getLocalX() {
        return localPosition.x;
    }
    
    public double getLocalY() {
        return localPosition.y;
    }
    
    public double getLocalZ() {
        return localPosition.z;
    }
    
    @Override
    public String toString() {
        return "Local:" + localPosition.toString() + globalPosition + globalPosition.toLatLonString();
    }

	public Vector3D getLocalPosition() {
		return localPosition;
	}
    
	/**
	 * Returns latitude and longitude of the global coordinate, not easting or northing.
	 */
	public double getGlobalX() {
        return globalPosition.getLatitude();
    }
    
    public double getGlobalY() {
        return globalPosition.getLongitude();
    }
    
    public double getGlobalZ() {
        return globalPosition.getAltitude();
    }
    
    /**
     * Writes the altitude of the global coordinate, which getGlobalZ reads back; a null value
     * throws when unboxed.
     */
    public void setGlobalX(Double value) {
        globalPosition.setAltitude(value.doubleValue());
    }
    
    /**
     * Create a list of LocalPosition's from a list of AreaPosition's.
     * @return a valid list containing the converted AreaPosition's as LocalPosition's or (iff the given list is null or empty) null
     */
    public static List<LocalPosition> fromAreaPositions(List<AreaPosition> areaPositions, at.ixdavan.bauinf.model.ips.CoordinateTransform coordinateSystem) {
        // A null or empty input returns null rather than the empty list created here.
        List<LocalPosition> localPositions = new ArrayList<>();
        if(areaPositions != null && areaPositions.size() > 0) {
	        for (AreaPosition areaPos : areaPositions) {
	        	LocalPosition lPos = new LocalPosition(areaPos, coordinateSystem);
	        	localPositions.add(lPos);
	        }
        } else {
        	localPositions = null;
        }
        return localPositions;
    }

}
