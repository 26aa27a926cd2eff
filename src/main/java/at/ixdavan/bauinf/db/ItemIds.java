/*
 * Holds the ids of one location, one map version and one picture version, set either directly or
 * taken from the objects. The assign methods read the version ids of maps and pictures but the
 * plain id of a location.
 */
package at.ixdavan.bauinf.db;

public class ItemIds {
    private Integer locationId = null;
    private Integer mapId = null;
    private Integer pictureId = null;

    public void assignLocation(Location loc) {
        locationId = loc.getId();
    }

    public void setLocationId(Integer locationId) {
        this.locationId = locationId;
    }

    public Integer getLocationId() {
        return locationId;
    }

    public void assignPicture(Picture pic) {
        pictureId = pic.getPictureVersionId();
    }

    public Integer getPictureId() {
        return pictureId;
    }

    public void setPictureId(Integer pictureId) {
        this.pictureId = pictureId;
    }

    public void assignMap(DbMap m) {
        mapId = m.getMapVersionId();
    }

    public void setMapId(Integer mapId) {
        this.mapId = mapId;
    }

    public Integer getMapId() {
        return mapId;
    }

}
