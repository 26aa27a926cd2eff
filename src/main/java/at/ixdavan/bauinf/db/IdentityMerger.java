/*
 * Equalizes two identity stores in place by running the same one-way merge twice, first pulling
 * entries of b into a and then entries of a into b, and counting what each pass copied. Two
 * identities are the same when both their created date and identity id are equal, and their
 * modified dates then decide which copy is kept.
 */
package at.ixdavan.bauinf.db;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Class that can equalize two Identity Stores so that they both contain the same elements.
 */
public class IdentityMerger {
	private int addedCount = 0;
	private int addedFirst = 0;
	private int addedSecond = 0;
	private IdentityStore localStore;
	private IdentityStore mergedStore;

  /**
   * The second pass sees a already filled, so everything copied in pass one is found there. With
   * one identity only in b, pass one stores it into a (addedFirst 1) and pass two adds nothing
   * (addedSecond 0).
   */
  public IdentityMerger(IdentityStore a, IdentityStore b) {
		localStore = a;
		mergeStores(a, b);
		// mergedStore ends up as b unless b is empty, and it stays null when both stores are
		// empty.
		if (!localStore.getIdentities().isEmpty()) {
			mergedStore = localStore;
		}
		addedFirst = addedCount;
		addedCount = 0;
		localStore = b;
		mergeStores(b, a);
		if (!localStore.getIdentities().isEmpty()) {
			mergedStore = localStore;
		}
		addedSecond = addedCount;
	}

	private void mergeStores(IdentityStore a, IdentityStore b) {
	  
		// for every identity in the second store
	  for (Map.Entry<UUID, Identity> secondEntry : b.getIdentities().entrySet()) {
			boolean found = false;
			// for every identity in the first store
			for (Map.Entry<UUID, Identity> firstEntry : a.getIdentities().entrySet()) {
				// if created date and identity id are equal
			  if (secondEntry.getValue().getCreated().equals(firstEntry.getValue().getCreated()) && secondEntry.getValue().getIdentityId().equals(firstEntry.getValue().getIdentityId())) {
			    Date mod1 = firstEntry.getValue().getModified();
			    Date mod2 = secondEntry.getValue().getModified();
					if (mod2.equals(mod1)) {
					  // if equal modified, the object has been synced...
            found = true; 
					} else if (mod2.before(mod1)) {
					  // the identity of the first store is newer, store it
            localStore.storeIdentity(firstEntry.getValue());
            found = true;
					}				
				}
			}
			// An unmatched entry, or one whose matched copy in the first store is older, is stored
			// into localStore and counted. With modified dates of 10:00 in a and 11:00 in b, b's
			// copy goes into a.
			if (!found) {
			  localStore.storeIdentity(secondEntry.getValue());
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

	protected IdentityStore getMergedStore() {
		return mergedStore;
	}
}
