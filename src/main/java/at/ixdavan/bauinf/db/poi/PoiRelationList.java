package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.POI;

import java.util.ArrayList;
import java.util.List;

/**
 * Relation list that exposes the related values of type A instead of the relation rows R.
 */
public abstract class PoiRelationList<A, R extends PoiRelatedItem> extends PoiRelatedItemList<R> {

    public PoiRelationList(POI poi) {
        super(poi);
    }

    /**
     * Returns the values of all current relations.
     *
     * @return list of existing values
     */
    public List<A> purgeRemoved() {
        // Maps every current relation to its value, in list order.
        List<R> relations = super.getItems();
        List<A> ret = new ArrayList<A>(relations.size());
        for (R relation : relations) {
            ret.add(toValue(relation));
        }
        return ret;
    }

    public void addValue(A value) {
        assert value != null;

        // Duplicate values are ignored.
        if (!containsValue(value)) {
            // Reuses a previously removed relation for the same value so its existing row is kept
            // instead of creating a new one.
            R relation = findItem(super.getRemovedItems(), value);
            if (relation == null) {
                relation = createItem(ensureLoaded(), value);
            }
            super.addItem(relation);
        }
    }

    /**
     * Checks whether a relation with the given value is contained in the list.
     *
     * @param value value
     * @return true if the value exists in the list, false if not (also if value is null)
     */
    public final boolean containsValue(A value) {
        return findItem(super.getItems(), value) != null;
    }

    private final R findItem(List<R> list, A value) {
        for (R item : list) {
            A itemValue = toValue(item);
            // Calls equals on the stored value, so toValue must never return null.
            if (itemValue.equals(value)) {
                return item;
            }
        }
        return null;
    }

    public boolean removeValue(A value) {
        for (R relation : super.getItems()) {
            A itemValue = toValue(relation);
            if (itemValue.equals(value)) {
                // Only the first relation holding the value is removed.
                return super.removeItem(relation);
            }
        }
        return false;
    }

    public void addValues(List<A> values) {
        // Replaces the whole list; unlike addValue, every value gets a fresh relation and
        // duplicates are not filtered.
        List<R> relations = new ArrayList<R>(values.size());
        for (A value : values) {
            relations.add(createItem(ensureLoaded(), value));
        }
        super.setItems(relations);
    }

    protected abstract R createItem(POI poi, A value);

    protected abstract A toValue(R relation);

}
