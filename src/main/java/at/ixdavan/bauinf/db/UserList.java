/*
 * Keeps a named, user-owned list of screen elements in the user_lists table, each element held
 * through one UserListEntry. Loaded lists are kept in a static cache keyed by id, so loadById,
 * loadAll and loadByLabel hand back the same instance for the same row. Membership is read lazily
 * on first use into an insertion-ordered map from element to entry, and edits only change that
 * map, a set of removed entries and the dirty flag. Nothing reaches the database until save, which
 * writes the list row, then renumbers and saves every current entry and deletes the removed ones.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.poi.DatabaseObject;
import at.ixdavan.bauinf.db.poi.ElementPlacement;
import at.ixdavan.bauinf.db.poi.ScreenElement;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.Table;
import at.ixdavan.bauinf.utils.ApplicationState;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class UserList extends DatabaseObject {
    private static final Logger logger = Logger.getLogger(UserList.class);

    public static final Table TABLE;
    static {
        TABLE = new Table("user_lists", "user_lists_id_seq",
                UserListColumn.values(), UserListColumn.ID);
    }

    /**
     * Shared across all lists: loadFromDb and save put instances here, and delete takes them out
     * after the row is gone.
     */
    private static Map<Integer, UserList> instances = CadmsDB.createCache();

    private Integer id = null;
    private String label = null;
    private String description = null;
    private Date created = null;
    private Date modified = null;
    private UUID owner = null;

    /** entries that should be deleted */
    private final Set<UserListEntry> entries = new HashSet<UserListEntry>();

    /**
     * Null until initPlacementMap runs; keyed by element, so one element appears at most once per
     * list, and the iteration order is the entry order that reindexEntries turns into ranks.
     */
    private Map<ScreenElement, UserListEntry> placementsByElement = null;
    /**
     * Set whenever label, description or membership change; save only writes when this is set or
     * the list has no id yet.
     */
    private boolean dirty;

    /**
     * Used both for new lists and for rows read back from the database; a list without an id
     * starts dirty so the first save always inserts it.
     */
    private UserList(Integer id, String label, String description,
            Date created, Date modified, UUID owner)
    {
        assert label != null && !label.isEmpty() && created != null;
        this.id = id;
        this.label = label;
        this.description = description;
        this.created = created;
        this.modified = modified;
        this.owner = owner;
        this.dirty = id == null;
    }

    public UserList(String label, String description) {
        // A new list has no id, is owned by this device and is created now; it is written to the
        // database by save.
        this(null, label, description, new Date(), null, ApplicationState.getDeviceId());
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public Table getTable() {
        return TABLE;
    }

    public UUID getOwner() {
        return owner;
    }

    public Date getModified() {
        return modified;
    }

    public Date getCreated() {
        return created;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        this.dirty = true;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        this.dirty = true;
    }

    /**
     * Returns a copy, so callers can change the result without affecting the list; the order
     * matches the rank order read from the database plus later additions at the end.
     */
    public List<ScreenElement> getElements() {
        initPlacementMap();
        return new ArrayList<ScreenElement>(placementsByElement.keySet());
    }

    public List<UserListEntry> getEntries() {
        initPlacementMap();
        return new ArrayList<UserListEntry>(placementsByElement.values());
    }

    public ElementPlacement getPlacement(ScreenElement element) {
        initPlacementMap();
        UserListEntry entry = placementsByElement.get(element);
        return entry != null ? entry.getPlacement() : null;
    }

    /**
     * Adding an element that is already present does nothing and leaves the list clean.
     */
    public void addElement(ScreenElement element) {
        initPlacementMap();
        if (!placementsByElement.containsKey(element)) {
            UserListEntry entry = new UserListEntry(this, element);
            placementsByElement.put(element, entry);
            dirty = true;
        }
    }

    /**
     * If the placement's element is already in the list, the existing entry is kept and the new
     * placement is ignored.
     */
    public void addPlacement(ElementPlacement placement) {
        initPlacementMap();
        ScreenElement element = placement.getScreenElement();
        if (!placementsByElement.containsKey(element)) {
            UserListEntry entry = new UserListEntry(this, placement);
            placementsByElement.put(element, entry);
            dirty = true;
        }
    }

    public UserListEntry removeElement(ScreenElement element) {
        initPlacementMap();
        UserListEntry entry = placementsByElement.remove(element);
        if (entry != null) {
            // Removed entries are remembered so the next save or delete can remove their rows.
            entries.add(entry);
            dirty = true;
        }
        return entry;
    }

    /**
     * Looks in the cache first and only queries the database on a miss; returns null when no row
     * has this id.
     */
    public synchronized static UserList loadById(int id) {
        UserList result = instances.get(id);
        return result != null ? result : loadFromDb(id);
    }

    private synchronized static UserList loadFromDb(int id) {
        UserList result = null;
        ResultSet resultSet = null;
        PreparedStatement stmt = null;
        try {
            stmt = CadmsDB.getInstance()
                 .prepare("SELECT label, description, created, modified, owner FROM user_lists WHERE id = ?");
            stmt.setInt(1, id);
            resultSet = stmt.executeQuery();
            if (resultSet.next()) {
                String label = resultSet.getString("label");
                String description = resultSet.getString("description");
                Date created = CadmsDB.toDate(resultSet.getTimestamp("created"));
                Date modified = CadmsDB.toDate(resultSet.getTimestamp("modified"));
                UUID owner = CadmsDB.getUuid(resultSet, "owner");
                result = new UserList(id, label, description, created, modified, owner);
                instances.put(result.getId(), result);
            }
            // The lookup is by primary key, so a second row would break the one-row-per-id rule.
            assert !resultSet.next();
        }
        catch (SQLException e) {
            logger.error("could not load UserList instance id=" + id, e);
            // SQL errors are logged and rethrown unchecked, so callers of loadById never see a
            // checked SQLException.
            throw new SqlLoadingException(e);
        }
        finally {
            CadmsDB.getInstance().closeQuietly(resultSet, stmt);
        }
        return result;
    }

    /**
     * Load all UserLists from the database, ordered by label.
     */
    public synchronized static List<UserList> loadAll()
            throws SQLException
    {
        ResultSet resultSet = null;
        List<UserList> result = new ArrayList<UserList>();
        PreparedStatement stmt = null;
        try {
            // Only ids are read here; each list is then built or taken from the cache through
            // loadById, and an SQLException from this query reaches the caller unwrapped.
            stmt = CadmsDB.getInstance().prepare("SELECT id FROM user_lists ORDER BY label");
            resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                result.add(loadById(resultSet.getInt("id")));
            }
        }
        finally {
            CadmsDB.getInstance().closeQuietly(resultSet, stmt);
        }
        return result;
    }

    public synchronized static List<UserList> loadByLabel(String label) {
        ResultSet resultSet = null;
        List<UserList> result = new ArrayList<UserList>();
        PreparedStatement stmt = null;
        try {
            // Both sides are upper-cased, so the match ignores case, for example a label of 'Site
            // A' is found by 'site a'; a null label throws a NullPointerException at toUpperCase.
            String statement = "SELECT id FROM user_lists WHERE upper(label) = ? ORDER BY label";
            stmt = CadmsDB.getInstance().prepare(statement);
            stmt.setString(1, label.toUpperCase());
            resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                result.add(loadById(resultSet.getInt("id")));
            }
        }
        catch (SQLException e) {
            logger.error("error loading UserLists for label=" + label, e);
            throw new SqlLoadingException(e);
        }
        finally {
            CadmsDB.getInstance().closeQuietly(resultSet, stmt);
        }
        return result;
    }

    @Override
    public synchronized boolean save() {
        boolean result = true;
        // The map must be loaded before the list is written, because reindexEntries renumbers and
        // saves its entries.
        initPlacementMap();
        // check if we have to save this instance to the database
        if (id == null || dirty) {
            // save this list to the database
            modified = new Date();
            RecordSaver rs = new RecordSaver(this);
            rs.setValue(UserListColumn.LABEL, label);
            rs.setValue(UserListColumn.DESCRIPTION, description);
            rs.setValue(UserListColumn.CREATED, created);
            rs.setValue(UserListColumn.MODIFIED, modified);
            rs.setValue(UserListColumn.OWNER, owner);
            Integer newId = rs.save();
            assert id == null || id.equals(newId);
            if (id == null) {
                id = newId;
            }
            // Caching happens only after the id is known, since the cache is keyed by id.
            instances.put(id, this);
            // reorder the entries and save them at the same time
            reindexEntries();
            dirty = false;
        }
        return result;
    }

    /**
     * Gives the current entries consecutive ranks from zero in map order and saves each one; for
     * example with entries A, B, C and B removed, A gets rank 0, C gets rank 1, and B is deleted
     * afterwards.
     */
    private void reindexEntries() {
        initPlacementMap();
        List<ScreenElement> elements
            = new ArrayList<ScreenElement>(placementsByElement.keySet());
        for (int rank = 0; rank < elements.size(); ++rank) {
            ScreenElement el = elements.get(rank);
            UserListEntry entry = placementsByElement.get(el);
            // An entry still in the list is taken out of the removal set before saving, so the
            // delete pass below only touches entries that are no longer in the list.
            entries.remove(entry);
            entry.setRank(rank);
            entry.save();
        }
        // delete the entries that were removed from the list
        saveEntries(entries);
        // Cleared after deletion so the same entries are not deleted again on the next save.
        entries.clear();
    }

    @Override
    public synchronized boolean delete() {
        initPlacementMap();
        // A list that was never saved has no row, so deleting it reports success without touching
        // the database.
        boolean result = id == null;
        if (!result) {
            // Removed entries and all current entries are deleted before the list row itself.
            saveEntries(entries);
            saveEntries(placementsByElement.values());
            result = RecordDeleter.deleteItem(this);
            if (result) {
                // The cache entry is dropped only when the row was actually deleted.
                instances.remove(id);
            }
        }
        return result;
    }

    /** Deletes the given entries; returns true if all were deleted. */
    private synchronized static boolean saveEntries(Collection<UserListEntry> entries) {
        boolean result = true;
        for (UserListEntry entry : entries) {
            boolean success = entry.delete();
            result = result && success;
        }
        return result;
    }

    /**
     * Runs once per instance; for a saved list it reads the entries in ascending rank order
     * through findByList, while a new list starts empty.
     */
    private void initPlacementMap() {
        if (placementsByElement == null) {
            placementsByElement = new LinkedHashMap<ScreenElement, UserListEntry>();
            if (id != null) {
                List<UserListEntry> entries = UserListEntry.findByList(this);
                for (UserListEntry entry : entries) {
                    placementsByElement.put(entry.getElement(), entry);
                }
            }
        }
    }
}
