/*
 * Links a screen element and a POI category to a list of area positions, with a type that is
 * either POSITION or ACTIVITY, and persists this in the element_placement table. A loaded
 * placement holds only the ids of its category and screen element and resolves them on first
 * access; its positions are loaded on first use through AreaPosition.loadByPlacement. setPositions
 * links new positions to this placement and records stored ones dropped from the list as orphans.
 * save writes the placement row before saving positions and deleting orphans. delete removes the
 * dependent actions and positions before the row itself. Instances are shared through a static
 * id-keyed cache.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.db.util.IdQuery;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ElementPlacement extends DatabaseObject {
    private static final Logger logger = Logger.getLogger(ElementPlacement.class);

    public static final Table table = new Table("element_placement", "element_placement_id_seq",
            ElementPlacement.Column.values(),
            ElementPlacement.Column.ID);

    private static final Map<Integer, ElementPlacement> instanceCache = CadmsDB.createCache();

    /**
     * Null means the positions are not loaded yet; loadPositions fills the list on first use.
     */
    private List<AreaPosition> positions = null;
    /**
     * Positions taken out of the list by setPositions; deleteOrphans deletes them during save or
     * delete.
     */
    private final Set<AreaPosition> orphanedPositions = new HashSet<AreaPosition>();

    private Integer id;
    private final ElementPlacement.Type type;
    /**
     * These two ids come from a loaded row; getCategory and loadScreenElement turn them into the
     * category and screenElement objects.
     */
    private Integer topologyCategoryId;
    private Integer screenElementId;
    /**
     * True after a change that must be written; save does nothing only when the placement has an
     * id and this is false.
     */
    private boolean dirty;
    private PoiCategory category;
    private ScreenElement screenElement;

    /**
     * constructors
     */
    private ElementPlacement(Integer id, ElementPlacement.Type type, Integer topologyCategoryId, Integer screenElementId) {
        // Called only by loadById; positions stay null so they are loaded lazily.
        this.id = id;
        this.type = type;
        this.topologyCategoryId = topologyCategoryId;
        this.screenElementId = screenElementId;
        dirty = false;
    }

    public ElementPlacement(List<AreaPosition> positions, ElementPlacement.Type type, PoiCategory category, ScreenElement screenElement) {
        this.positions = positions;
        this.type = type;
        this.category = category;
        this.screenElement = screenElement;
        // Because positions already holds this same list, setPositions finds no orphans here and
        // only links each position to this placement.
        setPositions(positions);

        // Clearing the flag set by setPositions still lets save write, because save always writes
        // while id is null.
        dirty = false;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public Table getTable() {
        return table;
    }

    public static synchronized ElementPlacement findById(int id) {
        // Checks the cache first, then the database; the result is null when no row has this id.
        ElementPlacement placement = instanceCache.get(id);
        if (placement == null) {
            placement = loadById(id);
        }
        return placement;
    }

    public static synchronized List<ElementPlacement> findByScreenElement(ScreenElement screenElement) {
        List<ElementPlacement> placements = new ArrayList<ElementPlacement>();
        // Each id is resolved through findById, so cached instances are reused and only missing
        // ones are queried.
        for (Integer placementId : IdQuery.findIds(table, ElementPlacement.Column.SCREEN_ELEMENT_ID, screenElement)) {
            ElementPlacement placement = findById(placementId);
            placements.add(placement);
        }
        return placements;
    }


    public static synchronized List<ElementPlacement> findByCategory(PoiCategory category) {
        List<ElementPlacement> placements = new ArrayList<ElementPlacement>();
        for (Integer placementId : IdQuery.findIds(table, ElementPlacement.Column.TOPOLOGY_CATEGORY_ID, category)) {
            ElementPlacement model = findById(placementId);
            placements.add(model);
        }
        return placements;
    }


    private static synchronized ElementPlacement loadById(int id) {
        ElementPlacement placement = null;
        ResultSet resultSet = null;
        PreparedStatement statement = null;
        try {
            statement = CadmsDB.getInstance().prepare("SELECT * FROM element_placement WHERE id = ?");
            statement.setInt(1, id);
            resultSet = statement.executeQuery();

            if (resultSet.next()) {
                // fromDbVal throws IllegalArgumentException for an unknown stored value; it is not
                // an SQLException, so it is not caught below.
                ElementPlacement.Type type = ElementPlacement.Type.fromDbVal(resultSet.getInt("type"));
                // getInt reads a NULL column as 0, so a missing reference becomes id 0, not null.
                int categoryId = resultSet.getInt("topology_category_id");
                int screenElementId = resultSet.getInt("screen_element_id");
                placement = new ElementPlacement(id, type, categoryId, screenElementId);
                instanceCache.put(placement.getId(), placement);
            } else {
                logger.error("no element_placement entry exists with id = " + id);
            }

            // there should be only one row propagated from the database
            assert (!resultSet.next());
        } catch (SQLException e) {
            logger.error("could not load from element_placement item id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQuietly(resultSet, statement);
        }

        return placement;
    }


    public ElementPlacement.Type getType() {
        return type;
    }

    public PoiCategory getCategory() {
        // Resolved only once; later calls return the stored category.
        if (category == null && topologyCategoryId != null) {
            category = PoiCategory.findById(topologyCategoryId);
        }
        return category;
    }

    public ScreenElement getScreenElement() {
        loadScreenElement();
        return screenElement;
    }

    void setScreenElement(ScreenElement screenElement) {
        // Loads the current element first, so a placement read from the database also refuses a
        // different screen element.
        loadScreenElement();
        if (this.screenElement != null && !this.screenElement.equals(screenElement)) {
            throw new RuntimeException("Changing the ScreenElement to which an ElementPlacment instance is linked to is not allowed.");
        }
        // Setting an equal screen element changes nothing and keeps earlier unsaved changes dirty.
        if (!screenElement.equals(this.screenElement)) {
            this.screenElement = screenElement;
            dirty = true;
        }
    }

    private void loadScreenElement() {
        if (screenElement == null && screenElementId != null) {
            screenElement = ScreenElement.getById(screenElementId);
        }
    }

    public List<AreaPosition> getPositions() {
        loadPositions();
        return positions;
    }


    /**
     * Example: stored positions [A, B] replaced by [B, C] link C to this placement and record A as
     * an orphan.
     */
    public synchronized void setPositions(List<AreaPosition> newPositions) {
        for (AreaPosition position : newPositions) {
            position.setPlacement(this);
        }
        // loaded first, so stored positions dropped from the list are deleted on the next save
        loadPositions();
        Set<AreaPosition> orphaned = new HashSet<AreaPosition>(positions);
        orphaned.removeAll(newPositions);
        orphanedPositions.addAll(orphaned);
        positions = newPositions;

        dirty = true;
    }


    @Override
    public synchronized boolean save() {
        // Only a stored placement with no pending change skips writing and reports success.
        boolean result = id != null && !dirty;
        if (!result) {
            // getCategory loads the category of a placement read from the database, which holds
            // only its id.
            if (getCategory() == null || getScreenElement() == null || getScreenElement().getId() == null) {
                throw new IllegalStateException("neither the topology category nor the screen element or its ID are allowed to be null");
            }

            // getCategory and getScreenElement above have already filled the category and
            // screenElement fields, so both are set here.
            RecordSaver saver = new RecordSaver(this);
            saver.setValue(ElementPlacement.Column.TYPE, type.dbVal);
            saver.setValue(ElementPlacement.Column.TOPOLOGY_CATEGORY_ID, category);
            saver.setValue(ElementPlacement.Column.SCREEN_ELEMENT_ID, screenElement);
            // The row is written before the positions, whose rows refer to this placement.
            id = saver.saveWithColumns(ElementPlacement.Column.SCREEN_ELEMENT_ID);
            instanceCache.put(id, this);
            // Keeps the stored id in step with the element that was written.
            screenElementId = screenElement.getId();

            result = true;

            // AreaPosition.save writes nothing for positions that already have an id, so only new
            // positions are inserted.
            for (AreaPosition position : positions) {
                boolean success = position.save();
                result = result && success;
            }

            // If any position failed, the placement stays dirty so the next save tries again.
            dirty = !result;

            // A failure to delete orphans is only logged and does not change the result.
            if (!deleteOrphans()) {
                logger.error("could not delete some no longer used AreaPosition instances");
            }
        }
        return result;
    }

    @Override
    public synchronized boolean delete() {
        boolean result = false;
        if (id == null) {
            result = true;
        }
        if (!result) {
            // Positions are loaded first, so stored positions are deleted even if never accessed
            // before.
            loadPositions();
            // Actions referring to this placement are deleted before the placement row.
            List<ElementAction> actions = ElementAction.getByPlacement(this);
            boolean actionsDeleted = ElementAction.deleteAll(actions, true);
            boolean positionsDeleted = deletePositions(positions);
            boolean orphansDeleted = deleteOrphans();
            boolean deletionResult = RecordDeleter.deleteItem(this);
            // The cache entry and id are dropped only when the row was actually deleted.
            if (deletionResult) {
                instanceCache.remove(id);
                id = null;
            }
            // Every step runs even after an earlier failure; the result is true only if all four
            // succeeded.
            result = deletionResult && actionsDeleted && orphansDeleted && positionsDeleted;
        }
        return result;
    }

    private synchronized boolean deleteOrphans() {
        // delete the orphaned position instances
        orphanedPositions.removeAll(positions);
        boolean success = deletePositions(orphanedPositions);
        orphanedPositions.clear();
        return success;
    }

    private static boolean deletePositions(Collection<AreaPosition> positions) {
        boolean success = true;
        for (AreaPosition position : positions) {
            boolean s = position.delete();
            success = success && s;
        }
        return success;
    }


    /**
     * An unsaved placement gets an empty list without a database query.
     */
    private void loadPositions() {
        if (positions == null) {
            if (id == null) {
                positions = new ArrayList<AreaPosition>();
            } else {
                positions = AreaPosition.loadByPlacement(this);
            }
        }
    }

	/**
	 * dbVal is the integer stored in the type column; save writes it and loadById maps it back
	 * through fromDbVal.
	 */
	public enum Type {
	    POSITION(0),
	    ACTIVITY(1);

	    final int dbVal;

	    private Type(int dbVal) {
	        this.dbVal = dbVal;
	    }

	    public static Type fromDbVal(int dbVal) {
	        // Linear search over both constants; any other stored value raises
	        // IllegalArgumentException.
	        for (Type type : values()) {
	            if (type.dbVal == dbVal) {
	                return type;
	            }
	        }
	        throw new IllegalArgumentException("unknown database key: " + dbVal);
	    }

	}

    /**
     * Columns of the table; values() gives the column layout used for INSERT.
     */
    public static enum Column implements at.ixdavan.bauinf.db.util.Column {
        /**
         * Type here resolves to the column type inherited from the implemented interface, not to
         * ElementPlacement.Type, because inherited member types shadow those of the enclosing
         * class.
         */
        ID(Type.INTEGER),
        SCREEN_ELEMENT_ID(Type.ITEM_REF),
        TOPOLOGY_CATEGORY_ID(Type.ITEM_REF),
        TYPE(Type.INTEGER);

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
