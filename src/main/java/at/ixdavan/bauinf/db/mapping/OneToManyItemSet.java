package at.ixdavan.bauinf.db.mapping;

import at.ixdavan.bauinf.db.poi.DatabaseItem;
import at.ixdavan.bauinf.db.poi.Ranked;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Mappings from one primary item to related items, keyed by related item, ordered by rank, loaded
 * lazily; removals are kept until flushed.
 */
public abstract class OneToManyItemSet<P extends DatabaseItem, R extends PairMapping<P,E>, E extends DatabaseItem> implements RankListener<P, E> {
	private static final Logger log = Logger.getLogger(OneToManyItemSet.class);
	
	private HashMap<E, R> itemsByKey = null;
	private List<E> sortedItems = null;
	private final Set<R> removedItems = new HashSet<R>();
	private final Set<E> removedKeys = new HashSet<E>();
	
	private final P primaryItem;
	private final Lifecycle listener;
	
	protected OneToManyItemSet(P primaryItem, Lifecycle listener) {
		assert primaryItem != null;
		
		this.primaryItem = primaryItem;
		this.listener = listener;
	}
	
	/* (non-Javadoc)
	 * @see at.ixdavan.bauinf.db.mapping.RankListener#onRankChanged(at.ixdavan.bauinf.db.mapping.PairMapping, int)
	 */
	@Override 
	public void onRankChanged(PairMapping<P, E> sender, int newRank) {
		// Reordering only matters with two or more entries; the listener is then told the change
		// is open.
		ensureLoaded();
		if (itemsByKey.size() > 1) { // has something to change
			synchronized (this) {
				sortedItems = null; // clear sorting
			}
			notifyListener(true);
		}
	}
	
	/**
	 * @return the primary item given in the constructor.
	 */
	public final P getPrimaryItem() {
		return primaryItem;
	}
	
	/**
	 * @return r a list containing all items, related to the primary item, ordered ascending by the mapping's rank.
	 */
	public final List<R> getItems() {
		ensureLoaded();
		List<R> result = new ArrayList<R>(itemsByKey.values());
		Collections.sort(result, Ranked.ASCENDING);
		return result;
	}
	
	public final R getItem(E relatedItem) {
		ensureLoaded();
		return itemsByKey.get(relatedItem);
	}
	
	/**
	 * @return always sorted in ascending order, by the mappings' rank.
	 */
	public final List<E> getItemList() {
		ensureLoaded();
		
		synchronized (this) {
			if (sortedItems == null) { // we might have to sort the items
				List<R> mappings = getItems(); // performs sorting of mappings
				sortedItems = new ArrayList<E>(mappings.size());
				for (R mapping : mappings) {
					sortedItems.add(mapping.getSecondary());
				}
			}
		}
		
		return sortedItems;
	}
	
	/**
	 * Adds the given relatedItem, while its rank (index) is set to 1 higher, than the highest rank in use.
	 * @param relatedItem
	 * @return the created mapping
	 */
	public R addItem(E relatedItem) {
		ensureLoaded();
		// Next rank is one above the highest in use; on an empty set nextIndex() is
		// Integer.MIN_VALUE, so +1 stays negative and max() yields 0.
		int nextIndex = Math.max(0, nextIndex() + 1);
		return createItem(relatedItem, nextIndex, true);
	}
	
	private int nextIndex() {
		int highest = Integer.MIN_VALUE;
		for (R mapping : itemsByKey.values()) {
			highest = Math.max(highest, mapping.getRank());
		}
		return highest;
	}
	
	/**
	 * Creates and initializes the mapping for the given relatedItem and index (rank), replacing any mapping stored for the key (item).
	 * @param relatedItem
	 * @param index
	 * @param notifyNow whether the listener is notified right away.
	 * @return the newly created mapping.
	 */
	protected R createItem(E relatedItem, int index, boolean notifyNow) {
		ensureLoaded();
		R result = createRelated(primaryItem, relatedItem);
		result.setOrderRank(index);
		result.setListener(this);
		// A mapping already held for this item is replaced; the old one is not queued for
		// deletion.
		itemsByKey.put(relatedItem, result);
		
		synchronized (this) {
			sortedItems = null; // invalidate sorting
		}
		
		if (notifyNow)
			notifyListener(false);
		
		return result;
	}
	
	/**
	 * Removes the mapping for the given relatedItem.
	 * @param relatedItem
	 * @return <code>true</code> if the item has been removed, <code>false</code> if the item has not been found (includes <code>null</code> for relatedItem).
	 */
	public synchronized final boolean removeItem(E relatedItem, boolean trackKey) {
		ensureLoaded();
		R removed = itemsByKey.remove(relatedItem);
		if (removed != null) {
			sortedItems = null; // invalidate sorting
			removedItems.add(removed);
			if (trackKey)
				removedKeys.add(relatedItem);
			notifyListener(false);
		}
		return removed != null;
	}
	
	/**
	 * Replaces the related items by the given ones, using each item's index in the list as its rank.
	 * @param oldOrder a list of related items in the order they should be stored with.
	 * @return the items that have been removed.
	 */
	public synchronized final Set<E> replaceItems(List<E> oldOrder) {
		ensureLoaded();
		// Items no longer in the list are dropped without marking them for deletion themselves.
		Set<E> removedItems = new HashSet<E>(itemsByKey.keySet());
		removedItems.removeAll(oldOrder);
		
		for (E removedItem : removedItems) {
			removeItem(removedItem, false);
		}
		
		int newItemCount = 0;
		for (int index = 0; index < oldOrder.size(); index++) {
			E relatedItem = oldOrder.get(index);
			R mapping = itemsByKey.get(relatedItem);
			if (mapping == null) {
				createItem(relatedItem, index, false);
				newItemCount++;
			}
			else
				mapping.setOrderRank(index);
		}
		// The listener gets start() only when no item was added; any addition ends with stop().
		notifyListener(newItemCount <= 0);
		
		return removedItems;
	}
	
