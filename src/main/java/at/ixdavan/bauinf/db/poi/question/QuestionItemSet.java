/*
 * Keeps an ordered set of typed links from one primary item to file stores, built on
 * OneToManyItemSet. Each link is a QuestionRelation that carries a function of type T. createItem
 * stamps the set's own type on every link it creates. linkFile then overrides that with an
 * explicit type.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.mapping.AbstractFileStore;
import at.ixdavan.bauinf.db.mapping.HasElement;
import at.ixdavan.bauinf.db.mapping.Lifecycle;
import at.ixdavan.bauinf.db.mapping.OneToManyItemSet;
import at.ixdavan.bauinf.db.poi.DatabaseItem;

import java.util.ArrayList;
import java.util.List;

public abstract class QuestionItemSet<P extends DatabaseItem, R extends QuestionRelation<P, E, T>, E extends AbstractFileStore, T extends HasElement> extends OneToManyItemSet<P, R, E> {
    /**
     * The function given by createItem to each link this set creates.
     */
    private final T type;

    public QuestionItemSet(P primary, Lifecycle lifecycle, T type) {
        super(primary, lifecycle);
        this.type = type;
    }

    /**
     * Returns the list of linked stores.
     */
    public List<E> getStores() {
        return super.getItemList();
    }


    /**
     * Compares types by reference, so a link matches only when it holds the very instance passed
     * in. Links are returned in the order given by getItems.
     */
    public List<E> getFilesOfType(T type) {
        List<E> res = new ArrayList<E>();
        for (R r : super.getItems()) {
            if (r.getType() == type) {
                E store = r.getStore();
                res.add(store);
            }
        }
        return res;
    }

    /**
     * setType runs after addItem, so the given type replaces the set's default that the new link
     * may have received on creation.
     */
    public R linkFile(E store, T type) {
        R res = super.addItem(store);
        res.setType(type);
        return res;
    }

    @Override
    protected R createItem(E store, int rank, boolean isNew) {
        // The set's type is applied after the base class has built the relation with its rank.
        R res = super.createItem(store, rank, isNew);
        res.setType(type);
        return res;
    }

    /**
     * Reads the function of the link that the base class holds for this store.
     */
    public T getTypeOf(E store) {
        R r = super.getItem(store);
        return r.getType();
    }

    @Override
    public synchronized boolean deleteAll() {
        return super.commit(true);
    }
}
