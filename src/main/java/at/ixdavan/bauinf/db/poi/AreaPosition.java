/*
 * Represents one stored point of an element placement and persists it in the area_positions table.
 * A point holds optional geographic latitude, longitude and altitude, and optional local model x,
 * y and z. Instances are shared through a static id-keyed cache, so loadByPlacement returns the
 * cached object for a row already read or saved. A position is written once: save inserts only
 * while it has no id, and all coordinates are final. ElementPlacement links a position to itself
 * through setPlacement before saving, because save writes that placement as the row's reference.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.Table;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AreaPosition extends DatabaseObject {
    private static final Logger logger = Logger.getLogger(AreaPosition.class);


    /**
     * Built from Column.values(), so the order of the enum constants is the column order; the
     * table also names its id sequence and ID as the key column.
     */
    public static final Table table = new Table("area_positions", "area_positions_id_seq",
            AreaPosition.Column.values(), AreaPosition.Column.ID);

    /**
     * Maps a database id to the one in-memory instance for that row; queryByPlacement and save
     * fill it, and delete removes the entry.
     */
    private static final Map<Integer, AreaPosition> instanceCache = CadmsDB.createCache();

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public Table getTable() {
        return table;
    }

    /**
     * Stays null until the position is loaded or saved, and delete sets it back to null; it is not
     * final because save and delete reassign it.
     */
    private Integer id;

    private final Double latitude;
    private final Double longitude;
    private final Double altitude;
    private final Double localX;
    private final Double localY;
    private final Double localZ;

    /**
     * The owning placement; it is set by the loading constructor or by setPlacement, and save
     * writes it as the reference column.
     */
    private ElementPlacement placement;



    /**
     * A position built here has no id and no placement until ElementPlacement.setPositions links
     * it; altitudeOrNull lets the altitude stay absent.
     */
    public AreaPosition(UtmCoordinate geoPosition, Vector3D modelPosition) {
        this(null, null, geoPosition.getLatitude(), geoPosition.getLongitude(),
                UtmCoordinate.altitudeOrNull(geoPosition),
                modelPosition.x, modelPosition.y, modelPosition.z);
    }

    public AreaPosition(Double latitude, Double longitude, Double altitude, Double localX, Double localY,
                         Double localZ) {
        this(null, null, latitude, longitude, altitude, localX, localY, localZ);
    }

    /**
     * Used only for rows read from the database, where the id and owning placement are already
     * known.
     */
    private AreaPosition(Integer id, ElementPlacement placement, Double latitude, Double longitude, Double altitude,
                          Double localX, Double localY, Double localZ) {
        this.id = id;
        this.placement = placement;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.localX = localX;
        this.localY = localY;
        this.localZ = localZ;
    }


    void setPlacement(ElementPlacement placement) {
        // Allows linking a position once, or again to the same placement; relinking it to another
        // placement trips this only when assertions are enabled.
        assert (this.placement == null || this.placement == placement);
        this.placement = placement;
    }


    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getAltitude() {
        return altitude;
    }

    public Double getLocalX() {
        return localX;
    }

    public Double getLocalY() {
        return localY;
    }

    public Double getLocalZ() {
        return localZ;
    }

    /**
     * Returns null unless both latitude and longitude are set; altitude is optional, e.g. latitude
     * 47.1, longitude 15.4 and no altitude give a coordinate without altitude.
     */
    public UtmCoordinate getGeoPosition() {
        UtmCoordinate geo = null;
        if (latitude != null && longitude != null) {
            geo = new UtmCoordinate(latitude, longitude);
            if (altitude != null) {
                geo.setAltitude(altitude);
            }
        }
        return geo;
    }

    public static synchronized List<AreaPosition> loadByPlacement(ElementPlacement placement) {
        // Both methods lock the class monitor, so entering queryByPlacement from here does not
        // block.
        return queryByPlacement(placement);
    }

    private static synchronized List<AreaPosition> queryByPlacement(ElementPlacement placement) {
        List<AreaPosition> positions = new ArrayList<AreaPosition>();

        ResultSet resultSet = null;
        PreparedStatement statement = null;
        try {
            Integer placementId =  placement.getId();
            statement = CadmsDB.getInstance().prepare(
                    "SELECT * FROM area_positions WHERE element_placement_id = ?");
            // The placement must already be saved: setInt unboxes its id, and a null id throws
            // NullPointerException.
            statement.setInt(1, placementId);
            resultSet = statement.executeQuery();

            while (resultSet.next()) {
                Integer id = resultSet.getInt("id");

                // A cached instance wins over the row's values, so repeated loads return the same
                // objects.
                AreaPosition position = instanceCache.get(id);
                if (position == null) {
                    // create position; getDouble reads a NULL column as 0.0, which the map code
                    // (ObjectOfInterest.computeAreas, PlacedPoi.updateArea) relies on, as it
                    // unboxes every coordinate of a loaded position.
                    Double latitude = resultSet.getDouble("latitude");
                    Double longitude = resultSet.getDouble("longitude");
                    Double altitude = resultSet.getDouble("altitude");
                    Double localX = resultSet.getDouble("local_coordinate_x");
                    Double localY = resultSet.getDouble("local_coordinate_y");
                    Double localZ = resultSet.getDouble("local_coordinate_z");
                    position = new AreaPosition(id, placement, latitude, longitude, altitude, localX, localY, localZ);
                    instanceCache.put(id, position);
                }

                positions.add(position);
            }


        } catch (SQLException e) {
            logger.error("error loading positions for ElementPlacement " + placement, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQuietly(resultSet, statement);
        }

        return positions;
    }


    @Override
    public synchronized boolean save() {
        boolean result = false;
        // stored positions are not written again
        if (id != null) {
            result = true;
        } else {
            RecordSaver saver = new RecordSaver(this);
            saver.setValue(AreaPosition.Column.ELEMENT_PLACEMENT_ID, placement);
            saver.setValue(AreaPosition.Column.LATITUDE, latitude);
            saver.setValue(AreaPosition.Column.LONGITUDE, longitude);
            saver.setValue(AreaPosition.Column.ALTITUDE, altitude);
            saver.setValue(AreaPosition.Column.LOCAL_COORDINATE_X, localX);
            saver.setValue(AreaPosition.Column.LOCAL_COORDINATE_Y, localY);
            saver.setValue(AreaPosition.Column.LOCAL_COORDINATE_Z, localZ);
            // The returned id is cached, so a later loadByPlacement returns this same instance
            // instead of building a new one.
            id = saver.saveWithColumns(AreaPosition.Column.ELEMENT_PLACEMENT_ID);
            instanceCache.put(id, this);
            result = true;
        }
        return result;
    }

    @Override
    public synchronized boolean delete() {
        boolean result = false;
        // An unsaved position counts as deleted without touching the database.
        if (id == null) {
            result = true;
        }
        if (!result) {
            result = RecordDeleter.deleteItem(this);
            instanceCache.remove(id);
            // With the id cleared, a later save inserts the position again as a new row.
            id = null;
        }
        return result;
    }


    public boolean hasPlanarCoordinates() {
        return (localX != null && localY != null);
    }

    public boolean hasFullCoordinates() {
        return (localZ!= null && hasPlanarCoordinates());
    }

    /**
     * hasFullCoordinates tells whether all three local values are present; this method does not
     * check.
     */
    public Vector3D toVector3D() {
        return new Vector3D(localX, localY, localZ);
    }

    public Vector2D toVector2D() {
        return new Vector2D(localX, localY);
    }


    public boolean hasGeoPosition() {
        return (latitude != null && longitude != null);
    }

    /**
     * Unlike getGeoPosition, this does not check latitude and longitude; hasGeoPosition tells
     * whether both are set.
     */
    public UtmCoordinate toGeoPosition() {
        UtmCoordinate geo = new UtmCoordinate(latitude, longitude);
        if (altitude != null) {
            geo.setAltitude(altitude);
        }
        return geo;
    }

    /**
     * Columns of the table; values() gives the column layout used for INSERT.
     */
    public static enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        /**
         * Declared as an item reference, which is why save passes the placement object rather than
         * its id.
         */
        ELEMENT_PLACEMENT_ID(Type.ITEM_REF),
        LATITUDE(Type.DOUBLE),
        LONGITUDE(Type.DOUBLE),
        ALTITUDE(Type.DOUBLE),
        LOCAL_COORDINATE_X(Type.DOUBLE),
        LOCAL_COORDINATE_Y(Type.DOUBLE),
        LOCAL_COORDINATE_Z(Type.DOUBLE);

        private final Type type;

        private Column(final Type type) {
            this.type = type;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public Table getTable() {
            // Columns do not report their table; the Table above holds them instead.
            return null;
        }
    }
}
