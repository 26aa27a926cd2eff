/*
 * Links a POI to a QuestionGroup as one row of poi_question_group_intersect, with an order rank,
 * on top of PairMapping. The subclass supplies the table, the three key columns, a shared cache
 * and how each end is resolved: POI.findById for the primary end and QuestionGroup.findById for
 * the secondary. Static lookups run through a single finder instance with no ends set. They call
 * the base class's getOrLoad and findRelated and cast the results to this class.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.mapping.PairMapping;
import at.ixdavan.bauinf.db.poi.DatabaseItem;
import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Table;

import java.util.List;
import java.util.Map;

public class PoiQuestionGroupRelation extends PairMapping<POI, QuestionGroup>
{
    public static final Table table = new Table("poi_question_group_intersect",
            "poi_question_group_intersect_id_seq", PoiQuestionGroupRelation.Column.values(), PoiQuestionGroupRelation.Column.ID);

    /**
     * Returned by getCache on every instance, including finder, so all of them see one map.
     */
    private static final Map<Integer, PairMapping<POI, QuestionGroup>> cache = CadmsDB.createCache();
    private static final PoiQuestionGroupRelation finder = new PoiQuestionGroupRelation(null, null);

    @Override
    protected PairMapping createMapping(Integer group, Integer poi,
                                        Integer orderRank, int id)
    {
        // The four arguments are passed by position to newRelation, whose first two are the POI id
        // and the group id.
        return newRelation(group, poi, orderRank, id);
    }

    @Override
    protected POI loadPrimary(int primaryId)
    {
        return createAndCache(primaryId);
    }

    @Override
    protected QuestionGroup loadSecondary(int secondaryId)
    {
        return findGroup(secondaryId);
    }

    public PoiQuestionGroupRelation(POI poi, QuestionGroup group)
    {
        super(poi, group);
    }

    public PoiQuestionGroupRelation(POI poi, QuestionGroup group, int orderRank)
    {
        super(poi, group, orderRank);
    }

    /**
     * Builds a relation from stored ids rather than objects, and is reachable only through
     * newRelation.
     */
    private PoiQuestionGroupRelation(Integer poiId, Integer groupId,
                                     Integer id, int intersectId)
    {
        super(poiId, groupId, id, intersectId);
    }

    @Override
    public final Table getTable()
    {
        return table;
    }

    protected final PoiQuestionGroupRelation newRelation(Integer poiId, Integer groupId,
                                                         Integer id, int intersectId)
    {
        return new PoiQuestionGroupRelation(poiId, groupId, id, intersectId);
    }

    @Override
    protected final Map<Integer, PairMapping<POI, QuestionGroup>> getCache()
    {
        return cache;
    }

    protected final POI createAndCache(int id)
    {
        return POI.findById(id);
    }

    protected final QuestionGroup findGroup(int id)
    {
        return QuestionGroup.findById(id);
    }

    @Override
    protected final Column getPrimaryColumn()
    {
        return PoiQuestionGroupRelation.Column.POI_ID;
    }

    @Override
    protected final Column getSecondaryColumn()
    {
        return PoiQuestionGroupRelation.Column.QUESTION_GROUP_ID;
    }

    @Override
    protected final Column getRankColumn()
    {
        return PoiQuestionGroupRelation.Column.ORDER_RANK;
    }

    public static synchronized PoiQuestionGroupRelation getById(int id)
    {
        // The base lookup returns a PairMapping, which is cast here to this class.
        return (PoiQuestionGroupRelation) finder.getOrLoad(id);
    }

    public static synchronized PoiQuestionGroupRelation findByPoiAndGroup(POI poi, QuestionGroup group)
    {
        List<?> result = finder.findRelated(poi, group);
        // At most one link is expected per pair, and the assert only runs with assertions enabled.
        // With no link the method returns null, otherwise the first entry.
        assert result.size() < 2;
        return result.size() > 0 ? (PoiQuestionGroupRelation) result.get(0) : null;
    }

    public static synchronized List<PoiQuestionGroupRelation> findByPoi(POI poi)
    {
        // Passes null as the group end, and findByGroup below passes null as the POI end. The
        // unchecked cast returns findRelated's list as this class's type.
        return (List<PoiQuestionGroupRelation>) finder.findRelated(poi, null);
    }

    public static synchronized List<PoiQuestionGroupRelation> findByGroup(QuestionGroup group)
    {
        return (List<PoiQuestionGroupRelation>) finder.findRelated(null, group);
    }

    /**
     * Columns of the table; values() gives the column layout used for INSERT.
     */
    public static enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        POI_ID(Type.ITEM_REF),
        QUESTION_GROUP_ID(Type.ITEM_REF),
        ORDER_RANK(Type.INTEGER);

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
            return null;
        }
    }
}
