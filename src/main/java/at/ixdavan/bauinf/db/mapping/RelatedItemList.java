package at.ixdavan.bauinf.db.mapping;

import at.ixdavan.bauinf.db.poi.DatabaseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * List of items owned by one primary item, loaded lazily; removed items are deleted when save() or
 * delete() runs.
 */
public abstract class RelatedItemList<T extends DatabaseItem, E extends DatabaseItem> {
	private List<E> items = null;
	private final List<E> removedItems = new ArrayList<E>();
	
	private final T primaryItem;
	
	public RelatedItemList(T primaryItem) {
		assert primaryItem != null;
		
		this.primaryItem = primaryItem;
	}
	
	/**
	 * @return the primary item given in the constructor.
	 */
	public final T getPrimaryItem() {
		return primaryItem;
	}
	
	@Override
	public String toString() {
		String toString = "[]";
		if (items != null && items.size() > 0) {
			StringBuilder buff = new StringBuilder();
			buff.append("[");
			for (E item : items) {
				buff.append(item.toString()).append(',');
			}
			buff.setLength(buff.length() - 1);
			buff.append(']');
			
			toString = buff.toString();
		}
		
		return toString;
	}

	/**
	 * Adds the given item, while its primary must be equal to the primary that has been used for initialization.
	 * @param item the related item to bind to the primary.
	 * @throws RelatedItemList.ImmutablePrimaryItemException if the given item's primary is not the primary that has been used for initialization.
	 */
	public final void addItem(E item) {
		// Checked before anything is loaded or attached, so a foreign item leaves the list
		// unchanged.
		checkPrimary(primaryItem, item);
		ensureLoaded();
		attachItem(item, primaryItem);
		items.add(item);
	}
	
	/**
	 * Removes the given item.
	 * @param item
	 * @return <code>true</code> if the item has been removed, <code>false</code> if the item has not been found (includes <code>null</code> for item).
	 */
	public final boolean removeItem(E item) {
		ensureLoaded();
		boolean removed = items.remove(item);
		if (removed) {
			removedItems.add(item);
		}
		
		return removed;
	}
	
	/**
	 * Replaces the items by the given list; the previous items are marked as removed, unless the
	 * given list is the current one (e.g. from getItems()), which is kept as it is.
	 * @param newItems
	 */
	public final void setItems(List<E> newItems) {
		if (newItems != this.items) {
			moveToRemoved();
		}
		// The given list is used as is, not copied; later changes to it change this list.
		this.items = newItems;
	}
	
	public final void moveToRemoved() {
		ensureLoaded();
		removedItems.addAll(this.items);
		this.items.clear();
	}
	
	/**
	 * @return a list of the loaded items.
	 */
	public final List<E> getItems() {
		ensureLoaded();
		return items;
	}
	
	public int size() {
		ensureLoaded();
		return items.size();
	}

	protected final List<E> getRemovedItems() {
		return removedItems;
	}
	
	public final synchronized boolean save() {
		ensureLoaded();
		// first delete the removed items
		boolean result = purgeRemoved();
			
		for (E item : getItems()) {
			boolean itemResult = item.save();
			result = result && itemResult;
		}
		
		return result;
	}
	
	/**
	 * Always returns true; individual delete results are ignored.
	 */
	public final synchronized boolean delete() {
		ensureLoaded();
		purgeRemoved();
			
		for (E item : items) {
			item.delete();
		}
		this.items = null;
		
		return true;
	}

	private final synchronized boolean purgeRemoved() {
		ensureLoaded();
		boolean result = true;
		for (E item : removedItems) {
			// Items added back since removal are kept; the removal queue is cleared even if some
			// deletes fail.
			if (!items.contains(item)) {
				boolean deleted = item.delete();
				result = result && deleted;
			}
		}
		
		removedItems.clear();
		return result;
	}
	
	private final void ensureLoaded() {
		if (items == null) {
			if (primaryItem.getId() != null)
				items = loadItems(primaryItem);
			else
				items = new ArrayList<E>();
		}
	}
	
	protected final void checkPrimary(T primary, E item) {
		T itemPrimary = getPrimaryOf(item);
		// An item without a primary yet is accepted.
		if (itemPrimary != null && !itemPrimary.equals(primary)) {
			throw new RelatedItemList.ImmutablePrimaryItemException();
		}
	}
	
	protected abstract List<E> loadItems(T primaryItem);
	
	protected abstract void attachItem(E item, T primary);
	
	protected abstract T getPrimaryOf(E item);

	/**
	 * Thrown by addItem when an item already belongs to a different primary item.
	 */
	public final static class ImmutablePrimaryItemException extends IllegalStateException {
		private static final long serialVersionUID = 7792264027450527520L;

		public ImmutablePrimaryItemException() {
			super("Changing the primary item is not allowed.");
		}
	}
}
