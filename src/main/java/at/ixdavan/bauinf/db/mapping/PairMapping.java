/*
 * Models a ranked, stored link between a primary and a secondary database item, while subclasses
 * supply the columns, a per-class cache and a loader for each side. A mapping is built either from
 * the two items, as a new link, or from their ids when read from the database; in that case the
 * items are loaded on first access. getOrLoad serves mappings from the cache or reads the row by
 * id through a MappingRowHandler, which calls back into createMapping. findRelated collects ids
 * matching the given items, resolves each through getOrLoad and sorts by rank. save and delete
 * write or remove the row and keep the cache in step.
 */
package at.ixdavan.bauinf.db.mapping;

import at.ixdavan.bauinf.db.poi.DatabaseItem;
import at.ixdavan.bauinf.db.poi.DatabaseObject;
import at.ixdavan.bauinf.db.poi.Ranked;
import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.IdQuery;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.SelectQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class PairMapping<P extends DatabaseItem, S extends DatabaseItem> extends DatabaseObject  implements Ranked {

    private static final Logger logger = Logger.getLogger(PairMapping.class);

    /**
     * Order-Rank-Listener
     */
    private RankListener listener = null;

    /**
     * The primary element of this mapping.
     */
    private P primary;

    /**
     * The secondary element of this mapping.
     */
    private S secondary;

    private Integer id;
    /**
     * These are the ids of the two items, filled by the id-based constructor or by save.
     * getPrimary and getSecondary use them to load an item that is not yet held.
     */
    private Integer primaryId;
    private Integer secondaryId;
    /**
     * This rank is written to the rank column on save; it stays 0 when the two-item constructor
     * without a rank is used.
     */
    private int orderRank = 0;


    /**
     * Creates an unsaved mapping; id stays null until save assigns one.
     */
    protected PairMapping(P primary, S secondary, int orderRank) {
        this.primary = primary;
        this.secondary = secondary;
        this.orderRank = orderRank;
    }

    /**
     * Only for internal use!
     */
    protected PairMapping(Integer id, Integer primaryId, Integer secondaryId, int orderRank) {
        // primary and secondary stay null here; getPrimary and getSecondary load them lazily from
        // these ids.
        this.id = id;
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        this.orderRank = orderRank;
    }

    /**
     * The Ranked-interface only works if there is ALWAYS a "rank"-column in the database!!!
     */
    protected PairMapping(P primary, S secondary) {
        this(primary, secondary, 0);
    }

    @Override
    public Integer getId() {
        return id;
    }

    /**
     * implements the 'Ranked' interface: getRank()
     */
    @Override
    public int getRank() {
        return orderRank;
    }

    /**
     * sets the rank - fires the RankListener
     */
    public void setOrderRank(int rank) {
        // Only a real change notifies: with rank 2, setOrderRank(5) calls onRankChanged(this, 2),
        // while a repeated setOrderRank(5) does nothing. The new rank is stored before the call,
        // so the listener already sees it through getRank.
        if (orderRank != rank) {
            int oldRank = orderRank;
            this.orderRank = rank;
            if (listener != null)
                listener.onRankChanged(this, oldRank);
        }
    }

    /**
     * Registers the listener. Only one is supported.
     */
    public void setListener(RankListener listener) {
        this.listener = listener;
    }

    public void removeListener(RankListener l) {
        // The check is by identity: only the registered instance is cleared, a different instance
        // leaves it in place and logs a warning, and nothing happens when none is registered.
        if (listener == l)
            listener = null;
        else if (listener != null)
            logger.warn("unknown OrderRankListener instance");
    }

    protected P getPrimary() {
        // The item is loaded at most once and then kept in the field; with neither item nor id,
        // null is returned.
        if (primary == null && primaryId != null)
            primary = loadPrimary(primaryId);
        return primary;
    }

    protected S getSecondary() {
        if (secondary == null && secondaryId != null)
            secondary = loadSecondary(secondaryId);
        return secondary;
    }

    protected synchronized PairMapping<P, S> getOrLoad(int id) {
        // On a cache hit the stored instance is returned, so repeated lookups of an id give the
        // same object until delete removes it.
        PairMapping<P, S> map = getCache().get(id);
        return map == null ? createAndCache(id) : map;
    }

    private synchronized PairMapping<P, S> createAndCache(int id) {
        // This reads the row with this id, the handler turns it into a new mapping through
        // createMapping, and that instance is cached under its id.
        SelectQuery query = new SelectQuery(getTable());
        query.addRestriction(getTable().getIdColumn(), id);
        MappingRowHandler handler = newResultHandler();
        query.executeWithHandler(handler);

        PairMapping<P, S> result = (PairMapping<P, S>) handler.getResult();
        getCache().put(result.getId(), result);
        return result;
    }

    protected synchronized List<?> findRelated(P primaryElement, S secondaryElement) {
        List<PairMapping<P, S>> result = new ArrayList<>();

        IdQuery query = new IdQuery(getTable());
        // Each given item narrows the query to its column; a null item adds no restriction.
        if (primaryElement != null) {
            hasId(primaryElement, true);
            query.addRestriction(getPrimaryColumn(), primaryElement);
        }
        if (secondaryElement != null) {
            hasId(secondaryElement, true);
            query.addRestriction(getSecondaryColumn(), secondaryElement);
        }

        // Each id goes through getOrLoad, so cached instances are reused instead of being rebuilt.
        for (Integer id : query.loadIds()) {
            result.add(getOrLoad(id));
        }

        //sort mappings by rank
        if (result.size() > 1)
            Collections.sort(result, Ranked.ASCENDING);
        return result;
    }

    @Override
    public final synchronized boolean save() {

        // Both items are resolved first, which loads them from their ids if this mapping was read
        // from the database.
        P primaryElement = getPrimary();
        S secondaryElement = getSecondary();

        // A missing primary item, or one without an id, is refused before anything is written.
        if (primaryElement == null || primaryElement.getId() == null)
            throw new IllegalStateException("primaryElement must be set and have non-null ID: " + primaryElement);

        RecordSaver saver = new RecordSaver(this);
        saver.setValue(getPrimaryColumn(), primaryElement);
        saver.setValue(getSecondaryColumn(), secondaryElement);
        saver.setValue(getRankColumn(), orderRank);
        // Because save is final, subclasses add their own columns through getExtraValues; null or
        // an empty map adds nothing.
        Map<? extends Column, Object> extras = getExtraValues();
        if (extras != null && extras.size() > 0)
            for (Map.Entry<? extends Column, Object> entry : extras.entrySet())
                saver.setValue(entry.getKey(), entry.getValue());

        // The id returned by the saver becomes this mapping's id, along with the current ids of
        // both items, and the mapping is then cached under it.
        Integer id = saver.saveWithColumns(getPrimaryColumn());

        applyIds(id, primaryElement, secondaryElement);

        getCache().put(getId(), this);

        return true;
    }

    protected Map<? extends Column, Object> getExtraValues() {
        return null;
    }

    private void applyIds(Integer id, P primaryElement, S secondaryElement) {
        this.id = id;
        primaryId = primaryElement.getId();
        secondaryId = secondaryElement.getId();
    }

    @Override
    public boolean delete() {

        // An unsaved mapping counts as deleted without a database call. Otherwise the cache entry
        // and id are cleared after the delete attempt whatever it returned, so a second delete
        // returns true.
        boolean success = id == null;
        if (success == false) {
            success = RecordDeleter.deleteItem(this);
            getCache().remove(id);
            id = null;
        }
        return success;
    }

    protected MappingRowHandler newResultHandler() {
        return new MappingRowHandler(this);
    }

    /**
     * MappingRowHandler calls this for each loaded row, and the subclass builds its own mapping
     * type from the ids and rank.
     */
    protected abstract PairMapping<P, S> createMapping(Integer id, Integer primaryElementId, Integer secondaryElementId, int rank);

    /**
     * Per subclass cache keyed by mapping id; getOrLoad and save fill it.
     */
    protected abstract Map<Integer, PairMapping<P, S>> getCache();

    protected abstract Column getPrimaryColumn();

    protected abstract Column getSecondaryColumn();

    protected abstract Column getRankColumn();

    protected abstract P loadPrimary(int id);

    protected abstract S loadSecondary(int id);
}
