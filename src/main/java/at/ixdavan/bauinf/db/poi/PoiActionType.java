/*
 * Reads action types, each with a label and description, from the poi_actions table and never
 * writes to it. Instances are created only by loadById and cached per ID; findAll gets every ID
 * from IdLoader and resolves each through findById. The TYPE enum ties two fixed constants to
 * database IDs and turns them into cached PoiActionType objects on demand.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.IdLoader;
import at.ixdavan.bauinf.db.util.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import at.ixdavan.bauinf.db.util.Column;

public class PoiActionType extends DatabaseObject {
    private static final Logger logger = Logger.getLogger(PoiActionType.class);
    public final static Table table = new Table("poi_actions", "poi_actions_id_seq",
        PoiActionType.Column.values(), PoiActionType.Column.ID);
    /**
     * Identity cache keyed by row ID; only loadById adds entries and nothing removes them.
     */
    private static final Map<Integer, PoiActionType> instances = CadmsDB.createCache();

    private String label = null, description = null;
    /**
     * Final and set only by the private constructor, so every instance is a loaded row.
     */
    private final Integer id;

    private PoiActionType(Integer id, String label, String description) {
        this.id = id;
        this.label = label;
        this.description = description;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public Table getTable() {
        return table;
    }

    @Override
    public boolean save() {
        return id != null; // read-only: nothing is written to the DB
    }

    @Override
    public boolean delete() {
        return false; // read-only: nothing is removed from the DB
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public static synchronized PoiActionType findById(int id) {
        // A miss falls to loadById, which returns null when no row exists and caches nothing.
        PoiActionType item = instances.get(id);
        if(item == null)
            item = loadById(id);
        return item;
    }

    private static synchronized PoiActionType loadById(int id) {
        PoiActionType item = null;
        PreparedStatement statement = null;
        ResultSet r = null;
        try {
            statement = CadmsDB.getInstance().prepare("SELECT label, description FROM poi_actions WHERE id = ?");
            statement.setInt(1, id);
            r = statement.executeQuery();
            if(r.next()) {
                String label = r.getString("label");
                String description = r.getString("description");
                item = new PoiActionType(id, label, description);
                // Cached so later findById calls and TYPE lookups reuse this instance.
                instances.put(id, item);
            }
        } catch(SQLException ex) {
            logger.error("could not load PoiActionType instance id=" + id, ex);
            throw new SqlLoadingException(ex);
        } finally {
            CadmsDB.getInstance().closeQuietly(r, statement);
        }

        return item;
    }

    public static synchronized List<PoiActionType> findAll() {
        List<PoiActionType> items = new ArrayList<PoiActionType>();
        // Every ID goes through findById, so types already cached are not queried again.
        for(int id : IdLoader.loadIds(table)) {
            items.add(findById(id));
        }
        return items;
    }

	/**
	 * Declaration order ID, LABEL, DESCRIPTION is the layout the table descriptor takes from
	 * values().
	 */
	enum Column implements at.ixdavan.bauinf.db.util.Column {
	    ID(Column.Type.INTEGER), LABEL(Column.Type.VARCHAR), DESCRIPTION(Column.Type.VARCHAR);

	    private final Column.Type type;

	    Column(Column.Type type) {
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

	public enum TYPE {
	    ACTIVE(0), PASSIVE(1); // ids of the matching rows in poi_actions

	    private final int idInDatabase;

	    TYPE(int idInDatabase) {
	        this.idInDatabase = idInDatabase;
	    }

	    public PoiActionType getActionType() {
	        // Each call goes through findById, so after the first load the cached instance is
	        // returned; if the row is missing the result is null.
	        return PoiActionType.findById(idInDatabase);
	    }
	}
}
