/*
 * Links one screen element, and optionally one of its placements, to a UserList at a given rank in
 * the user_list_entry table. An entry holds either row ids, when read from the database, or the
 * objects themselves, when built in code; each getter turns a stored id into its object on first
 * use. Loaded entries are kept in a static cache keyed by id, so lookups by id, list or element
 * reuse instances. UserList creates, ranks, saves and deletes entries, and save writes the ids of
 * the referenced list, element and placement together with the rank.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.poi.DatabaseObject;
import at.ixdavan.bauinf.db.poi.ElementPlacement;
import at.ixdavan.bauinf.db.poi.Ranked;
import at.ixdavan.bauinf.db.poi.ScreenElement;
import at.ixdavan.bauinf.db.util.IdQuery;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.ResultSetReader;
import at.ixdavan.bauinf.db.util.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class UserListEntry extends DatabaseObject implements Ranked {
    /**
     * The rank every entry starts with until setRank is called, usually by UserList when it
     * renumbers its entries.
     */
    public static final int DEFAULT = 0;
    private static final Logger logger = Logger.getLogger(UserListEntry.class);

    public static final Table TABLE;
    static {
        TABLE = new Table("user_list_entry", "user_list_entry_id_seq",
                UserListEntryColumn.values(), UserListEntryColumn.ID);
    }

    private static final Map<Integer, UserListEntry> instances = CadmsDB.createCache();

    /**
     * The id fields are filled from a database row or by setReferences after a save; the object
     * fields below are filled lazily from them or set directly.
     */
    private Integer id;
    private Integer listId;
    private Integer elementId;
    private Integer placementId;

    /** the rank within the list; starts with zero */
    private int rank = DEFAULT;

    private UserList list;
    private ScreenElement element;
    private ElementPlacement placement;

    private boolean dirty;

    /**
     * Used only for rows read from the database; the entry starts clean because it matches the
     * stored row.
     */
    private UserListEntry(Integer id, Integer listId,
            Integer elementId, Integer placementId, int rank) {
        this.id = id;
        this.listId = listId;
        this.elementId = elementId;
        this.placementId = placementId;
        this.rank = rank;
        dirty = false;
    }

    /**
     * A placement, if given, has to belong to the same element; the entry is dirty because it has
     * no row yet.
     */
    private UserListEntry(UserList list, ScreenElement element,
            ElementPlacement placement) {
        assert placement == null || placement.getScreenElement().equals(element);
        this.list = list;
        this.element = element;
        this.placement = placement;
        dirty = true;
    }

    public UserListEntry(UserList list, ScreenElement element) {
        this(list, element, null);
    }

    public UserListEntry(UserList list, ElementPlacement placement) {
        this(list, placement.getScreenElement(), placement);
    }

    @Override
    public Table getTable() {
        return TABLE;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
        dirty = true;
    }

    /**
     * Resolves the stored list id to its UserList the first time it is needed; an entry built
     * without a list and without an id returns null.
     */
    public UserList getList() {
        if (list == null && listId != null) {
            list = UserList.loadById(listId);
        }
        return list;
    }

    public ScreenElement getElement() {
        if (element == null && elementId != null) {
            element = ScreenElement.getById(elementId);
        }
        return element;
    }

    /**
     * A placement belongs to one element, so changing the element drops both the placement object
     * and its id.
     */
    public void setElement(ScreenElement element) {
        this.element = element;
        elementId = null;
        placement = null;
        placementId = null;
        dirty = true;
    }

    public ElementPlacement getPlacement() {
        if (placement == null && placementId != null) {
            placement = ElementPlacement.findById(placementId);
        }
        return placement;
    }

    public void setPlacement(ElementPlacement placement) {
        // setElement clears the placement, so it is called first
        setElement(placement.getScreenElement());
        this.placement = placement;
        // The placement id is cleared so the stored id cannot disagree with the new placement; it
        // is set again from the placement on the next save.
        placementId = null;
        dirty = true;
    }

    /**
     * Looks in the cache first and only queries the database on a miss; returns null when no row
     * has this id.
     */
    public synchronized static UserListEntry loadById(int id) {
        UserListEntry result = instances.get(id);
        return result != null ? result : loadFromDb(id);
    }

    private synchronized static UserListEntry loadFromDb(int id) {
        UserListEntry result = null;
        ResultSet resultSet = null;
        PreparedStatement stmt = null;
        try {
            stmt = CadmsDB.getInstance()
                    .prepare("SELECT user_list_id, screen_element_id, element_placement_id, rank FROM user_list_entry WHERE id = ?");
            stmt.setInt(1, id);
            resultSet = stmt.executeQuery();
            if (resultSet.next()) {
                int listId = resultSet.getInt("user_list_id");
                int elementId = resultSet.getInt("screen_element_id");
                // The placement column is read through ResultSetReader so it can come back as
                // null, which marks an entry that refers to the element without a placement.
                Integer placementId = ResultSetReader.getInteger(resultSet,
                        "element_placement_id");
                int rank = resultSet.getInt("rank");

                result = new UserListEntry(id, listId, elementId, placementId,
                        rank);
                instances.put(result.getId(), result);
            }
        }
        catch (SQLException e) {
            logger.error("could not load UserListEntry instance id=" + id, e);
            throw new SqlLoadingException(e);
        }
        finally {
            CadmsDB.getInstance().closeQuietly(resultSet, stmt);
        }
        return result;
    }

    /**
     * Generates a list of all entries in the given list, ordered by the rank
     * value (ascending).
     */
    public synchronized static List<UserListEntry> findByList(UserList list) {
        List<UserListEntry> result = new ArrayList<UserListEntry>();
        // Ids are fetched by list reference and each entry is loaded through the cache, then
        // sorted because the query itself sets no order.
        for (Integer id : IdQuery.findIds(TABLE,
                UserListEntryColumn.USER_LIST_ID, list)) {
            result.add(loadById(id));
        }
        Collections.sort(result, Ranked.ASCENDING);
        return result;
    }

    public synchronized static List<UserListEntry>
            findByElement(ScreenElement element)
    {
        // Unlike findByList, the result is not sorted here.
        List<UserListEntry> result = new ArrayList<UserListEntry>();
        for (Integer id : IdQuery.findIds(TABLE,
                UserListEntryColumn.SCREEN_ELEMENT_ID, element)) {
            result.add(loadById(id));
        }
        return result;
    }

    @Override
    public synchronized boolean save() {
        boolean result = true;
        // A new entry is always saved; a loaded one only once one of its setters has marked it
        // dirty.
        boolean save = id == null || dirty;
        if (save) {
            // The getters resolve any ids still unloaded, so every reference is written from its
            // object; the list needs an id at this point, which UserList ensures by saving itself
            // before its entries.
            UserList list = getList();
            ScreenElement element = getElement();
            ElementPlacement placement = getPlacement();
            RecordSaver rs = new RecordSaver(
                    this);
            rs.setValue(UserListEntryColumn.USER_LIST_ID, list);
            rs.setValue(UserListEntryColumn.SCREEN_ELEMENT_ID, element);
            rs.setValue(UserListEntryColumn.ELEMENT_PLACEMENT_ID, placement);
            rs.setValue(UserListEntryColumn.RANK, rank);
            int newId = rs.saveWithColumns(UserListEntryColumn.USER_LIST_ID,
                    UserListEntryColumn.SCREEN_ELEMENT_ID,
                    UserListEntryColumn.ELEMENT_PLACEMENT_ID);
            // After the write, the stored ids are replaced with those of the saved objects and the
            // new row id, so they match what is in the database.
            setReferences(newId, list, element, placement);
            instances.put(getId(), this);
        }
        return result;
    }

    private void setReferences(Integer newId, UserList list,
            ScreenElement element, ElementPlacement placement)
    {
        this.id = newId != null ? newId : null;
        this.listId = list != null ? list.getId() : null;
        this.elementId = element != null ? element.getId() : null;
        this.placementId = placement != null ? placement.getId() : null;
    }

    @Override
    public boolean delete() {
        // An entry that was never saved has no row, so deleting it reports success without
        // touching the database.
        boolean deleted = id == null;
        if (!deleted) {
            deleted = RecordDeleter.deleteItem(this);
            instances.remove(id);
            // All ids are cleared after the delete, so getId returns null afterwards.
            setReferences(null, null, null, null);
        }
        return deleted;
    }
}
