/*
 * Stores a path point with optional geographic and local coordinates and persists it in the
 * graph_points table. findById serves points from a shared static cache and loads them from the
 * database only when they are missing. save inserts or updates a row and registers the point in
 * the cache. delete removes a row only when no graph_edges row refers to it. Database access goes
 * through the shared CadmsDB instance, and all these operations are synchronized.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Punkte welche einen Pfad beschreiben.
 */
public class GraphPoint {
    private static final Logger logger = Logger.getLogger(GraphPoint.class);
    /**
     * Shared by all points and filled by loadById and save, so repeated findById calls for one id
     * return the same instance.
     */
    private static final Map<Integer, GraphPoint> cache = CadmsDB.createCache();
    /**
     * Die ID.
     */
    private Integer id;
    /**
     * Der Breitengrad.
     */
    private Double latitude = null;

    /**
     * Der Längengrad.
     */
    private Double longitude = null;

    /**
     * Die Höhe.
     */
    private Double altitude = null;

    /**
     * Koordinate in X-Richtung bezogen auf den Gebäudemittelpunkt.
     */
    private Double localX = null;

    /**
     * Koordinate in Y-Richtung bezogen auf den Gebäudemittelpunkt.
     */
    private Double localY = null;

    /**
     * Koordinate in Z-Richtung bezogen auf den Gebäudemittelpunkt.
     */
    private Double localZ = null;

