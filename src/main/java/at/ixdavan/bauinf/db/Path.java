/*
 * Represents a stored path: a labelled record in the path table tied to a location, with audit
 * timestamps and device ids, plus an ordered list of PathPoint rows that is loaded lazily on first
 * access. Instances are shared through a static id-keyed cache, so getById returns the same object
 * for one id until delete removes it. Point edits stay in memory: removePoint and setPoints
 * remember dropped points in removedPoints. save writes the path row first, then deletes those
 * dropped points and rewrites each remaining point with its list index as rank.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.poi.DatabaseObject;
import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.db.util.IdQuery;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.Table;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.GeometryUtils;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import at.ixdavan.bauinf.db.util.Column;

public class Path extends DatabaseObject {

    private static final Logger log = Logger.getLogger(Path.class);

    /**
     * Table metadata naming the path table, its id sequence and the columns below, with ID as the
     * key column; findByLocation builds its IdQuery from it.
     */
    public static final Table table = new Table("path", "path_id_seq", Path.Column.values(), Path.Column.ID);
    /**
     * Shared id-to-instance map: loadById fills it, save puts this instance after persisting, and
     * delete removes it.
     */
    private static final Map<Integer, Path> cache = CadmsDB.createCache();

    private String label = null;
    private String description = null;

    private Location location = null;

    /**
     * Null until the first save takes the id returned by persist; delete sets it back to null, so
     * later delete calls return true without doing anything.
     */
    private Integer pathId;
    private final Date created;
    private final UUID createdFrom;

    private Date modified = null;
    private UUID modifiedFrom = null;

    private Date deleted = null;

    /**
     * Null means not loaded yet; every accessor goes through ensurePointsLoaded first.
     */
    private List<PathPoint> points = null;
    /**
     * Points dropped from the list since the last save or delete; deleteRemovedPoints deletes them
     * from the store unless they have been added back.
     */
    private final Set<PathPoint> removedPoints = new HashSet<>();


    private Path(Integer pathId, String label, String description, Location location, Date created, UUID createdFrom, Date modified, UUID modifiedFrom, Date deleted) {
        this.pathId = pathId;

        this.label = label;
        this.description = description;
        this.location = location;

        this.created = created;
        this.createdFrom = createdFrom;

        this.modified = modified;
        this.modifiedFrom = modifiedFrom;

        this.deleted = deleted;
    }

    /**
     * Creates an unsaved path; created and modified both start at now with this device's id, so
     * persist has values for them before any edit.
     */
    public Path() {
        this(null, null, null, null, new Date(), ApplicationState.getDeviceId(), new Date(), ApplicationState.getDeviceId(), null);
    }

    @Override
    public Integer getId() {
        return pathId;
    }

    @Override
    public Table getTable() {
        return table;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Date getCreated() {
        return created;
    }

    public UUID getCreatedFrom() {
        return createdFrom;
    }

    public Date getModified() {
        return modified;
    }

    public UUID getModifiedFrom() {
        return modifiedFrom;
    }

    public Date getDeleted() {
        return deleted;
    }


    public int getPointCount() {
        ensurePointsLoaded();
        return points.size();
    }

    /**
     * Every point held so far is queued for deletion; points also present in the new list survive,
     * because deleteRemovedPoints skips any point still in the list. The given list is stored as
     * is, so later changes to it act on this path.
     */
    public void setPoints(List<PathPoint> points) {
        ensurePointsLoaded();
        removedPoints.addAll(this.points);
        this.points = points;
    }

    /**
     * Returns the live list, so edits to it change what save writes; removing from it directly
     * bypasses removedPoints, and such points then stay in the store.
     */
    public List<PathPoint> getPoints() {
        ensurePointsLoaded();
        return points;
    }

    public void addPoint(PathPoint point) {
        ensurePointsLoaded();
        points.add(point);
    }

    public void addPoints(List<PathPoint> list) {
        ensurePointsLoaded();
        points.addAll(list);
    }

    /**
     * A point is queued for deletion only if it was actually in the list.
     */
    public void removePoint(PathPoint point) {
        ensurePointsLoaded();
        if (points.remove(point)) {
            removedPoints.add(point);
        }
    }

    /**
     * Points without latitude or longitude contribute null entries, because getPosition returns
     * null for them.
     */
    public List<UtmCoordinate> getPositions() {
        ensurePointsLoaded();
        List<UtmCoordinate> list = new ArrayList<>();
        for (PathPoint point : points) {
            list.add(point.getPosition());
        }
        return list;
    }

    /**
     * Sums the distances between consecutive points using only local x and y. For points A, B, C
     * the result is d(A,B) + d(B,C); with fewer than two points it is 0.
     */
    public double getLength() {
        ensurePointsLoaded();
        double length = 0;
        if (points.size() >= 2) {
            PathPoint point1;
            PathPoint point2 = points.get(0);
            // point2 carries over as the start of the next segment, so each point is fetched once.
            for (int i = 1; i < points.size(); i++) {
                point1 = point2;
                point2 = points.get(i);
                length += GeometryUtils.distanceBetween(
                        point1.getLocalX(), point1.getLocalY(),
                        point2.getLocalX(), point2.getLocalY()
                );
            }
        }
        return length;
    }

    /**
     * Each point is appended as (x,y,z) followed by a comma, and the last character is then cut
     * off; two points give "Path: [(1.0,2.0,3.0),(4.0,5.0,6.0)". Calling this loads the points.
     */
    public String toText() {
        StringBuilder text = new StringBuilder("Path: [");
        for (PathPoint point : getPoints()) {
            text.append('(').append(point.getLocalX()).append(',');
            text.append(point.getLocalY()).append(',');
            text.append(point.getLocalZ()).append(')');
            text.append(',');
        }
        text.setLength(text.length() - 1);
        return text.toString();
    }


    /**
     * A cache hit returns the shared instance; otherwise the path is loaded from the database,
     * which yields null for an unknown or soft-deleted id.
     */
    public static synchronized Path getById(int id) {
        Path path = cache.get(id);
        return path == null ? loadById(id) : path;
    }

    /**
     * Collects the ids of non-deleted paths and resolves each through getById, so cached instances
     * are reused; with a null location only the deleted restriction applies.
     */
    public static synchronized List<Path> findByLocation(Location location) {
        List<Path> result = new ArrayList<>();

        IdQuery builder = new IdQuery(table);
        builder.addRestriction(Path.Column.DELETED, null);
        if (location != null) {
            builder.addRestriction(Path.Column.LOCATION_ID, location.getId());
        }

        for (Integer id : builder.loadIds()) {
            result.add(Path.getById(id));
        }
        return result;
    }

    /**
     * Reads one row filtered on deleted IS NULL and caches the new instance only when a row is
     * found, otherwise returns null. SQL errors are logged and rethrown as SqlLoadingException,
     * and the statement and result set are closed in every case.
     */
    private static synchronized Path loadById(int id) {
        Path result = null;
        ResultSet resultSet = null;
        PreparedStatement statement = null;
        try {
            statement = CadmsDB.getInstance().prepare("SELECT label, description, location_id, created, created_from, modified, modified_from, deleted " +
                    "FROM path WHERE id = ? AND deleted IS NULL");
            statement.setInt(1, id);

            resultSet = statement.executeQuery();

            if (resultSet.next()) {
                String label = resultSet.getString("label");
                String description = resultSet.getString("description");

                Location location = Location.getById(resultSet.getInt("location_id"));

                Date created = CadmsDB.toDate(resultSet.getTimestamp("created"));
                UUID createdFrom = CadmsDB.getUuid(resultSet, "created_from");

                Date modified = CadmsDB.toDate(resultSet.getTimestamp("modified"));
                UUID modifiedFrom = CadmsDB.getUuid(resultSet, "modified_from");

                Date deleted = CadmsDB.toDate(resultSet.getTimestamp("deleted"));

                result = new Path(id, label, description, location, created, createdFrom, modified, modifiedFrom, deleted);
                cache.put(result.getId(), result);
            }
            // The id is the key, so a second row is not expected; this check runs only with
            // assertions enabled.
            assert !resultSet.next();
        } catch (SQLException e) {
            log.error("could load Path instance id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQuietly(resultSet, statement);
        }
        return result;
    }


    // marks the path as deleted, removes its points and actions and stores the deleted state
    @Override
    public synchronized boolean delete() {
        // An unsaved path has nothing to delete and counts as success.
        boolean result = pathId == null;

        if (!result) {
            ensurePointsLoaded();

            // Queued removals are deleted first, then every current point; saveAll empties points
            // only if all those deletions succeeded.
            boolean result2 = deleteRemovedPoints();
            boolean result3 = saveAll(points, true);

            modified = new Date();
            modifiedFrom = CadmsDB.getInstance().getIdentityId();
            // deleted reuses the modified timestamp, so both record the same moment.
            deleted = modified;

            boolean result4 = ElementAction.deleteAll(ElementAction.getByPath(this), true);

            // The row is rewritten with the deleted timestamp rather than removed, which keeps
            // loadById and findByLocation from returning it.
            Integer id = persist();
            assert id.equals(pathId);
            cache.remove(pathId);
            pathId = null;

            // A failed step does not stop the others; the deleted state is written either way, and
            // the result only reports whether every step succeeded.
            result = result2 && result3 && result4;
        }
        return result;
    }

    /**
     * Skips removed points that are back in the list, so a re-added point is not deleted. The
     * queue is cleared even when a deletion fails.
     */
    private synchronized boolean deleteRemovedPoints() {
        Set<PathPoint> existingPoints = new HashSet<>(getPoints());
        boolean success = true;
        for (PathPoint removedPoint : removedPoints) {
            if (!existingPoints.contains(removedPoint)) {
                success = removedPoint.delete() && success;
            }
        }
        removedPoints.clear();
        return success;
    }

    // deletes every given point; clears the collection if requested and all deletions succeeded
    private static synchronized boolean saveAll(Collection<PathPoint> pathPoints, boolean clearOnSuccess) {
        boolean success = true;
        for (PathPoint pathPoint : pathPoints) {
            // delete() runs before the && is evaluated, so every point is attempted even after an
            // earlier failure.
            success = pathPoint.delete() && success;
        }

        if (clearOnSuccess && success) {
            pathPoints.clear();
        }
        return success;
    }

    @Override
    public synchronized boolean save() {
        // Only existing rows get a new modification stamp; a new path keeps the values set by the
        // constructor.
        if (pathId != null) {
            modified = new Date();
            modifiedFrom = CadmsDB.getInstance().getIdentityId();
        }

        // The row is written before the points, so pathId is set when each point references this
        // path and when ensurePointsLoaded runs inside deleteRemovedPoints.
        Integer id = persist();
        assert pathId == null || id.equals(pathId);
        pathId = id;

        cache.put(pathId, this);

        // This also loads points through getPoints, so the loop below never sees a null list.
        boolean success = deleteRemovedPoints();

        for (int i = 0; i < points.size(); i++) {
            PathPoint point =  points.get(i);
            point.setPath(this);
            // Rank is rewritten from the list order as 0, 1, 2 and so on; findByPath restores this
            // order through ORDER BY rank.
            point.setRank(i);
            boolean success2 = point.save();
            success = success && success2;
        }
        return success;
    }

    /**
     * Writes every column from the current fields and returns the id that RecordSaver reports;
     * location must be set, since location.getId() is called on it.
     */
    private synchronized Integer persist() {
        RecordSaver saver = new RecordSaver(this);

        saver.setValue(Path.Column.LABEL, label);
        saver.setValue(Path.Column.DESCRIPTION, description);
        saver.setValue(Path.Column.LOCATION_ID, location.getId());

        saver.setValue(Path.Column.CREATED, CadmsDB.toTimestamp(created));
        saver.setValue(Path.Column.CREATED_FROM, createdFrom);

        saver.setValue(Path.Column.MODIFIED, CadmsDB.toTimestamp(modified));
        saver.setValue(Path.Column.MODIFIED_FROM, modifiedFrom);

        saver.setValue(Path.Column.DELETED, CadmsDB.toTimestamp(deleted));

        return saver.save();
    }

    /**
     * A never-saved path starts with an empty list; a saved one loads its points from the store in
     * rank order.
     */
    private void ensurePointsLoaded() {
        if (points == null) {
            if (pathId == null) {
                points = new ArrayList<>();
            } else {
                points = PathPoint.findByPath(this);
            }
        }
    }

	/**
	 * Column descriptors for the path table, each carrying only its SQL type.
	 */
	enum Column implements at.ixdavan.bauinf.db.util.Column {

	    ID(Column.Type.INTEGER),

	    LABEL(Column.Type.VARCHAR),

	    DESCRIPTION(Column.Type.VARCHAR),

	    LOCATION_ID(Column.Type.INTEGER),

	    CREATED(Column.Type.TIMESTAMP),
	    CREATED_FROM(Column.Type.UUID),

	    MODIFIED(Column.Type.TIMESTAMP),
	    MODIFIED_FROM(Column.Type.UUID),

	    DELETED(Column.Type.TIMESTAMP),

	    ;

	    private final Column.Type type;

	    private Column(Column.Type type) {
	        this.type = type;
	    }

	    @Override
	    public Column.Type getType() {
	        return type;
	    }

	    @Override
	    public Table getTable() {
	        return null;
	    }
	}
}