	/**
	 * @return the relatedItem's index (rank) in within the existing sequence.
	 */
	public final int getIndexOf(E relatedItem) {
		ensureLoaded();	
		// Throws NullPointerException if the item is not in the set.
		return itemsByKey.get(relatedItem).getRank();
	}
	
	/**
	 * Removes all items.
	 * @param trackKeys whether the related items themselves are deleted as well when the removed mappings get flushed.
	 */
	public final synchronized void clearItems(boolean trackKeys) {
		ensureLoaded();
		if (itemsByKey.size() > 0) {
			removedItems.addAll(itemsByKey.values());
			if (trackKeys)
				removedKeys.addAll(itemsByKey.keySet());
			itemsByKey.clear();
			sortedItems = null; // invalidate sorting
			notifyListener(false);
		}
	}
	
	/**
	 * @return the number of mappings
	 */
	public int size() {
		ensureLoaded();
		return itemsByKey.size();
	}
	
	/**
	 * Shortcut for <code>getItem(relatedItem) != null</code>
	 * @param relatedItem
	 * @return
	 */
	public boolean containsItem(E relatedItem) {
		ensureLoaded();
		return itemsByKey.containsKey(relatedItem);
	}
	
	private void notifyListener(boolean open) {
		if (listener != null) {
			if (open)
				listener.start();
			else
				listener.stop();
		}
	}	

	/**
	 * Deletes the removed mappings and items and saves all current mappings.
	 * @return <code>true</code> if all removed entries have been deleted and all mappings have been saved successfully.
	 */
	public final synchronized boolean saveAll() {
		ensureLoaded();
		// Deletes queued removals first, then saves every current mapping; every save runs even
		// after a failure.
		boolean commit = flushRemoved();
		
		boolean error = true;
		for (R mapping : itemsByKey.values()) {
			boolean result = mapping.save();
			error = error && result;
		}
		
		commit = commit && error;
		return commit;
	}
	
	/**
	 * Deletes the removed and all current mappings, keeping the related items.
	 * @return <code>true</code> if everything has been deleted successfully.
	 */
	public synchronized boolean deleteAll() {
		ensureLoaded();
		// Delegates to commit(false), which deletes all mappings, keeping the related items.
		boolean commit = commit(false);
		
		return commit;
	}

	/**
	 * Deletes the removed and all current mappings.
	 * @param deleteItems defines whether related items should be removed from the database.
	 * @return <code>true</code> if everything has been deleted successfully.
	 */
	public final synchronized boolean commit(boolean deleteItems) {
		ensureLoaded();
		// On full success the loaded state is dropped, so the next access reloads from the
		// database.
		boolean success = flushRemoved();
		
		boolean error = true;
		for (R mapping : itemsByKey.values()) {
			E item = mapping.getSecondary();
			boolean result = mapping.delete();
			if (deleteItems) {
				boolean itemDeleted = item.delete();
				result = result && itemDeleted;
			}
			
			error = error && result;
		}
		
		success = success && error;
		if (success) {
			itemsByKey = null;
			sortedItems = null;
		}
		
		return success;
	}
	
	/**
	 * Deletes the removed mappings and tracked items, unless they have been added again.
	 * @return <code>true</code> if everything has been deleted successfully.
	 */
	private final synchronized boolean flushRemoved() {
		ensureLoaded();
		boolean commit = true;
		// Entries added again since their removal must not be deleted.
		removedItems.removeAll(itemsByKey.values()); // remove all that are added again
		removedKeys.removeAll(itemsByKey.keySet()); // remove all that are added again
		
		boolean success = true;
		for (R mapping : removedItems) {
			boolean result = mapping.delete();
			success = success && result;
		}
		// Queues are cleared only when every delete succeeded, so failures are retried on the next
		// flush.
		if (success)
			removedItems.clear();
		
		commit = commit && success;
		
		success = true;
		for (E item : removedKeys) {
			boolean result = item.delete();
			success = success && result;
		}
		if (success)
			removedKeys.clear();
		commit = commit && success;
		return commit;
	}
	
	/**
	 * An unsaved primary item (null id) starts with an empty map instead of querying.
	 */
	private final synchronized void ensureLoaded() {
		if (itemsByKey == null) {
			itemsByKey = new HashMap<E, R>();
			if (primaryItem.getId() != null) {
				List<R> mappings = loadRelated(primaryItem);
				for (R mapping : mappings) {
					E related = mapping.getSecondary();
					itemsByKey.put(related, mapping);
				}
			}
		}
	}
	
	protected abstract List<R> loadRelated(P primaryItem);
	
	protected abstract R createRelated(P primaryItem, E relatedItem);

	/**
	 * Thrown when an operation would change the primary item of a one-to-many set.
	 */
	public final static class ImmutablePrimaryItemException extends IllegalStateException {
		private static final long serialVersionUID = 7792264027450527520L;

		public ImmutablePrimaryItemException() {
			super("Changing the primary item is not allowed.");
		}
	}
}