    /**
     * Constructor.
     *
     * @param id        ID
     * @param latitude  the Breitengrad.
     * @param longitude the Längengrad.
     */
    public GraphPoint(Integer id, Double latitude, Double longitude, Double altitude, Double localX, Double localY, Double localZ) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.localX = localX;
        this.localY = localY;
        this.localZ = localZ;
    }

    /**
     * Standard Constructor.
     */
    public GraphPoint() {
        this(null, null, null, null, null, null, null);

    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " with ID=" + getId();
    }

    /**
     * Returns the ID
     *
     * @return ID
     */
    public Integer getId() {
        return id;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getAltitude() {
        return altitude;
    }

    public void setAltitude(Double altitude) {
        this.altitude = altitude;
    }

    public Double getLocalX() {
        return localX;
    }

    public void setLocalX(Double localX) {
        this.localX = localX;
    }

    public Double getLocalY() {
        return localY;
    }

    public void setLocalY(Double localY) {
        this.localY = localY;
    }

    public Double getLocalZ() {
        return localZ;
    }

    public void setLocalZ(Double localZ) {
        this.localZ = localZ;
    }

    /**
     * Checks for the availability of local coordinates in x and y directions.
     *
     * @return true, if local coordinates exist; false, otherwise.
     */
    public boolean hasLocalXY() {
        return (localX != null) && (localY != null);
    }

    /**
     * Checks whether local coordinates are available.
     *
     * @return true if local coordinates are available, false otherwise.
     */
    public boolean hasFullLocalCoordinates() {
        // True only when all three local coordinates are set.
        return (localZ != null) && this.hasLocalXY();
    }

    /**
     * Converts this <code>GraphPoint</code>'s coordinates into a
     * 3-dimensional vector.
     *
     * <p>Calling this method is only allowed if the Z-coordinate of this
     * object is actually set.</p>
     */
    public Vector3D asVector3D() {
        return new Vector3D(localX, localY, localZ);
    }

    /**
     * Converts this <code>GraphPoint</code>'s geographical coordinates into a
     * {@link UtmCoordinate} point.
     *
     * @return the UtmCoordinate representation of <code>this</code>.
     */
    public UtmCoordinate toGeoCoordinate() {
        // The altitude is copied only when it is set, so a point without altitude gives a
        // coordinate without one.
        UtmCoordinate result = new UtmCoordinate(latitude, longitude);
        if (altitude != null) {
            result.setAltitude(altitude);
        }
        return result;
    }

    /**
     * Sets the local x-, y-, and z-coordinate of this <code>GraphPoint</code>
     * according to the values of the <code>localCoordinate</code> vector.
     *
     * @param localCoordinate the x-, y-, and z-coordinate values to assign.
     */
    public void setLocalCoordinates(Vector3D localCoordinate) {
        localX = localCoordinate.x;
        localY = localCoordinate.y;
        localZ = localCoordinate.z;
    }

    /**
     * Sets the geographical coordinates of this <code>GraphPoint</code>
     * according to the values of the parameter.
     *
     * @param geoCoordinate the geographical coordinates to assign.
     */
    public void setGeoCoordinates(UtmCoordinate geoCoordinate) {
        // The current altitude is kept when the given coordinate has none.
        latitude = geoCoordinate.getLatitude();
        longitude = geoCoordinate.getLongitude();

        if (geoCoordinate.hasAltitude()) {
            altitude = geoCoordinate.getAltitude();
        }
    }

    /**
     * Static synchronized, so it uses the same class lock as loadById. A cache miss for an id with
     * no row returns null and caches nothing.
     */
    public static final synchronized GraphPoint findById(int id) throws SQLException {
        GraphPoint point = cache.get(id);
        return (point == null) ? loadById(id) : point;
    }

    private static Double getNullableDouble(ResultSet rs, String column) throws SQLException {
        // getDouble returns 0 for SQL NULL, so wasNull is needed to tell a stored 0.0 from a
        // missing value.
        double value = rs.getDouble(column);
        return rs.wasNull() ? null : Double.valueOf(value);
    }

    private static synchronized GraphPoint loadById(int id) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        GraphPoint retval = null;
        try {
            stmt = CadmsDB.getInstance().prepare("SELECT latitude, longitude, altitude, local_coordinate_x, local_coordinate_y, local_coordinate_z from graph_points where id = ?");
            stmt.setInt(1, id);
            rs = stmt.executeQuery();
            // At most one row is expected for an id. If there were more, the last one would
            // replace the earlier ones in the cache.
            while (rs.next()) {
                Double latitude = getNullableDouble(rs, "latitude");
                Double longitude = getNullableDouble(rs, "longitude");
                Double altitude = getNullableDouble(rs, "altitude");
                Double localX = getNullableDouble(rs, "local_coordinate_x");
                Double localY = getNullableDouble(rs, "local_coordinate_y");
                Double localZ = getNullableDouble(rs, "local_coordinate_z");

                retval = new GraphPoint(Integer.valueOf(id), latitude, longitude, altitude, localX, localY, localZ);
                cache.put(id, retval);
            }
        } finally {
            CadmsDB.getInstance().closeQuietly(rs, stmt);
        }
        return retval;
    }

    public synchronized Integer save() {
        boolean success = false;

        PreparedStatement checkQuery = null;
        ResultSet checkResult = null;

        int count = 0;
        PreparedStatement statement = null;
        try {
            // A null id skips the lookup and always leads to an insert.
            if (id == null) {
                count = 0;
            } else {
                checkQuery = CadmsDB.getInstance().prepare("SELECT count(id) count from graph_points where id = ?;");
                checkQuery.setInt(1, id);
                checkResult = checkQuery.executeQuery();

                while (checkResult.next()) {
                    count = checkResult.getInt("count");
                }
            }
            String sql = null;
            Integer nnId = null; //not null version of the id
            // wenn count = 0 ist, gibt es noch keinen Eintrag mit der übergebenen ID, also wird ein neuer eingefügt
            if (count == 0) {
                nnId = CadmsDB.getInstance().nextSequenceValue("graph_points_id_seq");
                // The id is reassigned before the statement runs, so it stays changed even if the
                // insert then fails.
                id = nnId;
                sql = "INSERT INTO graph_points (latitude, longitude, altitude, local_coordinate_x, local_coordinate_y, local_coordinate_z, id) "
                        + " VALUES (?, ?, ?, ?, ?, ?, ?)";
            } else {
                nnId = id;
                sql = "UPDATE graph_points SET latitude = ?, longitude = ?, altitude = ?, local_coordinate_x = ?, local_coordinate_y = ?, local_coordinate_z = ? where id = ?";
            }
            // INSERT and UPDATE bind the same order: the six coordinates as parameters 1 to 6 and
            // the id as parameter 7.
            statement = CadmsDB.getInstance().prepare(sql);
            // Null coordinates are written as SQL NULL, matching what getNullableDouble reads
            // back.
            if (getLatitude() == null) {
                statement.setNull(1, Types.DOUBLE);
            } else {
                statement.setDouble(1, getLatitude());
            }
            if (getLongitude() == null) {
                statement.setNull(2, Types.DOUBLE);
            } else {
                statement.setDouble(2, getLongitude());
            }
            if (getAltitude() == null) {
                statement.setNull(3, Types.DOUBLE);
            } else {
                statement.setDouble(3, getAltitude());
            }
            if (getLocalX() == null) {
                statement.setNull(4, Types.DOUBLE);
            } else {
                statement.setDouble(4, getLocalX());
            }
            if (getLocalY() == null) {
                statement.setNull(5, Types.DOUBLE);
            } else {
                statement.setDouble(5, getLocalY());
            }
            if (getLocalZ() == null) {
                statement.setNull(6, Types.DOUBLE);
            } else {
                statement.setDouble(6, getLocalZ());
            }

            statement.setInt(7, nnId);

            statement.executeUpdate();

            success = true;
            // An instance already cached under this id stays cached, and this object is not put in
            // its place.
            if (!cache.containsKey(id)) cache.put(id, this);

        } catch (SQLException e) {
            logger.error("could not insert path_point into database " + this, e);

        } finally {
            CadmsDB.getInstance().closeQuietly(checkResult, checkQuery);
            CadmsDB.getInstance().closeQuietly(null, statement);
        }

        // Returns the saved id, or null when an SQLException was logged.
        return success ? id : null;

    }

    /**
     * delete method, but only if it is not used by any graph_edges.
     */
    protected synchronized boolean delete() throws SQLException {
        PreparedStatement stmt = null;

        PreparedStatement checkQuery1 = null;
        ResultSet checkResult1 = null;
        int count1 = 0;
        // A null id means the point was never saved or was already deleted, so false is returned
        // without a query.
        Integer idTodel = getId();
        PreparedStatement checkQuery2 = null;
        ResultSet checkResult2 = null;
        int count2= 0;
        if ((idTodel != null)) {
            //check if entry is in database
            try {
                checkQuery1 = CadmsDB.getInstance().prepare("SELECT count(id) count from graph_points where id = ?;");
                checkQuery1.setInt(1, idTodel);
                checkResult1 = checkQuery1.executeQuery();
                while (checkResult1.next()) {
                    count1 = checkResult1.getInt("count");
                }
                //delete it only if exists and it is not referenced from within graph_edges
                if (count1 > 0 ){
                    checkQuery2 = CadmsDB.getInstance()
                            .prepare("SELECT count(id) count from graph_edges where graph_point_start_id = ? or graph_point_stop_id = ?;");
                    checkQuery2.setInt(1, idTodel);
                    checkQuery2.setInt(2, idTodel);
                    checkResult2 = checkQuery2.executeQuery();

                    while (checkResult2.next()) {
                        count2 = checkResult2.getInt("count");
                    }
                }

                // Deletes only when the row exists and no edge uses the point as start or stop.
                if ((count1 > 0) && (count2 < 1)){
                    stmt = CadmsDB.getInstance().prepare("delete from graph_points WHERE id = ?");
                    stmt.setInt(1, idTodel);
                    stmt.addBatch();
                    stmt.executeBatch();
                    cache.remove(id);
                    // With the id cleared, a later save() on this object inserts a new row under a
                    // new id.
                    id = null;
                    return true;
                } else{
                    return false;
                }

            } finally {
                CadmsDB.getInstance().closeQuietly(checkResult1, checkQuery1);
                CadmsDB.getInstance().closeQuietly(checkResult2, checkQuery2);
                CadmsDB.getInstance().closeQuietly(null, stmt);
            }
        } else{
            return false;
        }
    }
}// end class GraphPoint
