/*
 * Represents a latitude/longitude pair stored as one row of the global_coordinate table. A static
 * cache keyed by row id is shared by findById, loadFromDatabase, save and delete. New instances
 * start without an id. save writes both values through RecordSaver, then stores the returned id
 * and caches the object, and delete removes the row and the cache entry and clears the id.
 * findById answers from the cache first and falls back to a single-row query.
 */
package at.ixdavan.bauinf.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;

import at.ixdavan.bauinf.db.poi.DatabaseObject;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.Table;
import at.ixdavan.bauinf.utils.UtmCoordinate;

public class GlobalCoordinate extends DatabaseObject {

    private static final Logger logger = Logger.getLogger(GlobalCoordinate.class);

    public GlobalCoordinate(double latitude, double longitude) {
        this(null, latitude, longitude);
    }

    public GlobalCoordinate(UtmCoordinate utm) {
        this(null, utm.getLatitude(), utm.getLongitude());
    }

    /**
     * Only loading passes a real id here; the public constructors pass null, so their objects
     * count as not yet persisted until save.
     */
    private GlobalCoordinate(Integer id, double latitude, double longitude) {
        super();
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public Integer getId() {
        return this.id;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    @Override
    public boolean save() {
        RecordSaver saver = new RecordSaver(this);
        saver.setValue(Column.LATITUDE, this.latitude);
        saver.setValue(Column.LONGITUDE, this.longitude);

        Integer id2 = saver.save();

        // An object that already had an id must get the same id back; this is checked only when
        // assertions are enabled.
        assert this.id == null || id2.equals(this.id);
        this.id = id2;

        // Caching after every save lets a later findById with this id return this very object
        // instead of querying.
        instanceCache.put(this.id, this);

        return true;
    }

    @Override
    public boolean delete() {
        // An object that was never saved counts as successfully deleted without touching the
        // database.
        boolean success = this.id == null;

        if (!success) {
            success = RecordDeleter.deleteItem(this);
            // The cache entry and the id are dropped even when deleteItem returned false, so the
            // object then looks unsaved either way.
            instanceCache.remove(this.id);
            this.id = null;
        }

        return success;
    }

    public static synchronized GlobalCoordinate findById(final int id) {
        GlobalCoordinate instance = instanceCache.get(id);

        if (instance == null) {
            // When no row matches, null is returned and nothing is cached, so the next call for
            // that id queries again.
            instance = loadFromDatabase(id);
        }

        return instance;
    }

    private static synchronized GlobalCoordinate loadFromDatabase(final int id) {

        PreparedStatement stmt = null;
        ResultSet resultSet = null;

        GlobalCoordinate instance = null;

        try {
            final String query = "SELECT latitude, longitude FROM global_coordinate WHERE id = ?";

            stmt = CadmsDB.getInstance().prepare(query);
            stmt.setInt(1, id);

            resultSet = stmt.executeQuery();

            if (resultSet.next()) {
                final double latitude = resultSet.getDouble("latitude");
                final double longitude = resultSet.getDouble("longitude");

                instance = new GlobalCoordinate(id, latitude, longitude);

                instanceCache.put(instance.getId(), instance);
            }

            // The id is expected to match at most one row; a second row is caught only with
            // assertions enabled.
            assert !resultSet.next();
        } catch (final SQLException ex) {
            logger.error("could not load GlobalCoordinate instance, id=" + id, ex);
            // The SQLException is logged and rethrown wrapped, while the finally block still
            // releases the result set and statement.
            throw new SqlLoadingException(ex);
        } finally {
            CadmsDB.getInstance().closeQuietly(resultSet, stmt);
        }

        return instance;
    }

    private Integer id;
    private double latitude;
    private double longitude;

    private static final Map<Integer, GlobalCoordinate> instanceCache = CadmsDB.createCache();

    public static final Table table = new Table("global_coordinate", "global_coordinate_id_seq", Column.values(), Column.ID);

    @Override
    public Table getTable() {
        return table;
    }

    private enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER), LATITUDE(Type.DOUBLE), LONGITUDE(Type.DOUBLE);

        private final at.ixdavan.bauinf.db.util.Column.Type type;

        private Column(final at.ixdavan.bauinf.db.util.Column.Type type) {
            this.type = type;
        }

        @Override
        public Type getType() {
            return this.type;
        }

        @Override
        public Table getTable() {
            return null;
        }
    }

}
