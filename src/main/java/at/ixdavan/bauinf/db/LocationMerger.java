/*
 * Collects into a new store of its own every location of either input that the other lacks or
 * holds only in an older version; neither input store is changed. Two locations are the same when
 * both their created date and id are equal.
 */
package at.ixdavan.bauinf.db;

import java.util.Date;

/**
 * Class that can equalize two Location Stores so that they both contain the same elements.
 */
public class LocationMerger {
	private int addedCount = 0;
	private int addedFirst = 0;
	private int addedSecond = 0;
	private LocationStore localStore = new LocationStore();
	private LocationStore mergedStore;

	/**
	 * Both passes add to the same localStore, so it gathers the differences from both directions.
	 * A location only in b is added in pass one and a location only in a in pass two, for a total
	 * of 2.
	 */
	public LocationMerger(LocationStore a, LocationStore b) {
		mergeStores(a, b);
		if (!localStore.getLocations().isEmpty()) {
			mergedStore = localStore;
		}
		addedFirst = addedCount;
		addedCount = 0;
		mergeStores(b, a);
		if (!localStore.getLocations().isEmpty()) {
			mergedStore = localStore;
		}
		addedSecond = addedCount;
	}

	private void mergeStores(LocationStore a, LocationStore b) {
	  
		// for every location in second store
	  for (Location l1 : b.getLocations()) {
			boolean found = false;
			// for every loc in first store
			for (Location l2 : a.getLocations()) {
				// if created is the same and locationid is the same, it is considered to be the same Location
				if (l1.getCreated().equals(l2.getCreated()) && l1.getId().equals(l2.getId())) {
				  Date mod1 = l2.getModified();
				  Date mod2 = l1.getModified();
				  // Equal or older in b counts as found. A newer b copy is added even though an
				  // older copy exists in a.
				  if (mod2.before(mod1) || mod2.equals(mod1)) {
				    // not newer than the location of the first store
						found = true; 
					}
				}
			}
			if (!found) {
				localStore.add(l1);
				addedCount++;
			}
		}

	}

	/**
	 * 
	 * @return The number of total items we have added.
	 */
	protected int getTotalAdded() {
		return (addedFirst + addedSecond);
	}

	protected int getAddedFirst() {
		return addedFirst;
	}

	protected int getAddedSecond() {
		return addedSecond;
	}

  protected LocationStore getMergedStore() {
    return mergedStore;
  }
}
