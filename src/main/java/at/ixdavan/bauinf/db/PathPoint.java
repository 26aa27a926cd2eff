/*
 * Represents one stored point of a path in the path_points table: geographic latitude, longitude
 * and altitude, local x, y and z, and a rank that orders it within its path. Instances are shared
 * through a static id-keyed cache, which loadById and save fill and delete clears. Path controls
 * the ordering: Path.save sets each point's path and rank before calling save, and findByPath
 * returns a path's points sorted by rank, resolving each id through the cache.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.poi.DatabaseObject;
import at.ixdavan.bauinf.db.poi.PlacementPathPointRelation;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.ResultSetReader;
import at.ixdavan.bauinf.db.util.Table;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import at.ixdavan.bauinf.db.util.Column;

public class PathPoint extends DatabaseObject {

    /**
     * Rank given to points created from coordinates alone; Path.save replaces it with the point's
     * list index.
     */
    private static final int defaultRank = 0;

    private static final Logger log = Logger.getLogger(PathPoint.class);

    public static final Table table = new Table("path_points", "path_points_id_seq", PathPoint.Column.values(), PathPoint.Column.ID);
    private static final Map<Integer, PathPoint> cache = CadmsDB.createCache();

    /**
     * Owning path; it stays null until Path.save assigns it, and save writes it as the PATH_ID
     * reference.
     */
    private Path path = null;

    private Double latitude = null;
    private Double longitude = null;
    private Double altitude = null;

    private Double localX = null;
    private Double localY = null;
    private Double localZ = null;

    private int rank = defaultRank;

    /**
     * Null for unsaved points; save sets it and delete sets it back to null.
     */
    private Integer pointId;

    private PathPoint(Integer pointId, Path path, Double latitude, Double longitude, Double altitude, Double localX, Double localY, Double localZ, int rank) {
        this.pointId = pointId;
        this.path = path;

        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;

        this.localX = localX;
        this.localY = localY;
        this.localZ = localZ;

        this.rank = rank;
    }

    /**
     * Creates an unsaved point; position must not be null, because its coordinates are read here.
     */
    public PathPoint(Vector3D local, UtmCoordinate position) {
        this(null, null, position.getLatitude(), position.getLongitude(), position.getAltitude(), local.x, local.y, local.z, defaultRank);
    }

    /**
     * Copies both coordinate sets from a GraphPoint and takes the rank explicitly.
     */
    public PathPoint(GraphPoint gpsPoint, int rank) {
        this(null, null, gpsPoint.getLatitude(), gpsPoint.getLongitude(), gpsPoint.getAltitude(), gpsPoint.getLocalX(), gpsPoint.getLocalY(), gpsPoint.getLocalZ(), rank);
    }


    @Override
    public Integer getId() {
        return pointId;
    }

    @Override
    public Table getTable() {
        return table;
    }

    public int getRank() {
        return rank;
    }

    protected void setRank(int rank) {
        this.rank = rank;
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

    public void setLocal(Vector3D local) {
        this.localX = local.x;
        this.localY = local.y;
        this.localZ = local.z;
    }

    /**
     * True only when all three local components are present.
     */
    public boolean hasLocal() {
        return localX != null && localY != null && localZ != null;
    }

    public Vector3D getLocal() {
        return new Vector3D(localX, localY, localZ);
    }


    protected void setPath(Path path) {
        this.path = path;
    }

    protected Path getPath() {
        return path;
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

    public void setPosition(UtmCoordinate position) {
        this.latitude = position.getLatitude();
        this.longitude = position.getLongitude();
        this.altitude = position.getAltitude();
    }

    /**
     * Altitude may be null, but without both latitude and longitude there is no position and null
     * is returned.
     */
    public UtmCoordinate getPosition() {
        return latitude != null && longitude != null ? new UtmCoordinate(latitude, longitude, altitude) : null;
    }

    /**
     * Queries only the ids, in rank order, then resolves each through findById so points already
     * cached are reused. The path must be saved, since its id is bound as the int parameter.
     */
    public static synchronized List<PathPoint> findByPath(Path path) {
        List<PathPoint> result = new ArrayList<>();
        ResultSet resultSet = null;
        PreparedStatement statement = null;

        try {
            statement = CadmsDB.getInstance().prepare("SELECT id FROM path_points WHERE path_id = ? ORDER BY rank");

            statement.setInt(1, path.getId());

            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                result.add(PathPoint.findById(resultSet.getInt("id")));
            }
        } catch (SQLException ex) {
            log.error("could load PathPoint instances for Path with id=" + path.getId(), ex);
            throw new SqlLoadingException(ex);
        } finally {
            CadmsDB.getInstance().closeQuietly(resultSet, statement);
        }
        return result;
    }

    public static synchronized PathPoint findById(int id) {
        PathPoint pathPoint = cache.get(id);
        return pathPoint == null ? loadById(id) : pathPoint;
    }

    /**
     * Builds and caches the point from the row with this id, resolving its owning path through
     * Path.getById; returns null when no row matches. SQL errors are logged and rethrown as
     * SqlLoadingException.
     */
    private static synchronized PathPoint loadById(int id) {
        PathPoint result = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            statement = CadmsDB.getInstance().prepare(
                    "SELECT path_id, latitude, longitude, altitude, local_x, local_y, local_z, rank " +
                            "FROM path_points " +
                            "WHERE id = ?"
            );
            statement.setInt(1, id);
            resultSet = statement.executeQuery();

            ResultSetReader setReader = new ResultSetReader(resultSet);
            while (setReader.next()) {
                Integer pathId = setReader.getInteger("path_id");

                Double latitude = setReader.getDouble("latitude");
                Double longitude = setReader.getDouble("longitude");
                Double altitude = setReader.getDouble("altitude");

                Double localX = setReader.getDouble("local_x");
                Double localY = setReader.getDouble("local_y");
                Double localZ = setReader.getDouble("local_z");

                int rank = setReader.getInteger("rank");

                result = new PathPoint(id, Path.getById(pathId), latitude, longitude, altitude, localX, localY, localZ, rank);
                cache.put(id, result);
            }
        } catch (SQLException ex) {
            log.error("error loading path position id=" + id, ex);
            throw new SqlLoadingException(ex);
        } finally {
            CadmsDB.getInstance().closeQuietly(resultSet, statement);
        }
        return result;
    }


    /**
     * Removes the placement relations that reference this point before deleting its row; an
     * unsaved point counts as already deleted.
     */
    @Override
    public synchronized boolean delete() {
        boolean success = pointId == null;

        if (!success) {
            for (PlacementPathPointRelation relation : PlacementPathPointRelation.findByPoint(this)) {
                relation.delete();
            }
            success = RecordDeleter.deleteItem(this);
            // The point leaves the cache and loses its id whether or not the row deletion
            // succeeded.
            cache.remove(pointId);
            pointId = null;
        }

        return success;
    }

    @Override
    public synchronized boolean save() {
        RecordSaver saver = new RecordSaver(this);

        saver.setValue(PathPoint.Column.PATH_ID, path);

        saver.setValue(PathPoint.Column.LATITUDE, latitude);
        saver.setValue(PathPoint.Column.LONGITUDE, longitude);
        saver.setValue(PathPoint.Column.ALTITUDE, altitude);

        saver.setValue(PathPoint.Column.LOCAL_X, localX);
        saver.setValue(PathPoint.Column.LOCAL_Y, localY);
        saver.setValue(PathPoint.Column.LOCAL_Z, localZ);

        saver.setValue(PathPoint.Column.RANK, rank);

        // The id returned by saveWithColumns replaces pointId, and the point is cached under that
        // id.
        pointId = saver.saveWithColumns(PathPoint.Column.PATH_ID);
        cache.put(pointId, this);
        return true;
    }

	/**
	 * Column descriptors for path_points; PATH_ID is an item reference whose getTable returns
	 * Path.table, and every other column has no target table.
	 */
	enum Column implements at.ixdavan.bauinf.db.util.Column {

	    ID(Column.Type.INTEGER, null),
	    PATH_ID(Column.Type.ITEM_REF, Path.table),

	    LATITUDE(Column.Type.DOUBLE, null),
	    LONGITUDE(Column.Type.DOUBLE, null),
	    ALTITUDE(Column.Type.DOUBLE, null),

	    LOCAL_X(Column.Type.DOUBLE, null),
	    LOCAL_Y(Column.Type.DOUBLE, null),
	    LOCAL_Z(Column.Type.DOUBLE, null),

	    RANK(Column.Type.INTEGER, null),

	    ;

	    private final Column.Type type;
	    private final Table referenceTarget;

	    private Column(Column.Type type, Table target) {
	        this.type = type;
	        this.referenceTarget = target;
	    }

	    @Override
	    public Column.Type getType() {
	        return type;
	    }

	    @Override
	    public Table getTable() {
	        return referenceTarget;
	    }
	}
}
