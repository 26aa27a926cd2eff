/*
 * Keeps Identity objects in a HashMap keyed by their UUID; adding one whose id is already present
 * replaces the stored entry.
 */
package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

public class IdentityStore implements Serializable {

	private static final long serialVersionUID = 1L;

	private HashMap<UUID, Identity> identities = new HashMap<UUID, Identity>();

	/**
	 * A null array or null element throws NullPointerException; with duplicate ids in the array
	 * the last one wins.
	 */
	public void addAll(Identity[] ids) {
		for (int i = 0; i < ids.length; i++) {
			identities.put(ids[i].getIdentityId(), ids[i]);
		}
	}

	/**
	 * Returns the internal map itself, so changes to it change the store.
	 */
	public HashMap<UUID, Identity> getIdentities() {
		return identities;
	}

	public Identity getIdentity(UUID id) {
		if (!identities.isEmpty() && identities.containsKey(id)) {
			return identities.get(id);
		} else {
			return null;
		}
	}

	public boolean hasIdentity(UUID id) {
		if (!identities.isEmpty() && identities.containsKey(id)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Identity does not override equals, so this is true only when this very instance is stored
	 * under its id.
	 */
	public boolean isEqualTo(Identity id) {
		if (id != null && !identities.isEmpty() && id.equals(identities.get(id.getIdentityId()))) {
			return true;
		} else {
			return false;
		}
	}

	protected void storeIdentity(Identity id) {
		if (id != null) {
			identities.put(id.getIdentityId(), id);
		}
	}

}
