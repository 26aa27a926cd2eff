package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.mapping.AbstractFileStore;
import at.ixdavan.bauinf.db.mapping.HasElement;
import at.ixdavan.bauinf.db.mapping.MappingRowHandler;
import at.ixdavan.bauinf.db.mapping.PairMapping;
import at.ixdavan.bauinf.db.poi.DatabaseItem;
import at.ixdavan.bauinf.db.util.Column;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for relations between an item and an {@link AbstractFileStore}
 * that have an associated type, for instance {@link QuestionQuestionFileRelation}.
 *
 * @param <P> Primary element type
 * @param <S> Secondary element type
 * @param <T> Type of the relation
 */
public abstract class QuestionRelation<P extends DatabaseItem, S extends AbstractFileStore, T extends HasElement> extends PairMapping<P, S> {

    /**
     * This runs before the subclass constructor body, so defaultType must not depend on fields set
     * by the subclass.
     */
    private T type = defaultType();

    /**
     * Instantiates a new element.
     *
     * @param primary   primary item of the relation
     * @param secondary secondary item of the relation
     */
    protected QuestionRelation(P primary, S secondary) {
        super(primary, secondary);
    }

    /**
     * Instantiates a new element.
     *
     * @param primary   primary item of the relation
     * @param secondary secondary item of the relation
     * @param type      type to be associated with the relation
     */
    protected QuestionRelation(P primary, S secondary, T type) {
        super(primary, secondary);
        this.type = type;
    }

    /**
     * Instantiates a new element.
     *
     * @param primary   primary item of the relation
     * @param secondary secondary item of the relation
     * @param type      type to be associated with the relation
     * @param rank      rank to be associated with the relation
     */
    protected QuestionRelation(P primary, S secondary, T type, int rank) {
        super(primary, secondary, rank);
        this.type = type;
    }

    /**
     * Instantiates a relation from database values.
     *
     * @param rank rank of the resultant instance
     */
    protected QuestionRelation(Integer id, Integer primaryId, Integer secondaryId, int rank) {
        super(id, primaryId, secondaryId, rank);
    }

    /**
     * @return type held by the mapping
     */
    public T getType() {
        return type;
    }

    /**
     * Updates the mapping type
     *
     * @param type new type to associate with mapping
     */
    public void setType(T type) {
        this.type = type;
    }

    /**
     * @return secondary end of the mapping
     */
    public S getStore() {
        return super.getSecondary();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Map<Column, Object> getExtraValues() {
        Map<Column, Object> res = new HashMap<Column, Object>();
        // Throws a NullPointerException if the type was set to null.
        Object o = type.getElement();
        res.put(getTypeColumn(), o);
        return res;
    }

    @Override
    protected MappingRowHandler newResultHandler() {
        return new MappingRowHandler(this) {
            @Override
            @SuppressWarnings("unchecked")
            public boolean visit(ResultSet r) throws SQLException {
                // Extra work is done only when the base handler accepted the row.
                boolean res = super.visit(r);
                if (res) {
                    // the row also carries the id of the relation's type
                    int type = r.getInt(getTypeColumn().toString());
                    // The handler calls the subclass method on the relation it was created for.
                    T t = createAndCache(type);
                    ((QuestionRelation) getResult()).setType(t);
                }
                return res;
            }
        };
    }

    /**
     * Method for loading the type of the relation.
     *
     * @param type identifier of the type
     * @return type of the relation
     */
    @SuppressWarnings("unchecked")
    protected abstract T createAndCache(int type);

    /**
     * @return type of the relation by default
     */
    protected abstract T defaultType();

    /**
     * @return column name for storing the type information
     */
    protected abstract Column getTypeColumn();
}
